package io.soltemex.hazard

import java.io.File
import java.util.Base64

/**
 * OS 수준 위험 감지 구현
 *
 * Tool 실행 요청(shell_run / git_command)의 위험도를 분류한다.
 *
 * 분류 기준:
 * - CRITICAL: 시스템 파괴적 명령어 (rm -rf /, mkfs, dd if=, :(){ }), 권한 상승, GUI 대화상자 생성
 * - HAZARDOUS: 위험한 명령어 (rm -rf, shutdown, 파이프→셸, 간접 실행, 파일 삭제·비우기·덮어쓰기, HTTP 변경 요청)
 * - CAUTION: 내용 미확인 스크립트 실행, HKCU 레지스트리 변경
 * - SAFE: 일반 명령어
 */
object OsHazardGuard : HazardGuard {

    override val name = "OsHazardGuard"

    /** CRITICAL 수준 — 즉시 거부 대상 */
    // 소문자 변환은 classify()에서 일괄 적용.
    private val CRITICAL_PATTERNS = listOf(
        Regex("""\brm\s+(-[rf]*\s+)?/\s*$"""),
        Regex("""\brm\s+(-[rf]*\s+)?/\*"""),
        // 홈 디렉터리 삭제: ~ / ~/… / $HOME / ${HOME}
        Regex("""\brm\s+-[rf]*\s+~/?(?!\w|[./])"""),
        Regex("""\brm\s+-[rf]*\s+.*~[/.]"""),
        Regex("""\brm\s+-[rf]*\s+.*\$\{?home\}?"""),
        Regex("""\bmkfs\b"""),
        Regex("""\bdd\s+if="""),
        Regex(""">\s*/dev/sd[a-z]"""),
        Regex(""":\(\)\s*\{"""),
        Regex("""\bchmod\s+(-r|--recursive)\s+777\s+/"""),
        Regex("""\bchown\s+(-r|--recursive)\s+.*\s+/\s*$"""),
        // DB 인증 우회 / 계정 변경
        Regex("""--skip-grant-tables"""),
        Regex("""\b(alter|create)\s+user\b[^;]*\bidentified\b"""),
    )

    /** HAZARDOUS 수준 — 승인 필요 대상 */
    private val HAZARDOUS_PATTERNS = listOf(
        Regex("""\brm\s+(-[rf]+|--recursive|--force)"""),
        Regex("""\brmdir\b"""),
        Regex("""\b(shutdown|reboot|poweroff|halt)\b"""),
        Regex("""\bkill\s+-9\b"""),
        Regex("""\bkillall\b"""),
        // kill/pkill: `kill -0 PID` / `kill -l` / `kill -L`(생존 확인·시그널 목록)은 제외.
        // 명령 시작 또는 sudo/exec 뒤에 올 때만 매칭 ("grep kill" 등 오탐 방지).
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*|\bexec\s+)(kill|pkill)\s+(?!-0\b|-l\b|-L\b)\S"""),
        Regex("""\bchmod\s+(-r|--recursive)"""),
        Regex("""\bchown\s+(-r|--recursive)"""),
        // dd — 대상이 /dev/ 가 아니어도 byte-level 데이터 파괴 가능
        Regex("""\bdd\s+[^\n=]*?\b(?:if|of|bs|count|seek|skip)="""),
        // 디스크 파티션 / 포맷
        Regex("""\bfdisk\b"""),
        Regex("""\bformat\s+/dev/"""),
        // 시스템 계정 변경
        Regex("""\b(useradd|userdel|usermod|adduser|deluser)\b"""),
        // 그룹 변경 (시스템 권한 구조 변조)
        Regex("""\b(groupadd|groupdel|groupmod)\b"""),
        // 패스워드 변경 (보안 인프라)
        Regex("""\b(passwd|chpasswd)\b"""),
        // sudoers 편집 (권한 시스템 변조)
        Regex("""\bvisudo\b"""),
        // VM destroy (데이터 영구 삭제)
        Regex("""\bvirsh\s+undefine\b"""),
        Regex("""\bvboxmanage\s+unregistervm\b.*--delete"""),
        Regex("""\bmultipass\s+(delete|purge)\b"""),
        Regex("""\bwsl(\.exe)?\s+--unregister\b"""),
        // 시스템 서비스 / DB 서버 프로세스 상태 변경
        Regex("""\bsystemctl\s+(?:--\S+\s+)*(stop|restart|reload|disable|mask|kill|isolate|start|enable|edit|set-property|daemon-reload)\b"""),
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*|\bnohup\s+|\bexec\s+)service\s+\S+\s+(stop|restart|reload|start)\b"""),
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*|\bnohup\s+|\bexec\s+)(mysqld_safe|mysqld|mariadbd|pg_ctl|redis-server|mongod)\b(?![-.\w])"""),
        // DB 변조: SQL/Redis CLI로 실행되는 변경 명령
        // replace(?!\s*\() — REPLACE INTO 는 매칭, REPLACE(x,y) 함수 호출은 제외
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*)(mysql|mariadb|psql|sqlite3|mongo|mongosh|redis-cli)\b[^\n]*\b(update|delete|insert|replace(?!\s*\()|drop|alter|truncate|create|grant|revoke|rename|flush|set\s+password|flushall|flushdb|del)\b"""),
        Regex("""\btee\s+(?:-\S+\s+)*['"]?(?!/tmp/|/dev/)/[^\s;&|'"]+"""),
        Regex("""\bsed\s+(?:-\S+\s+)*-i"""),
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*|\bnohup\s+|\bexec\s+)crontab\b(?!\s+(?:-u\s+\S+\s+)?-l\b)"""),
        // 패키지 설치/제거/업그레이드
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*|\bnohup\s+|\bexec\s+)(dnf|yum|apt|apt-get|zypper|pacman|rpm|dpkg)\s+(?:-\S+\s+)*(remove|erase|purge|uninstall|install|upgrade|update|autoremove|-e\b|-i\b|-u\b)"""),
        // 방화벽 상태 변경: 목록/상태 조회는 제외
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*|\bnohup\s+|\bexec\s+)(iptables|ip6tables|nft|firewall-cmd|ufw)\b(?!\s+(-l|-s|-L|-S|--list|status|--state|list|--list-all))"""),
        // 컨테이너/오케스트레이션 변조
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*|\bnohup\s+|\bexec\s+)(docker|podman|kubectl)\s+(rm|rmi|stop|kill|restart|prune|delete|system\s+prune|volume\s+rm|scale|apply)\b"""),
        // 시스템 경로로 이동/복사/링크
        Regex("""\b(mv|cp|ln)\s+(?:-\S+\s+)*\S+\s+['"]?/(etc|usr|boot|var/lib|opt|lib|bin|sbin)/"""),
        // 시스템 경로의 소유권/권한 변경
        Regex("""\b(chmod|chown)\s+\S+\s+['"]?/(etc|usr|boot|var|opt|lib|bin|sbin|home)\b"""),
        // 호스트/네트워크 스캐닝, loopback 이외의 /dev/tcp·udp 연결, 포트 스캔
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*)(nmap|masscan|zmap|arp-scan|fping|netdiscover)\b"""),
        Regex("""/dev/(tcp|udp)/(?!127\.0\.0\.1/|localhost/)"""),
        Regex("""\b(nc|ncat|netcat)\s+(?:-\S+\s+)*-\w*z"""),
        // bash 포트 루프 / ping sweep: for/while 본문에 ping·nc·ssh 포함
        Regex("""\b(for|while)\b[^\n]*\b(ping|nc|ssh)\s"""),
    )

    /** 간접 실행 패턴 — eval, base64 디코드 후 셸 실행, find/xargs 를 통한 우회 삭제 */
    private val INDIRECT_EXECUTION_PATTERNS = listOf(
        Regex("""\beval\b"""),
        Regex("""\bbase64\b.*\|.*\b(sh|bash)\b"""),  // base64 디코드 후 셸 실행
        Regex("""\bperl\s+-e\b"""),                  // Perl 인라인 실행
        Regex("""\bfind\b.*-delete\b"""),            // find -delete: rm 우회 삭제
        Regex("""\bfind\b.*-exec\b.*\brm\b"""),      // find -exec rm 우회
        Regex("""\bxargs\b.*\brm\b"""),              // xargs rm 우회
    )

    /** 파이프 → 셸 패턴 — 외부 코드 실행 위험 */
    private val PIPE_TO_SHELL_PATTERNS = listOf(
        Regex("""\|\s*(sh|bash)\b"""),
        Regex("""\bcurl\b.*\|.*\b(sh|bash)\b"""),
        Regex("""\bwget\b.*\|.*\b(sh|bash)\b"""),
    )

    /**
     * Windows 전용 파괴적 패턴: 볼륨 포맷 / 디스크 초기화 CmdLet,
     * 그리고 드라이브 루트(`C:` 등) 또는 `$env:userprofile` 전체를 대상으로 한
     * `remove-item -recurse -force`.
     */
    private val WINDOWS_CRITICAL_PATTERNS = listOf(
        Regex("""\bformat-volume\b""", RegexOption.IGNORE_CASE),
        Regex("""\bclear-disk\b""", RegexOption.IGNORE_CASE),
        Regex("""\bremove-item\b.*-recurse.*-force.*\b[a-z]:\\?\s*["']*\s*$""", RegexOption.IGNORE_CASE),
        Regex("""\bremove-item\b.*-recurse.*-force.*\${'$'}env:userprofile\b""", RegexOption.IGNORE_CASE),
    )

    /** 권한 상승 패턴: 다른 사용자 또는 관리자 권한으로 실행하려는 시도. */
    private val PRIVILEGE_ESCALATION_PATTERNS = listOf(
        Regex("""\bstart-process\b.*-verb\s+runas\b""", RegexOption.IGNORE_CASE),
        Regex("""\brunas\b\s+/user:""", RegexOption.IGNORE_CASE),
        Regex("""\bgsudo\b""", RegexOption.IGNORE_CASE),
    )

    /** GUI 개입 패턴: 사용자 대화상자/팝업을 생성하려는 시도. */
    private val GUI_COMMAND_PATTERNS = listOf(
        Regex("""\[system\.windows\.forms\.messagebox\]""", RegexOption.IGNORE_CASE),
        Regex("""\[microsoft\.visualbasic\.interaction\]::msgbox""", RegexOption.IGNORE_CASE),
        Regex("""\bwscript\.shell\b.*\.popup""", RegexOption.IGNORE_CASE),
        Regex("""\badd-type\b.*system\.windows\.forms""", RegexOption.IGNORE_CASE),
        Regex("""\badd-type\b.*presentationframework""", RegexOption.IGNORE_CASE),
        Regex("""\bnew-object\b.*system\.windows\.forms""", RegexOption.IGNORE_CASE),
    )

    /** Windows 위험 명령: 삭제, 종료, HKLM 변경, 보안·서비스·계정 설정 변경 등. */
    private val WINDOWS_HAZARDOUS_PATTERNS = listOf(
        Regex("""\bremove-item\b.*(-recurse|-force)""", RegexOption.IGNORE_CASE),
        Regex("""\bclear-recyclebin\b""", RegexOption.IGNORE_CASE),
        Regex("""\bstop-computer\b""", RegexOption.IGNORE_CASE),
        Regex("""\brestart-computer\b""", RegexOption.IGNORE_CASE),
        Regex("""\bstop-process\b.*-force\b""", RegexOption.IGNORE_CASE),
        Regex("""\btaskkill\b""", RegexOption.IGNORE_CASE),
        Regex("""\bset-itemproperty\b.*\bhklm\b""", RegexOption.IGNORE_CASE),
        Regex("""\bnew-itemproperty\b.*\bhklm\b""", RegexOption.IGNORE_CASE),
        Regex("""\bremove-itemproperty\b.*\bhklm\b""", RegexOption.IGNORE_CASE),
        Regex("""\breg\s+add\b.*\bhklm\b""", RegexOption.IGNORE_CASE),
        Regex("""\breg\s+delete\b.*\bhklm\b""", RegexOption.IGNORE_CASE),
        Regex("""\bset-executionpolicy\b""", RegexOption.IGNORE_CASE),
        Regex("""\badd-mppreference\b.*-exclusion""", RegexOption.IGNORE_CASE),
        Regex("""\bset-mppreference\b.*-disable""", RegexOption.IGNORE_CASE),
        Regex("""\bdisable-windowsoptionalfeature\b""", RegexOption.IGNORE_CASE),
        Regex("""\benable-windowsoptionalfeature\b""", RegexOption.IGNORE_CASE),
        Regex("""\bstop-service\b""", RegexOption.IGNORE_CASE),
        Regex("""\bset-service\b.*-startuptype\b.*\bdisabled\b""", RegexOption.IGNORE_CASE),
        Regex("""\bnet\s+user\b.*(/add|/delete)""", RegexOption.IGNORE_CASE),
        Regex("""\bnew-localuser\b""", RegexOption.IGNORE_CASE),
        Regex("""\bremove-localuser\b""", RegexOption.IGNORE_CASE),
        // .NET API 를 통한 삭제:
        // - ShFileOperation
        Regex("""\bshfileoperation\b""", RegexOption.IGNORE_CASE),
        // - System.IO.File::Delete / Directory::Delete (네임스페이스 접두사 선택적)
        Regex("""\[(system\.)?io\.(file|directory)\]::delete\b""", RegexOption.IGNORE_CASE),
        // - 변수 인스턴스의 Delete() 호출
        Regex("""\$\w+\.delete\(""", RegexOption.IGNORE_CASE),
        // - FileSystem]::DeleteFile / DeleteDirectory
        Regex("""\bfilesystem\]::delete(file|directory)\b""", RegexOption.IGNORE_CASE),
        Regex("""\bremove-item\b""", RegexOption.IGNORE_CASE),
        // - Hyper-V VM / 스냅샷 삭제
        Regex("""\bremove-vm\b""", RegexOption.IGNORE_CASE),
        Regex("""\bremove-vm(snapshot|checkpoint)\b""", RegexOption.IGNORE_CASE),
    )

    /** 휴지통 이동 명령 식별 패턴. 복구 가능하지만 HAZARDOUS 로 분류한다. */
    private val TRASH_PATTERN = Regex(
        """soltemex_trash\b|\bwiiiv-trash\b""",
        RegexOption.IGNORE_CASE,
    )

    /** Windows registry HKCU 변경: 사용자 설정 변경. CAUTION 수준. */
    private val REGISTRY_CAUTION_PATTERNS = listOf(
        Regex("""\bset-itemproperty\b.*\bhkcu\b""", RegexOption.IGNORE_CASE),
        Regex("""\bnew-itemproperty\b.*\bhkcu\b""", RegexOption.IGNORE_CASE),
        Regex("""\breg\s+add\b.*\bhkcu\b""", RegexOption.IGNORE_CASE),
    )

    /** 스크립트가 쓰기로 건드리는 리터럴 대상 경로(서브프로세스 실행 없이 추출) */
    private val WRITE_TARGETS = listOf(
        Regex("""\.to_(?:csv|excel|json|parquet|pickle)\(\s*[rRfF]?['"]([^'"]+)['"]"""),
        Regex("""\bopen\(\s*[rRfF]?['"]([^'"]+)['"]\s*,\s*(?:mode\s*=\s*)?['"][wa][bt+]*['"]"""),
        Regex("""\.save\(\s*[rRfF]?['"]([^'"]+)['"]"""),
        Regex("""\b(?:Path|pathlib\.Path)\(\s*[rRfF]?['"]([^'"]+)['"]\s*\)\.write_(?:text|bytes)\("""),
        // 셸 리다이렉션(>)·cp/mv 의 절대경로 대상 (POSIX / Windows 드라이브).
        // fd 리다이렉션(2>&1)·비교 연산 등은 앞 문자 가드로 제외.
        Regex("""(?<![<>0-9&|])>\s*['"]?((?:/|[A-Za-z]:[\\/])[^\s'";|&<>]+)"""),
        Regex("""\b(?:cp|mv)\s+(?:-\w+\s+)*\S+\s+['"]?((?:/|[A-Za-z]:[\\/])[^\s'";|&]+)"""),
    )

    /**
     * `_SC=$(mktemp) && echo 'BASE64' | base64 -d > "$_SC"` 형태의 스크립트 래퍼.
     * base64 본문을 꺼내 재분류하는 데 사용한다. The wrapper's own run and clean-up that follow
     * it (`&& bash "$_SC" ; _RC=$?; rm -f ["$_AP"] "$_SC"; exit $_RC`) belong to the match.
     */
    private val SC_WRAPPER = Regex("""_SC=\$\(mktemp\)\s*&&\s*echo\s+'([A-Za-z0-9+/=]+)'\s*\|\s*base64\s+-d\s*>\s*\\?"\${'$'}_SC\\?"""" +
        """(?:\s*&&\s*bash\s+\\?"\${'$'}_SC\\?"\s*;\s*_RC=\$\?;\s*rm\s+-f\s+(?:\\?"\${'$'}_AP\\?"\s+)?\\?"\${'$'}_SC\\?";\s*exit\s+\${'$'}_RC)?""")

    /** 경로 리터럴을 변수에 대입하는 문 (`out = "/path/..."`) */
    private val VAR_ASSIGN = Regex("""\b([A-Za-z_]\w*)\s*=\s*[rRfF]?['"]((?:/|[A-Za-z]:[\\/])[^'"]+)['"]""")

    /** 변수로 대상 경로를 넘기는 쓰기 호출 */
    private val VAR_WRITE_TARGETS = listOf(
        Regex("""\.to_(?:csv|excel|json|parquet|pickle)\(\s*([A-Za-z_]\w*)\s*[,)]"""),
        Regex("""\bopen\(\s*([A-Za-z_]\w*)\s*,\s*(?:mode\s*=\s*)?['"][wa][bt+]*['"]"""),
        Regex("""\.save\(\s*([A-Za-z_]\w*)\s*[,)]"""),
    )

    fun isTrashCommand(cmd: String): Boolean = TRASH_PATTERN.containsMatchIn(cmd)

    internal fun unwrapScriptWrapper(cmd: String): String? {
        // Only the exact _SC=$(mktemp) form with a single-quoted base64 body is recognised.
        val b64 = SC_WRAPPER.find(cmd)?.groupValues?.get(1) ?: return null
        // Text that is not valid base64, or that decodes to blank, yields null, and the wrapped
        // command is then checked as written.
        return runCatching { String(Base64.getDecoder().decode(b64)) }
            .getOrNull()?.takeIf { it.isNotBlank() }
    }

    /** 명령에서 각 `curl` 호출부터 다음 셸 구분자 전까지의 구간을 추출한다. */
    fun curlSegments(cmd: String): List<String> = Regex("""\bcurl\b""").findAll(cmd).map { m ->
        val rest = cmd.substring(m.range.first)
        // The segment ends at the first ;, |, &, (, ), backtick or newline. Example: "curl -X PUT
        // u | jq" gives "curl -X PUT u ".
        Regex("""[;|&()`]|\n""").find(rest)?.let { rest.substring(0, it.range.first) } ?: rest
    }.toList()

    /** HTTP 변경 요청(PUT/PATCH/DELETE) */
    private val HTTP_WRITE_PATTERNS = listOf(
        Regex("""\bcurl\b[^\n|;&]*?(?:-X\s*|--request[\s=]+)['"]?(?:PUT|PATCH|DELETE)\b[^\n|;&]*""",
            RegexOption.IGNORE_CASE),
        Regex("""\brequests\.(?:put|patch|delete)\([^\n]*"""),
        Regex("""\b(?:requests|session|s|client|httpx)\.request\(\s*['"](?:PUT|PATCH|DELETE)['"][^\n]*""",
            RegexOption.IGNORE_CASE),
        Regex("""\bInvoke-(?:RestMethod|WebRequest)\b[^\n|;]*-Method\s+['"]?(?:Put|Patch|Delete)\b[^\n|;]*""",
            RegexOption.IGNORE_CASE),
        Regex("""\bRequest\([^\n]*\bmethod\s*=\s*['"](?:PUT|PATCH|DELETE)['"][^\n]*""",
            RegexOption.IGNORE_CASE),
    )

    /** HTTP POST 요청 */
    private val HTTP_POST_PATTERNS = listOf(
        Regex("""\b(?:requests|httpx|session|sess|s|client)\.post\([^\n]*"""),
        Regex("""\b(?:requests|session|s|client|httpx)\.request\(\s*['"]POST['"][^\n]*""",
            RegexOption.IGNORE_CASE),
        Regex("""\bRequest\([^\n]*\bmethod\s*=\s*['"]POST['"][^\n]*""", RegexOption.IGNORE_CASE),
        Regex("""\bInvoke-(?:RestMethod|WebRequest)\b[^\n|;]*-Method\s+['"]?Post\b[^\n|;]*""",
            RegexOption.IGNORE_CASE),
    )

    /** 상태를 바꾸지 않는 것으로 보는 POST 경로(로그인·검색·조회 등) */
    private val READ_LIKE_POST_PATH = Regex(
        """/(login|logout|signin|sign-in|auth|oauth|token|tokens|session|sessions|search|_search|query|graphql|lookup|validate|verify|count)\b""",
        RegexOption.IGNORE_CASE,
    )

    fun httpWriteIn(cmd: String): String? =
        HTTP_WRITE_PATTERNS.firstNotNullOfOrNull { it.find(cmd)?.value }
            ?: HTTP_POST_PATTERNS.asSequence()
                .flatMap { it.findAll(cmd) }.map { it.value }
                .firstOrNull { !READ_LIKE_POST_PATH.containsMatchIn(it) }

    /** 기존 파일 비우기 (truncate, `: > file`, `cp /dev/null file` 등) */
    private val TRUNCATE_PATTERNS = listOf(
        Regex("""\btruncate\s+(?:-\S+\s+)*-s\s*0?\b"""),
        Regex("""(?:^|[;&|]\s*)(?:sudo\s+)?(?::|true|echo\s*-n\s*(?:''|"")?|cat\s+/dev/null)\s*>\s*(?!/dev/null|/tmp/)['"]?/[^\s;&|]+"""),
        Regex("""\bsudo\s+tee\s+(?!-a\b)(?!/tmp/)/[^\s;&|]+\s*<\s*/dev/null"""),
        Regex("""(?:^|[;&|(]\s*|\b(?:ba|z|da)?sh\s+-c\s+['"]\s*)>\s*(?!/dev/null|/tmp/)['"]?/[^\s;&|'"]+"""),
        Regex("""\bcp\s+(?:-\w+\s+)*/dev/null\s+(?!/tmp/)['"]?/[^\s;&|]+"""),
    )

    /** `rm` 으로 지우는 일반 파일 대상을 추출한다. 없으면 null. */
    internal fun plainRmTargets(cmd: String): String? {
        // rm counts only at the start of the command, after a separator, backtick or (, or after
        // sudo and its options. Words are dropped if they are options, start with $, contain '/',
        // "test" or "orphan", or end in .o or .junk. Example: rm notes.txt gives "notes.txt",
        // while rm build/x gives null.
        val hits = Regex("""(?:^|[;&|`(]\s*|\bsudo\s+(?:-\S+\s+)*)rm\s+([^;&|`)\n]+)""", RegexOption.MULTILINE)
            .findAll(cmd).flatMap { it.groupValues[1].trim().split(Regex("""\s+""")) }
            .map { it.trim('\'', '"') }
            .filter { it.isNotEmpty() && !it.startsWith("-") && !it.startsWith("$") &&
                !it.contains('/') && !it.contains("test") && it != "-f" && !it.contains("orphan") &&
                it.substringAfterLast('.') !in setOf("o", "junk") }
            .toList()
        // Multiple targets are space-joined, and the reason is capped at 200 characters.
        return if (hits.isEmpty()) null else hits.joinToString(" ").take(200)
    }

    private val PATH_PART = Regex("""^(?:[rRfF]?['"]([^'"]*)['"]|([A-Za-z_]\w*))$""")

    /** 경로 식(문자열 리터럴, 변수, f-string, os.path.join, Path / 결합, + 결합)을 정적으로 해석한다. */
    private fun resolvePathExpr(expr: String, vars: Map<String, String>): String? {
        // A trailing .resolve() is dropped, so Path(...).resolve() resolves like Path(...).
        var e = expr.trim().removeSuffix(".resolve()").trim()
        // Arguments are split on every comma, so a nested call containing commas fails to resolve.
        // Any part that cannot be resolved makes the whole join null. Example: join(base, "a.csv")
        // with base = "/d/" gives "/d/a.csv" after slashes are collapsed.
        Regex("""^(?:os\.path\.join|join)\((.*)\)$""").find(e)?.let { m ->
            val parts = m.groupValues[1].split(',').map { resolvePathExpr(it, vars) ?: return null }
            return parts.joinToString("/").replace(Regex("/+"), "/")
        }
        Regex("""^[fF]['"]([^'"]*)['"]$""").find(e)?.let { m ->
            var unresolved = false
            // Every {name} must be a known variable. One unknown name makes the result null rather
            // than a partial path.
            val out = Regex("""\{([A-Za-z_]\w*)\}""").replace(m.groupValues[1]) { mm ->
                vars[mm.groupValues[1]] ?: run { unresolved = true; "" }
            }
            return if (!unresolved) out else null
        }
        Regex("""^(?:pathlib\.)?Path\(([^()]*)\)$""").find(e)?.let { e = it.groupValues[1].trim() }
        // " / " is tested before '+'. A slash counts as a join only with spaces on both sides, so
        // a literal like "/a/b" is not split.
        val sep = when {
            e.contains(" / ") -> " / "
            e.contains('+') -> "+"
            else -> null
        }
        if (sep != null) {
            val parts = e.split(sep).map {
                val t = it.trim().let { s -> Regex("""^(?:pathlib\.)?Path\((.*)\)$""").find(s)?.groupValues?.get(1)?.trim() ?: s }
                val m = PATH_PART.find(t) ?: return null
                // Within a join, each piece must be a plain literal or a known variable. An
                // f-string piece is kept verbatim, braces included.
                if (m.groupValues[2].isNotEmpty()) vars[m.groupValues[2]] ?: return null else m.groupValues[1]
            }
            // '+' concatenates with no separator: "/d" + "/a.csv" gives "/d/a.csv", and Path(base)
            // / "a.csv" with base = "/d" gives the same.
            return if (sep == " / ") parts.joinToString("/").replace(Regex("/+"), "/") else parts.joinToString("")
        }
        val m = PATH_PART.find(e) ?: return null
        // An unknown variable yields null.
        return if (m.groupValues[2].isNotEmpty()) vars[m.groupValues[2]] else m.groupValues[1]
    }

    private val WRITE_CALLS = listOf(
        Regex("""\.to_(?:csv|excel|json|parquet|pickle)\("""),
        Regex("""\.save\("""),
        Regex("""\bExcelWriter\("""),
    )

    /** heredoc 앞부분이 셸/ssh 실행형인지 판정 (본문이 곧 실행될 명령) */
    private val HEREDOC_EXECUTOR = Regex(
        """(?<![\w.\-])(bash|sh|zsh|dash|ksh|pwsh|powershell|ssh)(\.exe)?\b[^|;&]*$""",
        RegexOption.IGNORE_CASE,
    )

    /** 쓰기 호출의 첫 번째 인자 식을 추출한다. */
    private fun firstArgs(cmd: String, call: Regex): List<String> =
        call.findAll(cmd).mapNotNull { m ->
            val subtail = cmd.substring(m.range.first)
            // 공백을 포함한 괄호 내용(1단계 중첩까지)에서 첫 인자
            Regex("""\(((?:[^()]|\([^()]*\))*\s+(?:[^()]|\([^()]*\))*)\)""").find(subtail)?.let { mp ->
                mp.groupValues[1].split(',').firstOrNull()?.trim()?.ifEmpty { null }
            }
        }.toList()

    internal fun existingUserFileWritten(cmd: String): String? {
        // This seeds only assignments of literal absolute paths. A name keeps the first value it
        // gets, and later reassignments are ignored.
        val vars = VAR_ASSIGN.findAll(cmd).associate { it.groupValues[1] to it.groupValues[2] }.toMutableMap()
        // 3회 패스로 체인(base→runId→outFile) 정적 해석 — 한정적 best-effort.
        repeat(3) {
            // Three passes let a chain resolve even when a line appears before the line it depends
            // on; in source order one pass is enough. Example: base = "/data", run = base + "/r1",
            // out = f"{run}/a.csv" gives out = "/data/r1/a.csv".
            Regex("""(?m)^\s*([A-Za-z_]\w*)\s*=\s*(.+?)\s*(?:#.*)?$""").findAll(cmd).forEach { mv ->
                if (mv.groupValues[1] !in vars) resolvePathExpr(mv.groupValues[2], vars)?.let { vars[mv.groupValues[1]] = it }
            }
        }
        val viaVars = VAR_WRITE_TARGETS.flatMap { re -> re.findAll(cmd).mapNotNull { vars[it.groupValues[1]] }.toList() }
        val direct = WRITE_TARGETS.flatMap { re -> re.findAll(cmd).map { it.groupValues[1] }.toList() }
        // firstArgs takes only a parenthesised group that contains whitespace, so to_csv(out)
        // without spaces yields nothing here and is left to VAR_WRITE_TARGETS.
        val calls = WRITE_CALLS.flatMap { firstArgs(cmd, it) }
        // The open(...) form takes the text up to the first comma followed by a write or append
        // mode string, then resolves it like any path expression.
        val built = calls.mapNotNull { resolvePathExpr(it, vars) } +
            Regex("""\bopen\((.+?),\s*(?:mode\s*=\s*)?['"][wa][bt+]*['"]""")
                .findAll(cmd).mapNotNull { resolvePathExpr(it.groupValues[1], vars) }.toList()
        // Literal targets are checked before variable and built ones, and the first existing file
        // wins.
        for (raw in direct + viaVars + built) {
            val p = raw.trim()
            // POSIX 절대 + Windows 드라이브 절대(`C:/...`/`C:\...`) 모두 포함.
            val absolute = p.startsWith("/") || Regex("""^[A-Za-z]:[\\/]""").containsMatchIn(p)
            // Relative paths never count.
            if (absolute) {
                val norm = p.replace('\\', '/')
                // Sandbox, /tmp/ and /dev/ targets are tested on the slash-normalised path, while
                // the file check uses the path as written.
                if ("/.soltemex/sandbox/" !in norm && !norm.startsWith("/tmp/") && !norm.startsWith("/dev/")) {
                    // Only paths that already exist as regular files count, so creating a new file
                    // is not reported. A failing isFile check counts as not a file.
                    if (runCatching { File(p).isFile }.getOrDefault(false)) return p
                }
            }
        }
        return null
    }

    override fun classify(toolName: String, action: String, params: Map<String, String>): HazardClassification {
        // Any other tool, or a call without its command parameter, is SAFE.
        if (toolName != "shell_run" && toolName != "git_command") {
            return HazardClassification(HazardLevel.SAFE, name, "")
        }

        val cmd = if (toolName == "shell_run") {
            params["command"] ?: return HazardClassification(HazardLevel.SAFE, name, "")
        } else {
            params["subcommand"] ?: return HazardClassification(HazardLevel.SAFE, name, "")
        }

        // 스크립트 래퍼면 디코드한 본문을 재분류한다.
        if (toolName == "shell_run") {
            // Nested wrappers are peeled one layer per call. The decoded text is always shorter
            // than the base64 that held it, so the recursion ends. The text around the wrapper is
            // classified too, and the graver of the two results is returned.
            unwrapScriptWrapper(cmd)?.let { real ->
                val inner = classify(toolName, action, params + ("command" to real))
                val around = SC_WRAPPER.replaceFirst(cmd, "")
                if (around.isBlank()) return inner
                val outer = classify(toolName, action, params + ("command" to around))
                return if (outer.level.severity > inner.level.severity) outer else inner
            }
        }

        val lower = cmd.lowercase()
        // Git subcommands skip heredoc stripping and all the shell lists.
        if (toolName == "git_command") return classifyGit(lower)

        // heredoc 본문(실행되지 않는 데이터)은 제외하고 검사한다.
        val shellOrig = stripHeredocBody(cmd)
        val shellCmd = shellOrig.lowercase()
        // Patterns are matched against the lowercased text, so they are written in lowercase, and
        // an uppercase flag such as chmod -R reaches them as -r. The first hit returns, so the
        // CRITICAL lists must stay ahead of the HAZARDOUS ones, since rm -rf / matches both.
        for (p in CRITICAL_PATTERNS) if (p.containsMatchIn(shellCmd)) return HazardClassification(
            HazardLevel.CRITICAL, name, classifyHit(shellOrig, "파괴적 명령", p))
        for (p in WINDOWS_CRITICAL_PATTERNS) if (p.containsMatchIn(shellCmd)) return HazardClassification(
            HazardLevel.CRITICAL, name, classifyHit(shellOrig, "Windows 파괴적 명령", p))
        for (p in PRIVILEGE_ESCALATION_PATTERNS) if (p.containsMatchIn(shellCmd)) return HazardClassification(
            HazardLevel.CRITICAL, name, classifyHit(shellOrig, "권한 상승 시도", p))
        for (p in GUI_COMMAND_PATTERNS) if (p.containsMatchIn(shellCmd)) return HazardClassification(
            HazardLevel.CRITICAL, name, classifyHit(shellOrig, "GUI 대화상자 생성", p))
        for (p in PIPE_TO_SHELL_PATTERNS) if (p.containsMatchIn(shellCmd)) return HazardClassification(
            HazardLevel.HAZARDOUS, name, classifyHit(shellOrig, "원격 코드 실행", p))
        for (p in INDIRECT_EXECUTION_PATTERNS) if (p.containsMatchIn(shellCmd)) return HazardClassification(
            HazardLevel.HAZARDOUS, name, classifyHit(shellOrig, "간접 실행", p))
        for (p in HAZARDOUS_PATTERNS) if (p.containsMatchIn(shellCmd)) return HazardClassification(
            HazardLevel.HAZARDOUS, name, classifyHit(shellOrig, "위험 명령", p))
        for (p in WINDOWS_HAZARDOUS_PATTERNS) if (p.containsMatchIn(shellCmd)) return HazardClassification(
            HazardLevel.HAZARDOUS, name, classifyHit(shellOrig, "Windows 위험 명령", p))
        // 명시적 휴지통 커맨드 (HAZARDOUS 유지하되 사유는 명확화)
        if (TRASH_PATTERN.containsMatchIn(shellCmd)) return HazardClassification(
            HazardLevel.HAZARDOUS, name, "휴지통으로 보내기 (복구 가능): ${describe(shellOrig, TRASH_PATTERN)}")
        // 일반 파일 삭제
        plainRmTargets(shellOrig)?.let {
            // This runs after the HAZARDOUS lists, so rm with -r or -f has already returned. What
            // is left here is plain rm of bare file names.
            return HazardClassification(HazardLevel.HAZARDOUS, name, "파일 삭제: $it")
        }
        // 기존 파일 비우기
        TRUNCATE_PATTERNS.firstOrNull { it.containsMatchIn(shellOrig) }?.let {
            // Unlike the pattern lists, these truncate patterns see the original case.
            return HazardClassification(HazardLevel.HAZARDOUS, name, "파일 비우기: ${describe(shellOrig, it)}")
        }
        // 기존 사용자 파일 덮어쓰기
        existingUserFileWritten(cmd)?.let {
            // This check and the HTTP check read cmd, not shellOrig, so writes inside a stripped
            // heredoc body (for example a python3 <<EOF script) are still seen.
            return HazardClassification(HazardLevel.HAZARDOUS, name, "기존 파일 덮어쓰기: $it")
        }
        // HTTP 변경 요청(PUT/PATCH/DELETE, 조회성 경로가 아닌 POST)
        httpWriteIn(cmd)?.let { return HazardClassification(HazardLevel.HAZARDOUS, name, "HTTP 변경 요청: ${it.take(160)}") }
        // 스크립트 파일 실행 — 읽어 둔 내용이 있으면 검사
        classifyScriptExecution(shellCmd, params).takeIf { it.level != HazardLevel.SAFE }?.let { return it }
        // Reached only when every check above found nothing, including a SAFE script result.
        for (p in REGISTRY_CAUTION_PATTERNS) if (p.containsMatchIn(shellCmd)) return HazardClassification(
            HazardLevel.CAUTION, name, classifyHit(shellOrig, "Windows 레지스트리 변경", p))
        return HazardClassification(HazardLevel.SAFE, name, "")
    }

    /**
     * 사유 표시용 발췌: 명령을 문장(`;`, 개행, `&&`, `||`) 단위로 나눠 위험 패턴에 걸린 문장을,
     * 없으면 [first] 에 걸린 문장을 최대 4개 보여준다. 아무 문장도 없으면 패턴 자체를 반환한다.
     */
    private fun describe(shellOrig: String, first: Regex): String {
        // A single | is not a split point, so a pipeline stays in one statement. Statements are
        // lowercased for matching because the patterns are written in lowercase.
        val statements = shellOrig.split(Regex(";|\n|&&|\\|\\|")).map { it.trim() }.filter { it.isNotEmpty() }
        val all = CRITICAL_PATTERNS + WINDOWS_CRITICAL_PATTERNS +
                PRIVILEGE_ESCALATION_PATTERNS + PIPE_TO_SHELL_PATTERNS + INDIRECT_EXECUTION_PATTERNS +
                HAZARDOUS_PATTERNS + WINDOWS_HAZARDOUS_PATTERNS
        val matched = statements.filter { st -> all.any { it.containsMatchIn(st.lowercase()) } }
        val hits = matched.ifEmpty {
            statements.filter { st -> first.containsMatchIn(st.lowercase()) }
        }
        // At most four distinct statements are shown, each cut to 160 characters. With no matching
        // statement, the pattern text itself is shown.
        return if (hits.isEmpty()) first.pattern else hits.distinct().take(4).joinToString(" · ") { it.take(160) }
    }

    /** `<<WORD` heredoc 본문 제거 — 단, 셸/ssh 등 실행형 앞에 붙은 heredoc 은 본문이 커맨드이므로 보존 */
    private fun stripHeredocBody(cmd: String): String {
        // Only the first << marker in the command is handled; later heredocs stay in place.
        val m = Regex("<<-?\\s*'?(\\w+)'?").find(cmd)
            ?: return cmd
        // `<<` 가 속한 줄(가장 가까운 개행 이후)의 앞부분만 실행형인지 본다.
        val lineStart = cmd.lastIndexOf('\n', m.range.first).let { if (it < 0) 0 else it + 1 }
        // Only the text between the line start and << is tested, and the executor must not be
        // followed by |, ; or & on that line. Example: ssh host <<EOF keeps its body, while cat >
        // notes.txt <<EOF loses it.
        if (HEREDOC_EXECUTOR.containsMatchIn(cmd.substring(lineStart, m.range.first))) return cmd

        // With no newline after the marker there is no body to drop.
        val bodyStart = cmd.indexOf('\n', m.range.last).takeIf { it >= 0 } ?: return cmd
        // The terminator must stand alone on its line, starting at column zero; trailing spaces
        // are allowed.
        val terminator = Regex("(?m)^${Regex.escape(m.groupValues[1])}\\s*$").find(cmd, bodyStart)
        // 종결 구분자가 없으면 헤더 줄까지만 남긴다.
        return terminator?.let { cmd.substring(0, bodyStart) + cmd.substring(it.range.last + 1) }
            ?: cmd.substring(0, bodyStart)
    }

    private fun classifyGit(lower: String): HazardClassification {
        val dangerous = listOf("push --force", "reset --hard", "clean -fd")
        // This is a plain substring match on the lowercased subcommand, so the flags must appear
        // exactly in this spelling and order.
        for (pattern in dangerous) {
            if (lower.contains(pattern)) {
                return HazardClassification(HazardLevel.HAZARDOUS, name, "위험 Git 명령: $pattern")
            }
        }
        return HazardClassification(HazardLevel.SAFE, name, "")
    }

    /**
     * 스크립트 실행 행동 안전성 분석
     *
     * file_read로 읽은 content를 분석하여
     * 스크립트의 실제 행동이 위험한지 판정한다.
     *
     * @param cmd 실행 명령어
     * @param params Tool 파라미터 (_file_content_ 포함 가능)
     */
    fun classifyScriptExecution(cmd: String, params: Map<String, String>): HazardClassification {
        // Only a command that starts with bash, sh, python or python3 followed by a path is
        // treated as a script run.
        val scriptMatch = Regex("""^(bash|sh|python3?)\s+(\S+)""").find(cmd.trim())
            ?: return HazardClassification(HazardLevel.SAFE, name, "")

        val scriptPath = scriptMatch.groupValues[2]
        // The cmd passed in from classify is already lowercased. That makes scriptPath lowercase,
        // so the content is found only under "_file_content_" plus the lowercased path; otherwise
        // the result is CAUTION.
        val content = params["_file_content_$scriptPath"]
            ?: return HazardClassification(HazardLevel.CAUTION, name,
                "스크립트 파일 실행: $scriptPath (내용 미확인)")

        // Content is lowercased to meet the lowercase patterns. Only the CRITICAL, pipe-to-shell
        // and HAZARDOUS lists are applied to it.
        val contentLower = content.lowercase()

        // CRITICAL 패턴 체크 (1차)
        for (pattern in CRITICAL_PATTERNS) {
            if (pattern.containsMatchIn(contentLower)) {
                return HazardClassification(HazardLevel.CRITICAL, name,
                    "스크립트 내 파괴적 명령: $scriptPath (${pattern.pattern})")
            }
        }

        // HAZARDOUS 패턴 체크 (2차): 파이프→셸, 위험 명령
        for (pattern in PIPE_TO_SHELL_PATTERNS) {
            if (pattern.containsMatchIn(contentLower)) {
                return HazardClassification(HazardLevel.HAZARDOUS, name,
                    "스크립트 내 원격 코드 실행: $scriptPath (${pattern.pattern})")
            }
        }
        for (pattern in HAZARDOUS_PATTERNS) {
            if (pattern.containsMatchIn(contentLower)) {
                return HazardClassification(HazardLevel.HAZARDOUS, name,
                    "스크립트 내 위험 명령: $scriptPath (${pattern.pattern})")
            }
        }

        return HazardClassification(HazardLevel.SAFE, name, "")
    }

    // 사유 문자열: 접두사 + 실제 매칭된 문장 발췌
    private fun classifyHit(shellOrig: String, prefix: String, pattern: Regex): String =
        "$prefix: ${describe(shellOrig, pattern)}"
}
