/*
 * Lists running processes with each one's executable path, and gathers a key/value detail map for
 * a single pid. The platform is fixed once from os.name: a PowerShell CIM query on Windows, ps on
 * macOS and the /proc tree otherwise. all() picks the platform reader and keeps its result for 30
 * seconds in state guarded by the object's monitor. detail() dispatches to a per-platform
 * collector, and any exception there becomes an empty map. The Windows paths run one PowerShell
 * script through runPowerShell and pass its tab-separated lines to line parsers; lines mapped to
 * null are dropped.
 */
package io.soltemex.server.routes

import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * 호스트 실행 프로세스 정보.
 *
 * Win32_Process(Windows) / procfs(Linux) / ps(macOS) 로 실행 중인 프로세스의
 * 실행 파일 목록과 단일 프로세스 상세를 수집한다.
 * 프로세스 스냅샷은 라이브다(30초 캐시로 과도한 기동 방지).
 */

data class HostExeInfo(
    val pid: Long,
    /** 실행 파일 전체 경로(식별자). */
    val path: String,
    /** 파일 버전 FileDescription (Windows) — 보기 좋은 이름. null 가능 */
    val description: String? = null,
    /** 파일 버전 CompanyName (Windows). null 가능 */
    val company: String? = null,
    /** 파일 버전 ProductName (Windows). null 가능 */
    val product: String? = null
)

object HostProcessInfo {

    /**
     * A missing os.name property becomes an empty string, so neither flag is set and the Linux
     * branch is used.
     */
    private val os = (System.getProperty("os.name") ?: "").lowercase()
    /**
     * Both dispatchers test isWin before isMac, so a name matching both takes the Windows path.
     */
    private val isWin = os.contains("win")
    private val isMac = os.contains("mac") || os.contains("darwin")

    /**
     * Example: after a fill at time 0, a call at 10_000 ms returns the cached list, but a call at
     * 30_000 ms re-reads because 30_000 - 0 is not below the limit.
     */
    private const val CACHE_MS = 30_000L

    /**
     * cachedAt and cached are read and written only inside the synchronized all(), so concurrent
     * callers never see a half-updated pair.
     */
    private var cachedAt = 0L
    private var cached: List<HostExeInfo>? = null

    /** 실행 중인 프로세스의 실행 파일 목록 (30초 캐시). */
    @Synchronized
    fun all(): List<HostExeInfo> {
        val now = System.currentTimeMillis()
        // Only null forces a read, so an empty list is cached like any other, and all callers
        // inside the window share the same list instance.
        cached?.let { if (now - cachedAt < CACHE_MS) return it }
        val list = when {
            isWin -> readWindows()
            isMac -> readMac()
            else -> readLinux()
        }
        // These are set only after the reader returns, so an exception leaves the previous cache
        // untouched; cachedAt is the time taken before the read.
        cached = list
        cachedAt = now
        return list
    }

    // ── Windows ──────────────────────────────────────────────────────────────

    /** EncodedCommand 로 전송 (대소문자 보존/비ASCII·줄바꿈 안전). UTF-8 콘솔로 읽음. */
    private fun runPowerShell(script: String, timeoutSec: Long = 30): String {
        // -EncodedCommand takes base64 of UTF-16LE text, so the script reaches PowerShell without
        // any command-line quoting or escaping.
        val enc = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        // Merging stderr into stdout means error text shows up in the returned output, and one
        // reader drains everything.
        val p = ProcessBuilder(
            "powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", enc
        ).redirectErrorStream(true).start()
        var text = ""
        // Reading on a separate daemon thread leaves the caller free to enforce the timeout with
        // waitFor; a read failure leaves the text empty.
        val reader = Thread { text = runCatching { p.inputStream.bufferedReader(Charsets.UTF_8).readText() }.getOrDefault("") }
            .apply { isDaemon = true; start() }
        // On timeout the child is killed and an exception thrown, which all() passes on to its
        // caller and detail() turns into an empty map.
        if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) { p.destroyForcibly(); throw IllegalStateException("process info timed out") }
        // Joining the reader guarantees its write to text is complete and visible before the value
        // is returned.
        reader.join()
        return text
    }

    /**
     * WIN_ALL 스크립트 1회 실행으로 *전체 프로세스 열거 + 경로별 FileVersionInfo 를
     * 한 번에* 가져온다 (PowerShell 기동 1회). 경로당 1회만 파일 버전을 읽고 $vi 캐시
     * 로 재사용. "I\t{pid}\t{path}\t{desc}\t{company}\t{product}".
     */
    private val WIN_ALL = """
        [Console]::OutputEncoding = [Text.Encoding]::UTF8
        ${'$'}vi = @{}
        ${'$'}sys = Join-Path ${'$'}env:windir 'System32'
        function Clean(${'$'}s) { if (${'$'}s) { return ([string]${'$'}s -replace "[`t`r`n]", ' ').Trim() } return '' }
        Get-CimInstance Win32_Process -ErrorAction SilentlyContinue | ForEach-Object {
          ${'$'}path = ${'$'}_.ExecutablePath
          if (-not ${'$'}path -and ${'$'}_.Name) {
            ${'$'}guess = Join-Path ${'$'}sys ${'$'}_.Name
            if (Test-Path -LiteralPath ${'$'}guess) { ${'$'}path = ${'$'}guess }
          }
          ${'$'}d = ''; ${'$'}c = ''; ${'$'}p = ''
          if (${'$'}path) {
            if (-not ${'$'}vi.ContainsKey(${'$'}path)) {
              try { ${'$'}v = [Diagnostics.FileVersionInfo]::GetVersionInfo(${'$'}path); ${'$'}vi[${'$'}path] = @((Clean ${'$'}v.FileDescription), (Clean ${'$'}v.CompanyName), (Clean ${'$'}v.ProductName)) }
              catch { ${'$'}vi[${'$'}path] = @('', '', '') }
            }
            ${'$'}d, ${'$'}c, ${'$'}p = ${'$'}vi[${'$'}path]
          }
          "I`t{0}`t{1}`t{2}`t{3}`t{4}" -f ${'$'}_.ProcessId, (Clean ${'$'}path), ${'$'}d, ${'$'}c, ${'$'}p
        }
    """.trimIndent()

    private fun readWindows(): List<HostExeInfo> =
        runPowerShell(WIN_ALL).lineSequence().mapNotNull(WindowsProcessLineParser).toList()

    // ── Linux ───────────────────────────────────────────────────────────────

    private fun readLinux(): List<HostExeInfo> {
        // Only directories with all-digit names are pids; listFiles gives null if /proc cannot be
        // listed, which yields an empty list.
        val dirs = File("/proc").listFiles { f -> f.isDirectory && f.name.all { it.isDigit() } }
            ?: return emptyList()
        // Processes whose exe link cannot be read are left out, and Linux entries carry no
        // description, company or product.
        return dirs.mapNotNull { d -> exeOf(d)?.let { HostExeInfo(d.name.toLong(), it) } }
    }

    /**
     * exe is a symbolic link to the running binary; permission errors or a process that has
     * already exited become null.
     */
    private fun exeOf(d: File): String? = runCatching {
        java.nio.file.Files.readSymbolicLink(File(d, "exe").toPath()).toString()
    }.getOrNull()

    // ── macOS ───────────────────────────────────────────────────────────────

    private fun readMac(): List<HostExeInfo> = runCatching {
        // The trailing "=" on each column suppresses the header, so every line is just a pid and a
        // command.
        val p = ProcessBuilder("ps", "-A", "-o", "pid=,comm=").redirectErrorStream(true).start()
        // Output is read until ps closes it, and any exception in this block makes the whole
        // result an empty list.
        val out = p.inputStream.bufferedReader(Charsets.UTF_8).readText()
        p.waitFor(10, TimeUnit.SECONDS)
        out.lineSequence().mapNotNull(MacProcessLineParser).toList()
    }.getOrDefault(emptyList())

    // ── 선택된 단일 프로세스 상세 (경로/커맨드/보안) ───────────────────────────

    /**
     * 단일 pid 상세를 수집한다. 키:
     * path, commandLine, parent, parentPid, user, uid, startedAt, threads, handles,
     * signature, signer, company, product, fileDescription, fileVersion, services.
     * 값이 없으면 키 생략. 실패 시 빈 맵.
     */
    fun detail(pid: Long): Map<String, String> = runCatching {
        // Any failure, including a PowerShell timeout, is reported as an empty map rather than
        // thrown.
        when {
            isWin -> detailWindows(pid)
            isMac -> detailPs(pid)
            else -> detailLinux(pid)
        }
    }.getOrDefault(emptyMap())

    /**
     * pid is a Long, so interpolating it into the WMI filters inserts only a number.
     */
    private fun detailWindows(pid: Long): Map<String, String> {
        // D\t{키}\t{값} TSV
        val script = """
[Console]::OutputEncoding = [Text.Encoding]::UTF8
function Clean(${'$'}s) { if (${'$'}s) { return ([string]${'$'}s -replace "[`t`r`n]", ' ').Trim() } return '' }
function Out(${'$'}k, ${'$'}v) { ${'$'}v = Clean ${'$'}v; if (${'$'}v) { "D`t${'$'}k`t${'$'}v" } }
${'$'}p = Get-CimInstance Win32_Process -Filter "ProcessId=$pid" -ErrorAction SilentlyContinue
if (${'$'}p) {
  ${'$'}path = ${'$'}p.ExecutablePath
  if (-not ${'$'}path) { ${'$'}g = Join-Path (Join-Path ${'$'}env:windir 'System32') ${'$'}p.Name; if (Test-Path -LiteralPath ${'$'}g) { ${'$'}path = ${'$'}g } }
  Out 'path' ${'$'}path
  ${'$'}cl = Clean ${'$'}p.CommandLine; if (${'$'}cl.Length -gt 600) { ${'$'}cl = ${'$'}cl.Substring(0, 600) + '…' }
  Out 'commandLine' ${'$'}cl
  ${'$'}pp = Get-CimInstance Win32_Process -Filter "ProcessId=${'$'}(${'$'}p.ParentProcessId)" -ErrorAction SilentlyContinue
  if (${'$'}pp) { Out 'parent' ("{0} (pid {1})" -f ${'$'}pp.Name, ${'$'}pp.ProcessId) }
  if (${'$'}p.CreationDate) { Out 'startedAt' ${'$'}p.CreationDate.ToString('yyyy-MM-dd HH:mm') }
  Out 'threads' ${'$'}p.ThreadCount
  Out 'handles' ${'$'}p.HandleCount
  if (${'$'}path) {
    try { ${'$'}v = [Diagnostics.FileVersionInfo]::GetVersionInfo(${'$'}path); Out 'fileDescription' ${'$'}v.FileDescription; Out 'company' ${'$'}v.CompanyName; Out 'product' ${'$'}v.ProductName; Out 'fileVersion' ${'$'}v.FileVersion } catch {}
    try { ${'$'}sig = Get-AuthenticodeSignature -LiteralPath ${'$'}path -ErrorAction Stop; Out 'signature' ${'$'}sig.Status; if (${'$'}sig.SignerCertificate) { Out 'signer' ${'$'}sig.SignerCertificate.Subject } } catch {}
  }
  ${'$'}svc = @(Get-CimInstance Win32_Service -Filter "ProcessId=$pid" -ErrorAction SilentlyContinue | ForEach-Object { "{0} ({1})" -f ${'$'}_.Name, ${'$'}_.DisplayName })
  if (${'$'}svc.Count -gt 0) { Out 'services' ((${'$'}svc | Select-Object -First 15) -join '; ') }
}
""".trimIndent()
        // Uses a 20-second timeout instead of the 30-second default used for the full listing.
        val out = runPowerShell(script, 20)
        // toMap keeps the last value if a key appears twice.
        return out.lineSequence().mapNotNull(DetailLineParser).toMap()
    }

    private fun detailLinux(pid: Long): Map<String, String> {
        val d = File("/proc/$pid")
        val m = linkedMapOf<String, String>()
        exeOf(d)?.let { m["path"] = it }
        // Arguments in cmdline are NUL-separated; turning NULs into spaces and trimming drops the
        // trailing separator.
        val cl = runCatching { File(d, "cmdline").readText().replace('\u0000', ' ').trim() }.getOrNull()
        // Example: a 700-character command line becomes its first 600 characters plus "…", the
        // same cap the Windows script applies.
        if (!cl.isNullOrBlank()) m["commandLine"] = if (cl.length > 600) cl.take(600) + "…" else cl
        val status = runCatching { File(d, "status").readLines() }.getOrDefault(emptyList())
        // A line like "PPid:\t1" yields "1"; the parent name comes from that pid's comm file, and
        // if unreadable only "pid 1" is stored.
        status.firstOrNull { it.startsWith("PPid:") }?.substringAfter(':')?.trim()?.let { ppid ->
            val pname = runCatching { File("/proc/$ppid/comm").readText().trim() }.getOrNull()
            m["parent"] = if (pname != null) "$pname (pid $ppid)" else "pid $ppid"
        }
        status.firstOrNull { it.startsWith("Threads:") }?.substringAfter(':')?.trim()?.let { m["threads"] = it }
        // The Uid line lists four ids (real, effective, saved, filesystem); only the first, the
        // real uid, is kept.
        status.firstOrNull { it.startsWith("Uid:") }?.substringAfter(':')?.trim()?.split("\\s+".toRegex())?.firstOrNull()?.let { m["uid"] = it }
        return m
    }

    private fun detailPs(pid: Long): Map<String, String> {
        val p = ProcessBuilder("ps", "-p", pid.toString(), "-o", "ppid=,user=,lstart=,command=")
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader(Charsets.UTF_8).readText().trim()
        p.waitFor(10, TimeUnit.SECONDS)
        if (out.isBlank()) return emptyMap()
        // With limit 8, everything after the seventh token stays in one piece, so the command
        // keeps its internal spaces.
        val f = out.split("\\s+".toRegex(), limit = 8)
        val m = linkedMapOf<String, String>()
        f.getOrNull(0)?.let { m["parentPid"] = it }
        f.getOrNull(1)?.let { m["user"] = it }
        // lstart prints five whitespace-separated tokens (weekday, month, day, time, year), which
        // sit at indices 2 through 6 after ppid and user.
        if (f.size >= 7) m["startedAt"] = f.subList(2, 7).joinToString(" ")
        // Index 7 holds the rest of the line, the full command, capped at 600 characters plus "…".
        f.getOrNull(7)?.let { m["commandLine"] = if (it.length > 600) it.take(600) + "…" else it }
        return m
    }
}
