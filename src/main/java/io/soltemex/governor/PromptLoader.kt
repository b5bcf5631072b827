package io.soltemex.governor

import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Prompt 로딩 유틸리티
 *
 * 우선순위:
 * 1. PromptOverride 오버라이드 텍스트 (비어 있지 않은 경우)
 * 2. SOLTEMEX_PROMPT_PREFER_TXT=true이면 .txt 평문 (classpath, 파일시스템)
 * 3. classpath prompts/{name}.enc (복호화)
 * 4. classpath prompts/{name}.txt 평문
 *
 * 로드된 텍스트는 각 라인의 태그 접두사를 제거한 뒤 캐시됩니다.
 */
object PromptLoader {

    /** 프롬프트 캐시 */
    private val promptCache = mutableMapOf<String, String>()

    /** 태그 접두사 정규식 (예: [ABC-1a2b-P1] ) */
    private val tagRegex = Regex("^\\[([A-Z][A-Z0-9]*(?:-[A-Z0-9]+)*-[a-f0-9]{4}-P[1-3])\\] ")

    /** 캐시 초기화 */
    fun clearCache() {
        promptCache.clear()
    }

    /**
     * 모든 라인의 태그 접두사 제거
     * 멀티라인 user message 등에 사용
     */
    fun stripTags(text: String): String {
        // Only one leading tag per line is removed, and line breaks come out as "\n" whatever the
        // input used.
        return text.lines().joinToString("\n") { line ->
            line.replaceFirst(tagRegex, "")
        }
    }

    /**
     * 프롬프트 로드 (오버라이드 > 리소스)
     *
     * 오버라이드 텍스트가 비어 있으면 리소스에서 읽고, 태그를 제거한 결과를 캐시합니다.
     *
     * @param name 프롬프트 이름
     * @return 프롬프트 텍스트
     */
    fun loadPrompt(name: String): String {
        // A cached entry is returned without rechecking the override, so a changed override only
        // shows after clearCache.
        promptCache[name]?.let { return it }

        // Any failure reading the override counts as no override and falls through to the
        // resources.
        val fsOverride = try { PromptOverride.read(name) } catch (_: Exception) { "" }

        val rawText = when {
            fsOverride.isNotEmpty() -> fsOverride
            else -> readPromptResource(name)
        }

        val result = stripTags(rawText)
        promptCache[name] = result
        return result
    }

    /**
     * 프롬프트 리소스 읽기.
     * 개발 모드면 .txt 평문을 먼저 찾고, 이후 .enc (복호화), 마지막으로 .txt 평문.
     */
    private fun readPromptResource(name: String): String {
        val cl = PromptLoader::class.java.classLoader

        // 개발/테스트 모드: SOLTEMEX_PROMPT_PREFER_TXT=true이면 .enc 대신 .txt 파일을 우선 로드
        val preferTxt = System.getenv("SOLTEMEX_PROMPT_PREFER_TXT") == "true"

        if (preferTxt) {
            // .txt 평문 우선 (classpath)
            cl.getResourceAsStream("prompts/$name.txt")?.let { return it.bufferedReader(Charsets.UTF_8).readText() }
            // .txt 파일시스템 탐색 (SOLTEMEX_PROMPT_SRC_DIR 환경변수 경로, 기본 경로 순)
            val txtFile = listOfNotNull(
                System.getenv("SOLTEMEX_PROMPT_SRC_DIR"),
                "soltemex-backend/soltemex-core/src/main/resources/prompts"
            ).map { File("$it/$name.txt") }
                .firstOrNull { it.exists() && it.isFile }
            if (txtFile != null) {
                println("[PROMPT] Loaded from filesystem: ${txtFile.absolutePath}")
                return txtFile.readText()
            }
        }

        // 암호화된 .enc (classpath) — preferTxt 실패 시에도 fallback
        cl.getResourceAsStream("prompts/$name.enc")?.let { return decrypt(it.readBytes()) }
        // 평문 .txt fallback (classpath)
        cl.getResourceAsStream("prompts/$name.txt")?.let { return it.bufferedReader(Charsets.UTF_8).readText() }

        error("Prompt resource not found: prompts/$name.enc or .txt")
    }

    private val salt = "soltemex-prompt-salt-v1".toByteArray()
    private const val iterations = 10_000
    private const val keyLength = 256

    /**
     * 텍스트를 AES 암호화 (결과: IV + 암호문)
     */
    fun encrypt(text: String, password: String = promptKey): ByteArray {
        val key = deriveKey(password)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // Without an explicit IV the cipher picks a fresh one per call, so it is prepended to the
        // ciphertext for decrypt to read back.
        val iv = cipher.iv
        return iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8))
    }

    /**
     * 암호화된 bytes를 복호화 (앞 16바이트는 IV)
     */
    fun decrypt(bytes: ByteArray, password: String = promptKey): String {
        val key = deriveKey(password)
        // The first 16 bytes are the IV that encrypt prepends (the AES block size); input shorter
        // than that cannot be decrypted.
        val iv = bytes.copyOfRange(0, 16)
        val data = bytes.copyOfRange(16, bytes.size)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
        return String(cipher.doFinal(data), Charsets.UTF_8)
    }

    private fun deriveKey(password: String): SecretKeySpec {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // Salt, iteration count and key length must stay the same as when the .enc files were
        // made, or they no longer decrypt.
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, keyLength)
        return SecretKeySpec(factory.generateSecret(spec).encoded, "AES")
    }

    /**
     * 암호화 키: 환경변수 SOLTEMEX_PROMPT_KEY > classpath:prompt-config.yml > fallback
     */
    private val promptKey: String by lazy {
        // Resolved once on first use, so later changes to the variable or config are not seen.
        System.getenv("SOLTEMEX_PROMPT_KEY")
            ?: readConfigKey()
            ?: "CHANGE_ME_PROMPT_KEY"
    }

    /**
     * classpath:prompt-config.yml에서 encryption-key 값 추출
     * YAML 파서 없이 regex로 단순 파싱
     */
    private fun readConfigKey(): String? {
        return try {
            val stream = PromptLoader::class.java.classLoader
                .getResourceAsStream("prompt-config.yml") ?: return null
            val text = stream.bufferedReader(Charsets.UTF_8).readText()
            // Only a double-quoted value is matched, and the first match wins.
            Regex("""encryption-key:\s*"([^"]+)"""")
                .find(text)?.groupValues?.get(1)
        } catch (_: Exception) { null }
    }
}
