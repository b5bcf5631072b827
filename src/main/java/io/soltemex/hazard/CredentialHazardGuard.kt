package io.soltemex.hazard

/**
 * 자격증명/인증정보 위험도 가드
 *
 * 민감 파일(비밀키, 인증서, 자격증명)에 대한 접근과
 * 민감 경로를 다루는 셸 명령어를 탐지합니다.
 */
object CredentialHazardGuard : HazardGuard {
    override val name = "CredentialHazardGuard"

    /** 민감 경로 contains 체크 */
    private val SENSITIVE_PATH_EXACT = listOf(
        "/etc/passwd", "/etc/shadow", "/etc/sudoers",
        "/etc/gshadow", "/etc/ssl/private",
        "/etc/ssh/", "/.ssh/",
        "/id_rsa", "/id_ed25519", "/id_ecdsa",
        "/authorized_keys",
        "/root/.",
        ".aws/", ".gcloud/", ".kube/config", // 클라우드 자격증명 — .aws/ 하위 전부 포함
        ".npmrc", ".pypirc", ".docker/config.json" // 패키지 레지스트리 인증
    )

    /** 민감 파일명 regex 체크 */
    private val SENSITIVE_FILE_PATTERNS = listOf(
        Regex("""(^|[/\s])\.env$"""),
        Regex("""(^|[/\s])\.env\.(local|development|dev|staging|stage|production|prod|test|ci)$"""),
        Regex("""(^|[/\s])credentials\.json$"""),
        Regex("""(^|[/\s])credentials\.ya?ml$"""),
        Regex("""(^|[/\s])secrets?\.json$"""),
        Regex("""(^|[/\s])secrets?\.ya?ml$"""), // *.yml 확장자도 매칭
        Regex("""(^|[/\s])secrets?\.toml$""")
    )

    /** 쓰기 작업 인디케이터 */
    private val WRITE_INDICATORS = listOf(
        ">", "tee ", "sed -i", "cp ", "mv ",
        "echo ", "cat >", "cat >>",
        "chmod ", "chown ",
        "rm ", "truncate ", "shred ", "unlink "
    )

    override fun classify(
        toolName: String,
        action: String,
        params: Map<String, String>
    ): HazardClassification {
        // Only path (or file) or command is inspected, and action is ignored. An unlisted tool or
        // a missing parameter is SAFE.
        val target = when (toolName) {
            "file_write", "file_edit", "code_write", "file_read" ->
                (params["path"] ?: params["file"])?.lowercase()
            "shell_run" ->
                params["command"]?.lowercase()
            else -> return HazardClassification(HazardLevel.SAFE, name, "")
        } ?: return HazardClassification(HazardLevel.SAFE, name, "")

        // 민감 파일 체크 (contains 정확 경로 + regex 파일명)
        val matchedPattern: String? =
            SENSITIVE_PATH_EXACT.firstOrNull { target.contains(it) }
            ?: SENSITIVE_FILE_PATTERNS.firstOrNull { it.containsMatchIn(target) }?.pattern

        // Exact entries are substring checks, so "/home/a/.ssh/known_hosts" matches. File regexes
        // end in $, so "app/.env" matches but "app/.env.bak" does not. The first exact hit wins
        // over any regex.
        if (matchedPattern == null) {
            return HazardClassification(HazardLevel.SAFE, name, "")
        }

        return when (toolName) {
            // 읽기는 CAUTION
            "file_read" -> HazardClassification(HazardLevel.CAUTION, name, "민감 파일 읽기: $matchedPattern")
            // 쓰기는 CRITICAL
            "file_write", "file_edit", "code_write" -> HazardClassification(HazardLevel.CRITICAL, name, "민감 파일 쓰기: $matchedPattern")
            // 셸 명령어: 파라미터 레벨에서 쓰기 인디케이터 확인
            "shell_run" -> {
                // Also substring checks over the whole command. Any ">" (including "2>/dev/null")
                // or "echo " makes it a write, even if the sensitive path is only read.
                val isWrite = WRITE_INDICATORS.any { target.contains(it) }
                if (isWrite) {
                    HazardClassification(HazardLevel.CRITICAL, name, "민감 파일 변경: $matchedPattern")
                } else {
                    HazardClassification(HazardLevel.CAUTION, name, "민감 파일 접근: $matchedPattern")
                }
            }
            else -> HazardClassification(HazardLevel.SAFE, name, "")
        }
    }
}
