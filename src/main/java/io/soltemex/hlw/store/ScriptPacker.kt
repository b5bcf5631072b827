package io.soltemex.hlw.store

import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64

/**
 * ScriptPacker — raw(UTF-8) ↔ Base64 변환 도관
 */
object ScriptPacker {

    /** 호출 위치 로그 suffix — [class].[method]:[line] */
    private fun callerInfo(): String {
        // The caller index assumes callerInfo is called directly from a ScriptPacker method.
        // Calling it through another helper would log the wrong frame.
        val st = Thread.currentThread().stackTrace
        // [0]=Thread.getStackTrace [1]=callerInfo [2]=pack/unpack [3]=caller
        val caller = st.getOrNull(3)
        return caller?.let { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" } ?: "?"
    }

    /**
     * Base64 정규화 — 디코딩 실패를 유발하는 흔한 비표준 형태를 교정한다.
     *
     * 처리 대상:
     * 1. 양끝 공백/따옴표(' ") 제거
     * 2. data:*;base64, 프리픽스 제거 — 데이터 URI 형태
     * 3. 내부 공백/줄바꿈 제거
     * 4. URL-safe 문자(-, _) → 표준(+, /) 변환
     * 5. padding(=) 누락 시 자동 보정 (길이 4의 배수가 되도록)
     *
     * 교정 후에도 decoder가 실패하면 원본 에러 그대로 전파.
     */
    fun normalizeBase64(raw: String): String {
        var s = raw.trim()
        // Blank input returns "", which decodes to an empty array. isValidPacked therefore reports
        // it as valid.
        if (s.isEmpty()) return s

        // 1. 양끝 따옴표 제거 (앞뒤가 같은 따옴표로 감싸인 경우만)
        if ((s.startsWith('"') && s.endsWith('"')) ||
            (s.startsWith('\'') && s.endsWith('\''))) {
            s = s.substring(1, s.length - 1)
        }

        // 2. data URI 프리픽스 제거: "data:text/plain;base64,XXXX" → "XXXX"
        val dataUriIdx = s.indexOf(";base64,")
        if (dataUriIdx >= 0) {
            s = s.substring(dataUriIdx + ";base64,".length)
        }

        // 3. 공백/줄바꿈 제거
        s = s.replace(Regex("\\s"), "")

        // 4. URL-safe → Standard 변환
        s = s.replace('-', '+').replace('_', '/')

        // 5. padding 보정
        val mod4 = s.length % 4
        // Padding is added after whitespace removal, so only payload characters are counted. For
        // example, "YWJjZA" (6 chars, mod 4 = 2) becomes "YWJjZA==". A remainder of 1 gets "===",
        // which the decoder still rejects.
        if (mod4 != 0) {
            s += "=".repeat(4 - mod4)
        }

        return s
    }

    /**
     * Base64 디코드 — 정규화 후 디코드.
     */
    fun decodeBase64(packed: String): ByteArray {
        val normalized = normalizeBase64(packed)
        return Base64.getDecoder().decode(normalized)
    }

    /**
     * raw(UTF-8) → Base64 포장
     */
    fun pack(rawCode: String): String {
        val result = Base64.getEncoder().encodeToString(rawCode.toByteArray(Charsets.UTF_8))
        val caller = callerInfo()
        println("[ScriptPacker.pack] raw=${rawCode.length}c → b64=${result.length}c (caller: $caller)")
        return result
    }

    /**
     * Base64 → raw(UTF-8) 해독
     *
     * 관대한 처리: URL-safe, data URI, padding 누락, 공백 등 흔한 변형 허용.
     * 실패 시 원본 에러 전파.
     */
    fun unpack(packed: String): String {
        val caller = callerInfo()
        try {
            val normalized = normalizeBase64(packed)
            // The comparison is against the trimmed input, so surrounding whitespace alone does
            // not count as normalization.
            val wasNormalized = normalized != packed.trim()
            // decodeBase64 normalizes the input again, so the decoded result does not depend on
            // the normalized value above.
            val result = String(decodeBase64(packed), Charsets.UTF_8)
            if (wasNormalized) {
                println("[ScriptPacker.unpack] b64=${packed.length}c → raw=${result.length}c " +
                        "(NORMALIZED: url-safe/whitespace/padding corrected) (caller: $caller)")
            } else {
                println("[ScriptPacker.unpack] b64=${packed.length}c → raw=${result.length}c (caller: $caller)")
            }
            return result
        } catch (e: Exception) {
            println("[ScriptPacker.unpack] ❌ FAILED b64=${packed.length}c err=${e.message} (caller: $caller)")
            throw e
        }
    }

    /**
     * Base64 유효성 검증
     */
    fun isValidPacked(packed: String): Boolean {
        return try {
            decodeBase64(packed)
            println("[ScriptPacker.isValidPacked] ✓ valid b64=${packed.length}c (caller: ${callerInfo()})")
            true
        } catch (e: IllegalArgumentException) {
            println("[ScriptPacker.isValidPacked] ✗ invalid b64=${packed.length}c (caller: ${callerInfo()})")
            false
        }
    }

    /**
     * 파일에서 읽어 Base64로 포장
     */
    fun packFile(path: String): String {
        val caller = callerInfo()
        println("[ScriptPacker.packFile] path=$path (caller: $caller)")
        // readString decodes as UTF-8 and throws on malformed bytes.
        val content = Files.readString(Path.of(path))
        val result = Base64.getEncoder().encodeToString(content.toByteArray(Charsets.UTF_8))
        println("[ScriptPacker.packFile] read=${content.length}c → b64=${result.length}c")
        return result
    }

    /**
     * 인터프리터 자동 감지
     *
     * shebang → 내용 추정(앞 500자) → fallback bash
     */
    fun detectInterpreter(script: String): String {
        val firstLine = script.lineSequence().firstOrNull()?.trim() ?: ""
        val detected = if (firstLine.startsWith("#!")) {
            // 1. shebang 감지 (비어 있으면 bash)
            val interp = firstLine.removePrefix("#!").substringAfter("env ").trim().substringBefore(" ")
            if (interp.isBlank()) "bash" else interp
        } else {
            // 2. 내용 기반 추정
            val head = script.take(500)
            when {
                head.contains("import ") || head.contains("def ") || head.contains("print(") -> "python3"
                head.contains("require(") || head.contains("=> ") || head.contains("const ") -> "node"
                // && binds tighter than ||, so this matches "puts " alone, or "require " together
                // with "end". Python and node are checked first, so a head containing "import " is
                // always python3.
                head.contains("puts ") || head.contains("require ") && head.contains("end") -> "ruby"
                else -> "bash"
            }
        }
        println("[ScriptPacker.detectInterpreter] script=${script.length}c → $detected (caller: ${callerInfo()})")
        return detected
    }
}
