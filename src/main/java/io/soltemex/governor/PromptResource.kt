package io.soltemex.governor

import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * PromptResource — 프롬프트 리소스 로더
 *
 * 프롬프트를 DB → 리소스(.enc AES/CBC 암호화 또는 .txt 평문) 순서로 로드합니다.
 *
 * 원칙:
 * - DB(PromptSectionStore)를 먼저 조회
 * - DB 결과가 비어 있거나 조회 실패 시 리소스 파일로 폴백
 */
object PromptResource {

    /**
     * Holds the stripped text per prompt name. Entries stay until clearCache, so later DB or file
     * changes are not seen before then.
     */
    private val cache = mutableMapOf<String, String>()

    /**
     * 프롬프트 리소스 로드
     *
     * 개발 편의: SOLTEMEX_PROMPT_PREFER_TXT=true 시 .enc 대신 .txt 파일 우선
     *
     * @param name 프롬프트 이름 (확장자 제외)
     */
    fun load(name: String): String {
        // getOrPut stores a value only when the block returns. If loadRaw throws, nothing is
        // cached and the next call tries again.
        return cache.getOrPut(name) {
            // 1. DB 먼저
            val dbContent = try {
                PromptSectionStore.loadSection(name)
            } catch (e: Exception) { "" }
            if (dbContent.isNotEmpty()) stripLineTags(dbContent)
            // 2. 리소스 파일 폴백
            else stripLineTags(loadRaw(name))
        }
    }

    /**
     * raw 프롬프트 로드
     *
     * 우선순위:
     * 1. SOLTEMEX_PROMPT_PREFER_TXT=true 시: classpath .txt → 파일시스템 소스 (SOLTEMEX_PROMPT_SRC_DIR 환경변수)
     * 2. .enc (암호화됨)
     * 3. .txt (평문)
     */
    private fun loadRaw(name: String): String {
        val cl = PromptResource::class.java.classLoader
        // Only the exact string "true" turns this on. Any other value keeps the .enc-first order.
        val preferTxt = System.getenv("SOLTEMEX_PROMPT_PREFER_TXT") == "true"

        if (preferTxt) {
            // 1a. classpath .txt 파일 시도
            val txtStream = cl.getResourceAsStream("prompts/$name.txt")
            if (txtStream != null) return txtStream.bufferedReader().readText()

            // 1b. 파일시스템 소스 폴백
            val srcPaths = listOfNotNull(
                System.getenv("SOLTEMEX_PROMPT_SRC_DIR"),
                "soltemex-backend/soltemex-core/src/main/resources/prompts"
            )
            for (basePath in srcPaths) {
                val file = File("$basePath/$name.txt")
                if (file.exists() && file.isFile) {
                    println("[PROMPT] Loaded from filesystem: ${file.absolutePath}")
                    return file.readText()
                }
            }
        }

        // 2. 암호화된 파일 시도
        val encStream = cl.getResourceAsStream("prompts/$name.enc")
        if (encStream != null) {
            val encrypted = encStream.readBytes()
            return decrypt(encrypted)
        }

        // 3. 폴백: 평문 파일
        val txtStream = cl.getResourceAsStream("prompts/$name.txt")
            ?: throw IllegalStateException("Prompt resource not found: prompts/$name.enc or .txt")

        return txtStream.bufferedReader().readText()
    }

    /**
     * 텍스트를 암호화
     */
    fun encrypt(plainText: String, key: String = encryptionKey): ByteArray {
        val secretKey = deriveKey(key)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        val iv = cipher.iv
        val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        // The output is the IV followed by the ciphertext. decrypt reads the IV from the first 16
        // bytes, so both sides must keep this layout.
        return iv + encrypted
    }

    /**
     * 암호화된 데이터 복호화
     */
    fun decrypt(data: ByteArray, key: String = encryptionKey): String {
        val secretKey = deriveKey(key)

        // IV = 첫 16바이트 (AES 블록 크기)
        val iv = data.copyOfRange(0, 16)
        // With PKCS5 padding the ciphertext is a whole number of 16-byte blocks. For example, 20
        // bytes of text become 32, and the full data is 48.
        val encrypted = data.copyOfRange(16, data.size)

        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))

        return String(cipher.doFinal(encrypted), Charsets.UTF_8)
    }

    // ==================== Private ====================

    private fun deriveKey(passphrase: String): SecretKeySpec {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // Salt, iteration count and key length must match what encrypt used. Changing any of them
        // makes existing .enc files unreadable.
        val spec = PBEKeySpec(passphrase.toCharArray(), SALT, ITERATIONS, KEY_LENGTH)
        val secretKey = factory.generateSecret(spec)
        return SecretKeySpec(secretKey.encoded, "AES")
    }

    /**
     * This is resolved once, on first use. The environment variable wins over prompt-config.yml,
     * and with neither set the first call that uses the default key throws.
     */
    private val encryptionKey: String by lazy {
        System.getenv("SOLTEMEX_PROMPT_KEY")
            ?: loadDefaultKey()
            ?: error("Prompt encryption key not configured. Set SOLTEMEX_PROMPT_KEY environment variable.")
    }

    private fun loadDefaultKey(): String? {
        return try {
            val stream = PromptResource::class.java.classLoader
                .getResourceAsStream("prompt-config.yml") ?: return null
            val config = stream.bufferedReader().readText()
            // 간단한 YAML 파싱 (encryption-key만)
            val regex = Regex("encryption-key:\\s*\"([^\"]+)\"")
            regex.find(config)?.groupValues?.get(1)
        } catch (e: Exception) { null }
    }

    /**
     * 캐시 클리어
     */
    fun clearCache() {
        cache.clear()
    }

    /**
     * [TAG-XXXX-PN] 줄 접두사 제거.
     * "[TAG] CONTENT" 형식이면 CONTENT만, 아니면 원본 유지.
     */
    private val LINE_TAG_PATTERN = Regex("""^\[([A-Z][A-Z0-9]*(?:-[A-Z0-9]+)*-[a-f0-9]{4}-P[1-3])\] """)

    fun stripLineTags(content: String): String {
        return content.lines().joinToString("\n") { line ->
            val m = LINE_TAG_PATTERN.find(line)
            // Only a tag at the start of the line, followed by one space, is removed. Lines are
            // rejoined with "\n", so CRLF endings become LF.
            if (m != null) line.substring(m.value.length) else line
        }
    }

    private val SALT = "soltemex-prompt-salt-v1".toByteArray()
    private val ITERATIONS = 10000
    private val KEY_LENGTH = 256
}
