package io.soltemex.sandbox

import java.io.File
import java.security.MessageDigest

/**
 * ★ Script Validator (Object)
 *
 * 파일명 검증, 해시 검증, 등록 전 유효성 검사.
 */
object ScriptValidator {

    /** 허용되는 확장자: py, sh, js, ts, r, pl, rb */
    private val ALLOWED_FILENAME = Regex("^[a-zA-Z0-9_.-]+\\.(py|sh|js|ts|r|pl|rb)$")

    /**
     * 파일명 유효성 검사
     */
    fun isValidFilename(filename: String): Boolean =
        ALLOWED_FILENAME.matches(filename)

    /**
     * 파일 SHA-256 해시 계산
     */
    fun computeHash(file: File): String {
        if (!file.exists()) return ""
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = file.readBytes()
        // Each byte becomes two lowercase hex digits, so a digest is 64 characters.
        return digest.digest(bytes).joinToString("") { "%02x".format(it) }
    }

    /**
     * 등록된 스크립트 검증 (approved + 파일 존재 + 해시 일치)
     *
     * @return null = 검증 통과, non-null = 에러 메시지
     */
    fun verify(script: ScriptRecord, scriptDir: String): String? {
        // Checks run in order and the first failure is returned, so approval is tested before any
        // file access.
        if (!script.approved) {
            return "Script '${script.name}' (${script.scriptId}) is not approved"
        }
        // Script files live at scriptDir/<scriptId>/<filename>.
        val file = File(scriptDir, "${script.scriptId}/${script.filename}")
        if (!file.exists()) {
            return "Script file not found: ${file.absolutePath}"
        }
        if (!isValidFilename(script.filename)) {
            return "Invalid filename: ${script.filename}"
        }
        val currentHash = computeHash(file)
        if (currentHash != script.fileHash) {
            // Only the first 12 characters of each hash go into the message.
            return "Script tampered: hash mismatch (expected=${script.fileHash.take(12)}..., actual=${currentHash.take(12)}...)"
        }
        return null
    }
}
