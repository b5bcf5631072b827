package io.soltemex.platform.credential

/**
 * 크리덴셜 값 마스킹 유틸리티.
 *
 * 크리덴셜 JSON의 필드별 마스킹, 텍스트 내 민감 정보 마스킹,
 * 크리덴셜 미리보기 데이터 생성을 담당한다.
 */
object CredentialMasker {

    /** 마스킹하면 안 되는 필드명 (접속 정보), 소문자로 비교한다 */
    private val NON_SENSITIVE_FIELDS = setOf(
        "host", "port", "database", "driver", "schema",
        "channel", "from", "tls", "ssl", "db",
        "groupId", "bootstrapServers", "username", "email",
        "baseUrl", "scope",
    ).map { it.lowercase() }.toSet()

    /** 텍스트 내 민감 정보 패턴 */
    private val SENSITIVE_PATTERNS = listOf(
        // password=xxx, passwd=xxx, pwd=xxx
        Regex("""(?i)(password|passwd|pwd)\s*[:=]\s*(\S+)"""),
        // api_key=xxx, apikey=xxx, api key=xxx
        Regex("""(?i)(api[_\s]?key|apikey)\s*[:=]\s*(\S+)"""),
        // token=xxx, access_token=xxx
        Regex("""(?i)(token|access_token|auth_token)\s*[:=]\s*(\S+)"""),
        // secret=xxx, client_secret=xxx
        Regex("""(?i)(secret|client_secret)\s*[:=]\s*(\S+)"""),
        // private_key=xxx
        Regex("""(?i)(private[_\s]?key)\s*[:=]\s*(\S+)"""),
        // sk-xxx (OpenAI)
        Regex("""(sk-[a-zA-Z0-9\-_]{10,})"""),
        // xoxb-xxx (Slack)
        Regex("""(xoxb-[a-zA-Z0-9\-]{10,})"""),
        // ghp_xxx (GitHub)
        Regex("""(ghp_[a-zA-Z0-9]{10,})"""),
        // Slack webhook URL
        Regex("""(hooks\.slack\.com/services/[A-Z0-9/]+)"""),
    )

    /**
     * 필드명이 비민감 필드인지 확인하고, 그렇지 않으면 값을 마스킹한다.
     *
     * @return 접속 정보 필드면 원본 값, 아니면 [maskValue]로 마스킹된 값
     */
    fun maskFieldValue(fieldName: String, value: String): String {
        // NON_SENSITIVE_FIELDS is lowercased when built, so "groupId", "GROUPID" and "groupid" all
        // pass through unmasked.
        val normalizedField = fieldName.lowercase()
        return if (normalizedField in NON_SENSITIVE_FIELDS) {
            value
        } else {
            maskValue(value)
        }
    }

    /**
     * 값을 마스킹한다.
     *
     * 4자 이하는 전부 ●, 12자 이하는 앞 4자 + ●, 그 외는 앞 8자 + ● (최대 16개).
     */
    fun maskValue(value: String): String {
        val len = value.length
        return when {
            // For example, "abc" gives "●●●", "secret12" gives "secr●●●●", and a 40-char key gives
            // its first 8 chars plus 16 ●, so long values never reveal their length. Empty input
            // returns empty.
            len <= 4 -> "●".repeat(len)
            len <= 12 -> value.substring(0, 4) + "●".repeat(len - 4)
            else -> value.substring(0, 8) + "●".repeat(minOf(len - 8, 16))
        }
    }

    /**
     * 크리덴셜 데이터 Map에 대해 마스킹된 미리보기를 생성한다.
     *
     * @return key=필드명, value=마스킹된 값
     */
    fun createMaskedPreview(data: Map<String, String>): Map<String, String> {
        return data.mapValues { (key, value) -> maskFieldValue(key, value) }
    }

    /**
     * 텍스트 내 민감 정보를 마스킹한다.
     */
    fun maskSensitiveInText(text: String): String {
        var result = text
        for (pattern in SENSITIVE_PATTERNS) {
            // Patterns run in order over the already-masked text. Key/value matches are rewritten
            // as key=masked, so "pwd : hunter22" becomes "pwd=hunt●●●●" with the separator
            // normalised.
            result = pattern.replace(result) { match ->
                if (match.groupValues.size >= 3) {
                    val key = match.groupValues[1]
                    val value = match.groupValues[2]
                    "$key=${maskValue(value)}"
                } else {
                    // Single-group patterns mask the whole match, so "ghp_" and the next four
                    // characters stay visible.
                    maskValue(match.value)
                }
            }
        }
        return result
    }

    /**
     * 텍스트에 민감 정보가 포함되어 있는지 검사한다.
     */
    fun containsSensitiveInfo(text: String): Boolean {
        return SENSITIVE_PATTERNS.any { it.containsMatchIn(text) }
    }
}
