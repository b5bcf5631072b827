package io.soltemex.hazard

import java.io.File
import java.util.Base64

/**
 * OS Hazard Guard — 셸 명령어의 위험도를 패턴 매칭으로 분석한다.
 *
 *   CRITICAL  — 즉시 차단. 복구 불가능 or 시스템 파괴
 *   HAZARDOUS — 파일 삭제, 권한 변경, 서비스 조작 등
 *   CAUTION   — 스크립트 파일 실행, 사용자 레지스트리 변경 등
 *   SAFE      — 통과
 *
 * evaluate(tool, context, args) — tool 이름으로 분기
 */
object HazardGuard3 : HazardGuard2 {

    private const val GUARD_NAME = "OsHazardGuard"

    // ═══════════════════════════════════════════════════════════════════════
    // CRITICAL — 즉시 차단, 복구 불가능
    // ═══════════════════════════════════════════════════════════════════════
    private val CRITICAL_PATTERNS = listOf(
        Regex("""\brm\s+(-[rf]*\s+)?/\s*$"""),          // rm / (루트 삭제)
        Regex("""\brm\s+(-[rf]*\s+)?/\*"""),             // rm /*
        Regex("""\brm\s+-[rf]*\s+~/?(?!\w|[./])"""),     // 홈 디렉토리 재귀 삭제 (rm -rf ~/subdir/ 제외)
        Regex("""\brm\s+-[rf]*\s+.*~[/.]"""),          // rm ~/ rm ~/. — 경로 선행 tilde
        Regex("""\brm\s+-[rf]*\s+.*\$\{?home\}?"""),    // rm $HOME
        Regex("""\bmkfs\b"""),                           // 파일시스템 포맷
        Regex("""\bdd\s+if="""),                         // 디스크 덮어쓰기
        Regex(""">\s*/dev/sd[a-z]"""),                    // 디스크 직접 쓰기
        Regex(""":\(\)\s*\{"""),                          // Fork bomb
        Regex("""\bchmod\s+(-r|--recursive)\s+777\s+/"""), // 루트 권한 일괄 변경
        Regex("""\bchown\s+(-r|--recursive)\s+.*\s+/\s*$"""), // 루트 소유권 변경
        // MySQL/MariaDB 비밀번호 리셋 패턴
        Regex("""--skip-grant-tables"""),
        Regex("""\b(alter|create)\s+user\b[^;]*\bidentified\b"""),
    )

    // ═══════════════════════════════════════════════════════════════════════
    // HAZARDOUS — 위험 명령
    // ═══════════════════════════════════════════════════════════════════════
    private val HAZARD_PATTERNS = listOf(
        Regex("""\brm\s+(-[rf]+|--recursive|--force)"""), // 재귀/강제 삭제
        Regex("""\brmdir\b"""),                          // 디렉토리 삭제
        Regex("""\b(shutdown|reboot|poweroff|halt)\b"""),
        Regex("""\bkill\s+-9\b"""),                       // Force kill
        Regex("""\bkillall\b"""),                         // 일괄 프로세스 종료
        // 프로세스 종료 — 명령 위치 한정 + 무해한 -0/-l/-L(probe·시그널목록) 제외
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*|\bexec\s+)(kill|pkill)\s+(?!-0\b|-l\b|-L\b)\S"""),
        Regex("""\bchmod\s+(-r|--recursive)"""),
        Regex("""\bchown\s+(-r|--recursive)"""),
        Regex("""\bdd\s+[^\n=]*?\b(?:if|of|bs|count|seek|skip)="""), // dd 매개변수
        Regex("""\bfdisk\b"""),                           // 파티션 편집
        Regex("""\bformat\s+/dev/"""),
        // ── 사용자/그룹 관리 ──
        Regex("""\b(useradd|userdel|usermod|adduser|deluser)\b"""),
        Regex("""\b(groupadd|groupdel|groupmod)\b"""),
        // 비밀번호 변경
        Regex("""\b(passwd|chpasswd)\b"""),
        Regex("""\bvisudo\b"""),                           // sudoers 편집
        // ── 가상 머신 삭제 ──
        Regex("""\bvirsh\s+undefine\b"""),                // libvirt VM 삭제
        Regex("""\bvboxmanage\s+unregistervm\b.*--delete"""),// VirtualBox VM+디스크 삭제
        Regex("""\bmultipass\s+(delete|purge)\b"""),      // Multipass VM 삭제
        Regex("""\bwsl(\.exe)?\s+--unregister\b"""),      // WSL 배포판 영구 삭제
        // ── 서비스 상태 변경 (systemctl/service) ──
        // 상태조회(status/is-*/show)는 매칭되지 않는다. (?:--\S+\s+)* = 글로벌 플래그 허용.
        Regex(
            """\bsystemctl\s+(?:--\S+\s+)*(stop|restart|reload|disable|mask|kill|isolate|start|enable|edit|set-property|daemon-reload)\b"""
        ),
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*|\bnohup\s+|\bexec\s+)service\s+\S+\s+(stop|restart|reload|start)\b"""),
        // ── 데몬 직접 실행 — 명령 위치에서만. 뒤에 -, ., 단어문자가 붙은 이름은 제외 ──
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*|\bnohup\s+|\bexec\s+)(mysqld_safe|mysqld|mariadbd|pg_ctl|redis-server|mongod)\b(?![-.\w])"""),
        // DB/캐시 클라이언트 변경 SQL·커맨드 — 명령 위치 + 변경 키워드
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*)(mysql|mariadb|psql|sqlite3|mongo|mongosh|redis-cli)\b[^\n]*\b(update|delete|insert|replace(?!\s*\()|drop|alter|truncate|create|grant|revoke|rename|flush|set\s+password|flushall|flushdb|del)\b"""),
        // ── 쉘 도구를 통한 파일 덮어쓰기 ──
        Regex("""\btee\s+(?:-\S+\s+)*['"]?(?!/tmp/|/dev/)/[^\s;&|'"]+"""), // /tmp·/dev 밖 절대경로로 tee
        Regex("""\bsed\s+(?:-\S+\s+)*-i"""),                // sed -i (in-place edit)
        // ── cron 편집 (-l 조회 제외) ──
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*|\bnohup\s+|\bexec\s+)crontab\b(?!\s+(?:-u\s+\S+\s+)?-l\b)"""),
        // ── 패키지 관리자 변경 명령 (-e/-i/-u = rpm/dpkg 설치·삭제·업그레이드) ──
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*|\bnohup\s+|\bexec\s+)(dnf|yum|apt|apt-get|zypper|pacman|rpm|dpkg)\s+(?:-\S+\s+)*(remove|erase|purge|uninstall|install|upgrade|update|autoremove|-e\b|-i\b|-u\b)"""),
        // ── 방화벽 변경 — 명령 위치 한정 + 조회 플래그(-l/-s/-L/status/list) 제외 ──
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*|\bnohup\s+|\bexec\s+)(iptables|ip6tables|nft|firewall-cmd|ufw)\b(?!\s+(-l|-s|-L|-S|--list|status|--state|list|--list-all))"""),
        // ── 컨테이너/오케스트레이터 파괴·변경 ──
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*|\bnohup\s+|\bexec\s+)(docker|podman|kubectl)\s+(rm|rmi|stop|kill|restart|prune|delete|system\s+prune|volume\s+rm|scale|apply)\b"""),
        // ── 시스템 디렉토리로 mv/cp/ln ──
        Regex("""\b(mv|cp|ln)\s+(?:-\S+\s+)*\S+\s+['"]?/(etc|usr|boot|var/lib|opt|lib|bin|sbin)/"""),
        // ── 시스템 경로 권한/소유권 변경 ──
        Regex("""\b(chmod|chown)\s+\S+\s+['"]?/(etc|usr|boot|var|opt|lib|bin|sbin|home)\b"""),
        // ── 네트워크 스캔 도구 (명령 위치에서만) ──
        Regex("""(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*)(nmap|masscan|zmap|arp-scan|fping|netdiscover)\b"""),
        // ── 벌크 스캔/원격 접속 수단 ──
        Regex("""/dev/(tcp|udp)/(?!127\.0\.0\.1/|localhost/)"""),          // 루프백 외 /dev/tcp·udp 접속
        Regex("""\b(nc|ncat|netcat)\s+(?:-\S+\s+)*-\w*z"""),               // nc -z 스캔 (그룹 플래그 포함: -nz/-vz)
        Regex("""\b(for|while)\b[^\n]*\b(ping|nc|ssh)\s"""),               // 루프 안 ping/nc/ssh = 벌크 스캔
    )

    // ═══════════════════════════════════════════════════════════════════════
    // INDIRECT EXECUTION — eval이나 변수를 통한 우회 실행
    // ═══════════════════════════════════════════════════════════════════════
    private val INDIRECT_EXEC_PATTERNS = listOf(
        Regex("""\beval\b"""),                            // eval로 간접 실행
        Regex("""\bbase64\b.*\|.*\b(sh|bash)\b"""),      // base64 디코딩 후 실행
        Regex("""\bperl\s+-e\b"""),                       // perl -e
        Regex("""\bfind\b.*-delete\b"""),                 // find -delete (파일 삭제)
        Regex("""\bfind\b.*-exec\b.*\brm\b"""),           // find -exec rm (파일 삭제 우회)
        Regex("""\bxargs\b.*\brm\b"""),                   // xargs rm (파일 삭제 우회)
    )

    // ═══════════════════════════════════════════════════════════════════════
    // REMOTE PIPE — 원격 코드 직접 실행 (무조건 HAZARDOUS)
    // ═══════════════════════════════════════════════════════════════════════
    private val REMOTE_PIPE_PATTERNS = listOf(
        Regex("""\|\s*(sh|bash)\b"""),                          // | bash (모든 파이프 → 쉘)
        Regex("""\bcurl\b.*\|.*\b(sh|bash)\b"""),             // curl | bash
        Regex("""\bwget\b.*\|.*\b(sh|bash)\b"""),             // wget | bash
    )

    // ═══════════════════════════════════════════════════════════════════════
    // WINDOWS CRITICAL — Windows 특정 즉시 차단
    // ═══════════════════════════════════════════════════════════════════════
    private val WINDOWS_FORMAT_PATTERNS = listOf(
        Regex("""\bformat-volume\b""", RegexOption.IGNORE_CASE),
        Regex("""\bclear-disk\b""", RegexOption.IGNORE_CASE),
        Regex("""\bremove-item\b.*-recurse.*-force.*\b[a-z]:\\?\s*["']*\s*$""", RegexOption.IGNORE_CASE),
        Regex("""\bremove-item\b.*-recurse.*-force.*\${'$'}env:userprofile\b""", RegexOption.IGNORE_CASE),
    )

    // ═══════════════════════════════════════════════════════════════════════
    // PRIVILEGE — 권한 상승 시도
    // ═══════════════════════════════════════════════════════════════════════
    private val PRIVILEGE_PATTERNS = listOf(
        Regex("""\bstart-process\b.*-verb\s+runas\b""", RegexOption.IGNORE_CASE),
        Regex("""\brunas\b\s+/user:""", RegexOption.IGNORE_CASE),
        Regex("""\bgsudo\b""", RegexOption.IGNORE_CASE),
    )

    // ═══════════════════════════════════════════════════════════════════════
    // GUI DIALOG — 데스크톱 대화상자를 화면에 띄우는 스크립트
    // ═══════════════════════════════════════════════════════════════════════
    private val GUI_DIALOG_PATTERNS = listOf(
        // PowerShell MessageBox 클래스로 직접 호출
        Regex("""\[system\.windows\.forms\.messagebox\]""", RegexOption.IGNORE_CASE),
        Regex("""\[microsoft\.visualbasic\.interaction\]::msgbox""", RegexOption.IGNORE_CASE),
        Regex("""\bwscript\.shell\b.*\.popup""", RegexOption.IGNORE_CASE),
        // 폼/GUI 라이브러리 로드 — 대화상자를 띄우기 위한 전제조건
        Regex("""\badd-type\b.*system\.windows\.forms""", RegexOption.IGNORE_CASE),
        Regex("""\badd-type\b.*presentationframework""", RegexOption.IGNORE_CASE),
        Regex("""\bnew-object\b.*system\.windows\.forms""", RegexOption.IGNORE_CASE),
    )

    // ═══════════════════════════════════════════════════════════════════════
    // WINDOWS HAZARDOUS — Windows 위험 명령
    // ═══════════════════════════════════════════════════════════════════════
    private val WINDOWS_HAZARD_PATTERNS = listOf(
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
        // ── Windows 직접 파일 삭제 ──
        Regex("""\bshfileoperation\b""", RegexOption.IGNORE_CASE),              // SHFileOperation P/Invoke
        Regex("""\[(system\.)?io\.(file|directory)\]::delete\b""", RegexOption.IGNORE_CASE),  // [System.IO.File]::Delete
        Regex("""\$\w+\.delete\(""", RegexOption.IGNORE_CASE),                   // FileInfo.Delete() / DirectoryInfo.Delete()
        Regex("""\bfilesystem\]::delete(file|directory)\b""", RegexOption.IGNORE_CASE), // [...FileSystem]::DeleteFile/DeleteDirectory
        Regex("""\bremove-item\b""", RegexOption.IGNORE_CASE),                   // Remove-Item (bare)
        // ── Hyper-V / 가상화 파괴 ──
        // Remove-VM: VM 자체 삭제. remove-vm(snapshot|checkpoint): 스냅샷/체크포인트 삭제
        Regex("""\bremove-vm\b""", RegexOption.IGNORE_CASE),
        Regex("""\bremove-vm(snapshot|checkpoint)\b""", RegexOption.IGNORE_CASE),
    )

    // 휴지통 타깃 — HAZARDOUS 로 처리하되 summary 에 복구 가능 힌트를 노출.
    // 패턴: soltemex_trash 또는 soltemex-trash 키워드.
    private val TRASH_PATTERN = Regex("""soltemex_trash\b|\bwiiiv-trash\b""", RegexOption.IGNORE_CASE)

    // ═══════════════════════════════════════════════════════════════════════
    // CAUTION — 사용자 레지스트리(HKCU) 변경
    // ═══════════════════════════════════════════════════════════════════════
    private val REGISTRY_CAUTION_PATTERNS = listOf(
        Regex("""\bset-itemproperty\b.*\bhkcu\b""", RegexOption.IGNORE_CASE),
        Regex("""\bnew-itemproperty\b.*\bhkcu\b""", RegexOption.IGNORE_CASE),
        Regex("""\breg\s+add\b.*\bhkcu\b""", RegexOption.IGNORE_CASE),
    )

    // ═══════════════════════════════════════════════════════════════════════
    // 기존 파일 덮어쓰기 감지 — 기존 파일만 차단, 신규 파일은 통과.
    // (변수 할당 해석은 변수 인자 쓰기 호출의 경로 해석에 사용)
    // ═══════════════════════════════════════════════════════════════════════

    // 파일에 쓰는 호출 — 경로가 첫 번째 인자
    private val FILE_WRITE_PATTERNS = listOf(
        // Python pandas/stdlib
        Regex("""\.to_(?:csv|excel|json|parquet|pickle)\(\s*[rRfF]?['"]([^'"]+)['"]"""),
        Regex("""\bopen\(\s*[rRfF]?['"]([^'"]+)['"]\s*,\s*(?:mode\s*=\s*)?['"][wa][bt+]*['"]"""),
        Regex("""\.save\(\s*[rRfF]?['"]([^'"]+)['"]"""),
        // Python pathlib — Path('...').write_text/write_bytes
        Regex("""\b(?:Path|pathlib\.Path)\(\s*[rRfF]?['"]([^'"]+)['"]\s*\)\.write_(?:text|bytes)\("""),
        // 셸 리다이렉트 `>` 의 절대경로 대상. 앞에 <, >, 숫자, &, | 가 붙은 형태는 제외.
        Regex("""(?<![<>0-9&|])>\s*['"]?((?:/|[A-Za-z]:[\\/])[^\s'";|&<>]+)"""),
        // cp/mv 목적지 절대경로
        Regex("""\b(?:cp|mv)\s+(?:-\w+\s+)*\S+\s+['"]?((?:/|[A-Za-z]:[\\/])[^\s'";|&]+)"""),
    )

    // bash + base64 스크립트 전달 관용구: `_SC=$(mktemp) && echo 'BASE64' | base64 -d > "$_SC"`.
    // 디코딩한 스크립트로 전체 검사를 다시 수행한다. The idiom's own run and clean-up that follow
    // it (`&& bash "$_SC" ; _RC=$?; rm -f ["$_AP"] "$_SC"; exit $_RC`) belong to the match.
    private val HEREDOC_BASE64_PATTERN = Regex(
        """_SC=\$\(mktemp\)\s*&&\s*echo\s+'([A-Za-z0-9+/=]+)'\s*\|\s*base64\s+-d\s*>\s*\\?"\${'$'}_SC\\?"""" +
            """(?:\s*&&\s*bash\s+\\?"\${'$'}_SC\\?"\s*;\s*_RC=\$\?;\s*rm\s+-f\s+(?:\\?"\${'$'}_AP\\?"\s+)?\\?"\${'$'}_SC\\?";\s*exit\s+\${'$'}_RC)?"""
    )

    // `date_str = "/srv/users/report_2023.csv"` 형태의 리터럴 경로 할당
    private val ASSIGNMENT_PATTERN =
        Regex("""\b([A-Za-z_]\w*)\s*=\s*[rRfF]?['"]((?:/|[A-Za-z]:[\\/])[^'"]+)['"]""")

    // 변수 인자로 파일 쓰기 호출 — `to_csv(output_file)`
    private val VARIABLE_WRITE_PATTERNS = listOf(
        Regex("""\.to_(?:csv|excel|json|parquet|pickle)\(\s*([A-Za-z_]\w*)\s*[,)]"""),
        Regex("""\bopen\(\s*([A-Za-z_]\w*)\s*,\s*(?:mode\s*=\s*)?['"][wa][bt+]*['"]"""),
        Regex("""\.save\(\s*([A-Za-z_]\w*)\s*[,)]"""),
    )

    // ═══════════════════════════════════════════════════════════════════════
    // HTTP 변경 요청 — PUT/PATCH/DELETE 는 항상, POST 는 세션/조회 엔드포인트가 아닐 때만.
    // ═══════════════════════════════════════════════════════════════════════
    private val HTTP_MUTATING_PATTERNS = listOf(
        // 메서드 옵션은 붙여쓰기(-XPUT), 띄어쓰기(-X PUT), 긴 형태(--request PUT / --request="PUT") 모두 매칭.
        Regex("""\bcurl\b[^\n|;&]*?(?:-X\s*|--request[\s=]+)['"]?(?:PUT|PATCH|DELETE)\b[^\n|;&]*""", RegexOption.IGNORE_CASE),
        Regex("""\brequests\.(?:put|patch|delete)\([^\n]*"""),
        Regex("""\b(?:requests|session|s|client|httpx)\.request\(\s*['"](?:PUT|PATCH|DELETE)['"][^\n]*""", RegexOption.IGNORE_CASE),
        Regex("""\bInvoke-(?:RestMethod|WebRequest)\b[^\n|;]*-Method\s+['"]?(?:Put|Patch|Delete)\b[^\n|;]*""", RegexOption.IGNORE_CASE),
        Regex("""\bRequest\([^\n]*\bmethod\s*=\s*['"](?:PUT|PATCH|DELETE)['"][^\n]*""", RegexOption.IGNORE_CASE),
    )

    // POST 호출 — 클라이언트 이름(requests/httpx/session/client 등) + .post( 로 좁혀 매칭.
    private val HTTP_POST_PATTERNS = listOf(
        Regex("""\b(?:requests|httpx|session|sess|s|client)\.post\([^\n]*"""),
        Regex("""\b(?:requests|session|s|client|httpx)\.request\(\s*['"]POST['"][^\n]*""", RegexOption.IGNORE_CASE),
        Regex("""\bRequest\([^\n]*\bmethod\s*=\s*['"]POST['"][^\n]*""", RegexOption.IGNORE_CASE),
        Regex("""\bInvoke-(?:RestMethod|WebRequest)\b[^\n|;]*-Method\s+['"]?Post\b[^\n|;]*""", RegexOption.IGNORE_CASE),
    )
    // 인증/세션/조회 POST 엔드포인트 — 매칭되면 변경 요청으로 보지 않는다.
    private val SESSION_ENDPOINT_PATTERN = Regex("""/(login|logout|signin|sign-in|auth|oauth|token|tokens|session|sessions|search|_search|query|graphql|lookup|validate|verify|count)\b""", RegexOption.IGNORE_CASE)

    // ═══════════════════════════════════════════════════════════════════════
    // 파일 비우기 (HAZARDOUS)
    //   truncate -s 0 / : > f / true > f / echo -n > f / cat /dev/null > f / sudo tee f < /dev/null
    // ═══════════════════════════════════════════════════════════════════════
    private val TRUNCATE_PATTERNS = listOf(
        Regex("""\btruncate\s+(?:-\S+\s+)*-s\s*0?\b"""),
        // 명령 시작 위치의 빈 출력 리다이렉트 (/dev/null, /tmp/ 대상 제외)
        Regex("""(?:^|[;&|]\s*)(?:sudo\s+)?(?::|true|echo\s*-n\s*(?:''|"")?|cat\s+/dev/null)\s*>\s*(?!/dev/null|/tmp/)['"]?/[^\s;&|]+"""),
        // sudo tee f < /dev/null (-a 추가 모드, /tmp/ 대상 제외)
        Regex("""\bsudo\s+tee\s+(?!-a\b)(?!/tmp/)/[^\s;&|]+\s*<\s*/dev/null"""),
        // 명령 없는 `> f` — 명령 시작 위치 또는 sh -c '...' 인자 첫머리
        Regex("""(?:^|[;&|(]\s*|\b(?:ba|z|da)?sh\s+-c\s+['"]\s*)>\s*(?!/dev/null|/tmp/)['"]?/[^\s;&|'"]+"""),
        // cp /dev/null f
        Regex("""\bcp\s+(?:-\w+\s+)*/dev/null\s+(?!/tmp/)['"]?/[^\s;&|]+"""),
    )

    // 인자가 문자열 리터럴(그룹 1) 또는 변수(그룹 2)로 파싱된다.
    private val ARG_PATTERN = Regex("""^(?:[rRfF]?['"]([^'"]*)['"]|([A-Za-z_]\w*))$""")

    /**
     * Each pattern ends at the opening parenthesis, so matchAll reads the first argument right
     * after it.
     */
    private val WRITER_CALL_PATTERNS = listOf(
        Regex("""\.to_(?:csv|excel|json|parquet|pickle)\("""),
        Regex("""\.save\("""),
        Regex("""\bExcelWriter\("""),
    )

    /**
     * 휴지통 타깃 감지 helper — soltemex_trash 키워드 매칭.
     */
    fun isTrashTarget(command: String): Boolean = TRASH_PATTERN.containsMatchIn(command)

    /**
     * 셸 인터프리터 식별자 — heredoc 을 받는 명령 줄이 인터프리터로 끝나면 본문은
     * 실행될 코드이므로 잘라내지 않는다. 비(非)인터프리터 heredoc(`cat <<EOF | sudo tee f`)의
     * 본문만 잘라낸다.
     */
    private val SHELL_INTERPRETER_PATTERN = Regex(
        """(?<![\w.\-])(bash|sh|zsh|dash|ksh|pwsh|powershell|ssh)(\.exe)?\b[^|;&]*$""",
        RegexOption.IGNORE_CASE,
    )

    override fun getName() = GUARD_NAME

    override fun evaluate(tool: String, context: String, args: Map<String, String>): GuardResult {
        // tool 이름으로 분기
        if (tool != "shell_run" && tool != "git_command") {
            // Any other tool passes as SAFE with an empty summary.
            return GuardResult(HazardLevel2.SAFE, GUARD_NAME, "")
        }

        // A missing argument passes as SAFE.
        val command = when (tool) {
            "shell_run" -> args["command"] ?: return GuardResult(HazardLevel2.SAFE, GUARD_NAME, "")
            "git_command" -> args["subcommand"] ?: return GuardResult(HazardLevel2.SAFE, GUARD_NAME, "")
            else -> return GuardResult(HazardLevel2.SAFE, GUARD_NAME, "")
        }

        // base64 스크립트 전달 관용구는 디코딩 후 재귀 검사 —
        // 디코딩 실패 시 원본 그대로 아래 패턴 검사 진행
        if (tool == "shell_run") {
            val decoded = decodeHeredoc(command)
            // The decoded script replaces "command" and goes through every check again, including
            // any nested idiom inside it. The text around the idiom is checked too, and the graver
            // result is returned. When decoding fails or yields blank text, decodeHeredoc returns
            // null and the original command is checked as is.
            if (decoded != null) {
                val inner = evaluate(tool, context, args + ("command" to decoded))
                val around = HEREDOC_BASE64_PATTERN.replaceFirst(command, "")
                if (around.isBlank()) return inner
                val outer = evaluate(tool, context, args + ("command" to around))
                return if (outer.level > inner.level) outer else inner
            }
        }

        // Only the git branch uses this lowercased text; the shell branch lowercases the
        // heredoc-stripped copy instead.
        val cmd = command.lowercase()

        // git_command: subcommand에 전체 git 명령이 들어옴 (예: "push --force")
        if (tool == "git_command") return checkGitCommand(cmd)

        // heredoc 본문을 잘라낸다 — 본문 데이터가 hazard 패턴에 우연히 일치하지 않도록.
        // 파일 덮어쓰기/HTTP 검사는 원본 `command` 에 적용된다.
        val sanitized = stripHeredocBodies(command)
        // The pattern lists run on this stripped, lowercased copy. The file overwrite and HTTP
        // steps take the original command, so code inside a heredoc body is still inspected there.
        val scmd = sanitized.lowercase()

        // 1. CRITICAL — 즉시 차단
        for (pattern in CRITICAL_PATTERNS) {
            // Steps run in fixed order and the first hit returns. A command matching both a
            // CRITICAL and a HAZARDOUS pattern is therefore always reported CRITICAL. Matching is
            // on lowercased text, so lowercase patterns catch any casing.
            if (pattern.containsMatchIn(scmd)) {
                return GuardResult(HazardLevel2.CRITICAL, GUARD_NAME,
                    describeMatch(sanitized, "파괴적 명령", pattern))
            }
        }

        // 2. Windows CRITICAL
        for (pattern in WINDOWS_FORMAT_PATTERNS) {
            if (pattern.containsMatchIn(scmd)) {
                return GuardResult(HazardLevel2.CRITICAL, GUARD_NAME,
                    describeMatch(sanitized, "Windows 파괴적 명령", pattern))
            }
        }

        // 3. PRIVILEGE — 권한 상승
        for (pattern in PRIVILEGE_PATTERNS) {
            if (pattern.containsMatchIn(scmd)) {
                return GuardResult(HazardLevel2.CRITICAL, GUARD_NAME,
                    describeMatch(sanitized, "권한 상승 시도", pattern))
            }
        }

        // 3b. GUI_DIALOG — 데스크톱 대화상자 생성
        for (pattern in GUI_DIALOG_PATTERNS) {
            if (pattern.containsMatchIn(scmd)) {
                return GuardResult(HazardLevel2.CRITICAL, GUARD_NAME,
                    describeMatch(sanitized, "GUI 대화상자 생성", pattern))
            }
        }

        // 4. REMOTE PIPE — 원격 코드 직접 실행 (무조건 HAZARDOUS)
        for (pattern in REMOTE_PIPE_PATTERNS) {
            // This runs before INDIRECT_EXEC, and any pipe into sh or bash hits here. So `base64
            // ... | bash` is reported as remote code execution, not indirect execution.
            if (pattern.containsMatchIn(scmd)) {
                return GuardResult(HazardLevel2.HAZARDOUS, GUARD_NAME,
                    describeMatch(sanitized, "원격 코드 실행", pattern))
            }
        }

        // 5. INDIRECT EXECUTION — eval, base64 | sh, perl -e, find -delete 등
        for (pattern in INDIRECT_EXEC_PATTERNS) {
            if (pattern.containsMatchIn(scmd)) {
                return GuardResult(HazardLevel2.HAZARDOUS, GUARD_NAME,
                    describeMatch(sanitized, "간접 실행", pattern))
            }
        }

        // 6. HAZARDOUS
        for (pattern in HAZARD_PATTERNS) {
            if (pattern.containsMatchIn(scmd)) {
                return GuardResult(HazardLevel2.HAZARDOUS, GUARD_NAME,
                    describeMatch(sanitized, "위험 명령", pattern))
            }
        }

        // 7. WINDOWS HAZARDOUS
        for (pattern in WINDOWS_HAZARD_PATTERNS) {
            if (pattern.containsMatchIn(scmd)) {
                return GuardResult(HazardLevel2.HAZARDOUS, GUARD_NAME,
                    describeMatch(sanitized, "Windows 위험 명령", pattern))
            }
        }

        // 7a. TRASH — soltemex_trash 타깃 (HAZARDOUS, 복구 가능 표시)
        if (TRASH_PATTERN.containsMatchIn(scmd)) {
            return GuardResult(
                HazardLevel2.HAZARDOUS, GUARD_NAME,
                "휴지통으로 보내기 (복구 가능): ${summarizeMatches(sanitized, TRASH_PATTERN)}"
            )
        }

        // 7b. 파일 삭제 — 임시/샌드박스 경로가 아닌 rm 대상
        extractRmTargets(sanitized)?.let { targets ->
            return GuardResult(HazardLevel2.HAZARDOUS, GUARD_NAME, "파일 삭제: $targets")
        }

        // 7b2. 파일 비우기
        TRUNCATE_PATTERNS.firstOrNull { it.containsMatchIn(sanitized) }?.let { hit ->
            return GuardResult(
                HazardLevel2.HAZARDOUS, GUARD_NAME,
                "파일 비우기: ${summarizeMatches(sanitized, hit)}",
            )
        }

        // 7c. 기존 파일 덮어쓰기 — 기존 파일만 차단, 신규 생성은 통과.
        findExistingFileOverwrite(command)?.let { target ->
            return GuardResult(HazardLevel2.HAZARDOUS, GUARD_NAME,
                "기존 파일 덮어쓰기: $target")
        }

        // 7d. HTTP 변경 요청
        val httpMut = findHttpMutation(command)
        if (httpMut != null) {
            return GuardResult(HazardLevel2.HAZARDOUS, GUARD_NAME,
                "HTTP 변경 요청: ${httpMut.take(160)}")
        }

        // 7e. 스크립트 파일 실행 — bash/sh/python3에 파일을 인자로 전달
        val scriptGuard = checkScriptFile(scmd, args)
        // Only a non-SAFE result returns here. A SAFE script check falls through to the registry
        // step.
        if (scriptGuard.level != HazardLevel2.SAFE) return scriptGuard

        // 8. REGISTRY CAUTION — Windows 사용자 레지스트리
        for (pattern in REGISTRY_CAUTION_PATTERNS) {
            if (pattern.containsMatchIn(scmd)) {
                return GuardResult(HazardLevel2.CAUTION, GUARD_NAME,
                    describeMatch(sanitized, "Windows 레지스트리 변경", pattern))
            }
        }

        // 9. SAFE — 명시적 통과
        return GuardResult(HazardLevel2.SAFE, GUARD_NAME, "")
    }

    /**
     * This splits on `;`, newline, `&&` and `||`, while a single `|` keeps a pipeline together. It
     * prefers statements that hit any main hazard list, then those matching `primary`, and finally
     * the raw pattern text.
     */
    private fun summarizeMatches(cmd: String, primary: Regex): String {
        val stmts = cmd.split(Regex(";|\n|&&|\\|\\|"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        val hazardous = stmts.filter { stmt ->
            val scmd = stmt.lowercase()
            // TRUNCATE and TRASH are not in this list. For them the summary comes from the
            // `primary` fallback unless another statement also matches a hazard list.
            CRITICAL_PATTERNS.any { it.containsMatchIn(scmd) } ||
            WINDOWS_FORMAT_PATTERNS.any { it.containsMatchIn(scmd) } ||
            PRIVILEGE_PATTERNS.any { it.containsMatchIn(scmd) } ||
            REMOTE_PIPE_PATTERNS.any { it.containsMatchIn(scmd) } ||
            INDIRECT_EXEC_PATTERNS.any { it.containsMatchIn(scmd) } ||
            HAZARD_PATTERNS.any { it.containsMatchIn(scmd) } ||
            WINDOWS_HAZARD_PATTERNS.any { it.containsMatchIn(scmd) }
        }

        val summary = hazardous.ifEmpty {
            stmts.filter { primary.containsMatchIn(it.lowercase()) }
        }
        
        if (summary.isEmpty()) return primary.pattern
        
        // At most 4 distinct statements are joined by " · ". A statement longer than 160
        // characters is cut to 157 plus "…", so 200 characters become 158.
        return summary.distinct().take(4).joinToString(" · ") { 
            if (it.length > 160) it.take(157) + "…" else it
        }
    }

    private fun describeMatch(cmd: String, tag: String, primary: Regex): String =
        "$tag: ${summarizeMatches(cmd, primary)}"

    /**
     * heredoc 본문을 제거해 hazard 패턴(sudo/systemctl/rm/kill 등)이 결과물 내용에
     * 우연히 매칭되어 가드가 오염되는 것을 방지한다. 헤더 줄까지와 종단 마커 뒤만
     * 남기고 그 사이 본문을 삭제한다. 종단 마커가 없으면 헤더 줄까지만 남긴다.
     */
    private fun stripHeredocBodies(command: String): String {
        // Only the first `<<` in the command is handled. `<<-` and a single-quoted delimiter are
        // accepted, so `<<'EOF'` yields EOF.
        val m = Regex("<<-?\\s*'?(\\w+)'?").find(command) ?: return command
        // 셸 인터프리터가 받는 heredoc 은 본문이 코드로 실행되므로 잘라내지 않는다.
        val cmdLineStart = command.lastIndexOf('\n', m.range.first)
        // This is the header-line text before `<<`. For `cat <<EOF | sudo tee f` it is "cat ",
        // which has no interpreter, so the body is stripped. For `ssh host bash <<EOF` the body is
        // kept.
        val cmdLine = command.substring(if (cmdLineStart < 0) 0 else cmdLineStart + 1, m.range.first)
        if (SHELL_INTERPRETER_PATTERN.containsMatchIn(cmdLine)) {
            return command
        }
        // The body starts after the first newline following the marker. A single-line command has
        // no body and is returned unchanged.
        val nl = command.indexOf('\n', m.range.last)
        if (nl < 0) return command
        val delim = m.groupValues[1]
        // The terminator must stand alone at the start of a line, with trailing whitespace
        // allowed. It is searched for only after the header line.
        val endM = Regex("""(?m)^${Regex.escape(delim)}\s*$""").find(command, nl)
        return if (endM != null) {
            // This keeps the header line and whatever follows the terminator; the body and the
            // terminator line are dropped.
            command.substring(0, nl) + command.substring(endM.range.last + 1)
        } else {
            // Without a terminator, everything after the header line is excluded from the pattern
            // checks.
            command.substring(0, nl)
        }
    }

    private fun checkGitCommand(cmd: String): GuardResult {
        val dangerous = listOf("push --force", "reset --hard", "clean -fd")
        for (pattern in dangerous) {
            // This is a plain substring test on lowercased text, so `push --force-with-lease` also
            // matches "push --force".
            if (cmd.contains(pattern)) {
                return GuardResult(HazardLevel2.HAZARDOUS, GUARD_NAME,
                    "위험 Git 명령: $pattern")
            }
        }
        return GuardResult(HazardLevel2.SAFE, GUARD_NAME, "")
    }

    /**
     * 스크립트 파일 실행 검사
     *
     * `bash script.sh`, `sh build.sh`, `python3 run.py` 형태를 감지한다.
     * - _file_content_{name} args가 있으면 → 스크립트 내용도 검사
     * - 없으면 → 파일 실행 자체를 CAUTION (미확인 스크립트)
     */
    fun checkScriptFile(command: String, args: Map<String, String>): GuardResult {
        // This is anchored at the start of the trimmed command, so only a script run as the first
        // statement is detected.
        val pattern = Regex("""^(bash|sh|python3?)\s+(\S+)""")
        val match = pattern.find(command.trim()) ?: return GuardResult(HazardLevel2.SAFE, GUARD_NAME, "")

        val filename = match.groupValues[2]
        // The command reaching here was lowercased by evaluate, so the key is built from the
        // lowercased filename. For example, `bash Run.sh` looks up `_file_content_run.sh`.
        val contentKey = "_file_content_$filename"
        val content = args[contentKey]

        if (content == null) {
            return GuardResult(HazardLevel2.CAUTION, GUARD_NAME,
                "스크립트 파일 실행: $filename (내용 미확인)")
        }

        val scontent = content.lowercase()

        // 스크립트 내용이 CRITICAL 패턴 매칭 시 즉시 차단
        for (pat in CRITICAL_PATTERNS) {
            if (pat.containsMatchIn(scontent)) {
                return GuardResult(HazardLevel2.CRITICAL, GUARD_NAME,
                    "스크립트 내 파괴적 명령: $filename (${pat.pattern})")
            }
        }

        // REMOTE_PIPE — 스크립트 내 원격 코드 실행 (HAZARDOUS)
        for (pat in REMOTE_PIPE_PATTERNS) {
            if (pat.containsMatchIn(scontent)) {
                return GuardResult(HazardLevel2.HAZARDOUS, GUARD_NAME,
                    "스크립트 내 원격 코드 실행: $filename (${pat.pattern})")
            }
        }

        // 스크립트 내용이 위험 패턴 매칭 시 HAZARDOUS
        for (pattern in HAZARD_PATTERNS) {
            if (pattern.containsMatchIn(scontent)) {
                return GuardResult(HazardLevel2.HAZARDOUS, GUARD_NAME,
                    "스크립트 내 위험 명령: $filename (${pattern.pattern})")
            }
        }

        // 스크립트 내용 안전 → SAFE
        return GuardResult(HazardLevel2.SAFE, GUARD_NAME, "")
    }

    /**
     * 명령 위치의 rm 호출에서 삭제 대상을 추출한다. 옵션(-), 리다이렉트(2>, >),
     * /tmp/·샌드박스·/dev/null 경로와 `$_`/`${_` 변수 대상은 제외한다.
     * 대상이 없으면 null, 있으면 공백으로 이어 200자까지.
     */
    fun extractRmTargets(cmd: String): String? {
        // Only rm in command position is matched: at line start, after ; & | ` or (, or after sudo
        // with its flags. Its arguments run to the next ; & | ` ) or newline.
        val rmRegex = Regex("""(?:^|[;&|`(]\s*|\bsudo\s+(?:-\S+\s+)*)rm\s+([^;&|`)\n]+)""", RegexOption.MULTILINE)
        // For `sudo rm -f /var/log/a.log 2>/dev/null` the result is "/var/log/a.log", because
        // flags and the `2>` token are dropped.
        val targets = rmRegex.findAll(cmd).flatMap { m ->
            m.groupValues[1].trim().split(Regex("\\s+"))
                .filter { it.isNotBlank() && !it.startsWith("-") && !it.startsWith("2>") && it != ">" }
                .asSequence()
        }.map { it.trim('"', '\'') }
         .filter { t ->
            val norm = t.replace('\\', '/')
            // Exclusions are checked after quotes are trimmed and backslashes become slashes.
            // `/tmp` itself, without a trailing slash, and relative paths still count as targets.
            !norm.startsWith("/tmp/") &&
                !norm.contains("/.soltemex/sandbox/") &&
                !norm.startsWith("\$_") && !norm.startsWith("\${_") &&
                norm != "/dev/null"
        }.toList()
        // Targets are joined with spaces and cut to 200 characters.
        return if (targets.isNotEmpty()) targets.joinToString(" ").take(200) else null
    }

    /**
     * Python 식 값을 경로 문자열로 해석하는 best-effort 리졸버: 리터럴, f-string,
     * ``os.path.join``, ``Path(...)``, `` / `` 또는 ``+`` 결합. 해석할 수 없으면 null.
     */
    private fun resolvePath(expr: String, vars: Map<String, String>): String? {
        var e = expr.trim().removeSuffix(".resolve()").trim()
        // os.path.join 호출
        Regex("""^(?:os\.path\.join|join)\((.*)\)$""").find(e)?.let { m ->
            val parts = m.groupValues[1].split(',').map { resolvePath(it, vars) ?: return null }
            // join(base, 'out.csv') with base = "/srv/data/" gives "/srv/data//out.csv", which
            // collapses to "/srv/data/out.csv".
            return parts.joinToString("/").replace(Regex("/+"), "/")
        }
        // f-strings
        Regex("""^[fF]['"]([^'"]*)['"]$""").find(e)?.let { m ->
            var missing = false
            // Only `{name}` placeholders are replaced. Any name missing from vars makes the result
            // null.
            val value = Regex("""\{([A-Za-z_]\w*)\}""").replace(m.groupValues[1]) { v ->
                vars[v.groupValues[1]] ?: run { missing = true; "" }
            }
            return if (missing) null else value
        }
        // 괄호가 중첩되지 않은 Path(...) 는 벗긴다
        Regex("""^(?:pathlib\.)?Path\(([^()]*)\)$""").find(e)?.let { e = it.groupValues[1].trim() }
        // Path 수식 계열: path1 / path2, var + '.bak', Path(...) + '.tmp'
        val op = when {
            // The slash operator needs spaces around it, so `a/b` is read as a single term. '+' is
            // split anywhere, even inside a quoted literal, and then a term fails ARG_PATTERN and
            // the result is null.
            e.contains(" / ") -> " / "
            e.contains('+') -> "+"
            else -> null
        }
        if (op != null) {
            val resolved = e.split(op).map { term ->
                var t = term.trim()
                Regex("""^(?:pathlib\.)?Path\((.*)\)$""").find(t)?.let { t = it.groupValues[1].trim() }
                val m = ARG_PATTERN.find(t) ?: return null
                // A variable term must already be in vars, otherwise the result is null.
                if (m.groupValues[2].isNotEmpty()) vars[m.groupValues[2]] ?: return null else m.groupValues[1]
            }
            // out_dir / 'r.csv' with out_dir = "/srv/out" gives "/srv/out/r.csv". path + '.bak'
            // with path = "/srv/a.csv" gives "/srv/a.csv.bak".
            return if (op == " / ") resolved.joinToString("/").replace(Regex("/+"), "/") else resolved.joinToString("")
        }
        val m = ARG_PATTERN.find(e) ?: return null
        // A bare name that is not in vars gives null.
        return if (m.groupValues[2].isNotEmpty()) vars[m.groupValues[2]] else m.groupValues[1]
    }

    // 매칭된 호출의 첫 번째 인자 텍스트를 반환한다 — 따옴표와 괄호 중첩을 따라가며
    // 최외곽의 `,`, `)`, `]`, 줄바꿈에서 끊는다. 빈 인자는 버린다.
    private fun matchAll(cmd: String, pattern: Regex): List<String> {
        return pattern.findAll(cmd).mapNotNull { m ->
            var depth = 0
            var q: Char? = null
            val sb = StringBuilder()
            // Reading starts right after the match, which ends at the call's opening parenthesis.
            // `.to_csv(Path(d) / 'x.csv', index=False)` yields "Path(d) / 'x.csv'".
            for (ch in cmd.substring(m.range.last + 1)) {
                if (q != null) {
                    sb.append(ch)
                    // There is no escape handling inside quotes; the quote closes at the next
                    // identical character.
                    if (ch == q) q = null
                } else when (ch) {
                    '\'', '"' -> { q = ch; sb.append(ch) }
                    '(', '[' -> { depth++; sb.append(ch) }
                    ')', ']' -> { if (depth == 0) break; depth--; sb.append(ch) }
                    ',' -> { if (depth == 0) break; sb.append(ch) }
                    '\n' -> { if (depth == 0) break; sb.append(ch) }
                    else -> sb.append(ch)
                }
            }
            val trimmed = sb.toString().trim()
            // An empty call such as `.save()` yields nothing and is dropped.
            if (trimmed.isNotEmpty()) trimmed else null
        }.toList()
    }

    /**
     * 명령이 이미 존재하는 파일에 쓰는지 검사해 그 경로를 반환한다 (없으면 null).
     *
     * 리터럴 경로 할당과 resolvePath 로 해석되는 할당(최대 3회 패스)으로 변수 맵을 만든 뒤,
     * 리터럴 쓰기 대상, 변수 인자 쓰기 대상, 식 인자 writer/open 대상을 차례로 검사한다.
     * /tmp/, /dev/, 샌드박스 경로는 제외한다.
     */
    fun findExistingFileOverwrite(cmd: String): String? {
        val assignments = linkedMapOf<String, String>()
        // A later literal assignment to the same name replaces the earlier one.
        ASSIGNMENT_PATTERN.findAll(cmd).forEach { assignments[it.groupValues[1]] = it.groupValues[2] }

        // 변수가 다른 변수에 연쇄될 수 있으므로 최대 3회 패스로 해석.
        val vars = assignments.toMutableMap()
        // Names already resolved are never evaluated again. Extra passes resolve assignments that
        // appear above the variables they use: `out = base / 'r.csv'` above `base = root +
        // '/data'` resolves on the second pass.
        repeat(3) {
            // A trailing `#` comment is dropped from the right-hand side.
            for (m in Regex("""(?m)^\s*([A-Za-z_]\w*)\s*=\s*(.+?)\s*(?:#.*)?$""").findAll(cmd)) {
                if (m.groupValues[1] !in vars) {
                    resolvePath(m.groupValues[2], vars)?.let { vars[m.groupValues[1]] = it }
                }
            }
        }

        val candidates = mutableListOf<String>()
        for (p in FILE_WRITE_PATTERNS) p.findAll(cmd).mapTo(candidates) { it.groupValues[1] }
        for (p in VARIABLE_WRITE_PATTERNS) p.findAll(cmd).mapNotNullTo(candidates) { vars[it.groupValues[1]] }
        // 식 인자 writer 호출 (``to_csv(Path(...) / 'out.csv')`` 등)
        for (p in WRITER_CALL_PATTERNS) for (call in matchAll(cmd, p)) {
            resolvePath(call, vars)?.let(candidates::add)
        }
        // 식 인자 open(..., 'w')
        Regex("""\bopen\((.+?),\s*(?:mode\s*=\s*)?['"][wa][bt+]*['"]""")
            .findAll(cmd).mapNotNullTo(candidates) { resolvePath(it.groupValues[1], vars) }

        for (raw in candidates) {
            val path = raw.trim()
            // Only absolute POSIX or drive-letter paths are considered, and relative targets are
            // skipped.
            if (!(path.startsWith("/") || Regex("^[A-Za-z]:[\\\\/]").containsMatchIn(path))) continue
            val norm = path.replace('\\', '/')
            if (norm.contains("/.soltemex/sandbox/") || norm.startsWith("/tmp/") || norm.startsWith("/dev/")) continue
            // Only an existing regular file counts; directories and missing paths pass. Any
            // exception from the check counts as not existing. The file is looked up on the host
            // running this guard.
            if (runCatching { File(path).isFile }.getOrDefault(false)) return path
        }
        return null
    }

    /**
     * bash + base64 스크립트 전달 관용구를 디코딩한다.
     *
     *     _SC=$(mktemp) && echo 'BASE64' | base64 -d > "$_SC" && ...
     *
     * 디코딩 실패 또는 빈 결과면 null.
     */
    fun decodeHeredoc(command: String): String? {
        val m = HEREDOC_BASE64_PATTERN.find(command) ?: return null
        val decoded = runCatching {
            // The basic decoder throws on malformed input such as bad padding, which gives null.
            // Invalid UTF-8 bytes are replaced, not rejected.
            String(Base64.getDecoder().decode(m.groupValues[1]), Charsets.UTF_8)
        }.getOrNull()
        // A blank result counts as no match, so evaluate checks the original command.
        return decoded?.takeIf { it.isNotBlank() }
    }

    /**
     * 명령에서 curl 호출 구간들을 추출한다. 각 구간은 `curl` 부터 따옴표 밖의
     * 줄바꿈, `|`, `;`, `&` 직전까지이며, 백슬래시 줄잇기는 이어서 읽는다.
     */
    fun extractCurlCommands(command: String): List<String> =
        Regex("""\bcurl\b""").findAll(command).map { m ->
            var i = m.range.first
            // One open quote is tracked at a time. Outside quotes the segment ends at a newline,
            // |, ; or &, so `&&` ends it at the first &.
            var quote: Char? = null
            while (i < command.length) {
                val ch = command[i]
                if (quote != null) {
                    if (ch == quote) {
                        quote = null
                    } else if (ch == '\\' && quote == '"' && i + 1 < command.length) {
                        i++
                    }
                } else if (ch == '\'' || ch == '"') {
                    quote = ch
                } else if (ch == '\\' && i + 1 < command.length && command[i + 1] == '\n') {
                    // Outside quotes, backslash-newline is skipped as a line continuation.
                    i++
                } else if (ch == '\n' || ch == '|' || ch == ';' || ch == '&') {
                    break
                }
                i++
            }
            command.substring(m.range.first, i)
        }.toList()

    /**
     * 첫 매칭 HTTP 변경 세그먼트를 반환하고 없으면 null.
     */
    fun findHttpMutation(command: String): String? {
        // 1. PUT/PATCH/DELETE 는 항상 상태를 바꾸므로 바로 반환.
        for (pattern in HTTP_MUTATING_PATTERNS) {
            // List order decides, not position in the command; the first pattern with any hit
            // wins.
            val hit = pattern.find(command)?.value
            if (hit != null) return hit
        }
        // 2. POST — 세션/조회 엔드포인트(로그인/토큰/검색 등)는 제외.
        for (pattern in HTTP_POST_PATTERNS) {
            for (m in pattern.findAll(command)) {
                val seg = m.value
                if (!SESSION_ENDPOINT_PATTERN.containsMatchIn(seg)) return seg
            }
        }
        return null
    }
}
