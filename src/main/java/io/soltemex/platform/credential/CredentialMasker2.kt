package io.soltemex.platform.credential

/**
 * CredentialMasker — 민감 정보 마스킹 유틸
 *
 * 키별 마스킹 규칙:
 *   예외 (원문): host, port, database, driver 등
 *   그 외 필드: 값 길이에 따라 부분 마스킹 (앞 4자 또는 8자 + ●)
 *
 * 자유 텍스트 마스킹:
 *   패턴 기반으로 비밀번호, API Key, 토큰 등을 자동 ●● 처리
 */
object CredentialMasker2 {

    /** 원문 노출이 허용되는 키 */
    private val sensitiveKeys = setOf(
        "host", "port", "database", "driver", "schema",
        "channel", "from", "tls", "ssl", "db", "groupId",
        "bootstrapServers", "username", "email", "baseUrl",
        "scope",
    )

    /**
     * 크레덴셜 필드 마스킹
     *
     * @param key   필드 이름
     * @param value 필드 값
     * @return 마스킹된 값
     */
    fun maskIfSensitive(key: String, value: String): String {
        val lowerKey = key.lowercase()
        // Both sides are lowercased, so "groupId" or "GROUPID" match alike; keys in this set come
        // back as-is and every other key goes through maskValue.
        if (sensitiveKeys.any { it.lowercase() == lowerKey }) return value
        return maskValue(value)
    }

    /**
     * 전체 Map 마스킹
     */
    fun maskMap(data: Map<String, String>): Map<String, String> {
        return data.mapValues { (key, value) -> maskIfSensitive(key, value) }
    }

    /**
     * 값 자체를 마스킹
     */
    fun maskValue(value: String): String {
        return when {
            // The first four characters stay visible up to 12 characters: "secret12" becomes
            // "secr●●●●".
            value.length <= 4 -> "●".repeat(value.length)
            // Longer values keep eight characters and at most 16 dots, so a 30-character value
            // prints as 24.
            value.length <= 12 -> value.take(4) + "●".repeat(value.length - 4)
            else -> value.take(8) + "●".repeat(minOf(value.length - 8, 16))
        }
    }

    // ========================================================================
    // 자유 텍스트 마스킹
    // ========================================================================

    private val secretPatterns: List<Regex> = listOf(
        Regex("(?i)(password|passwd|pwd)\\s*[:=]\\s*(\\S+)"),
        Regex("(?i)(api[_\\s]?key|apikey)\\s*[:=]\\s*(\\S+)"),
        Regex("(?i)(token|access_token|auth_token)\\s*[:=]\\s*(\\S+)"),
        Regex("(?i)(secret|client_secret)\\s*[:=]\\s*(\\S+)"),
        Regex("(?i)(private[_\\s]?key)\\s*[:=]\\s*(\\S+)"),
        Regex("(sk-[a-zA-Z0-9\\-_]{10,})"),
        Regex("(xoxb-[a-zA-Z0-9\\-]{10,})"),
        Regex("(ghp_[a-zA-Z0-9]{10,})"),
        Regex("(hooks\\.slack\\.com/services/[A-Z0-9/]+)"),
    )

    fun maskSecrets(text: String): String {
        var result = text
        for (pattern in secretPatterns) {
            // Each pattern runs on the previous pattern's output.
            result = pattern.replace(result) { match ->
                when (match.groupValues.size) {
                    2 -> maskValue(match.groupValues[1])
                    3 -> {
                        val key = match.groupValues[1]
                        val secret = match.groupValues[2]
                        match.value.replace(secret, maskValue(secret))
                    }
                    else -> match.value
                }
            }
        }
        return result
    }

    /**
     * Uses the same patterns as maskSecrets.
     */
    fun containsSecret(text: String): Boolean {
        return secretPatterns.any { it.containsMatchIn(text) }
    }
}
