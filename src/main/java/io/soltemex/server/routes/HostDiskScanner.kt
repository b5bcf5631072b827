package io.soltemex.server.routes

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import java.util.Base64
import java.util.EnumSet
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * Background host-storage scan: a stale-on-demand single-flight daemon build,
 * persisted to `~/.soltemex/data/system/disk-scan.json`, plus a one-shot
 * synchronous [scan].
 *
 * Walks the user's home (depth ≤ 2 for the treemap, full depth for large files)
 * under a wall-clock [BUDGET_MS]; returns `partial:true` rather than hang when
 * the budget runs out.
 */
internal object HostDiskScanner {

    private val store = File(System.getProperty("user.home"), ".soltemex/data/system/disk-scan.json")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = false }

    private val lock = Any()
    @Volatile private var last: HostDiskScan? = null
    @Volatile private var loaded = false
    @Volatile private var running = false
    /** Partial result visible during the walk so the Disk tab can paint live. */
    @Volatile private var liveScan: HostDiskScan? = null
    /** Current walk progress — dir scanned, total top-level dirs, path label. */
    @Volatile private var progress: Triple<Int, Int, String> = Triple(0, 0, "")
    @Volatile private var lastError: String? = null

    private const val BUDGET_MS = 180_000L
    /**
     * 500 MiB = 524,288,000 bytes.
     */
    private const val LARGE_FILE = 500L * 1024 * 1024
    private const val STALE_MS = 60 * 60 * 1000L

    private val os = (System.getProperty("os.name") ?: "").lowercase()
    private val isWin = os.contains("win")
    private val isMac = os.contains("mac") || os.contains("darwin")
    private val MAC_PROTECTED_LIBRARY = setOf("Containers", "Group Containers")

    private val INSTALLER_EXT = setOf("exe", "msi", "dmg", "pkg", "deb", "rpm", "appimage")
    const val TEMP_AGE_MS = 24L * 60 * 60 * 1000
    const val LOG_AGE_MS = 7L * 24 * 60 * 60 * 1000

    private fun loadStored() {
        if (loaded) return
        synchronized(lock) {
            // A missing or corrupt file leaves last null, but loaded stays true, so the file is
            // not read again.
            if (loaded) return
            last = runCatching {
                json.decodeFromString(HostDiskScan.serializer(), store.readText())
            }.getOrNull()
            loaded = true
        }
    }

    private fun save(scan: HostDiskScan) {
        runCatching {
            store.parentFile.mkdirs()
            // Writing to a temp file and then atomically replacing the store means readers never
            // see half-written JSON. A failed move is logged, and the old file stays in place.
            val tmp = File(store.parentFile, store.name + ".tmp")
            tmp.writeText(json.encodeToString(HostDiskScan.serializer(), scan))
            Files.move(tmp.toPath(), store.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure { LoggerFactory.getLogger("HostDiskScanner").warn("disk scan save failed: {}", it.toString()) }
    }

    /**
     * Fast + instant: returns the last persisted scan immediately. If nothing is
     * stored yet (or the stored scan is older than [STALE_MS]), no scan is
     * running and the previous scan did not fail, starts one in the background
     * (fire-and-forget).
     */
    fun status(): HostDiskScanStatus {
        loadStored()
        val prev = last
        // Staleness is measured from finishedAt, which is 3,600,000 ms (one hour) here. After a
        // failure, status() never restarts the scan on its own; only rescan() clears lastError.
        if (!running && (prev == null || System.currentTimeMillis() - prev.finishedAt > STALE_MS)) {
            if (lastError == null) start()
        }
        return snapshot()
    }

    /** User-initiated rescan — starts a new walk regardless of cache staleness. */
    fun rescan(): HostDiskScanStatus {
        loadStored()
        lastError = null
        start()
        return snapshot()
    }

    /**
     * The current snapshot. While the first walk is still running there is no
     * persisted scan yet, so surface the in-progress [liveScan] partial tree.
     * `scanning` flags it as partial; once the walk commits, `liveScan` clears
     * and the final scan takes over.
     */
    private fun snapshot(): HostDiskScanStatus {
        val prev = last
        val live = liveScan
        // The live partial tree is shown only before any committed scan exists. During a later
        // rescan the previous scan is shown, and scanning stays false.
        val showLive = running && prev == null && live != null
        val base = if (showLive) live else prev
        // Drop findings whose file no longer exists so a reclaimed row
        // disappears on the next poll. Applied to the live snapshot and the
        // committed `last` alike.
        val findings = base?.copy(
            findings = base.findings.filter { File(it.path).exists() }
        )
        val (done, total, current) = progress
        return HostDiskScanStatus(
            scan = findings,
            live = showLive,
            running = running,
            done = done,
            total = total,
            current = current,
            error = lastError,
        )
    }

    private fun start() {
        // Checking and setting running under the lock keeps a single walk running, even when
        // status() and rescan() race.
        synchronized(lock) {
            if (running) return
            running = true
            liveScan = null
            progress = Triple(0, 0, "")
        }
        val t = Thread({
            try {
                val result = scan { partial, done, total, current ->
                    liveScan = partial
                    progress = Triple(done, total, current)
                }
                // last is published before save, so callers see the new scan even if persisting it
                // fails; a save failure is only logged.
                last = result
                lastError = null
                save(result)
            } catch (e: Throwable) {
                lastError = "${e.javaClass.simpleName}: ${e.message}"
                LoggerFactory.getLogger("HostDiskScanner").warn("disk scan failed", e)
            } finally {
                liveScan = null
                running = false
            }
        }, "soltemex-disk-scan")
        // As a daemon thread, the walk cannot keep the JVM from exiting.
        t.isDaemon = true
        t.priority = Thread.MIN_PRIORITY
        t.start()
    }

    /** Quick disk-overview for the current drive. */
    fun overview(): HostDiskOverview {
        val home = File(System.getProperty("user.home"))
        val store = Files.getFileStore(home.toPath())
        val total = store.totalSpace
        val free = store.usableSpace
        val drive = if (isWin) {
            home.toPath().root?.toString() ?: "C:\\"
        } else {
            store.name().ifBlank { "/" }
        }
        // Used space is total minus usable space, so space reserved by the filesystem counts as
        // used.
        return HostDiskOverview(drive, total, total - free, free)
    }

    /**
     * Synchronous scan: walks the home directory (depth ≤ 2 for the treemap,
     * unlimited for large-file detection) under a [BUDGET_MS] wall-clock
     * budget and returns a [HostDiskScan].
     */
    fun scan(onProgress: (HostDiskScan, Int, Int, String) -> Unit = { _, _, _, _ -> }): HostDiskScan {
        val started = System.currentTimeMillis()
        val deadline = started + BUDGET_MS
        val homePath = File(System.getProperty("user.home")).toPath()
        var partial = false

        val known = runCatching { PcFileLocator.knownFolders() }.getOrElse { emptyMap() }
        val index = PcFileLocator.openIndex()
        var unindexedRoot: Path? = null
        val knownPaths = known.values.mapNotNull { runCatching { File(it).toPath().toAbsolutePath() }.getOrNull() }

        // treemap folds (depth 0 = the home dir itself)
        val lvl1 = linkedMapOf<Path, Long>()          // size of each top-level dir  (depth 1)
        val lvl2 = hashMapOf<Path, LinkedHashMap<Path, Long>>() // top-dir -> child dirs (depth 2)
        val large = ArrayList<HostDiskFinding>()
        var looseFiles = 0L

        // Walk progress counters (captured by the visitor)
        val topDirs = homePath.toFile()
            .listFiles()
            .orEmpty()
            .count { it.isDirectory && !Files.isSymbolicLink(it.toPath()) }
        var dirsDone = 0
        var currentPath = ""
        var lastEmit = 0L

        // Treemap + large-file update pushed to [onProgress] during the walk.
        fun emit() {
            lastEmit = System.currentTimeMillis()
            val treeSoFar = buildTree(lvl1, lvl2)
            val top = large.sortedByDescending { it.sizeBytes }.take(30)
            onProgress(
                HostDiskScan(homePath.toString(), treeSoFar, emptyList(), top, partial = true, scannedMs = lastEmit - started),
                dirsDone, topDirs, currentPath,
            )
        }

        try {
            Files.walkFileTree(homePath, EnumSet.noneOf(FileVisitOption::class.java), Int.MAX_VALUE,
                object : SimpleFileVisitor<Path>() {
                    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                        // The home directory itself is always entered; once the 180 s budget is
                        // spent, the next directory stops the whole walk and the result is marked
                        // partial.
                        if (dir != homePath && System.currentTimeMillis() > deadline) {
                            partial = true
                            return FileVisitResult.TERMINATE
                        }
                        if (Files.isSymbolicLink(dir)) return FileVisitResult.SKIP_SUBTREE
                        if (dir.parent == homePath) {
                            currentPath = dir.toString()
                            lvl1.putIfAbsent(dir, 0L)
                        }
                        // Inside a subtree already claimed by an unindexed root, only name-based
                        // skipping applies, so a nested bulky or known folder never replaces the
                        // outer unindexedRoot before its postVisitDirectory.
                        if (unindexedRoot != null) {
                            if (index.shouldSkipFolderName(dir.fileName.toString())) return FileVisitResult.SKIP_SUBTREE
                            return FileVisitResult.CONTINUE
                        }
                        // A bulky, known or already indexed directory becomes the unindexed root:
                        // every file below it is credited to this directory, not to its own
                        // folder, until the walk leaves it.
                        if (PcFileLocator.isBulkyDir(dir.fileName?.toString())
                            || knownPaths.any { dir.startsWith(it) }
                            || index.containsNode(dir)
                        ) {
                            index.addNode(dir, 0, dir, 1, PcFileLocator.isBulkyDir(dir.fileName?.toString()))
                            unindexedRoot = dir
                            return FileVisitResult.CONTINUE
                        }
                        if (index.shouldSkipFolderName(dir.fileName.toString())) return FileVisitResult.SKIP_SUBTREE
                        // Skip macOS-protected Library subfolders (Containers, Group Containers).
                        if (isMac && dir.parent == Path.of(homePath.toString(), "Library")
                            && dir.fileName.toString() in MAC_PROTECTED_LIBRARY
                        ) return FileVisitResult.SKIP_SUBTREE
                        return FileVisitResult.CONTINUE
                    }

                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        val size = attrs.size()
                        // Files are credited to the enclosing unindexed root, not to their own
                        // parent directory.
                        if (unindexedRoot != null) index.addFile(unindexedRoot!!, size, attrs.lastModifiedTime().toInstant())
                        if (file.parent == homePath) looseFiles += size
                        // fold the size into its top-level dir and, one level down, its child dir
                        val rel = homePath.relativize(file)
                        // Example: Documents/a.txt (nameCount 2) adds only to lvl1[Documents];
                        // Documents/x/a.txt (nameCount 3) also adds to
                        // lvl2[Documents][Documents/x]. Files directly under home (nameCount 1)
                        // reach neither map.
                        if (rel.nameCount >= 2) {
                            val top = homePath.resolve(rel.getName(0))
                            lvl1[top] = (lvl1[top] ?: 0L) + size
                            if (rel.nameCount >= 3) {
                                val child = top.resolve(rel.getName(1))
                                val kids = lvl2.getOrPut(top) { LinkedHashMap() }
                                kids[child] = (kids[child] ?: 0L) + size
                            }
                        }
                        if (size >= LARGE_FILE) large.add(finding(file, size, attrs, "large"))
                        return FileVisitResult.CONTINUE
                    }

                    override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                        // The root is matched by equality, so the index closes it only when the
                        // walk leaves that same directory.
                        if (unindexedRoot != null && dir == unindexedRoot) { index.endUnindexed(); unindexedRoot = null }
                        if (dir.parent == homePath) {
                            dirsDone++
                            if (System.currentTimeMillis() - lastEmit >= 800) emit()
                        }
                        return FileVisitResult.CONTINUE
                    }

                    // Unreadable entries are ignored, so one permission error cannot abort the
                    // walk.
                    override fun visitFileFailed(file: Path, exc: IOException?): FileVisitResult = FileVisitResult.CONTINUE
                })
        } catch (e: Throwable) {
            // The index is aborted before rethrowing, so start() records lastError and nothing is
            // committed.
            index.abort()
            throw e
        }

        val tree = buildTree(lvl1, lvl2)

        // Index well-known folders that live OUTSIDE home (OneDrive, external drives) too.
        val outside = known.values.filter { v ->
            runCatching { !File(v).toPath().toAbsolutePath().startsWith(homePath) }.getOrDefault(false)
        }.distinct()
        val indexPartial = try {
            // Folders outside home get at least 60 s even when the home walk used the whole
            // budget; a partial home walk also marks the index partial.
            PcFileLocator.indexOutside(outside, index, maxOf(deadline, System.currentTimeMillis() + 60_000)) || partial
        } catch (e: Exception) {
            // A failure here marks the index partial instead of failing the scan.
            true
        }

        // clutter in Downloads (installers older than 30 days)
        val cutoff30 = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
        val dlDir = known["downloads"] ?: File(homePath.toFile(), "Downloads").path
        // Only the top level of Downloads is checked; an unreadable or missing folder gives no
        // installers.
        val installers = (File(dlDir).listFiles() ?: emptyArray())
            .filter { it.isFile && it.extension.lowercase() in INSTALLER_EXT && it.lastModified() < cutoff30 }
            .map { file: File ->
                val p = file.toPath()
                HostDiskFinding(idOf(p), file.name, file.path, file.length(),
                    Instant.ofEpochMilli(file.lastModified()).toString(), "installer")
            }

        // Large files come first, so a large installer keeps the reason "large" after distinctBy
        // on path.
        val findings = ((large.sortedByDescending { it.sizeBytes }.take(30)) + installers).distinctBy { it.path }

        val cleanTargets = cleanTargets()

        // Commit happens only after the walk and the extra folders finish, using the final tree.
        PcFileLocator.commit(index, known, tree, indexPartial)
        val finished = System.currentTimeMillis()
        return HostDiskScan(homePath.toString(), tree, cleanTargets, findings, partial,
            finished - started, finished)
    }

    // fold lvl2 children into their lvl1 root (size-ordered), drop empties
    private fun buildTree(lvl1: Map<Path, Long>, lvl2: Map<Path, Map<Path, Long>>): List<HostDiskNode> =
        lvl1.filterValues { it > 0 }.entries
            .sortedByDescending { it.value }.take(24).map { (dir, size) ->
                val kids = (lvl2[dir]
                    ?.filterValues { it > 0 }?.entries
                    ?.sortedByDescending { it.value }?.take(12)
                    ?: emptyList())
                    .map { (ch, cs) -> HostDiskNode(idOf(ch), ch.fileName.toString(), ch.toString(), cs, categoryOf(ch)) }
                HostDiskNode(
                    idOf(dir), dir.fileName.toString(), dir.toString(), size,
                    categoryOf(dir), children = kids.takeIf { it.isNotEmpty() }
                )
            }

    private fun finding(file: Path, size: Long, attrs: BasicFileAttributes, reason: String) = HostDiskFinding(
        id = idOf(file), name = file.fileName.toString(), path = file.toString(), sizeBytes = size,
        lastModified = attrs.lastModifiedTime().toInstant().toString(), reason = reason,
    )

    /** Temp dir (`java.io.tmpdir`). */
    internal fun getTempDir(): File = File(System.getProperty("java.io.tmpdir"))

    /** soltemex logs dir (`~/.soltemex/data/logs`). */
    internal fun getLogsDir(): File = File(System.getProperty("user.home"), ".soltemex/data/logs")

    /** The paths of all findings from the last stored scan. */
    internal fun findingPaths(): Set<String> {
        loadStored()
        return last?.findings?.map { it.path }?.toSet() ?: emptySet()
    }

    /** Re-compute and persist clean targets on the last stored scan. */
    internal fun refreshCleanTargets() {
        // Does nothing when no scan is held in memory.
        val prev = last ?: return
        val updated = prev.copy(cleanTargets = cleanTargets())
        last = updated
        save(updated)
    }

    /** Compute actual clean targets from disk (reuses [sumFiles] + recycle bin). */
    private fun cleanTargets(): List<HostCleanTarget> {
        val targets = ArrayList<HostCleanTarget>()
        val tempDir = getTempDir()
        val (tmpSize, tmpCount) = sumFiles(tempDir, System.currentTimeMillis() - TEMP_AGE_MS)
        if (tmpCount > 0) {
            targets.add(HostCleanTarget("temp", tempDir.path, "files older than 24 hours", tmpSize, tmpCount))
        }
        val recycle = recycleBin()
        if (recycle != null) {
            targets.add(recycle)
        }
        val logsDir = getLogsDir()
        val (logSize, logCount) = sumFiles(logsDir, System.currentTimeMillis() - LOG_AGE_MS)
        if (logCount > 0) {
            targets.add(HostCleanTarget("soltemexLogs", logsDir.path, "log files older than 7 days", logSize, logCount))
        }
        return targets
    }

    /** Recursively sum size + count of files in [dir] last modified before the [olderThan] timestamp. */
    private fun sumFiles(dir: File, olderThan: Long): Pair<Long, Int> {
        if (!dir.isDirectory) return Pair(0L, 0)
        var size = 0L
        var count = 0
        // Each directory gets a 5 s budget. When it runs out, onEnter stops descent into further
        // directories, so the totals undercount.
        val deadline = System.currentTimeMillis() + 5_000
        dir.walkTopDown()
            .onEnter { System.currentTimeMillis() < deadline }
            .filter { it.isFile && it.lastModified() < olderThan }
            .forEach { size += it.length(); count++ }
        return Pair(size, count)
    }

    /** Sum size + count of recycle-bin items. Windows: via Shell.Application; macOS: ~/.Trash; Linux: ~/.local/share/Trash/files. */
    private fun recycleBin(): HostCleanTarget? {
        return if (isWin) {
            try {
                val script = "[Console]::OutputEncoding=[Text.Encoding]::UTF8; " +
                        "\$s=0; \$n=0; (New-Object -ComObject Shell.Application).NameSpace(10).Items() | " +
                        "ForEach-Object { \$s += [int64]\$_.ExtendedProperty('Size'); \$n++ }; " +
                        "Write-Output \"\$s`t\$n\""
                // -EncodedCommand expects Base64 of UTF-16LE text, which avoids quoting the script
                // on the command line.
                val enc = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
                val p = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", enc)
                    .redirectErrorStream(true).start()
                // Output is read to end of stream before waitFor, so a full pipe cannot stall the
                // process. The expected last line is "size<TAB>count".
                val out = p.inputStream.bufferedReader().readText().trim().lines().lastOrNull() ?: ""
                p.waitFor(20, TimeUnit.SECONDS)
                val parts = out.split('\t')
                val count = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
                // An unparseable or zero count yields no recycle target, whatever the size.
                if (count <= 0) return null
                val size = parts.getOrNull(0)?.trim()?.toLongOrNull() ?: 0L
                HostCleanTarget("recycle", "Recycle Bin", "all items", size, count)
            } catch (e: Exception) { null }
        } else {
            val home = System.getProperty("user.home")
            val trashDir = if (isMac) File(home, ".Trash")
                else File(home, ".local/share/Trash/files")
            // Long.MAX_VALUE as the cutoff counts every file, whatever its age.
            val (size, count) = sumFiles(trashDir, Long.MAX_VALUE)
            if (count <= 0) return null
            HostCleanTarget("recycle", trashDir.path, "all items", size, count)
        }
    }

    /**
     * Hex of String.hashCode, e.g. a negative hash gives eight hex digits; different paths can
     * collide.
     */
    private fun idOf(p: Path) = Integer.toHexString(p.toString().hashCode())

    private fun categoryOf(p: Path): String {
        // A root path has no fileName and falls into "other".
        return when (p.fileName?.toString()?.lowercase()) {
            "documents", "desktop", "onedrive" -> "documents"
            "pictures", "music", "videos", "movies" -> "media"
            ".cache", "library", "appdata", ".local" -> "cache"
            "temp", "tmp" -> "temp"
            else -> "other"
        }
    }

}
