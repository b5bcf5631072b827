/*
 * Enumerates running OS processes and gathers extra facts for a single process, choosing a
 * strategy from the os.name property. On Windows a PowerShell script prints tagged, tab-separated
 * lines that WindowsProcessLineParser or DetailLineParser turn into results. On Mac, ps output
 * goes through MacProcessLineParser. On every other OS, /proc entries and their exe symlinks are
 * read directly. listProcesses shares a single cached sweep guarded by its lock, while
 * getProcessDetails is uncached and swallows every failure into an empty map.
 */
package io.soltemex.server.routes

import java.io.File
import java.io.FileFilter
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Lists locally running OS processes with basic executable metadata, and gathers
 * heavier per-process details on request.
 *
 * The full sweep is cached for [cacheTtlMillis], so repeated calls within that
 * window reuse the prior result.
 *
 * Functional process metadata only: who is running, where, and the executable
 * version facts that tell one process from another. No CPU / memory / network / IO
 * telemetry.
 */
object ProcessInspector {

    /**
     * A missing os.name property becomes an empty string, which sets neither flag and so selects
     * the /proc branch.
     */
    private val osName = (System.getProperty("os.name") ?: "").lowercase()
    private val isWindows = "win" in osName
    private val isMac = "mac" in osName || "darwin" in osName

    /**
     * The sweep cache lifetime is 30 seconds, in milliseconds.
     */
    private const val cacheTtlMillis = 30_000L

    /**
     * These two fields are read and written only inside the synchronized listProcesses. A sweep at
     * t=0 is reused at t=29999 ms and replaced at t=30000 ms.
     */
    private var cachedProcesses: List<HostExeInfo>? = null
    private var cachedAt = 0L

    /**
     * Concurrent callers run one at a time. A caller that waited behind a sweep gets that fresh
     * cached list instead of starting another sweep.
     */
    @Synchronized
    fun listProcesses(): List<HostExeInfo> {
        val now = System.currentTimeMillis()
        val cached = cachedProcesses
        if (cached != null && now - cachedAt < cacheTtlMillis) return cached
        val list = when {
            isWindows -> listWindowsProcesses()
            isMac -> listPsProcesses()
            else -> listLinuxProcesses()
        }
        // An empty result, such as a failed ps run, is cached for the full window just like a real
        // one.
        cachedProcesses = list
        cachedAt = now
        return list
    }

    /**
     * Runs [script] through PowerShell as a base64 `-EncodedCommand` and returns its
     * combined output, decoded as UTF-8. Throws if the process does not finish
     * within [timeoutSeconds].
     */
    private fun runPowerShell(script: String, timeoutSeconds: Long = 30): String {
        // -EncodedCommand takes base64 of UTF-16LE text, so the multi-line script needs no
        // command-line quoting.
        val encoded = Base64.getEncoder()
            .encodeToString(script.toByteArray(Charsets.UTF_16LE))
        val process = ProcessBuilder(
            "powershell", "-NoProfile", "-NonInteractive",
            "-EncodedCommand", encoded
        ).redirectErrorStream(true).start()
        var out = ""
        // The output is drained on a separate thread so a child filling its pipe buffer cannot
        // stall before waitFor returns. The daemon flag keeps a stuck reader from holding the JVM
        // open.
        val reader = thread(isDaemon = true) {
            out = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
        }
        // On timeout the child is killed and error() throws IllegalStateException. listProcesses
        // lets this reach its caller, while getProcessDetails turns it into an empty map.
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            error("process info timed out")
        }
        // join guarantees the reader has finished assigning out before it is returned.
        reader.join()
        return out
    }

    // ---- Windows: one sweep, version info memoized per executable ------------

    /**
     * Tab-separated: `I<TAB>pid<TAB>path<TAB>description<TAB>company<TAB>product`.
     *
     * Version info is memoized on the executable path, so a file loaded into
     * several processes is only parsed once per sweep.
     */
    private val windowsProcessScript = """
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

    private fun listWindowsProcesses(): List<HostExeInfo> =
        runPowerShell(windowsProcessScript).lineSequence()
            .mapNotNull(WindowsProcessLineParser::parse)
            .toList()

    private fun listLinuxProcesses(): List<HostExeInfo> {
        val procDir = File("/proc")
        // listFiles returns null when /proc cannot be listed, and orEmpty turns that into an empty
        // result.
        return procDir.listFiles(FileFilter { it.isPidDirectory() })
            .orEmpty()
            .mapNotNull { entry ->
                val exe = readExePath(entry) ?: return@mapNotNull null
                HostExeInfo(entry.name.toLong(), exe)
            }
    }

    /**
     * This resolves the exe symlink to its target path. Any failure, such as denied access or a
     * vanished process, yields null.
     */
    private fun readExePath(entry: File): String? = runCatching {
        val link = File(entry, "exe").toPath()
        Files.readSymbolicLink(link).toString()
    }.getOrNull()

    /**
     * A failure to start or read ps yields an empty list instead of an exception.
     */
    private fun listPsProcesses(): List<HostExeInfo> = runCatching {
        val process = ProcessBuilder("ps", "-A", "-o", "pid=,comm=")
            .redirectErrorStream(true)
            .start()
        // Output is read to end of stream before waitFor. The exit status is never checked.
        val output = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
        process.waitFor(10, TimeUnit.SECONDS)
        output.lineSequence()
            .mapNotNull(MacProcessLineParser::parse)
            .toList()
    }.getOrDefault(emptyList())

    // -------------------------------------------------------------------------
    // Per-process detail
    // -------------------------------------------------------------------------

    /**
     * Heavier facts for one process. Returns an empty map (never throws) when the
     * process has vanished, access is denied or gathering fails otherwise.
     *
     * Keys are stable machine names (`path`, `signature`, …).
     */
    fun getProcessDetails(pid: Long): Map<String, String> = runCatching {
        // Every exception from the OS-specific helpers, including a PowerShell timeout, becomes an
        // empty map here.
        when {
            isWindows -> getWindowsProcessDetails(pid)
            isMac -> getPsProcessDetails(pid)
            else -> getLinuxProcessDetails(pid)
        }
    }.getOrDefault(emptyMap())

    /**
     * Kotlin interpolates $pid into the WMI filters, while ${'$'} produces literal PowerShell
     * variables. Out prints only non-empty cleaned values, the command line is capped at 600
     * characters plus an ellipsis, and at most 15 services are joined.
     */
    private fun getWindowsProcessDetails(pid: Long): Map<String, String> {
        // One tab-separated `D\t<key>\t<value>` line per fact it learned.
        val script = """
[Console]::OutputEncoding = [Text.Encoding]::UTF8
function Clean(${'$'}s) { if (${'$'}s) { return ([string]${'$'}s -replace "[`t`r`n]", ' ').Trim() } return '' }
function Out(${'$'}k, ${'$'}v) { ${'$'}v = Clean ${'$'}v; if (${'$'}v) { "D`t${'$'}k`t${'$'}v" } }
${'$'}p = Get-CimInstance Win32_Process -Filter "ProcessId=$pid" -ErrorAction SilentlyContinue
if (${'$'}p) {
  ${'$'}path = ${'$'}p.ExecutablePath
  if (-not ${'$'}path) { ${'$'}g = Join-Path (Join-Path ${'$'}env:windir 'System32') ${'$'}p.Name; if (Test-Path -LiteralPath ${'$'}g) { ${'$'}path = ${'$'}g } }
  Out 'path' ${'$'}path
  ${'$'}cl = Clean ${'$'}p.CommandLine; if (${'$'}cl.Length -gt 600) { ${'$'}cl = ${'$'}cl.Substring(0, 600) + '${"\u2026"}' }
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
        // Uses a 20-second limit. toMap keeps the last value if a key repeats.
        return runPowerShell(script, timeoutSeconds = 20).lineSequence()
            .mapNotNull(DetailLineParser::parse)
            .toMap()
    }

    private fun getLinuxProcessDetails(pid: Long): Map<String, String> {
        val dir = File("/proc/$pid")
        // A linked map keeps keys in insertion order: path, commandLine, parent, threads, uid.
        val out = linkedMapOf<String, String>()
        readExePath(dir)?.let { out["path"] = it }
        runCatching {
            // cmdline separates arguments with NUL, so "ls\0-l\0" becomes "ls -l".
            val cmd = File(dir, "cmdline").readText().replace('\u0000', ' ').trim()
            // A 700-character command keeps its first 600 characters followed by "…".
            if (cmd.isNotBlank()) out["commandLine"] = if (cmd.length > 600) cmd.take(600) + "…" else cmd
        }
        // An unreadable status file gives an empty list, so the parent, threads and uid entries
        // are simply omitted.
        val status = runCatching { File(dir, "status").readLines() }.getOrDefault(emptyList())
        // The parent's name comes from its comm file. If that file is unreadable, only "pid N" is
        // stored.
        status.firstOrNull { it.startsWith("PPid:") }?.substringAfter(':')?.trim()?.let { ppid ->
            val ppName = runCatching { File("/proc/$ppid/comm").readText().trim() }.getOrNull()
            out["parent"] = if (ppName != null) "$ppName (pid $ppid)" else "pid $ppid"
        }
        status.firstOrNull { it.startsWith("Threads:") }?.substringAfter(':')?.trim()?.let { out["threads"] = it }
        // The Uid line lists several ids separated by whitespace, and only the first is stored.
        status.firstOrNull { it.startsWith("Uid:") }?.substringAfter(':')?.trim()
            ?.split(Regex("\\s+"))?.firstOrNull()?.let { out["uid"] = it }
        return out
    }

    private fun getPsProcessDetails(pid: Long): Map<String, String> {
        // The trailing "=" on each column suppresses the header, so a live pid yields one line.
        val process = ProcessBuilder("ps", "-p", pid.toString(), "-o", "ppid=,user=,lstart=,command=")
            .redirectErrorStream(true).start()
        val line = process.inputStream.bufferedReader(Charsets.UTF_8).readText().trim()
        process.waitFor(10, TimeUnit.SECONDS)
        // A pid unknown to ps produces no line and therefore an empty map.
        if (line.isBlank()) return emptyMap()
        // ppid user ddd mmm dd hh:mm:ss yyyy command… — the command is the 8th field.
        val f = line.split(Regex("\\s+"), limit = 8)
        val out = linkedMapOf<String, String>()
        f.getOrNull(0)?.let { out["parentPid"] = it }
        f.getOrNull(1)?.let { out["user"] = it }
        // Fields 2 to 6 are lstart's weekday, month, day, time and year, rejoined with single
        // spaces.
        if (f.size >= 7) out["startedAt"] = f.subList(2, 7).joinToString(" ")
        // The command line is capped at 600 characters plus an ellipsis, the same as on the other
        // platforms.
        f.getOrNull(7)?.let { out["commandLine"] = if (it.length > 600) it.take(600) + "…" else it }
        return out
    }

    /**
     * A directory whose name is all digits is treated as a pid, which lets listLinuxProcesses call
     * toLong on it.
     */
    private fun File.isPidDirectory(): Boolean = isDirectory && name.all { it.isDigit() }
}
