/*
 * Converts script text to and from standard Base64 and guesses which interpreter a script needs,
 * printing one log line per call that names the calling site. Encoding always produces padded
 * standard Base64 of the UTF-8 bytes. Decoding goes through normalizeBase64 first, via
 * decodeBase64, so unpackScript and isValidPacked accept the same lenient inputs: quoted, data-URL
 * prefixed, URL-safe, wrapped or unpadded text.
 */
package io.soltemex.hlw.store

import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64

/**
 * ScriptPacker2 — Base64 pack/unpack 계층
 *
 * 목적:
 * - script를 "base64 문자열"로 pack/unpack
 * - 디버깅/추적을 위해 PRINT 로그 삽입
 */
object ScriptPacker2 {

    /**
     * The caller is found by fixed stack depth, so this must be called directly from the public
     * method being logged. The result is "SimpleClass.method:line", or "?" when the stack is
     * shallower than four frames.
     */
    private fun callerLocation(): String {
        // stackTrace: [0]=Thread.getStackTrace, [1]=callerLocation,
        // [2]=pack/unpack/isValidPacked, [3]=ACTUAL CALLER
        val st = Thread.currentThread().stackTrace
        val caller = st.getOrNull(3)
        return if (caller != null) {
            "${caller.className.substringAfterLast('.')}.${caller.methodName}:${caller.lineNumber}"
        } else {
            "?"
        }
    }

    /**
     * Base64 문자열 정규화
     * - URL-safe → 표준 Base64
     * - 양끝 quote 제거
     * - whitespace 제거
     * - padding 보정
     */
    fun normalizeBase64(raw: String): String {
        var s = raw.trim()
        if (s.isEmpty()) return s

        // common wrapper: quote
        if ((s.startsWith("'") && s.endsWith("'")) || (s.startsWith("\"") && s.endsWith("\""))) {
            // Quotes are stripped only when the same quote character opens and closes the string.
            s = s.substring(1, s.length - 1)
        }

        // common prefix patterns: data:application/octet-stream;base64,....
        val idx = s.indexOf(";base64,")
        if (idx >= 0) {
            // Everything after the first marker is kept, so
            // "data:application/octet-stream;base64,QUJD" becomes "QUJD".
            s = s.substring(idx + ";base64,".length)
        }

        // remove whitespace/newlines
        s = s.replace(Regex("\\s"), "")

        // URL-safe -> standard
        s = s.replace('-', '+').replace('_', '/')

        // padding fix
        val mod = s.length % 4
        // Padding is added to reach a multiple of four; for example, "QUJDRA" (length 6, remainder
        // 2) becomes "QUJDRA==".
        if (mod != 0) {
            s += "=".repeat(4 - mod)
        }

        return s
    }

    fun decodeBase64(b64: String): ByteArray {
        val norm = normalizeBase64(b64)
        return Base64.getDecoder().decode(norm)
    }

    /**
     * 파일 내용 → base64
     */
    fun packFile(path: String): String {
        println("[ScriptPacker.packFile] path=$path (caller: ${callerLocation()})")
        val content = Files.readString(Path.of(path))
        val b64 = Base64.getEncoder().encodeToString(content.toByteArray(Charsets.UTF_8))
        println("[ScriptPacker.packFile] read=${content.length}c → b64=${b64.length}c")
        return b64
    }

    /** raw script(text) → base64 */
    fun packScript(script: String): String {
        val b64 = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_8))
        println("[ScriptPacker.pack] raw=${script.length}c → b64=${b64.length}c (caller: ${callerLocation()})")
        return b64
    }

    /** base64 → raw script(text) */
    fun unpackScript(scriptB64: String): String {
        return try {
            val normalized = normalizeBase64(scriptB64)
            // The comparison is against the trimmed input, so surrounding whitespace alone is not
            // reported as normalization.
            val b64WasNormalized = normalized != scriptB64.trim()
            val raw = String(decodeBase64(scriptB64), Charsets.UTF_8)
            if (b64WasNormalized) {
                println("[ScriptPacker.unpack] b64=${scriptB64.length}c → raw=${raw.length}c (NORMALIZED: url-safe/whitespace/padding corrected) (caller: ${callerLocation()})")
            } else {
                println("[ScriptPacker.unpack] b64=${scriptB64.length}c → raw=${raw.length}c (caller: ${callerLocation()})")
            }
            raw
        } catch (e: Exception) {
            println("[ScriptPacker.unpack] ❌ FAILED b64=${scriptB64.length}c err=${e.message} (caller: ${callerLocation()})")
            // The exception is rethrown after logging, so callers still receive the decoder's
            // original error.
            throw e
        }
    }

    /** script_b64가 Base64 디코딩 가능한지만 확인 */
    fun isValidPacked(scriptB64: String): Boolean {
        return try {
            decodeBase64(scriptB64)
            println("[ScriptPacker.isValidPacked] ✓ valid b64=${scriptB64.length}c (caller: ${callerLocation()})")
            true
        } catch (e: IllegalArgumentException) {
            // Base64 decode failed
            println("[ScriptPacker.isValidPacked] ✗ invalid b64=${scriptB64.length}c (caller: ${callerLocation()})")
            false
        }
    }

    /**
     * Checks run in order: shebang first, then Python, Node and Ruby keywords, and bash as the
     * fallback. The first match wins, so a Ruby script containing "def " is reported as python3.
     */
    fun detectInterpreter(script: String): String {
        val firstLine = script.lineSequence().firstOrNull()?.trim().orEmpty()
        // 키워드 휴리스틱은 스크립트 앞 500자만 검사
        val head = script.take(500)
        val interpreter = when {
            firstLine.startsWith("#!") -> {
                // "#!/usr/bin/env python3" -> python3
                // "#!/bin/bash" -> /bin/bash
                val rhs = firstLine.removePrefix("#!").substringAfter("env ").trim()
                // With no "env ", substringAfter returns the whole text. "#!/bin/bash -e"
                // therefore yields "/bin/bash", while "#!/usr/bin/env python3" yields "python3".
                val token = rhs.substringBefore(" ")
                if (token.isBlank()) "bash" else token
            }
            head.contains("import ") || head.contains("def ") || head.contains("print(") -> "python3"
            head.contains("require(") || head.contains("=> ") || head.contains("const ") -> "node"
            // Because && binds tighter than ||, "puts " alone is enough, but "require " also needs
            // "end".
            head.contains("puts ") || head.contains("require ") && head.contains("end") -> "ruby"
            else -> "bash"
        }
        println("[ScriptPacker.detectInterpreter] script=${script.length}c → $interpreter (caller: ${callerLocation()})")
        return interpreter
    }
}
