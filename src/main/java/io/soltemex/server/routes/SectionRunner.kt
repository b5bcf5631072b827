/*
 * Scans the user's home directory on a background thread to total disk usage by top-level and
 * second-level folders, flag large files and old installers, and measure cleanable temp, trash and
 * log space. Callers poll getStatus or rescan. Both load the last saved scan from a JSON file
 * once, and getStatus starts a scan only when none is running, the cache is missing or older than
 * an hour, and no error is recorded. While no completed scan exists, status returns the latest
 * partial snapshot that the scan callback stores in volatile fields. A completed scan replaces the
 * cache and is saved through a temp file and an atomic move; a failure is kept in lastError, which
 * blocks automatic scans until rescan clears it.
 */
package io.soltemex.server.routes

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.SimpleFileVisitor
import java.time.Instant
import java.util.Base64
import java.util.EnumSet
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

import org.slf4j.LoggerFactory

object SectionRunner {

    /**
     * Lowercased once so the platform checks below are plain substring tests; a missing property
     * gives an empty name and both flags false.
     */
    private val osName = (System.getProperty("os.name") ?: "").lowercase()
    private val isWindows = "win" in osName
    private val isMacOs = "mac" in osName || "darwin" in osName

    /**
     * Skipped only at depth two, under the home Library folder, and only on macOS.
     */
    private val macProtectedNames = setOf("Containers", "Group Containers")

    /**
     * Three minutes for the whole home walk, checked each time a directory is entered.
     */
    private const val scanBudgetMillis = 180_000L
    /**
     * One hour: getStatus starts a new scan automatically once the cached scan's finishedAt is
     * older than this.
     */
    private const val scanMaxAgeMillis = 60 * 60_000L

    /**
     * Written only by saveScan and read once per process by loadFromDisk, so the last result
     * survives a restart.
     */
    private val diskScanFile = File(System.getProperty("user.home"), ".soltemex/data/system/disk-scan.json")

    /**
     * Extra keys in the stored record are ignored instead of failing the decode, which would leave
     * the cache empty and force a rescan.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Guards the one-time load and the check-and-set of scanRunning; the scan itself runs outside
     * it.
     */
    private val lock = Any()

    /**
     * These fields are shared between request threads and the scan thread, so each is volatile and
     * read once into a local before use.
     */
    @Volatile private var cachedScan: HostDiskScan? = null
    @Volatile private var scanLoaded = false
    @Volatile private var scanRunning = false
    /**
     * Latest partial snapshot from the running scan; null between scans.
     */
    @Volatile private var pendingScan: HostDiskScan? = null
    /**
     * Holds top-level folders done, total top-level folders, and the name of the folder being
     * walked.
     */
    @Volatile private var scanProgress: Triple<Int, Int, String> = Triple(0, 0, "")
    @Volatile private var lastError: String? = null

    /**
     * 500 MiB, which is 524,288,000 bytes; a file of at least this size becomes a "large" finding.
     */
    private const val largeFileBytes = 500L * 1024L * 1024L

    private val installerExtensions = setOf(
        "exe", "msi", "dmg", "pkg", "deb", "rpm", "appimage"
    )

    /**
     * Age cutoffs: temp files older than one day and log files older than 604,800,000 ms, which is
     * seven days.
     */
    const val oneDayMillis = 86_400_000L
    const val oneWeekMillis = 7 * oneDayMillis

    /** 디스크의 마지막 스캔 레코드를 메모리에 올린다 — 서버 재시작 후에도 복원된다. */
    private fun loadFromDisk() {
        // Fast path without the lock; the second check inside lets concurrent first callers read
        // the file only once. A missing or undecodable file still marks the record as loaded,
        // leaving the cache null.
        if (scanLoaded) return
        synchronized(lock) {
            if (scanLoaded) return
            cachedScan = runCatching {
                json.decodeFromString(HostDiskScan.serializer(), diskScanFile.readText())
            }.getOrNull()
            scanLoaded = true
        }
    }

    private fun saveScan(scan: HostDiskScan) {
        runCatching {
            diskScanFile.parentFile.mkdirs()
            // Writing to a sibling .tmp file and then moving it over the target means a reader
            // never sees half-written JSON. Failures are only logged, and the in-memory cache
            // keeps the new value.
            val tmp = File(diskScanFile.parentFile, diskScanFile.name + ".tmp")
            tmp.writeText(json.encodeToString(HostDiskScan.serializer(), scan))
            Files.move(
                tmp.toPath(), diskScanFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE
            )
        }.onFailure {
            LoggerFactory.getLogger("HostDiskScanner").warn("disk scan save failed: {}", it.toString())
        }
    }

    fun getStatus(): HostDiskScanStatus {
        loadFromDisk()
        val cached = cachedScan
        // 캐시가 없거나 오래됐고, 이전 시도가 실패하지 않았으면 → 자동으로 백그라운드 스캔 시작.
        if (!scanRunning && (cached == null || System.currentTimeMillis() - cached.finishedAt > scanMaxAgeMillis) && lastError == null) {
            startBackgroundScan()
        }
        return buildStatus()
    }

    fun rescan(): HostDiskScanStatus {
        loadFromDisk()
        // Clearing the error re-enables automatic scans too; startBackgroundScan ignores the call
        // if a scan is already running.
        lastError = null
        startBackgroundScan()
        return buildStatus()
    }

    private fun buildStatus(): HostDiskScanStatus {
        val cached = cachedScan
        val pending = pendingScan
        val (dirsDone, dirsTotal, currentDir) = scanProgress
        // A partial snapshot is shown only when no completed scan exists; otherwise the old result
        // stays visible until the new one finishes.
        val partial = scanRunning && cached == null && pending != null
        // 디스크에서 이미 사라진 경로는 결과에서 빼준다.
        val source = if (partial) pending else cached
        // Each status call checks every finding on disk, and only findings are filtered, never the
        // folder tree.
        val filtered = source?.copy(findings = source.findings.filter { File(it.path).exists() })
        return HostDiskScanStatus(
            scan = filtered,
            partial = partial,
            running = scanRunning,
            progressDone = dirsDone,
            progressTotal = dirsTotal,
            currentDir = currentDir,
            error = lastError
        )
    }

    private fun startBackgroundScan() {
        // The check-and-set under the lock stops two callers from starting two scan threads.
        // Progress is reset before the thread exists, so no stale numbers are shown.
        synchronized(lock) {
            if (scanRunning) return
            scanRunning = true
            pendingScan = null
            scanProgress = Triple(0, 0, "")
        }
        // A daemon thread does not keep the JVM alive, and the lowest priority yields to request
        // threads.
        Thread({ runBackgroundScan() }, "soltemex-disk-scan").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }.start()
    }

    fun readDiskOverview(): HostDiskOverview {
        val home = File(System.getProperty("user.home"))
        val store = Files.getFileStore(home.toPath())
        val total = store.totalSpace
        // Used space is total minus usable space, so it also counts space the JVM cannot use. The
        // label is the home path's root on Windows, and otherwise the store name, or "/" when the
        // name is blank.
        val free = store.usableSpace
        val label = if (isWindows) {
            home.toPath().root?.toString() ?: "C:\\"
        } else {
            store.name().ifBlank { "/" }
        }
        return HostDiskOverview(label, total, total - free, free)
    }

    /**
     * 홈 디렉터리 트리를 한 번 걸어 비중 구조와 의심 대상을 함께 모은다.
     * [onProgress]는 최상위 폴더를 끝낼 때마다, 그리고 2단 폴더를 끝낼 때 1초 간격으로
     * (현재 중간 결과, 완료한 최상위 폴더 수, 전체 최상위 폴더 수, 현재 최상위 폴더 이름) 로 호출된다.
     */
    fun runScan(onProgress: (HostDiskScan, Int, Int, String) -> Unit = { _, _, _, _ -> }): HostDiskScan {
        val startedAt = System.currentTimeMillis()
        val deadline = startedAt + scanBudgetMillis
        val home = File(System.getProperty("user.home")).toPath()
        var budgetExhausted = false

        // A failure here gives an empty map: there are then no known roots for the index,
        // Downloads falls back to home/Downloads, and no outside folders are scanned.
        val knownFolders = runCatching { PcFileLocator.findKnownFolders() }.getOrDefault(emptyMap())
        val index = PcFileLocator.createIndexWriter()
        val knownRoots = knownFolders.values.mapNotNull { p ->
            runCatching { File(p).toPath().toAbsolutePath() }.getOrNull()
        }

        // Insertion order follows the walk, and sortedByDescending is stable, so folders of equal
        // size keep walk order in the tree.
        val topTotals = LinkedHashMap<Path, Long>()
        val subTotals = HashMap<Path, LinkedHashMap<Path, Long>>()
        val findings = mutableListOf<HostDiskFinding>()
        // Files directly in home add here and not to any folder total.
        var looseBytes = 0L
        // 진행률 분모: 홈 바로 아래의 (심볼릭 링크가 아닌) 디렉터리 수
        val topDirCount = home.toFile().listFiles()?.count { f ->
            f.isDirectory && !Files.isSymbolicLink(f.toPath())
        } ?: 0
        var topDirsDone = 0
        // Starting at zero makes the first finished second-level folder report at once.
        var lastProgressAt = 0L
        var currentDirName = ""
        // 인덱스에서 제외할 서브트리의 루트 — 그 안의 파일은 인덱스에 기록하지 않는다.
        var skipRoot: Path? = null

        // The snapshot is marked budgetExhausted so it reads as incomplete. It carries at most the
        // 30 largest findings found so far and no clean targets.
        fun emitProgress() {
            lastProgressAt = System.currentTimeMillis()
            val partialTotal = lastProgressAt - startedAt
            val partial = HostDiskScan(
                rootPath = home.toString(),
                children = buildTopNodes(topTotals, subTotals),
                cleanTargets = emptyList(),
                findings = findings.sortedByDescending { it.sizeBytes }.take(30),
                budgetExhausted = true,
                scanMillis = partialTotal
            )
            onProgress(partial, topDirsDone, topDirCount, currentDirName)
        }

        try {
            // Without FOLLOW_LINKS, symbolic links are reported as entries and never walked into.
            Files.walkFileTree(home, EnumSet.noneOf(FileVisitOption::class.java), Int.MAX_VALUE, object : SimpleFileVisitor<Path>() {
                // 디렉터리마다 시간 예산을 확인한다
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // The deadline is checked only on entering a directory, so one large directory
                    // can run past it before the walk stops.
                    if (System.currentTimeMillis() > deadline) {
                        budgetExhausted = true
                        return FileVisitResult.TERMINATE
                    }
                    if (!attrs.isOther && !attrs.isSymbolicLink) {
                        // For home itself the relative path is empty but still has nameCount 1, so
                        // every depth-one test below also requires a non-empty string.
                        val rel = home.relativize(dir)
                        // macOS 보호 폴더는 진입하지 않고 건너뛴다
                        if (isMacOs && (PcFileLocator.isProtectedRoot(dir) ||
                                (rel.nameCount == 2 && rel.getName(0).toString() == "Library" && rel.getName(1).toString() in macProtectedNames))
                        ) return FileVisitResult.SKIP_SUBTREE
                        // Only the outermost matching directory is recorded; nested matches are
                        // ignored until postVisitDirectory clears skipRoot on leaving it.
                        if (skipRoot == null && rel.toString().isNotEmpty() && PcFileLocator.isSkippedName(dir.fileName.toString(), rel.nameCount)) {
                            skipRoot = dir
                        }
                        if (rel.nameCount == 1 && rel.toString().isNotEmpty()) {
                            // 값은 0으로 초기화만 한다 — 크기는 visitFile에서 더한다.
                            topTotals.putIfAbsent(dir, 0L)
                            currentDirName = rel.toString()
                        }
                        if (rel.nameCount == 2) {
                            val top = home.resolve(rel.getName(0))
                            subTotals.getOrPut(top) { linkedMapOf() }.putIfAbsent(dir, 0L)
                        }
                        return FileVisitResult.CONTINUE
                    }
                    return FileVisitResult.SKIP_SUBTREE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // Symbolic links and special files are neither counted nor indexed.
                    if (!attrs.isRegularFile) return FileVisitResult.CONTINUE

                    if (skipRoot == null) {
                        // 제외 서브트리 밖의 파일만 인덱스에 기록한다
                        val isKnownAppRoot = knownRoots.any { file.startsWith(it) }
                        index.writeEntry(file, attrs, isKnownAppRoot)
                    }

                    val size = attrs.size()
                    val rel = home.relativize(file)

                    // For example, home/Documents/a.txt has nameCount 2 and adds only to
                    // Documents, while home/Documents/Work/b.txt has nameCount 3 and adds to both
                    // Documents and Documents/Work.
                    if (rel.nameCount >= 2) {
                        val top = home.resolve(rel.getName(0))
                        topTotals[top] = (topTotals[top] ?: 0L) + size
                        if (rel.nameCount >= 3) {
                            val sub = top.resolve(rel.getName(1))
                            val map = subTotals.getOrPut(top) { linkedMapOf() }
                            map[sub] = (map[sub] ?: 0L) + size
                        }
                    } else {
                        looseBytes += size
                    }

                    if (size >= largeFileBytes) {
                        findings.add(makeFinding(file, size, attrs, "large"))
                    }

                    return FileVisitResult.CONTINUE
                }

                override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                    if (dir == skipRoot) skipRoot = null
                    // Home itself maps to depth 0 and reports nothing.
                    val nameCount = if (home.relativize(dir).toString().isEmpty()) 0 else home.relativize(dir).nameCount
                    // 최상위 폴더를 끝내면 항상, 2단 폴더는 1초 간격으로 진행률을 알린다
                    when (nameCount) {
                        1 -> {
                            topDirsDone++
                            emitProgress()
                        }
                        2 -> {
                            if (System.currentTimeMillis() - lastProgressAt >= 1000L) emitProgress()
                        }
                    }
                    return FileVisitResult.CONTINUE
                }

                // Also called for directories that cannot be opened, so those are skipped without
                // failing the walk.
                override fun visitFileFailed(file: Path, exc: IOException?): FileVisitResult {
                    // 접근할 수 없는 파일은 조용히 건너뛴다
                    return FileVisitResult.CONTINUE
                }
            })
        } catch (t: Throwable) {
            // 실패하면 인덱스 기록을 중단하고 예외를 그대로 던진다
            index.abort()
            throw t
        }

        val children = buildTopNodes(topTotals, subTotals)

        // 알려진 폴더 중 홈 서브트리 밖에 있는 것
        val indexedOutside = knownFolders.values
            .filter { f -> runCatching { !File(f).toPath().toAbsolutePath().startsWith(home) }.getOrDefault(false) }
            .distinct()

        // 홈 밖의 알려진 폴더도 인덱스에 넣는다 — 실패하면 시간 초과로 취급
        val timedOut = try {
            // The outside roots get at least 60 seconds even if the home walk used the whole
            // budget. timedOut is true if scanRoots reports it, if the home budget ran out, or if
            // scanning throws.
            PcFileLocator.scanRoots(indexedOutside, index, maxOf(deadline, System.currentTimeMillis() + 60_000)) || budgetExhausted
        } catch (_: Exception) {
            true
        }

        // 30 days is 2,592,000,000 ms. That exceeds Int range, and the 1000L operand makes the
        // product a Long.
        val cutoffMillis = System.currentTimeMillis() - (30 * 24 * 60 * 60 * 1000L)
        // Only files directly in this folder are checked, not subfolders.
        val downloadsPath = knownFolders["downloads"] ?: File(home.toFile(), "Downloads").path
        val installers = File(downloadsPath).listFiles()
            ?.filter { it.isFile && it.extension.lowercase() in installerExtensions && it.lastModified() < cutoffMillis }
            ?.map { f ->
                HostDiskFinding(
                    id = pathHash(f.toPath()), name = f.name, path = f.path, sizeBytes = f.length(),
                    modifiedAt = Instant.ofEpochMilli(f.lastModified()).toString(), reason = "installer"
                )
            } ?: emptyList()

        // The 30 largest findings come first, so a large old installer keeps the reason "large"
        // when duplicates by path are dropped.
        val finalFindings = (findings.sortedByDescending { it.sizeBytes }.take(30) + installers).distinctBy { it.path }

        val cleanTargets = buildCleanTargets()

        // The index is written only after the walk and outside roots are done, and it carries the
        // timedOut flag.
        PcFileLocator.writeIndex(index, knownFolders, children, timedOut)

        val finishedAt = System.currentTimeMillis()
        return HostDiskScan(
            rootPath = home.toString(),
            children = children,
            cleanTargets = cleanTargets,
            findings = finalFindings,
            budgetExhausted = budgetExhausted,
            scanMillis = finishedAt - startedAt,
            finishedAt = finishedAt
        )
    }

    /**
     * 크기가 큰 최상위 폴더 24개와 각 폴더의 큰 하위 폴더 12개로 트리를 만든다.
     */
    private fun buildTopNodes(
        topTotals: Map<Path, Long>,
        subTotals: Map<Path, Map<Path, Long>>
    ): List<HostDiskNode> = topTotals.entries
        .filter { it.value > 0 }
        .sortedByDescending { it.value }
        .take(24)
        .map { (path, bytes) ->
            val kids = (subTotals[path] ?: emptyMap()).entries
                .filter { it.value > 0 }
                .sortedByDescending { it.value }
                .take(12)
                .map { (p, b) ->
                    HostDiskNode(pathHash(p), p.fileName.toString(), p.toString(), b, categorize(p))
                }
            // children is null, not empty, when no subfolder has any bytes.
            HostDiskNode(
                id = pathHash(path),
                name = path.fileName.toString(),
                path = path.toString(),
                bytes = bytes,
                kind = categorize(path),
                children = kids.takeIf { it.isNotEmpty() }
            )
        }

    private fun makeFinding(file: Path, size: Long, attrs: BasicFileAttributes, reason: String) =
        HostDiskFinding(
            id = pathHash(file),
            name = file.fileName.toString(),
            path = file.toString(),
            sizeBytes = size,
            modifiedAt = attrs.lastModifiedTime().toInstant().toString(),
            reason = reason
        )

    /**
     * These two directories feed buildCleanTargets; the log folder sits beside the saved scan
     * record.
     */
    fun getTempDirectory(): File = File(System.getProperty("java.io.tmpdir"))

    fun getLogDirectory(): File = File(System.getProperty("user.home"), ".soltemex/data/logs")

    fun getFindingPaths(): Set<String> {
        loadFromDisk()
        // Reads only the completed cached scan: no partial results and no existence filtering.
        return cachedScan?.findings?.map { it.path }?.toSet() ?: emptySet()
    }

    /**
     * 정리 대상 목록을 다시 계산해 캐시된 스캔과 디스크 레코드에 반영한다.
     */
    fun updateCleanTargets() {
        // Does nothing until a completed scan exists.
        val cached = cachedScan ?: return
        val updated = cached.copy(cleanTargets = buildCleanTargets())
        cachedScan = updated
        saveScan(updated)
    }

    private fun buildCleanTargets(): List<HostCleanTarget> {
        val targets = mutableListOf<HostCleanTarget>()
        val temp = getTempDirectory()
        val (tempBytes, tempCount) = measureAgedFiles(temp, System.currentTimeMillis() - oneDayMillis)
        // Each target is added only when it holds at least one matching file, so the list can be
        // empty.
        if (tempCount > 0) targets.add(HostCleanTarget("temp", temp.path, "files older than 24 hours", tempBytes, tempCount))
        recycleBinTarget()?.let { targets.add(it) }
        val logs = getLogDirectory()
        val (logBytes, logCount) = measureAgedFiles(logs, System.currentTimeMillis() - oneWeekMillis)
        if (logCount > 0) targets.add(HostCleanTarget("soltemexLogs", logs.path, "log files older than 7 days", logBytes, logCount))
        return targets
    }

    private fun measureAgedFiles(root: File, cutoffMillis: Long): Pair<Long, Int> {
        if (!root.isDirectory) return 0L to 0
        var bytes = 0L
        var count = 0
        // Five-second cap: once onEnter returns false no further directories are entered, but
        // files in directories already entered are still counted. Symlinked directories, including
        // a symlinked root, are never entered.
        val deadline = System.currentTimeMillis() + 5_000
        root.walkTopDown()
            .onEnter { System.currentTimeMillis() < deadline && !Files.isSymbolicLink(it.toPath()) }
            .filter { it.isFile && it.lastModified() < cutoffMillis }
            .forEach { bytes += it.length(); count++ }
        return bytes to count
    }

    private fun recycleBinTarget(): HostCleanTarget? {
        if (isWindows) {
            return try {
                // The script sums the Size property of each item in the shell namespace that the
                // target labels Recycle Bin, then prints the sum and the count separated by a tab.
                val script = "[Console]::OutputEncoding=[Text.Encoding]::UTF8; \$s=0; \$n=0; " +
                    "(New-Object -ComObject Shell.Application).NameSpace(10).Items() | ForEach-Object { \$s += [int64]\$_.ExtendedProperty('Size'); \$n++ }; " +
                    "Write-Output \"\$s`t\$n\""
                // -EncodedCommand takes Base64 of UTF-16LE text, which avoids quoting the script
                // on the command line.
                val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
                val proc = ProcessBuilder(
                    "powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded
                ).redirectErrorStream(true).start()
                // Only the last output line is parsed, so any earlier output lines are ignored.
                val out = proc.inputStream.bufferedReader().readText().trim().lines().lastOrNull() ?: ""
                proc.waitFor(20, TimeUnit.SECONDS)
                val parts = out.split('\t')
                val count = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
                // A missing or zero count gives no target; an unparsable size gives 0 bytes.
                if (count > 0) HostCleanTarget("recycle", "Recycle Bin", "all items", parts[0].trim().toLongOrNull() ?: 0L, count) else null
            } catch (_: Exception) { null }
        }

        // Reached only on non-Windows systems, because the Windows branch always returns.
        val trash = if (isMacOs) File(System.getProperty("user.home"), ".Trash")
                    else File(System.getProperty("user.home"), ".local/share/Trash/files")
        // A cutoff of Long.MAX_VALUE counts every file whatever its age.
        val (bytes, count) = measureAgedFiles(trash, Long.MAX_VALUE)
        return if (count > 0) HostCleanTarget("recycle", trash.path, "all items", bytes, count) else null
    }

    /**
     * Only the final path segment is matched, case-insensitively, so a nested folder with one of
     * these names gets the same kind.
     */
    private fun categorize(path: Path): String = when (path.fileName?.toString()?.lowercase()) {
        "onedrive", "desktop", "documents"              -> "documents"
        "movies", "pictures", "music", "videos"         -> "media"
        "library", ".cache", ".local", "appdata"        -> "cache"
        "tmp", "temp"                                   -> "temp"
        else                                            -> "other"
    }

    private fun pathHash(path: Path): String {
        // The id is the hex of String.hashCode, so it stays the same for one path string across
        // runs and restarts.
        return Integer.toHexString(path.toString().hashCode())
    }

    private fun runBackgroundScan() {
        try {
            val result = runScan { partial, done, total, currentDir ->
                pendingScan = partial
                scanProgress = Triple(done, total, currentDir)
            }
            // The cache is replaced before saving, so the new result shows even if the write
            // fails.
            cachedScan = result
            lastError = null
            saveScan(result)
        } catch (t: Throwable) {
            lastError = "${t.javaClass.simpleName}: ${t.message}"
            LoggerFactory.getLogger("HostDiskScanner").warn("disk scan failed", t)
        } finally {
            // Runs on success and failure alike; clearing scanRunning last lets the next getStatus
            // or rescan start a new scan.
            pendingScan = null
            scanRunning = false
        }
    }
}
