/*
 * Lists the programs that the host starts at login, choosing a reader from the JVM's os.name, and
 * on Windows it can also toggle or remove an entry. The Windows reader runs an embedded PowerShell
 * script and decodes its JSON array into WinRow values, which it maps to HostStartupItem. The
 * macOS and Linux readers scan plist and desktop files directly. Every item gets an id hashed from
 * its location and name. The toggle and remove calls re-list the Windows items, find their target
 * by that id, run a generated script, and then list again to confirm the change.
 */
package io.soltemex.server.routes

import java.io.File
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Reads the host's startup (autostart) list.
 *
 * - Windows: registry Run/Run32 (HKCU, HKLM, WOW6432Node) + Startup folders
 *   (user + common), with the enabled/disabled state from the StartupApproved
 *   registry. Items can also be enabled/disabled and removed (Windows only).
 * - macOS:   ~/Library/LaunchAgents + /Library/LaunchAgents *.plist
 * - Linux:   ~/.config/autostart + /etc/xdg/autostart *.desktop
 *
 * os.name/user.home are read from this process's JVM.
 */
object HostStartupReader {

    /**
     * This is read once when the object is initialised. A missing property becomes an empty
     * string, which matches neither test in listStartupItems, so it routes to the Linux reader.
     */
    private val osName = (System.getProperty("os.name") ?: "").lowercase()
    /**
     * With ignoreUnknownKeys, extra properties in the script output are skipped instead of failing
     * the decode. The same instance also encodes the backup record in removeStartupItem.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Dispatch tests substrings of the lower-cased OS name in order, and the Windows test comes
     * first. Any name matched by neither test falls through to the Linux reader.
     */
    fun listStartupItems(): List<HostStartupItem> = when {
        osName.contains("win") -> listWindowsItems()
        osName.contains("mac") || osName.contains("darwin") -> listMacItems()
        else -> listLinuxItems()
    }

    // --- Windows ---

    /** PowerShell: Run/Run32 値 (HKCU/HKLM/WOW6432Node) + スタートアップフォルダを列挙し、
     *  有効/無効を StartupApproved から取得して JSON 配列で返す (列挙のみ・副作用なし)。
     *  各項目に実行ファイル情報 (会社・説明・パス) を付与し、Startup フォルダ
     *  ショートカットの参照先も解決する。
     *  有効/無効の値: StartupApproved のバイナリ先頭バイトの偶数=有効・奇数=無効。 */
    private val STARTUP_SCRIPT = """
        [Console]::OutputEncoding = [Text.Encoding]::UTF8
        ${'$'}out = New-Object System.Collections.ArrayList
        function Approved(${'$'}hive, ${'$'}sub, ${'$'}name) {
          try {
            ${'$'}k = Get-Item -LiteralPath "${'$'}hive\Software\Microsoft\Windows\CurrentVersion\Explorer\StartupApproved\${'$'}sub" -ErrorAction Stop
            ${'$'}v = ${'$'}k.GetValue(${'$'}name)
            if (${'$'}v -is [byte[]] -and ${'$'}v.Length -gt 0) { return ((${'$'}v[0] % 2) -eq 0) }
          } catch {}
          return ${'$'}true
        }
        ${'$'}shell = ${'$'}null
        # 실행 파일 정보 — 회사·파일 설명·경로 (명령의 첫 실행 파일, 시작 폴더 바로가기는 대상 파일)
        function ExeInfo(${'$'}cmd) {
          ${'$'}r = @{ company = ''; description = ''; path = '' }
          try {
            if (${'$'}cmd -match '^\s*"([^"]+)"') { ${'$'}p = ${'$'}Matches[1] }
            elseif (${'$'}cmd -match '^\s*(\S+?\.exe)') { ${'$'}p = ${'$'}Matches[1] }
            else { ${'$'}p = ${'$'}cmd.Trim() }
            ${'$'}p = [Environment]::ExpandEnvironmentVariables(${'$'}p)
            if (${'$'}p -like '*.lnk' -and (Test-Path -LiteralPath ${'$'}p)) {
              if (-not ${'$'}script:shell) { ${'$'}script:shell = New-Object -ComObject WScript.Shell }
              ${'$'}t = ${'$'}script:shell.CreateShortcut(${'$'}p).TargetPath
              if (${'$'}t) { ${'$'}p = ${'$'}t }
            }
            if (${'$'}p -and (Test-Path -LiteralPath ${'$'}p -PathType Leaf)) {
              ${'$'}v = (Get-Item -LiteralPath ${'$'}p).VersionInfo
              ${'$'}r.company = [string]${'$'}v.CompanyName; ${'$'}r.description = [string]${'$'}v.FileDescription; ${'$'}r.path = [string]${'$'}p
            }
          } catch {}
          return ${'$'}r
        }
        ${'$'}keys = @(
          @('HKCU:', 'Software\Microsoft\Windows\CurrentVersion\Run', 'Run', ${'$'}true),
          @('HKLM:', 'Software\Microsoft\Windows\CurrentVersion\Run', 'Run', ${'$'}false),
          @('HKLM:', 'Software\WOW6432Node\Microsoft\Windows\CurrentVersion\Run', 'Run32', ${'$'}false)
        )
        foreach (${'$'}k in ${'$'}keys) {
          ${'$'}path = "${'$'}(${'$'}k[0])\${'$'}(${'$'}k[1])"
          try { ${'$'}key = Get-Item -LiteralPath ${'$'}path -ErrorAction Stop } catch { continue }
          foreach (${'$'}n in ${'$'}key.GetValueNames()) {
            if ([string]::IsNullOrEmpty(${'$'}n)) { continue }
            ${'$'}cmd = [string]${'$'}key.GetValue(${'$'}n)
            ${'$'}x = ExeInfo ${'$'}cmd
            [void]${'$'}out.Add([PSCustomObject]@{ name = ${'$'}n; command = ${'$'}cmd; location = ${'$'}path; kind = 'registry'; userScope = ${'$'}k[3]; enabled = (Approved ${'$'}k[0] ${'$'}k[2] ${'$'}n); publisher = ${'$'}x.company; description = ${'$'}x.description; path = ${'$'}x.path })
          }
        }
        ${'$'}folders = @(@([Environment]::GetFolderPath('Startup'), 'HKCU:', ${'$'}true), @([Environment]::GetFolderPath('CommonStartup'), 'HKLM:', ${'$'}false))
        foreach (${'$'}f in ${'$'}folders) {
          if (-not ${'$'}f[0] -or -not (Test-Path -LiteralPath ${'$'}f[0])) { continue }
          Get-ChildItem -LiteralPath ${'$'}f[0] -File -ErrorAction SilentlyContinue | Where-Object { ${'$'}_.Name -ne 'desktop.ini' } | ForEach-Object {
            ${'$'}x = ExeInfo ${'$'}_.FullName
            [void]${'$'}out.Add([PSCustomObject]@{ name = ${'$'}_.BaseName; command = ${'$'}_.FullName; location = ${'$'}f[0]; kind = 'folder'; userScope = ${'$'}f[2]; enabled = (Approved ${'$'}f[1] 'StartupFolder' ${'$'}_.Name); publisher = ${'$'}x.company; description = ${'$'}x.description; path = ${'$'}x.path })
          }
        }
        ConvertTo-Json -InputObject @(${'$'}out) -Compress -Depth 3
        """.trimIndent()

    private fun listWindowsItems(): List<HostStartupItem> {
        // -EncodedCommand expects Base64 of UTF-16LE text, which is why the script is encoded this
        // way. The multi-line script therefore never has to be quoted on the command line.
        val encoded = Base64.getEncoder().encodeToString(STARTUP_SCRIPT.toByteArray(Charsets.UTF_16LE))
        // Stderr is kept separate from stdout so that it can be read into the error message when
        // stdout comes back empty.
        val proc = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded)
            .redirectErrorStream(false).start()
        // Stdout is read on another thread while waiting, so the child never stalls on a full pipe
        // and a stalled child still times out. A leading BOM is stripped so the text starts with
        // the JSON bracket.
        val output = CompletableFuture.supplyAsync { proc.inputStream.reader(Charsets.UTF_8).readText() }
        // Because this is lazy, the join, trim and BOM strip run only on first use, which is after
        // waitFor has returned. A timeout therefore throws without ever joining the reader.
        val text by lazy { output.join().trim().removePrefix("\uFEFF") }
        // On timeout the child is killed and an exception is thrown, so no partial output is ever
        // parsed.
        if (!proc.waitFor(30, TimeUnit.SECONDS)) {
            proc.destroyForcibly()
            error("startup list timed out")
        }
        // Blank stdout means the script produced nothing to decode. Stderr is read only at this
        // point, after the process has exited, and at most 300 of its characters go into the
        // message.
        if (text.isBlank()) {
            val err = proc.errorStream.reader(Charsets.UTF_8).readText().take(300)
            error("startup list failed: $err")
        }
        // A lone object such as {"name":"A"} is wrapped to [{"name":"A"}], so the list serializer
        // accepts both a single row and an array.
        val items = if (text.startsWith("[")) text else "[$text]"
        // Null publisher, description and path values become empty strings. The id is derived from
        // location and name, so the same registry value or file maps to the same id on every
        // listing, which the toggle and remove calls depend on.
        return json.decodeFromString(ListSerializer(WinRow.serializer()), items).map { row ->
            HostStartupItem(
                id = buildItemHash(row.location, row.name),
                name = row.name, command = row.command, location = row.location,
                kind = row.kind, userScope = row.userScope, enabled = row.enabled,
                publisher = row.publisher.orEmpty(), description = row.description.orEmpty(), path = row.path.orEmpty(),
            )
        }
    }

    /**
     * WinRow mirrors the properties the script emits. Every field has a default, so a row that
     * lacks a property still decodes rather than failing the whole list.
     */
    @Serializable
    private data class WinRow(
        val name: String = "", val command: String = "", val location: String = "",
        val kind: String = "registry", val userScope: Boolean = true, val enabled: Boolean = true,
        val publisher: String? = null, val description: String? = null, val path: String? = null,
    )

    // --- macOS ---

    private fun listMacItems(): List<HostStartupItem> {
        val home = System.getProperty("user.home")
        /**
         * Per-user agents are flagged with userScope true and system-wide ones with false. When a
         * directory is missing, listFiles returns null, which is treated as an empty array.
         */
        val dirs = listOf(File(home, "Library/LaunchAgents") to true, File("/Library/LaunchAgents") to false)
        return dirs.flatMap { (dir, userScope) ->
            (dir.listFiles { f -> f.isFile && f.name.endsWith(".plist") } ?: emptyArray()).map { f ->
                val content = runCatching { f.readText() }.getOrDefault("")
                // The plist is matched as text rather than parsed. Disabled counts only when it is
                // followed by <true/>, so an absent key, a false value or an unreadable file (read
                // as "") leaves the item enabled.
                val disabled = Regex("<key>Disabled</key>\\s*<true\\s*/>").containsMatchIn(content)
                // The command is the Program string if one is present, else the first string of
                // ProgramArguments, else empty. For example, ProgramArguments [/usr/bin/foo,
                // --bar] gives /usr/bin/foo. Content that does not use these XML tags yields an
                // empty command.
                val command = Regex("<key>Program</key>\\s*<string>([^<]*)</string>").find(content)?.groupValues?.get(1)
                    ?: Regex("<key>ProgramArguments</key>\\s*<array>\\s*<string>([^<]*)</string>").find(content)?.groupValues?.get(1).orEmpty()
                val name = f.name.removeSuffix(".plist")
                // The id hashes the directory path and the name without its suffix, while location
                // holds the full file path.
                HostStartupItem(buildItemHash(dir.path, name), name, command, f.path, "launchagent", userScope, enabled = !disabled)
            }
        }
    }

    // --- Linux ---

    private fun listLinuxItems(): List<HostStartupItem> {
        val home = System.getProperty("user.home")
        val dirs = listOf(File(home, ".config/autostart") to true, File("/etc/xdg/autostart") to false)
        // Each .desktop file is split into pairs on the first '=' and both sides are trimmed.
        // Lines without '=', such as the [Desktop Entry] header, are dropped, and a repeated key
        // keeps its last value because toMap overwrites.
        return dirs.flatMap { (dir, userScope) ->
            (dir.listFiles { f -> f.isFile && f.name.endsWith(".desktop") } ?: emptyArray()).map { f ->
                val map = runCatching { f.readLines() }.getOrDefault(emptyList()).mapNotNull { line ->
                    line.split("=", limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() }
                }.toMap()
                // A missing key gives null, and on null the ignoreCase equals is false, so a key's
                // absence leaves the item enabled. Only Hidden=true or
                // X-GNOME-Autostart-enabled=false, in any case, disables it.
                val enabled = !map["Hidden"].equals("true", true) &&
                    !map["X-GNOME-Autostart-enabled"].equals("false", true)
                // The name falls back to the file name without .desktop, while the id here hashes
                // the full file name including its suffix.
                HostStartupItem(
                    buildItemHash(dir.path, f.name), map["Name"] ?: f.name.removeSuffix(".desktop"),
                    map["Exec"].orEmpty(), f.path, "autostart", userScope, enabled,
                )
            }
        }
    }

    // --- 操作 (有効/無効 + 削除) ---

    /**
     * 有効/無効を切替える (Windows のみ)。StartupApproved の状態値を編集する。
     * ID で現在項目を再検出し、レジストリ項目名 / フォルダ内ファイル名で値を特定する。
     */
    fun setStartupEnabled(id: String, enabled: Boolean): HostStartupItem {
        // Non-Windows hosts are rejected before anything is listed or written.
        if (!osName.contains("win")) throw IllegalArgumentException("startup toggle is supported on Windows only")
        // サーバ側で現在項目を再検出する (見つからなければ失敗)。
        val item = listWindowsItems().find { it.id == id } ?: error("startup item not found")
        // Folder items pick the hive by userScope, so the user Startup folder maps to HKCU.
        // Registry items pick it by the prefix of their location, so both HKLM Run keys map to
        // HKLM.
        val hive = if (item.kind == "folder") (if (item.userScope) "HKCU:" else "HKLM:")
                   else if (item.location.startsWith("HKCU:", true)) "HKCU:" else "HKLM:"
        // This mirrors the third element of the listing script's key table, so the value written
        // here is the same one the script's Approved function later reads back.
        val sub = when {
            item.kind == "folder" -> "StartupFolder"
            item.location.contains("WOW6432Node", true) -> "Run32"
            else -> "Run"
        }
        // Folder entries are keyed by their file name with its extension, taken as the last
        // segment of command, which holds the full path. Registry entries are keyed by their value
        // name.
        val name = if (item.kind == "folder") java.io.File(item.command).name else item.name
        // name は Base64 で渡し PowerShell 側で復元 (アポストロフィ・引用符等の文字注入を防ぐ)
        val nameB64 = Base64.getEncoder().encodeToString(name.toByteArray(Charsets.UTF_8))
        // StartupApproved 値: byte[12] の先頭バイトが 有効=2 / 無効=3
        val valueExpr = if (enabled) "[byte[]](2,0,0,0,0,0,0,0,0,0,0,0)"
                        else "[byte[]](@(3,0,0,0) + [BitConverter]::GetBytes([DateTime]::UtcNow.ToFileTimeUtc()))"
        // The script creates the StartupApproved subkey if it is missing and writes the binary
        // value with -Force, overwriting any earlier state. The disabled value is 4 bytes followed
        // by the 8-byte FILETIME of the current UTC time, so it is 12 bytes like the enabled one.
        // With ErrorActionPreference set to Stop, any failure ends the script before 'OK' is
        // printed.
        val script = """
                ${'$'}ErrorActionPreference = 'Stop'
                ${'$'}ProgressPreference = 'SilentlyContinue'
                ${'$'}name = [Text.Encoding]::UTF8.GetString([Convert]::FromBase64String('$nameB64'))
                ${'$'}p = "$hive\Software\Microsoft\Windows\CurrentVersion\Explorer\StartupApproved\$sub"
                if (-not (Test-Path -LiteralPath ${'$'}p)) { New-Item -Path ${'$'}p -Force | Out-Null }
                ${'$'}v = $valueExpr
                New-ItemProperty -LiteralPath ${'$'}p -Name ${'$'}name -PropertyType Binary -Value ${'$'}v -Force | Out-Null
                'OK'
            """.trimIndent()
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        // Stdout and stderr are merged so that any PowerShell error text lands in out for the
        // failure message.
        val proc = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded)
            .redirectErrorStream(true).start()
        val output = CompletableFuture.supplyAsync { proc.inputStream.reader(Charsets.UTF_8).readText() }
        // As in the listing, the lazy join happens only after waitFor has succeeded.
        val out by lazy { output.join().trim() }
        if (!proc.waitFor(20, TimeUnit.SECONDS)) {
            proc.destroyForcibly()
            error("startup toggle timed out")
        }
        // Success needs both exit code 0 and a line that reads exactly OK. Calling exitValue is
        // valid here because waitFor has returned true.
        val ok = proc.exitValue() == 0 && out.lines().any { it.trim() == "OK" }
        if (!ok) error("startup toggle failed: ${out.take(300)}")
        // 反映確認 — 再読込した状態値が要求と一致しなければ失敗 (成功と偽らない)
        val updated = listWindowsItems().firstOrNull { it.id == id }
            ?: error("startup item disappeared")
        // The returned item is the re-read one, so its enabled flag reflects what the registry now
        // holds, not merely what was requested.
        if (updated.enabled != enabled) error("startup toggle did not take effect")
        return updated
    }

    /**
     * 削除する (Windows のみ)。~/.soltemex/data/startup-removed
     * にバックアップしてから削除する (全項目の定義を JSON に退避し、
     * フォルダ項目は実ファイルも退避)。戻り値: 退避先ディレクトリ。
     */
    fun removeStartupItem(id: String): String {
        // Non-Windows hosts are rejected before any backup is written.
        if (!osName.contains("win")) throw IllegalArgumentException("startup delete is supported on Windows only")
        // サーバ側で再検出した現在項目を削除する (id はサーバ列挙結果の鍵)。
        val item = listWindowsItems().find { it.id == id } ?: error("startup item not found")
        // The result of mkdirs is ignored, so a directory that cannot be created shows up only
        // when the writes below throw.
        val dir = File(System.getProperty("user.home"), ".soltemex/data/startup-removed").apply { mkdirs() }
        // The same stamp prefixes both the JSON record and any copied file of one removal, so the
        // two sort together.
        val stamp = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        // Characters that Windows forbids in file names become underscores, and the result is cut
        // to 80 characters. For example, "A/B:C" becomes "A_B_C".
        val safeName = item.name.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(80)
        // 定義を退避 (復元可能性の記録)
        File(dir, "$stamp-$safeName.json").writeText(json.encodeToString(HostStartupItem.serializer(), item))

        // This uses the same hive and subkey derivation as setStartupEnabled, and both must stay
        // in step with the listing script's key table.
        val hive = if (item.kind == "folder") (if (item.userScope) "HKCU:" else "HKLM:")
                   else if (item.location.startsWith("HKCU:", true)) "HKCU:" else "HKLM:"
        val sub = when {
            item.kind == "folder" -> "StartupFolder"
            item.location.contains("WOW6432Node", true) -> "Run32"
            else -> "Run"
        }
        // The file is copied into the backup directory before it is deleted. If the copy throws,
        // nothing is deleted and the registry script never runs.
        if (item.kind == "folder") {
            // フォルダ項目: 実ファイルを退避 → 削除 (読取専用なら解除)
            val f = java.io.File(item.command)
            f.copyTo(File(dir, "$stamp-${f.name}"), overwrite = true)
            f.setWritable(true)
            // A failed delete is an error only if the file still exists afterwards.
            if (!f.delete() && f.exists()) error("could not delete ${f.path}")
        }
        val name = if (item.kind == "folder") java.io.File(item.command).name else item.name
        val nameB64 = Base64.getEncoder().encodeToString(name.toByteArray(Charsets.UTF_8))
        // The Run key path is also passed as Base64, so the location string is never spliced into
        // the script as literal PowerShell text.
        val locB64 = Base64.getEncoder().encodeToString(item.location.toByteArray(Charsets.UTF_8))
        // 実行レジストリ値の削除 + StartupApproved 状態値の削除
        val removeRun = if (item.kind == "registry")
            "Remove-ItemProperty -LiteralPath ([Text.Encoding]::UTF8.GetString([Convert]::FromBase64String('$locB64'))) -Name ${'$'}name -ErrorAction Stop" else ""
        // removeRun is empty for folder items, leaving only the StartupApproved clean-up. That
        // clean-up uses SilentlyContinue, so a missing state value does not fail the script, while
        // a failed Run value removal does stop it.
        val script = """
                ${'$'}ErrorActionPreference = 'Stop'
                ${'$'}ProgressPreference = 'SilentlyContinue'
                ${'$'}name = [Text.Encoding]::UTF8.GetString([Convert]::FromBase64String('$nameB64'))
                $removeRun
                Remove-ItemProperty -LiteralPath "$hive\Software\Microsoft\Windows\CurrentVersion\Explorer\StartupApproved\$sub" -Name ${'$'}name -ErrorAction SilentlyContinue
                'OK'
            """.trimIndent()
        val enc = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        // Streams are merged so that error text feeds the failure message.
        val proc = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", enc)
            .redirectErrorStream(true).start()
        val output = CompletableFuture.supplyAsync { proc.inputStream.reader(Charsets.UTF_8).readText() }
        val out by lazy { output.join().trim() }
        if (!proc.waitFor(20, TimeUnit.SECONDS)) {
            proc.destroyForcibly()
            error("startup delete timed out")
        }
        // This needs both exit code 0 and an exact OK line. A script that stops early prints no
        // OK.
        if (proc.exitValue() != 0 || out.lines().none { it.trim() == "OK" }) {
            error("startup delete failed: ${out.take(300)}")
        }
        // 反映確認 — 再読込で消えていなければ成功と偽らない
        if (listWindowsItems().any { it.id == id }) error("startup item is still registered")
        // The backup directory path is returned so the caller can find the saved record.
        return dir.path
    }

    /**
     * The id is the hex of String.hashCode over "location|name". It is stable across runs for the
     * same strings because String.hashCode depends only on the characters. Negative hashes render
     * as eight hex digits through the unsigned form that toHexString uses.
     */
    private fun buildItemHash(location: String, name: String): String =
        Integer.toHexString("$location|$name".hashCode())
}
