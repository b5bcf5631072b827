/*
 * Writes a set of shell scripts under the user's home `.soltemex/bin` that call a local HTTP
 * server on 127.0.0.1. It also gives command runners the scripts' paths, the user's folder paths,
 * the auth tokens and the port as "env:"-prefixed keys. commandEnv is the main entry point. It
 * reads the folder map from pc-map.json, cached until the file's modification time changes. It
 * then makes sure each script on disk matches its embedded text and converts every path to bash
 * form on Windows. Tokens come in two kinds: one local token for the whole process, and a
 * per-session token kept in two concurrent maps that are filled together, so a token can be traced
 * back to its session. The six longer scripts are written by synchronized methods; the fetch-all
 * and quick-tool scripts go through writeIfChanged without that lock.
 */
package io.soltemex.util

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.io.readText
import kotlin.io.writeText

/**
 * 이 PC 의 로컬 도구(파일 찾기·OCR·휴지통·용량·예약·잡·퀵 도구) 셸 스크립트를 준비하고,
 * 그 경로와 토큰을 명령 환경변수로 넘겨준다.
 */
object LocalFileTools {

    /** 로컬 도구 스크립트가 X-Soltemex-Local-Token 헤더로 보내는 토큰 — 실행마다 새로 만든다. */
    val token: String = UUID.randomUUID().toString()

    /** 세션 토큰 → 세션·유저. 세션 토큰을 받은 요청이 어느 세션의 것인지 되찾을 때 쓴다. */
    internal val sessionTokens = ConcurrentHashMap<String, SessionRef>()

    /** 세션 ID → 그 세션에 발급한 세션 토큰 */
    private val tokenBySession = ConcurrentHashMap<String, String>()

    /**
     * Stored per issued session token; userId is null when the caller had no user to give.
     */
    data class SessionRef(val sessionId: String, val userId: String?)

    /**
     * computeIfAbsent makes issuing atomic per sessionId, so every call for one session returns
     * the same token. The reverse entry is written inside the mapping function, before the token
     * is handed out. The first call's userId is the one kept: sessionToken("s1","u1") and then
     * sessionToken("s1","u2") return the same token, and it resolves to SessionRef("s1","u1").
     */
    fun sessionToken(sessionId: String, userId: String?): String =
        tokenBySession.computeIfAbsent(sessionId) {
            UUID.randomUUID().toString().also { sessionTokens[it] = SessionRef(sessionId, userId) }
        }

    /**
     * Returns null both for a missing header value and for any string that sessionToken never
     * issued.
     */
    fun resolveSessionToken(t: String?): SessionRef? = t?.let { sessionTokens[it] }

    /**
     * Every script path and the map path below are built under this directory.
     */
    private val home = System.getProperty("user.home")
    /**
     * Only read here; knownFolders parses it again each time its modification time changes.
     */
    private val mapFile = File(home, ".soltemex/data/system/pc-map.json")
    private val scriptFile = File(home, ".soltemex/bin/soltemex-find")

    /**
     * Only parseToJsonElement is used, so the file is read as a generic JSON tree rather than
     * decoded into a class.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Starts at 0L, which is also what lastModified returns for a missing file, so a missing map
     * returns the empty cache without any read.
     */
    private var cachedAt = 0L
    /**
     * cached and cachedMain are refreshed together and only touched under the object's lock.
     */
    private var cached: Map<String, String> = emptyMap()
    private var cachedMain: List<String> = emptyList()

    /** pc-map.json 의 knownFolders — 파일이 바뀌었을 때만 다시 파싱한다. */
    @Synchronized
    fun knownFolders(): Map<String, String> {
        // Read before the comparison; it is the only thing that triggers a new parse.
        val mod = mapFile.lastModified()
        // Equality, not ordering: any change of timestamp, even to an older one, causes a new
        // parse.
        if (mod == cachedAt) return cached
        // Stored before parsing, so a broken file is not parsed again until its timestamp changes
        // once more.
        cachedAt = mod
        // A read failure, invalid JSON or a root that is not an object all give a null root, which
        // leads to an empty map and an empty list below.
        val root = runCatching { json.parseToJsonElement(mapFile.readText()).jsonObject }.getOrNull()
        cached = runCatching {
            // A JSON null becomes "" and is then filtered out, while an object or array value
            // throws and empties the whole map. For example, {"desktop":"C:\\D","music":null}
            // yields only desktop.
            root?.get("knownFolders")?.jsonObject
                ?.mapValues { it.value.jsonPrimitive.contentOrNull ?: "" }
                ?.filterValues { it.isNotBlank() }
        }.getOrNull() ?: emptyMap()
        // Blank and null entries are dropped, and a non-primitive element empties the whole list;
        // a missing key gives an empty list.
        cachedMain = runCatching {
            root?.get("mainFolders")?.jsonArray
                ?.mapNotNull { it.jsonPrimitive.contentOrNull?.takeIf { s -> s.isNotBlank() } }
        }.getOrNull() ?: emptyList()
        // Returns the map just built, which may be empty.
        return cached
    }

    /** pc-map.json 의 mainFolders 목록 */
    @Synchronized
    fun mainFolders(): List<String> { knownFolders(); return cachedMain }

    /** Windows 네이티브 경로 → bash 경로로 정규화한다. */
    fun bashPath(p: String): String {
        // Other platforms get the path back unchanged.
        if (!PlatformUtil.isWindows()) return p
        // Matches a drive letter followed by either kind of slash. Other paths, such as UNC or
        // relative ones, only have their backslashes turned: "\\\\srv\\share" becomes
        // "//srv/share".
        val m = Regex("^([A-Za-z]):[\\\\/](.*)$").find(p) ?: return p.replace('\\', '/')
        // The drive letter is lowercased and becomes the first segment: "D:\\Work\\a.txt" becomes
        // "/d/Work/a.txt".
        return "/${m.groupValues[1].lowercase()}/${m.groupValues[2].replace('\\', '/')}"
    }

    /** soltemex-find 스크립트 — 로컬 서버의 files/locate 를 부른다 */
    private val SCRIPT = """
#!/bin/sh
# soltemex-find — soltemex 가 이 PC 에서 파일을 찾는다 (스캔 색인·주요 폴더·즉시 탐색). 사용: "${'$'}SOLTEMEX_FIND" "파일 이름 또는 경로"
q="${'$'}*"
if [ -z "${'$'}q" ]; then echo "usage: soltemex-find < file name or path>"; exit 2; fi
url="http://127.0.0.1:${'$'}{SOLTEMEX_PORT:-8777}/api/v2/system/files/locate"
if command -v curl >/dev/null 2>&1; then
  # 11/08: 이름은 인자가 아니라 표준 입력으로 — Windows 의 curl.exe 는 인자를 시스템 코드 페이지로 받아 한글·일본어가 깨진다
  out="${'$'}(printf '%s' "${'$'}q" | curl -s -G --max-time 90 "${'$'}url" -H "X-Soltemex-Local-Token: ${'$'}{SOLTEMEX_LOCAL_TOKEN}" --data-urlencode "q@-")"
else
  py="${'$'}(command -v python3 || command -v python)"
  if [ -z "${'$'}py" ]; then echo "ERROR: soltemex file locator needs curl or python3"; exit 3; fi
  out="${'$'}("${'$'}py" -c 'import sys,os,urllib.request,urllib.parse
r=urllib.request.Request(sys.argv[1]+"?"+urllib.parse.urlencode({"q":sys.argv[2]}),headers={"X-Soltemex-Local-Token":os.environ.get("SOLTEMEX_LOCAL_TOKEN","")})
sys.stdout.write(urllib.request.urlopen(r,timeout=90).read().decode("utf-8"))' "${'$'}url" "${'$'}q" 2>/dev/null)"
fi
if [ -z "${'$'}out" ]; then echo "ERROR: soltemex file locator did not answer"; exit 3; fi
printf '%s\n' "${'$'}out"
case "${'$'}out" in "NOT FOUND"*) exit 1 ;; esac
exit 0
""".trimStart()

    /**
     * soltemex-find exits 0 on an answer, 1 when the answer starts with "NOT FOUND", 2 on empty input
     * and 3 when the server gives no answer. The name goes in through stdin so curl does not
     * receive it as an argument.
     */
    @Synchronized
    fun ensureScript(): File {
        // runCatching swallows I/O errors, so the path is still returned even when the script
        // could not be read or written.
        runCatching {
            // A full-text comparison means any change to SCRIPT is written out on the next call,
            // and an unchanged file is left alone.
            if (!scriptFile.isFile || scriptFile.readText() != SCRIPT) {
                // Creates `.soltemex/bin` on first use.
                scriptFile.parentFile.mkdirs()
                scriptFile.writeText(SCRIPT)
                // setExecutable(true) sets the owner's execute bit so the shell can run the file
                // directly.
                scriptFile.setExecutable(true)
            }
        }
        // Callers pass this path through bashPath before exporting it.
        return scriptFile
    }

    /**
     * The OCR script sends the image path on stdin as "path", the same way the find script sends
     * its query.
     */
    private val ocrScriptFile = File(home, ".soltemex/bin/soltemex-ocr")

    /** soltemex-ocr — 로컬 서버의 files/ocr 로 이미지 글자를 뽑는다 */
    private val OCR_SCRIPT = """
#!/bin/sh
# soltemex-ocr — soltemex 가 이미지의 글자를 정확히 뽑는다 (PP-OCR). 사용: "${'$'}SOLTEMEX_OCR" "이미지 경로"
p="${'$'}*"
if [ -z "${'$'}p" ]; then echo "usage: soltemex-ocr <image path>"; exit 2; fi
url="http://127.0.0.1:${'$'}{SOLTEMEX_PORT:-8777}/api/v2/system/files/ocr"
if command -v curl >/dev/null 2>&1; then
  out="${'$'}(printf '%s' "${'$'}p" | curl -s -G "${'$'}url" -H "X-Soltemex-Local-Token: ${'$'}{SOLTEMEX_LOCAL_TOKEN}" --data-urlencode "path@-")"
else
  py="${'$'}(command -v python3 || command -v python)"
  if [ -z "${'$'}py" ]; then echo "ERROR: soltemex OCR needs curl or python3"; exit 3; fi
  out="${'$'}("${'$'}py" -c 'import sys,os,urllib.request,urllib.parse
r=urllib.request.Request(sys.argv[1]+"?"+urllib.parse.urlencode({"path":sys.argv[2]}),headers={"X-Soltemex-Local-Token":os.environ.get("SOLTEMEX_LOCAL_TOKEN","")})
sys.stdout.write(urllib.request.urlopen(r).read().decode("utf-8"))' "${'$'}url" "${'$'}p" 2>/dev/null)"
fi
if [ -z "${'$'}out" ]; then echo "ERROR: soltemex OCR did not answer"; exit 3; fi
printf '%s\n' "${'$'}out"
case "${'$'}out" in "ERROR"*) exit 1 ;; esac
exit 0
""".trimStart()

    /**
     * soltemex-ocr exits 1 on an answer starting with "ERROR", 2 without a path and 3 with no answer.
     * Unlike find, it sets no client timeout.
     */
    @Synchronized
    fun ensureOcrScript(): File {
        // Same write-when-different step as ensureScript, and also under the object's lock.
        runCatching {
            if (!ocrScriptFile.isFile || ocrScriptFile.readText() != OCR_SCRIPT) {
                ocrScriptFile.parentFile.mkdirs()
                ocrScriptFile.writeText(OCR_SCRIPT)
                ocrScriptFile.setExecutable(true)
            }
        }
        // Returned whether or not the write succeeded.
        return ocrScriptFile
    }

    /**
     * The trash script sends every argument NUL-terminated in a POST body, so paths containing
     * spaces or newlines stay separate.
     */
    private val trashScriptFile = File(home, ".soltemex/bin/soltemex-trash")

    /** 휴지통 도구 — 파일·폴더를 휴지통으로 보내고 결과를 보고한다 */
    private val TRASH_SCRIPT = """
#!/bin/sh
# soltemex-trash — soltemex 가 파일·폴더를 휴지통으로 보내고 실제로 들어갔는지 확인한다. 사용: "${'$'}SOLTEMEX_TRASH" <경로> [경로…]
if [ ${'$'}# -eq 0 ]; then echo "usage: soltemex-trash <path> [path...]"; exit 2; fi
url="http://127.0.0.1:${'$'}{SOLTEMEX_PORT:-8777}/api/v2/system/files/trash"
if command -v curl >/dev/null 2>&1; then
  out="${'$'}(printf '%s\0' "${'$'}@" | curl -s -X POST "${'$'}url" -H "X-Soltemex-Local-Token: ${'$'}{SOLTEMEX_LOCAL_TOKEN}" -H "Content-Type: text/plain; charset=utf-8" --data-binary @-)"
else
  py="${'$'}(command -v python3 || command -v python)"
  if [ -z "${'$'}py" ]; then echo "ERROR: soltemex trash needs curl or python3"; exit 3; fi
  out="${'$'}(printf '%s\0' "${'$'}@" | "${'$'}py" -c 'import sys,os,urllib.request
r=urllib.request.Request(sys.argv[1],data=sys.stdin.buffer.read(),headers={"X-Soltemex-Local-Token":os.environ.get("SOLTEMEX_LOCAL_TOKEN",""),"Content-Type":"text/plain; charset=utf-8"})
sys.stdout.write(urllib.request.urlopen(r).read().decode("utf-8"))' "${'$'}url" 2>/dev/null)"
fi
if [ -z "${'$'}out" ]; then echo "ERROR: soltemex trash did not answer — nothing is known to be moved"; exit 3; fi
printf '%s\n' "${'$'}out"
case "${'$'}out" in "ERROR"*) exit 1 ;; esac
exit 0
""".trimStart()

    /**
     * Same rewrite rule as the other script writers; a failure to write is silent.
     */
    @Synchronized
    fun ensureTrashScript(): File {
        runCatching {
            if (!trashScriptFile.isFile || trashScriptFile.readText() != TRASH_SCRIPT) {
                trashScriptFile.parentFile.mkdirs()
                trashScriptFile.writeText(TRASH_SCRIPT)
                trashScriptFile.setExecutable(true)
            }
        }
        return trashScriptFile
    }

    /**
     * The disk script takes no arguments and gives curl or urllib a 90-second timeout.
     */
    private val diskScriptFile = File(home, ".soltemex/bin/soltemex-disk")

    /** 용량 보고 스크립트 — 로컬 서버의 disk/report 를 부른다 */
    private val DISK_SCRIPT = """
#!/bin/sh
# soltemex-disk — 드라이브 용량과 soltemex 디스크 스캔 결과(큰 폴더·큰 파일·정리 후보). 사용: "${'$'}SOLTEMEX_DISK"
url="http://127.0.0.1:${'$'}{SOLTEMEX_PORT:-8777}/api/v2/system/disk/report"
if command -v curl >/dev/null 2>&1; then
  out="${'$'}(curl -s --max-time 90 "${'$'}url" -H "X-Soltemex-Local-Token: ${'$'}{SOLTEMEX_LOCAL_TOKEN}")"
else
  py="${'$'}(command -v python3 || command -v python)"
  if [ -z "${'$'}py" ]; then echo "ERROR: soltemex disk report needs curl or python3"; exit 3; fi
  out="${'$'}("${'$'}py" -c 'import sys,os,urllib.request
r=urllib.request.Request(sys.argv[1],headers={"X-Soltemex-Local-Token":os.environ.get("SOLTEMEX_LOCAL_TOKEN","")})
sys.stdout.write(urllib.request.urlopen(r,timeout=90).read().decode("utf-8"))' "${'$'}url" 2>/dev/null)"
fi
if [ -z "${'$'}out" ]; then echo "ERROR: soltemex disk report did not answer"; exit 3; fi
printf '%s\n' "${'$'}out"
case "${'$'}out" in "ERROR"*) exit 1 ;; esac
exit 0
""".trimStart()

    /**
     * Like the others, it rewrites only when the on-disk text differs from DISK_SCRIPT.
     */
    @Synchronized
    fun ensureDiskScript(): File {
        runCatching {
            if (!diskScriptFile.isFile || diskScriptFile.readText() != DISK_SCRIPT) {
                diskScriptFile.parentFile.mkdirs()
                diskScriptFile.writeText(DISK_SCRIPT)
                diskScriptFile.setExecutable(true)
            }
        }
        return diskScriptFile
    }

    /**
     * The job script authenticates with the session token instead of the local token. When stdin
     * is not a terminal, it reads stdin and inserts it after the subcommand as --stdin-text.
     */
    private val jobScriptFile = File(home, ".soltemex/bin/soltemex-job")

    /** 잡 도구 — 백그라운드 작업을 다룬다 (세션 토큰으로 호출) */
    private val JOB_SCRIPT = """
#!/bin/sh
# soltemex-job — soltemex 백그라운드 작업. 사용: "${'$'}SOLTEMEX_JOB" run|serve|status|logs|cancel|list|then|wait [옵션…] [-- 명령]
if [ ${'$'}# -eq 0 ]; then echo "usage: soltemex-job run|serve|status|logs|cancel|list|then|wait [options] [-- command]"; exit 2; fi
url="http://127.0.0.1:${'$'}{SOLTEMEX_PORT:-8777}/api/v2/system/job"
# 표준 입력(heredoc: run -- bash <<'EOF' … EOF)은 작업 명령에 넘긴다 — 내용을 요청에 실어 보내고 서버가 명령의 heredoc 으로 붙인다
# (임시 파일 경로로 넘기면 Windows 사이드카(Java)가 MSYS 의 /tmp 경로를 읽지 못한다)
if [ ! -t 0 ]; then
  stdin_text="${'$'}(cat)"
  if [ -n "${'$'}stdin_text" ]; then sub="${'$'}1"; shift; set -- "${'$'}sub" --stdin-text "${'$'}stdin_text" "${'$'}@"; fi
fi
if command -v curl >/dev/null 2>&1; then
  out="${'$'}(printf '%s\0' "${'$'}@" | curl -s -X POST "${'$'}url" -H "X-Soltemex-Session-Token: ${'$'}{SOLTEMEX_SESSION_TOKEN}" -H "Content-Type: text/plain; charset=utf-8" --data-binary @-)"
else
  py="${'$'}(command -v python3 || command -v python)"
  if [ -z "${'$'}py" ]; then echo "ERROR: soltemex job needs curl or python3"; exit 3; fi
  out="${'$'}(printf '%s\0' "${'$'}@" | "${'$'}py" -c 'import sys,os,urllib.request
r=urllib.request.Request(sys.argv[1],data=sys.stdin.buffer.read(),headers={"X-Soltemex-Session-Token":os.environ.get("SOLTEMEX_SESSION_TOKEN",""),"Content-Type":"text/plain; charset=utf-8"})
sys.stdout.write(urllib.request.urlopen(r).read().decode("utf-8"))' "${'$'}url" 2>/dev/null)"
fi
if [ -z "${'$'}out" ]; then echo "ERROR: soltemex job did not answer"; exit 3; fi
printf '%s\n' "${'$'}out"
case "${'$'}out" in "ERROR"*) exit 1 ;; esac
exit 0
""".trimStart()

    /**
     * Written whether or not a session exists, but the script's header is empty unless commandEnv
     * was given a sessionId.
     */
    @Synchronized
    fun ensureJobScript(): File {
        runCatching {
            if (!jobScriptFile.isFile || jobScriptFile.readText() != JOB_SCRIPT) {
                jobScriptFile.parentFile.mkdirs()
                jobScriptFile.writeText(JOB_SCRIPT)
                jobScriptFile.setExecutable(true)
            }
        }
        return jobScriptFile
    }

    /**
     * The schedule script joins its arguments with newlines, not NULs, so an argument holding a
     * newline looks the same in the body as two arguments.
     */
    private val scheduleScriptFile = File(home, ".soltemex/bin/soltemex-schedule")

    /** 예약 도구 — 예약·알림을 추가·조회·취소한다 (세션 토큰으로 호출) */
    private val SCHEDULE_SCRIPT = """
#!/bin/sh
# soltemex-schedule — soltemex 가 예약·알림을 만든다/보여 준다/취소한다. 사용: "${'$'}SOLTEMEX_SCHEDULE" add|list|cancel [옵션…]
if [ ${'$'}# -eq 0 ]; then echo "usage: soltemex-schedule add|list|cancel [options]"; exit 2; fi
url="http://127.0.0.1:${'$'}{SOLTEMEX_PORT:-8777}/api/v2/system/schedule"
if command -v curl >/dev/null 2>&1; then
  out="${'$'}(printf '%s\n' "${'$'}@" | curl -s -X POST "${'$'}url" -H "X-Soltemex-Session-Token: ${'$'}{SOLTEMEX_SESSION_TOKEN}" -H "Content-Type: text/plain; charset=utf-8" --data-binary @-)"
else
  py="${'$'}(command -v python3 || command -v python)"
  if [ -z "${'$'}py" ]; then echo "ERROR: soltemex schedule needs curl or python3"; exit 3; fi
  out="${'$'}("${'$'}py" -c 'import sys,os,urllib.request
r=urllib.request.Request(sys.argv[1],data="\n".join(sys.argv[2:]).encode("utf-8"),headers={"X-Soltemex-Session-Token":os.environ.get("SOLTEMEX_SESSION_TOKEN",""),"Content-Type":"text/plain; charset=utf-8"})
sys.stdout.write(urllib.request.urlopen(r).read().decode("utf-8"))' "${'$'}url" "${'$'}@" 2>/dev/null)"
fi
if [ -z "${'$'}out" ]; then echo "ERROR: soltemex schedule did not answer"; exit 3; fi
printf '%s\n' "${'$'}out"
case "${'$'}out" in "ERROR"*) exit 1 ;; esac
exit 0
""".trimStart()

    /**
     * Same write-when-different step, under the object's lock.
     */
    @Synchronized
    fun ensureScheduleScript(): File {
        runCatching {
            if (!scheduleScriptFile.isFile || scheduleScriptFile.readText() != SCHEDULE_SCRIPT) {
                scheduleScriptFile.parentFile.mkdirs()
                scheduleScriptFile.writeText(SCHEDULE_SCRIPT)
                scheduleScriptFile.setExecutable(true)
            }
        }
        return scheduleScriptFile
    }

    /**
     * The fetch-all body is the URL line, the output path line, and then one line per -H header. A
     * relative -o is made absolute against the script's working directory, while paths starting
     * with "/" or a drive letter are kept; the default name is api_all.json.
     */
    private val fetchScriptFile = File(home, ".soltemex/bin/soltemex-fetch-all")

    /** API 목록 일괄 수집 — 모든 페이지를 받아 JSON 배열로 저장한다 */
    private val FETCH_SCRIPT = """
#!/bin/sh
# soltemex-fetch-all — API 목록을 모든 페이지 끝까지 받아 JSON 배열로 저장. 사용: "${'$'}SOLTEMEX_FETCH_ALL" "<URL>" [-o out.json] [-H "Name: value"]
if [ -z "${'$'}1" ]; then echo "usage: soltemex-fetch-all <list URL> [-o out.json] [-H 'Name: value']"; exit 2; fi
u="${'$'}1"; shift; o="api_all.json"; hs=""
while [ ${'$'}# -gt 0 ]; do
  case "${'$'}1" in
    -o) o="${'$'}2"; shift 2 ;;
    -H) hs="${'$'}hs${'$'}2
"; shift 2 ;;
    *) shift ;;
  esac
done
case "${'$'}o" in /*|?:*) ;; *) o="${'$'}(pwd)/${'$'}o" ;; esac
url="http://127.0.0.1:${'$'}{SOLTEMEX_PORT:-8777}/api/v2/system/api/fetch-all"
body="${'$'}u
${'$'}o
${'$'}hs"
if command -v curl >/dev/null 2>&1; then
  out="${'$'}(printf '%s' "${'$'}body" | curl -s -X POST --max-time 900 "${'$'}url" -H "X-Soltemex-Session-Token: ${'$'}{SOLTEMEX_SESSION_TOKEN}" -H "Content-Type: text/plain; charset=utf-8" --data-binary @-)"
else
  py="${'$'}(command -v python3 || command -v python)"
  if [ -z "${'$'}py" ]; then echo "ERROR: soltemex-fetch-all needs curl or python3"; exit 3; fi
  out="${'$'}(printf '%s' "${'$'}body" | "${'$'}py" -c 'import sys,os,urllib.request
r=urllib.request.Request(sys.argv[1],data=sys.stdin.buffer.read(),headers={"X-Soltemex-Session-Token":os.environ.get("SOLTEMEX_SESSION_TOKEN",""),"Content-Type":"text/plain; charset=utf-8"})
sys.stdout.write(urllib.request.urlopen(r,timeout=900).read().decode("utf-8"))' "${'$'}url")"
fi
if [ -z "${'$'}out" ]; then echo "ERROR: soltemex-fetch-all did not answer"; exit 3; fi
printf '%s\n' "${'$'}out"
case "${'$'}out" in ERROR*) exit 1 ;; esac
exit 0
""".trimStart()

    /**
     * Uses writeIfChanged, so unlike the six writers above it runs without the object's lock.
     */
    fun ensureFetchScript(): File { writeIfChanged(fetchScriptFile, FETCH_SCRIPT); return fetchScriptFile }

    /**
     * The four quick-tool scripts share one template and differ only by kind and usage text.
     */
    private val weatherScriptFile = File(home, ".soltemex/bin/soltemex-weather")
    private val quoteScriptFile = File(home, ".soltemex/bin/soltemex-quote")
    private val holidayScriptFile = File(home, ".soltemex/bin/soltemex-holiday")
    private val newsScriptFile = File(home, ".soltemex/bin/soltemex-news")

    // 퀵 도구 스크립트 — 로컬 서버의 quick/<kind> 를 부르고 답을 그대로 출력한다.
    private fun quickScript(kind: String, usage: String): String = """
#!/bin/sh
# soltemex-$kind — $usage
url="http://127.0.0.1:${'$'}{SOLTEMEX_PORT:-8777}/api/v2/system/quick/$kind"
if command -v curl >/dev/null 2>&1; then
  curl -s -G --max-time 40 "${'$'}url" --data-urlencode "q=${'$'}*" -H "X-Soltemex-Local-Token: ${'$'}{SOLTEMEX_LOCAL_TOKEN}"
else
  py="${'$'}(command -v python3 || command -v python)"
  if [ -z "${'$'}py" ]; then echo "ERROR: soltemex-$kind needs curl or python3"; exit 3; fi
  "${'$'}py" -c 'import sys,os,urllib.request,urllib.parse
r=urllib.request.Request(sys.argv[1]+"?q="+urllib.parse.quote(" ".join(sys.argv[2:])),headers={"X-Soltemex-Local-Token":os.environ.get("SOLTEMEX_LOCAL_TOKEN","")})
sys.stdout.write(urllib.request.urlopen(r,timeout=40).read().decode("utf-8"))' "${'$'}url" "${'$'}@"
fi
echo
""".trimStart()

    /**
     * The usage text goes into the script's header comment. Quick scripts print the server's reply
     * followed by a newline, and they do not turn the reply into an exit code the way the other
     * scripts do.
     */
    fun ensureWeatherScript(): File {
        writeIfChanged(weatherScriptFile, quickScript("weather", "날씨·대기질·일출일몰. 사용: \"\$SOLTEMEX_WEATHER\" [영문 도시 이름]"))
        return weatherScriptFile
    }

    /**
     * The example symbols in the usage line are copied verbatim into the script's comment.
     */
    fun ensureQuoteScript(): File {
        writeIfChanged(quoteScriptFile, quickScript("quote", "주가·지수·환율·암호화폐. 사용: \"\$SOLTEMEX_QUOTE\" 005930.KS NVDA KRW=X BTC-KRW"))
        return quoteScriptFile
    }

    /**
     * Joined arguments are sent as q, and an empty topic sends an empty q.
     */
    fun ensureNewsScript(): File {
        writeIfChanged(newsScriptFile, quickScript("news", "뉴스 제목. 사용: \"\$SOLTEMEX_NEWS\" [주제]"))
        return newsScriptFile
    }

    /**
     * Each call compares the generated text with the file, so changing the usage string rewrites
     * the script.
     */
    fun ensureHolidayScript(): File {
        writeIfChanged(holidayScriptFile, quickScript("holiday", "공휴일. 사용: \"\$SOLTEMEX_HOLIDAY\" [연도] [국가 코드]"))
        return holidayScriptFile
    }

    /**
     * Same check-and-write as the ensure methods; any exception is swallowed and the caller still
     * gets the path.
     */
    private fun writeIfChanged(f: File, text: String) {
        runCatching { if (!f.isFile || f.readText() != text) { f.parentFile.mkdirs(); f.writeText(text); f.setExecutable(true) } }
    }

    /** 로컬 도구 스크립트를 준비하고 폴더·스크립트 경로·토큰·포트를 env: 키로 돌려준다 */
    fun commandEnv(sessionId: String? = null, userId: String? = null): Map<String, String> {
        // linkedMapOf keeps insertion order: folders first, then scripts, the tokens and finally
        // the port.
        val env = linkedMapOf<String, String>()
        // Only these eight knownFolders keys become variables; any other key in pc-map.json is
        // ignored.
        val names = mapOf(
            "desktop" to "SOLTEMEX_DESKTOP", "documents" to "SOLTEMEX_DOCUMENTS",
            "downloads" to "SOLTEMEX_DOWNLOADS", "pictures" to "SOLTEMEX_PICTURES",
            "screenshots" to "SOLTEMEX_SCREENSHOTS", "videos" to "SOLTEMEX_VIDEOS",
            "music" to "SOLTEMEX_MUSIC", "onedrive" to "SOLTEMEX_ONEDRIVE"
        )
        // For example, {"downloads":"C:\\U\\Downloads","fonts":"C:\\F"} gives
        // env:SOLTEMEX_DOWNLOADS = "/c/U/Downloads", and fonts is skipped. Keys missing from the
        // map produce no variable at all.
        knownFolders().forEach { (k, v) -> names[k]?.let { env["env:$it"] = bashPath(v) } }
        // Each ensure call reads its script file and may rewrite it, so every commandEnv call
        // touches the disk.
        env["env:SOLTEMEX_FIND"] = bashPath(ensureScript().absolutePath)
        env["env:SOLTEMEX_OCR"] = bashPath(ensureOcrScript().absolutePath)
        env["env:SOLTEMEX_SCHEDULE"] = bashPath(ensureScheduleScript().absolutePath)
        env["env:SOLTEMEX_JOB"] = bashPath(ensureJobScript().absolutePath)
        env["env:SOLTEMEX_TRASH"] = bashPath(ensureTrashScript().absolutePath)
        env["env:SOLTEMEX_DISK"] = bashPath(ensureDiskScript().absolutePath)
        env["env:SOLTEMEX_WEATHER"] = bashPath(ensureWeatherScript().absolutePath)
        env["env:SOLTEMEX_QUOTE"] = bashPath(ensureQuoteScript().absolutePath)
        env["env:SOLTEMEX_HOLIDAY"] = bashPath(ensureHolidayScript().absolutePath)
        env["env:SOLTEMEX_NEWS"] = bashPath(ensureNewsScript().absolutePath)
        env["env:SOLTEMEX_FETCH_ALL"] = bashPath(ensureFetchScript().absolutePath)
        // 세션이 있으면 잡·예약·일괄 수집 스크립트가 쓰는 세션 토큰을 넣는다
        if (sessionId != null) env["env:SOLTEMEX_SESSION_TOKEN"] = sessionToken(sessionId, userId)
        // The same value goes to every session in this process; it changes only when the process
        // restarts.
        env["env:SOLTEMEX_LOCAL_TOKEN"] = token
        // The port falls back to 8777, the same default the scripts use when SOLTEMEX_PORT is unset.
        env["env:SOLTEMEX_PORT"] = System.getenv("SOLTEMEX_PORT") ?: "8777"
        // Keys keep the "env:" prefix; how callers strip it is up to them.
        return env
    }

    /** 시스템 프롬프트용 폴더 목록 줄 */
    fun knownFoldersForPrompt(): String {
        // Shares the cached parse with commandEnv.
        val f = knownFolders()
        // With no known folders, even any mainFolders entries are left out of the prompt.
        if (f.isEmpty()) return ""
        // knownFolders 와 겹치지 않는 mainFolders 만 덧붙인다
        val have = f.values.map { bashPath(it).lowercase() }.toSet()
        // Both sides are compared in lowercased bash form, so "C:\\Data" and "/c/data" count as
        // the same folder and the extra one is dropped.
        val extras = mainFolders().map(::bashPath).filter { it.lowercase() !in have }
        // Output looks like "  - desktop = /c/D", one line per known folder, followed by at most
        // one extra line listing the other main folders.
        return buildString {
            append(f.entries.joinToString("\n") { "  - ${it.key} = ${bashPath(it.value)}" })
            if (extras.isNotEmpty())
                append("\n  - other main folders (old or cloud copies — files may be in either): ${extras.joinToString(", ")}")
        }
    }
}
