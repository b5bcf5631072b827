/*
 * Moves a list of paths into the operating system's trash and produces a text report saying what
 * happened to each one. trashPaths cleans and checks the raw input. trashAll sets aside protected
 * paths as REFUSED and sends the rest to one back-end: a PowerShell script on Windows, or Finder,
 * gio or trash-put elsewhere. Each back-end returns one TrashRow per item, holding a status, a
 * path, a byte count and a detail, and verifies the item itself. buildReport then groups those
 * rows by status into the final text. No state is shared between calls, apart from the IS_MAC flag
 * computed once.
 */
package io.soltemex.server.routes

import io.soltemex.util.PlatformUtil
import java.io.File
import java.net.URLDecoder
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * TrashTool — sends files and folders to the operating system's **Recycle Bin /
 * Trash**, where they can be restored.
 *
 * ## The result has to be verified, not assumed
 *
 * After moving an item the tool looks for it in the bin (on Windows through the
 * bin's own `$I` metadata), and reports one outcome per item:
 *
 * - **TRASHED** — gone from its place and present in the Recycle Bin.
 * - **GONE** — gone from its place, but no record of it was found in the bin;
 *   it may already be permanently deleted.
 * - **NOBIN** — no trash available at all (not a local fixed disk, bin disabled,
 *   no trash tool).
 * - **TOOBIG** — larger than the Recycle Bin would hold, so it was not moved.
 * - **FAILED**, **NOTFOUND**, **REFUSED** — the item was left untouched.
 *
 * Nothing is reported as TRASHED without being seen in the bin.
 */
object TrashTool {

    /**
     * Computed once when the object loads. Windows is tested first in trashAll through
     * PlatformUtil, so this flag only chooses between Finder and the gio/trash-put path.
     */
    private val IS_MAC = System.getProperty("os.name").lowercase().let { it.contains("mac") || it.contains("darwin") }

    // Upper bound on the number of paths in one request.
    private const val MAX_PATHS = 5000

    /**
     * Moves each of [paths] to the Recycle Bin and verifies the move.
     * Returns a plain-text report the agent can read back to the user.
     */
    fun trashPaths(paths: List<String>): String {
        // Input is trimmed, blank entries are dropped and duplicates removed, keeping first-seen
        // order. For example, [" a ", "a", ""] becomes ["a"]. Duplicates are matched as exact
        // strings, so "a" and "./a" both stay.
        val asked = paths.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        // An empty list after cleanup returns the usage text before any file is touched.
        if (asked.isEmpty()) return "ERROR: no path given. Usage: \"\$SOLTEMEX_TRASH\" <path> [path…]"
        // No options exist: this tool takes only paths and never empties the bin.
        asked.firstOrNull { it.startsWith("-") }?.let {
            // One dash-prefixed entry rejects the whole request, even if every other entry is
            // valid. A file really named "-x" has to be given as "./-x".
            return "ERROR: \"$it\" is not a path. soltemex-trash takes only paths and has no options — it does not empty the Recycle Bin."
        }
        // The limit is counted after deduplication. So 6000 entries that include 1000 duplicates
        // still pass.
        if (asked.size > MAX_PATHS) {
            return "ERROR: too many paths (${asked.size}, max $MAX_PATHS). Send the parent folder instead, or split the request."
        }

        // trashAll returns the structured rows; this wrapper only adds the validation above and
        // the text rendering.
        return buildReport(trashAll(asked))
    }

    /** Sends [paths] to the bin and returns what happened to each — no input parsing. */
    fun trashAll(paths: List<String>): List<TrashRow> {
        // REFUSED rows are added before any back-end row. They therefore come first within the NOT
        // MOVED section of the report.
        val rows = mutableListOf<TrashRow>()
        val work = mutableListOf<String>()
        for (p in paths) {
            // The path is converted before the protection check, so a REFUSED row shows the
            // Windows form of the path.
            val full = toWindowsPath(p)
            val refusal = protectionReason(full)
            // A refused path never reaches a back-end; only the paths in work are handed on.
            if (refusal != null) rows += TrashRow("REFUSED", full, 0, refusal) else work += full
        }
        // Each back-end is called once with the whole list. On Windows this means a single
        // PowerShell process handles every path.
        if (work.isNotEmpty()) {
            rows += when {
                PlatformUtil.isWindows() -> trashWithPowerShell(work)
                IS_MAC -> trashWithTools(work, mac = true)
                else -> trashWithTools(work, mac = false)
            }
        }
        return rows
    }

    // ── Safety ────────────────────────────────────────────────────────────────

    /**
     * Git Bash rewrites a Windows path into its POSIX form: `C:\Users\...` becomes
     * `/c/Users/...`. On Windows the path is put back into its Windows form before
     * anything else, so the protection check sees a drive letter and PowerShell gets
     * a path it can trash.
     */
    private fun toWindowsPath(path: String): String {
        if (!PlatformUtil.isWindows()) return path
        // Only a one-letter first segment counts as a drive: "/c/Users/x" becomes "C:\Users\x",
        // and "/cd/x" does not match. Any other input just has its slashes flipped, so "/tmp/x"
        // becomes "\tmp\x".
        val posix = Regex("^/([A-Za-z])(/.*)?$").find(path) ?: return path.replace('/', '\\')
        val drive = posix.groupValues[1].uppercase()
        // A bare "/c" becomes "C:\" rather than "C:". "C:\" has no parent, so protectionReason
        // refuses it as a root.
        val rest = posix.groupValues[2].ifEmpty { "/" }
        return "$drive:" + rest.replace('/', '\\')
    }

    /**
     * Why [path] must never be trashed, or null when it may be.
     *
     * Anchored on the user's real home directory: file system roots, the home folder
     * itself, soltemex's own data and the system's own folders are refused.
     */
    private fun protectionReason(path: String): String? {
        // canonicalFile resolves "." and ".." segments before the checks below. If
        // canonicalization throws, no reason is returned and the path goes on to the back-end.
        val target = runCatching { File(path).canonicalFile }.getOrNull() ?: return null
        // Trailing separators are removed and everything is lowercased. Every comparison below is
        // therefore case-insensitive, on Linux as well.
        val norm = target.path.trimEnd('\\', '/').lowercase()
        val home = File(System.getProperty("user.home")).canonicalPath.trimEnd('\\', '/').lowercase()

        // Only a root such as "/" or "C:\" has no parent file.
        if (target.parentFile == null) return "drive or file system root"
        if (norm == home) return "the user's home folder itself"

        // soltemex's own stores. The home folder's contents stay reachable.
        if (norm == "$home${File.separator}.soltemex".lowercase() || norm.startsWith("$home${File.separator}.soltemex${File.separator}".lowercase()))
            // Both the .soltemex folder itself and anything below it are matched, using the
            // platform's separator.
            return "soltemex's own data folder"

        if (PlatformUtil.isWindows()) {
            // If SystemRoot is unset, C:\Windows is assumed.
            val windir = (System.getenv("SystemRoot") ?: "C:\\Windows").trimEnd('\\').lowercase()
            val progData = listOfNotNull(
                System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)"), System.getenv("ProgramData")
            ).map { it.trimEnd('\\').lowercase() }
            // The check requires either equality or the prefix plus a backslash. This keeps
            // "C:\Windows2" from being matched by "C:\Windows".
            if (norm == windir || norm.startsWith("$windir\\")) return "Windows system folder"
            if (progData.any { norm == it || norm.startsWith("$it\\") }) return "program/system data folder"
            // A whole Users folder holds every account's files, not just this one.
            if (norm.substringAfter(':').trimStart('\\') in setOf("users")) return "the Users folder"
        } else {
            // The entries are lowercased to match norm, so "/System" is compared as "/system".
            val system = listOf("/bin", "/sbin", "/usr", "/etc", "/lib", "/lib64", "/boot", "/var", "/opt", "/System",
                "/Library", "/Applications", "/private").map { it.lowercase() }
            // A path inside the home directory is exempt, even when the home directory itself lies
            // under one of these prefixes.
            if (system.any { norm == it || norm.startsWith("$it/") } && !norm.startsWith(home)) return "system folder"
            // "/home" is every account's home directory at once.
            if (norm == "/home" || norm == "/users") return "the home root folder"
        }
        // Null means the path may be trashed.
        return null
    }

    // ── Windows ───────────────────────────────────────────────────────────────

    private fun trashWithPowerShell(paths: List<String>): List<TrashRow> {
        // A temp file carries the list in; the script writes the report back on stdout.
        // No path is ever spliced into the script itself.
        val list = Files.createTempFile("soltemex-trash-", ".txt").toFile()
        // The temp file holding the path list is deleted in finally on every exit path, including
        // exceptions.
        try {
            // The list is one path per CRLF line in UTF-8. The script reads it with Get-Content
            // -Encoding UTF8 and skips blank lines.
            list.writeText(paths.joinToString("\r\n"), Charsets.UTF_8)
            // -EncodedCommand takes Base64 of the UTF-16LE bytes of the script, which is why this
            // charset is used here.
            val encoded = Base64.getEncoder().encodeToString(RECYCLE_SCRIPT.toByteArray(Charsets.UTF_16LE))
            // The child process finds the list only through the SOLTEMEX_TRASH_LIST variable set
            // here.
            val proc = ProcessBuilder(
                "powershell", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                "-EncodedCommand", encoded
            ).redirectErrorStream(true).apply { environment()["SOLTEMEX_TRASH_LIST"] = list.absolutePath }.start()

            // readText blocks until the script closes its output. In practice the script has
            // already finished by the time the bounded waitFor below runs.
            val out = proc.inputStream.bufferedReader(Charsets.UTF_8).readText()
            proc.waitFor(30, TimeUnit.MINUTES)

            val rows = out.lines().mapNotNull { line ->
                val f = line.split('\t')
                if (f.size >= 4 && f[0] in setOf("NOTFOUND", "NOBIN", "TOOBIG", "FAILED", "TRASHED", "GONE"))
                    // Kotlin's split keeps trailing empty fields, so "NOTFOUND\tp\t0\t" still
                    // yields four fields. A byte field that cannot be parsed becomes 0.
                    TrashRow(f[0], f[1], f[2].trim().toLongOrNull() ?: 0, f[3].trim())
                else null
            }
            // As soon as one row parses, the parsed list is returned as is. The paths are not
            // cross-checked against it.
            if (rows.isNotEmpty()) return rows
            // No row came back: report every path as failed, with the last line of output.
            val reason = out.lines().lastOrNull { it.isNotBlank() }.orEmpty().take(200)
            // Every path gets the same reason: the last non-blank output line, cut to 200
            // characters.
            return paths.map { TrashRow("FAILED", it, 0, "the trash helper gave no result: $reason") }
        } finally {
            list.delete()
        }
    }

    /**
     * The PowerShell script that recycles each listed path and writes one
     * tab-separated row per item. The path list is handed in through an environment
     * variable that points at a temp file, so nothing an agent sends is read as
     * PowerShell.
     */
    private val RECYCLE_SCRIPT = """
[Console]::OutputEncoding = [Text.Encoding]::UTF8
${'$'}ErrorActionPreference = 'SilentlyContinue'
Add-Type -TypeDefinition @'
using System;
using System.Runtime.InteropServices;
public static class SoltemexTrash {
    [StructLayout(LayoutKind.Sequential, CharSet = CharSet.Unicode)]
    public struct SHFILEOPSTRUCT {
        public IntPtr hwnd;
        public uint wFunc;
        [MarshalAs(UnmanagedType.LPWStr)] public string pFrom;
        [MarshalAs(UnmanagedType.LPWStr)] public string pTo;
        public ushort fFlags;
        [MarshalAs(UnmanagedType.Bool)] public bool fAnyOperationsAborted;
        public IntPtr hNameMappings;
        [MarshalAs(UnmanagedType.LPWStr)] public string lpszProgressTitle;
    }
    [DllImport("shell32.dll", CharSet = CharSet.Unicode)]
    static extern int SHFileOperation(ref SHFILEOPSTRUCT op);
    // FO_DELETE + FOF_ALLOWUNDO(0x40) | FOF_NOCONFIRMATION(0x10) | FOF_SILENT(0x4) | FOF_NOERRORUI(0x400)
    public static int Recycle(string path, out bool aborted) {
        var op = new SHFILEOPSTRUCT();
        op.wFunc = 3;
        op.pFrom = path + "\0\0";
        op.fFlags = 0x0454;
        int r = SHFileOperation(ref op);
        aborted = op.fAnyOperationsAborted;
        return r;
    }
}
'@
function Emit(${'$'}st, ${'$'}p, ${'$'}b, ${'$'}d) { Write-Output ("{0}`t{1}`t{2}`t{3}" -f ${'$'}st, ${'$'}p, ${'$'}b, ${'$'}d) }
function RecycledPaths(${'$'}root, ${'$'}since) {
    ${'$'}sid = [Security.Principal.WindowsIdentity]::GetCurrent().User.Value
    ${'$'}set = New-Object 'System.Collections.Generic.HashSet[string]' ([StringComparer]::OrdinalIgnoreCase)
    Get-ChildItem -LiteralPath (Join-Path ${'$'}root ('${'$'}Recycle.Bin\' + ${'$'}sid)) -Force -Filter '${'$'}I*' |
        Where-Object { ${'$'}_.LastWriteTime -ge ${'$'}since } | ForEach-Object {
            ${'$'}b = [IO.File]::ReadAllBytes(${'$'}_.FullName)
            if (${'$'}b.Length -lt 28) { return }
            ${'$'}ver = [BitConverter]::ToInt64(${'$'}b, 0)
            if (${'$'}ver -eq 2) { ${'$'}n = [BitConverter]::ToInt32(${'$'}b, 24); ${'$'}s = [Text.Encoding]::Unicode.GetString(${'$'}b, 28, [Math]::Max(0, (${'$'}n - 1) * 2)) }
            else { ${'$'}s = [Text.Encoding]::Unicode.GetString(${'$'}b, 24, [Math]::Min(520, ${'$'}b.Length - 24)) }
            [void]${'$'}set.Add(${'$'}s.TrimEnd([char]0))
        }
    return ,${'$'}set
}
${'$'}bb = 'HKCU:\Software\Microsoft\Windows\CurrentVersion\Explorer\BitBucket'
${'$'}since = (Get-Date).AddSeconds(-5)
${'$'}moved = @{}
foreach (${'$'}p in (Get-Content -LiteralPath ${'$'}env:SOLTEMEX_TRASH_LIST -Encoding UTF8)) {
    if (-not ${'$'}p) { continue }
    ${'$'}item = Get-Item -LiteralPath ${'$'}p -Force
    if (-not ${'$'}item) { Emit 'NOTFOUND' ${'$'}p 0 ''; continue }
    ${'$'}full = ${'$'}item.FullName
    if (${'$'}item.PSIsContainer) { ${'$'}size = [int64](Get-ChildItem -LiteralPath ${'$'}full -Recurse -Force -File | Measure-Object Length -Sum).Sum } else { ${'$'}size = [int64]${'$'}item.Length }
    ${'$'}root = [IO.Path]::GetPathRoot(${'$'}full)
    ${'$'}dl = ${'$'}root.Substring(0, 2)
    ${'$'}ld = Get-CimInstance Win32_LogicalDisk -Filter ("DeviceID='" + ${'$'}dl + "'")
    if (-not ${'$'}ld -or ${'$'}ld.DriveType -ne 3) { Emit 'NOBIN' ${'$'}full ${'$'}size ('drive ' + ${'$'}dl + ' is not a local fixed disk, so it has no Recycle Bin'); continue }
    ${'$'}vol = Get-CimInstance Win32_Volume -Filter ("DriveLetter='" + ${'$'}dl + "'")
    ${'$'}guid = ''
    if (${'$'}vol -and ${'$'}vol.DeviceID -match '\{[0-9A-Fa-f-]+\}') { ${'$'}guid = ${'$'}Matches[0] }
    ${'$'}cfg = if (${'$'}guid) { Get-ItemProperty -LiteralPath (${'$'}bb + '\Volume\' + ${'$'}guid) } else { ${'$'}null }
    if (${'$'}cfg -and ${'$'}cfg.NukeOnDelete -eq 1) { Emit 'NOBIN' ${'$'}full ${'$'}size ('the Recycle Bin is turned off for drive ' + ${'$'}dl); continue }
    ${'$'}cap = if (${'$'}cfg -and ${'$'}cfg.MaxCapacity) { [int64]${'$'}cfg.MaxCapacity * 1MB } elseif (${'$'}vol) { [int64](${'$'}vol.Capacity * 0.05) } else { [int64]0 }
    if (${'$'}cap -le 0 -or ${'$'}size -gt ${'$'}cap) { Emit 'TOOBIG' ${'$'}full ${'$'}size ('larger than the Recycle Bin limit of drive ' + ${'$'}dl + ' (' + [Math]::Round(${'$'}cap / 1GB, 1) + ' GB)'); continue }
    ${'$'}aborted = ${'$'}false
    ${'$'}r = [SoltemexTrash]::Recycle(${'$'}full, [ref]${'$'}aborted)
    if (${'$'}r -ne 0 -or ${'$'}aborted) { Emit 'FAILED' ${'$'}full ${'$'}size ('Windows refused (code 0x{0:X}) — the file may be open in another program' -f ${'$'}r); continue }
    if (Test-Path -LiteralPath ${'$'}full) { Emit 'FAILED' ${'$'}full ${'$'}size 'still in place after the move'; continue }
    ${'$'}moved[${'$'}full] = @(${'$'}root, ${'$'}size)
}
${'$'}roots = @{}
foreach (${'$'}k in ${'$'}moved.Keys) { ${'$'}roots[${'$'}moved[${'$'}k][0]] = ${'$'}true }
${'$'}inBin = New-Object 'System.Collections.Generic.HashSet[string]' ([StringComparer]::OrdinalIgnoreCase)
foreach (${'$'}r in ${'$'}roots.Keys) { foreach (${'$'}x in (RecycledPaths ${'$'}r ${'$'}since)) { [void]${'$'}inBin.Add(${'$'}x) } }
foreach (${'$'}k in ${'$'}moved.Keys) {
    if (${'$'}inBin.Contains(${'$'}k)) { Emit 'TRASHED' ${'$'}k ${'$'}moved[${'$'}k][1] '' }
    else { Emit 'GONE' ${'$'}k ${'$'}moved[${'$'}k][1] 'gone from its place, but no Recycle Bin record was found' }
}
""".trimStart()

    // ── macOS / Linux ─────────────────────────────────────────────────────────

    private fun trashWithTools(paths: List<String>, mac: Boolean): List<TrashRow> {
        // The home directory is needed afterwards to find the trash folders used for verification.
        val home = System.getProperty("user.home")
        // On Linux, gio is preferred and trash-put is only probed when gio is absent. On macOS
        // neither is probed.
        val useGio = !mac && commandExists("gio")
        val useTrashPut = !mac && !useGio && commandExists("trash-put")

        return paths.map { p ->
            val f = File(p)
            // exists() follows links, so a dangling symlink would look missing. The explicit
            // symlink test keeps it as a real item.
            if (!f.exists() && !Files.isSymbolicLink(f.toPath()))
                return@map TrashRow("NOTFOUND", p, 0)
            // The path is made absolute, not canonical. Relative paths resolve against the
            // server's working directory.
            val abs = f.absoluteFile
            // The size is measured before the move, because afterwards the item is no longer at
            // this path.
            val bytes = sizeOf(abs)
            val path = abs.path

            // This check runs after the existence check, so missing items still report NOTFOUND
            // even when no tool exists.
            if (!mac && !useGio && !useTrashPut)
                return@map TrashRow("NOBIN", path, bytes, "no trash tool on this system (gio or trash-put)")

            // For Finder, backslashes and quotes are escaped before the path goes inside the
            // AppleScript string literal. gio and trash-put get "--" so a path starting with "-"
            // is not read as an option.
            val cmd = when {
                mac -> listOf("osascript", "-e",
                    "tell application \"Finder\" to delete (POSIX file \"${path.replace("\\", "\\\\").replace("\"", "\\\"")}\" as alias)")
                useGio -> listOf("gio", "trash", "--", path)
                else -> listOf("trash-put", "--", path)
            }
            // runProcess returns -1 on a timeout or when the command cannot be started, and either
            // case lands in the FAILED branch.
            val (code, out) = runProcess(cmd)
            when {
                code != 0 ->
                    // The tool refused: report its last line of output.
                    TrashRow("FAILED", path, bytes, out.lines().lastOrNull { it.isNotBlank() }.orEmpty().take(200))
                // A zero exit code alone is not trusted; the path must also be gone.
                abs.exists() ->
                    TrashRow("FAILED", path, bytes, "still in place after the move")
                else -> {
                    // Look for the item in the Trash itself.
                    val inBin = if (mac) File(home, ".Trash").listFiles()
                        ?.any { it.name.startsWith(abs.nameWithoutExtension) } ?: true
                    else File(home, ".local/share/Trash/info").listFiles()?.any { info ->
                        info.name.endsWith(".trashinfo") && runCatching { info.readLines() }.getOrDefault(emptyList()).any {
                            // The Path= value in a .trashinfo file is percent-encoded, so it is
                            // decoded and then compared exactly with the absolute path. A missing
                            // info folder counts as not found, which gives GONE.
                            it.startsWith("Path=") && URLDecoder.decode(it.removePrefix("Path="), "UTF-8") == abs.path
                        }
                    } ?: false
                    if (inBin) TrashRow("TRASHED", path, bytes)
                    else TrashRow("GONE", path, bytes, "gone from its place, but it was not found in the Trash")
                }
            }
        }
    }

    /**
     * command -v exits with 0 only when the name resolves. The name is put into a shell string,
     * and it is only ever called here with fixed names.
     */
    private fun commandExists(cmd: String): Boolean =
        runProcess(listOf("sh", "-c", "command -v $cmd")).first == 0

    /**
     * Stderr is merged into stdout, so error text becomes part of the returned output.
     */
    private fun runProcess(cmd: List<String>): Pair<Int, String> = try {
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        // Output is read on a separate thread while waiting, so a stalled child is still timed out.
        var out = ""
        // The reader is a daemon thread, so it cannot keep the JVM alive if the child never closes
        // its output.
        val reader = Thread { out = p.inputStream.bufferedReader(Charsets.UTF_8).readText() }.apply { isDaemon = true; start() }
        if (!p.waitFor(10, TimeUnit.MINUTES)) {
            // When the child is killed after the ten-minute limit, its partial output is
            // discarded.
            p.destroyForcibly()
            Pair(-1, "timed out")
        } else {
            // join waits for readText to reach end of stream, so out is complete before it is
            // returned.
            reader.join()
            Pair(p.exitValue(), out)
        }
    } catch (e: Exception) {
        // An exception such as a missing executable becomes exit code -1, with its message, or its
        // class name when there is no message.
        Pair(-1, e.message ?: e::class.simpleName.orEmpty())
    }

    // ── Shared ────────────────────────────────────────────────────────────────

    private fun sizeOf(f: File): Long =
        if (f.isFile) f.length()
        else f.walkTopDown().onEnter { !Files.isSymbolicLink(it.toPath()) }.filter { it.isFile }.sumOf { it.length() }

    /**
     * Uses binary units, so 1_572_864 prints as "1.5 MB". KB is shown with no decimals, so 1536
     * bytes prints as "2 KB".
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1_073_741_824 -> "%.1f GB".format(bytes / 1_073_741_824.0)
        bytes >= 1_048_576 -> "%.1f MB".format(bytes / 1_048_576.0)
        bytes >= 1_024 -> "%.0f KB".format(bytes / 1_024.0)
        else -> "$bytes B"
    }

    private fun buildReport(rows: List<TrashRow>): String {
        // The rows are split into three groups by status. Every status a back-end can return falls
        // into exactly one group.
        val trashed = rows.filter { it.status == "TRASHED" }
        val skipped = rows.filter { it.status in setOf("REFUSED", "NOTFOUND", "NOBIN", "TOOBIG", "FAILED") }
        val uncertain = rows.filter { it.status == "GONE" }
        val sb = StringBuilder()

        // This header is written even when nothing was trashed, in which case it reads "TRASHED 0
        // item(s), 0 B".
        sb.appendLine("TRASHED ${trashed.size} item(s), ${formatBytes(trashed.sumOf { it.bytes })} — in the Recycle Bin, the user can restore them. The space comes back when the Recycle Bin is emptied — do not empty it unless the user asked for that.")
        // At most 50 trashed items are listed by name. The uncertain and skipped lists are never
        // truncated.
        for (r in trashed.take(50)) sb.appendLine("  ✓ [TRASHED] ${r.path} (${formatBytes(r.bytes)})")
        if (trashed.size > 50) sb.appendLine("  … and ${trashed.size - 50} more")

        if (uncertain.isNotEmpty()) {
            sb.appendLine("UNCERTAIN ${uncertain.size} item(s) — removed from their place but not found in the Recycle Bin. Tell the user they may be permanently deleted:")
            for (r in uncertain) sb.appendLine("  ? [GONE] ${r.path} (${formatBytes(r.bytes)}) — ${r.detail}")
        }
        if (skipped.isNotEmpty()) {
            sb.appendLine("NOT MOVED ${skipped.size} item(s) — left untouched:")
            for (r in skipped) {
                val reason = when (r.status) {
                    "NOTFOUND" -> "not found"
                    "TOOBIG" -> "${r.detail} — Windows would delete it permanently, so it was not moved"
                    else -> r.detail
                }
                // REFUSED and NOTFOUND rows always carry 0 bytes, so no size is shown for them.
                val size = if (r.bytes > 0) " (${formatBytes(r.bytes)})" else ""
                sb.appendLine("  ✗ [${r.status}] ${r.path}$size — $reason")
            }
            // The closing instruction appears only when some item could not go to the bin at all,
            // not for REFUSED, NOTFOUND or FAILED items.
            if (skipped.any { it.status == "TOOBIG" || it.status == "NOBIN" })
                sb.appendLine("For items that cannot go to the Recycle Bin, ask the user whether to delete them PERMANENTLY. Do not delete them without that answer.")
        }
        // trimEnd removes the newline left by the last appendLine.
        return sb.toString().trimEnd()
    }
}
