/*
 * Records where the user's folders are and how much the disk scan found in them, and finds files
 * by name on the local disk. A scan opens an Index and feeds it through addNode, addFile and
 * endUnindexed, plus indexOutside for roots beyond home. It then calls commit, which writes the
 * tab-separated index and the JSON map, the map by temp file and atomic move. abort empties the
 * index and turns a later commit into a no-op. Searches are separate from the index: searchFiles
 * walks the known folders, then home, under one deadline and hit limit, and locateFile and
 * formatLocateResult filter and format its hits.
 */
package io.soltemex.server.routes

import java.io.File
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant
import java.util.EnumSet
import java.util.HashSet
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.Json

/**
 * The PC map: where the user's folders are and what the disk scan found in them, kept in
 * `~/.soltemex/data/system/pc-map.json` ([PcMap], also read by `util/LocalFileTools`) with the folder
 * index beside it (`pc-index.tsv`: path, bytes, files, newest change, bulky).
 *
 * [HostDiskScanner] fills it during its walk ([openIndex] … [commit]); the file finder answers
 * from the known folders and a live walk of the home directory ([searchFiles], [locateFile],
 * [formatLocateResult]). A name search walks at most [SEARCH_BUDGET_MS].
 */
object PcFileLocator {

    /**
     * Empty when the property is missing, so neither flag below is set and the Linux XDG lookup is
     * used.
     */
    private val os = (System.getProperty("os.name") ?: "").lowercase()
    private val isWin = os.contains("win")
    private val isMac = os.contains("mac") || os.contains("darwin")

    /**
     * ignoreUnknownKeys lets loadMap read a map with fields PcMap lacks; encodeDefaults writes
     * every field even when it holds its default.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * One budget for the whole searchFiles call, shared by all its roots rather than given to
     * each.
     */
    private const val SEARCH_BUDGET_MS = 20_000L

    /** Folders whose contents are tool caches or checkouts: one index node each, never searched. */
    private val BULKY = setOf(
        "node_modules", ".git", ".svn", ".hg", "__pycache__", ".venv", "venv", ".gradle", ".m2",
        ".npm", ".cargo", ".rustup", ".cache", "site-packages", ".tox", "pods", "deriveddata",
    )

    /** Folders the scan and the search never enter (trash and file-system bookkeeping). */
    private val EXCLUDED = listOf(
        "\$Recycle.Bin", "System Volume Information", ".Trash", ".Trashes", ".Spotlight-V100", ".fseventsd",
    )
    /**
     * Lowercased so the name checks ignore case, e.g. "$RECYCLE.BIN" is still excluded.
     */
    private val excludedLower = EXCLUDED.map { it.lowercase() }.toSet()

    private fun home(): File = File(System.getProperty("user.home"))
    private fun mapFile(): File = File(home(), ".soltemex/data/system/pc-map.json")
    private fun indexFile(): File = File(home(), ".soltemex/data/system/pc-index.tsv")

    // ── folders ────────────────────────────────────────────────────────────

    /**
     * The user's well-known folders that exist, by key (desktop, documents, downloads, pictures,
     * screenshots, videos, music, onedrive). Linux reads the XDG user-dirs file first.
     */
    fun knownFolders(): Map<String, String> {
        val home = home()
        // XDG dirs are read only off Windows and macOS; elsewhere every folder falls back to its
        // default under home.
        val xdg = if (!isWin && !isMac) xdgUserDirs(home) else emptyMap()
        val candidates = linkedMapOf(
            "desktop" to (xdg["DESKTOP"] ?: File(home, "Desktop").path),
            "documents" to (xdg["DOCUMENTS"] ?: File(home, "Documents").path),
            "downloads" to (xdg["DOWNLOAD"] ?: File(home, "Downloads").path),
            "pictures" to (xdg["PICTURES"] ?: File(home, "Pictures").path),
            "videos" to (xdg["VIDEOS"] ?: File(home, if (isMac) "Movies" else "Videos").path),
            "music" to (xdg["MUSIC"] ?: File(home, "Music").path),
        )
        // Derived from whatever "pictures" resolved to, XDG or default: pictures /home/u/Bilder
        // gives /home/u/Bilder/Screenshots.
        candidates["screenshots"] = File(candidates["pictures"]!!, "Screenshots").path
        // A blank OneDrive variable counts as unset.
        val oneDrive = System.getenv("OneDrive")?.takeIf { it.isNotBlank() } ?: File(home, "OneDrive").path
        candidates["onedrive"] = oneDrive
        // Folders that don't exist are dropped; insertion order is kept, so screenshots and
        // onedrive come last.
        return candidates.filterValues { File(it).isDirectory }
    }

    /** `~/.config/user-dirs.dirs`: `XDG_DESKTOP_DIR="$HOME/Desktop"` → DESKTOP to the path. */
    private fun xdgUserDirs(home: File): Map<String, String> = runCatching {
        // A missing or unreadable file makes runCatching yield an empty map. Lines not in the
        // exact KEY="value" form are skipped.
        File(home, ".config/user-dirs.dirs").readLines().mapNotNull { line ->
            val m = Regex("""^XDG_([A-Z]+)_DIR="(.*)"$""").find(line.trim()) ?: return@mapNotNull null
            // Only the literal $HOME is expanded: XDG_DOWNLOAD_DIR="$HOME/Downloads" gives
            // DOWNLOAD to /home/u/Downloads. The key is the word between XDG_ and _DIR, hence
            // DOWNLOAD, not DOWNLOADS.
            m.groupValues[1] to m.groupValues[2].replace("\$HOME", home.path)
        }.toMap()
    }.getOrDefault(emptyMap())

    /** True for tool caches and checkouts ([BULKY]); a null name (a root) is never bulky. */
    fun isBulkyDir(name: String?): Boolean = name != null && name.lowercase() in BULKY

    /** Names the search does not enter: [EXCLUDED], bulky folders and, below the top level, hidden ones. */
    fun isSkippedName(name: String, depth: Int): Boolean {
        val lower = name.lowercase()
        // Exclusions and bulky names are skipped at every depth and in any case.
        if (lower in excludedLower || lower in BULKY) return true
        // Hidden names are entered at depth 0 and 1, so ".config" directly under a root is
        // searched, but not ".config" at depth 2 or more.
        return depth >= 2 && name.startsWith(".")
    }

    /** macOS keeps app containers under privacy protection; reading them raises a prompt. */
    fun isProtectedRoot(dir: Path): Boolean {
        // Never protected off macOS.
        if (!isMac) return false
        val library = File(home(), "Library").toPath()
        // Matches only the two folders directly under ~/Library, not anything deeper.
        return dir.parent == library && dir.fileName?.toString() in setOf("Containers", "Group Containers")
    }

    // ── index (filled by the disk scan) ────────────────────────────────────

    /** One folder of the index: its total bytes and files, the newest change and whether it is bulky. */
    data class Node(val path: Path, var sizeBytes: Long, var files: Int, var newest: Instant?, val bulky: Boolean)

    /**
     * The index under construction during one scan. A bulky, known or already listed folder is
     * one node; files below it are credited to it until the walk leaves it.
     */
    class Index internal constructor() {
        /**
         * Insertion order is the order commit writes the index lines in.
         */
        internal val nodes = LinkedHashMap<Path, Node>()
        /**
         * Set only by abort; commit checks it before writing anything.
         */
        internal var aborted = false
        /**
         * The node addFile credits directly while the walk is inside it; cleared by endUnindexed.
         */
        private var open: Node? = null

        /**
         * Checks only the excluded names; bulky folders are not skipped here.
         */
        fun shouldSkipFolderName(name: String): Boolean = name.lowercase() in excludedLower

        fun containsNode(dir: Path): Boolean = nodes.containsKey(dir)

        /**
         * Opens the node [root] for the walk entering [dir] ([depth] levels below it), adding
         * [size] bytes; files visited until [endUnindexed] are credited to it.
         */
        fun addNode(dir: Path, size: Long, root: Path, depth: Int, bulky: Boolean) {
            // Re-adding a root adds to the existing node, and the bulky flag set when the node was
            // first created stays.
            val node = nodes.getOrPut(root) { Node(root, 0, 0, null, bulky) }
            node.sizeBytes += size
            open = node
        }

        fun addFile(root: Path, size: Long, modified: Instant) {
            // Uses the open node when it is this root; otherwise finds or creates a non-bulky node
            // for root.
            val node = open?.takeIf { it.path == root } ?: nodes.getOrPut(root) { Node(root, 0, 0, null, false) }
            node.sizeBytes += size
            node.files++
            if (node.newest == null || modified.isAfter(node.newest)) node.newest = modified
        }

        /**
         * After this, addFile falls back to looking the node up by root.
         */
        fun endUnindexed() { open = null }

        /**
         * Clearing the nodes and setting the flag together make a later commit write nothing.
         */
        fun abort() { aborted = true; nodes.clear() }
    }

    fun openIndex(): Index = Index()

    /**
     * Indexes the [roots] outside the home directory (one node each) until [deadline]; true when
     * the deadline cut a walk short.
     */
    fun indexOutside(roots: List<String>, index: Index, deadline: Long): Boolean {
        // A mutable holder so the anonymous visitor below can set the flag.
        val timedOut = Ref.BooleanRef()
        for (r in roots) {
            // Absolute, so the node key is the same however the root was given.
            val root = File(r).toPath().toAbsolutePath()
            if (!Files.isDirectory(root)) continue
            // Creates the root's node up front; every file below it is credited to this one node.
            index.addNode(root, 0, root, 1, false)
            // No FOLLOW_LINKS, so linked folders are not followed; the depth is unbounded.
            Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption::class.java), Int.MAX_VALUE, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // The deadline is checked only on entering a directory, so the files of the
                    // current directory are still visited.
                    if (System.currentTimeMillis() > deadline) { timedOut.element = true; return FileVisitResult.TERMINATE }
                    // The root is never skipped by its own name.
                    if (attrs.isSymbolicLink || (dir != root && index.shouldSkipFolderName(dir.fileName.toString())))
                        return FileVisitResult.SKIP_SUBTREE
                    return FileVisitResult.CONTINUE
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (attrs.isRegularFile) index.addFile(root, attrs.size(), attrs.lastModifiedTime().toInstant())
                    return FileVisitResult.CONTINUE
                }

                // An unreadable entry is ignored, so one denied folder doesn't end the walk.
                override fun visitFileFailed(file: Path, exc: java.io.IOException?) = FileVisitResult.CONTINUE
            })
            // Closes the node even after a timeout. The remaining roots are then not walked at
            // all.
            index.endUnindexed()
            if (timedOut.element) break
        }
        return timedOut.element
    }

    /**
     * Writes the scan's result: the index file and the PC map (known and main folders, drives,
     * the folder tree of [tree]). The map is replaced atomically so readers never see half of it.
     */
    fun commit(index: Index, known: Map<String, String>, tree: List<HostDiskNode>, partial: Boolean) {
        // An aborted scan leaves the previous index and map in place.
        if (index.aborted) return
        val idx = indexFile()
        idx.parentFile.mkdirs()
        // One line per node, tab-separated; newest is epoch milliseconds, or 0 when the node has
        // no file, e.g. "/mnt/data\t0\t0\t0\tfalse".
        idx.writeText(index.nodes.values.joinToString("") { n ->
            "${n.path}\t${n.sizeBytes}\t${n.files}\t${n.newest?.toEpochMilli() ?: 0}\t${n.bulky}\n"
        })
        // Recursive conversion of the scan tree; null children become an empty list.
        fun folder(n: HostDiskNode): PcFolder = PcFolder(n.path, n.sizeBytes, n.children.orEmpty().map(::folder))
        // mainFolders holds only top-level tree entries of category documents or media. The index
        // file count is summed over all nodes.
        val map = PcMap(
            generatedAt = System.currentTimeMillis(),
            os = "${System.getProperty("os.name")} ${System.getProperty("os.version")}",
            home = home().path,
            knownFolders = known,
            mainFolders = tree.filter { it.category == "documents" || it.category == "media" }.map { it.path },
            drives = File.listRoots().map { PcDrive(it.path, it.totalSpace, it.usableSpace) },
            folders = tree.map(::folder),
            index = PcIndexInfo(idx.path, index.nodes.values.sumOf { it.files }, partial, EXCLUDED),
        )
        val file = mapFile()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(PcMap.serializer(), map))
        // With ATOMIC_MOVE, a file system that can't rename atomically throws rather than copying.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** The last committed PC map; null before the first disk scan finished. */
    fun loadMap(): PcMap? = runCatching { json.decodeFromString(PcMap.serializer(), mapFile().readText()) }.getOrNull()

    // ── search ─────────────────────────────────────────────────────────────

    /**
     * Records [file] when it matches [query]: a query with a path separator matches the end of
     * the path ([hitsByPath]), any other query the file name ([hitsByName]); at most [limit] in all.
     */
    fun addMatch(
        query: String,
        hitsByPath: LinkedHashMap<String, PcFileHit>,
        hitsByName: LinkedHashMap<String, PcFileHit>,
        limit: Int,
        file: File,
        source: String,
    ) {
        // The limit counts both maps together; once reached, further files are ignored.
        if (hitsByPath.size + hitsByName.size >= limit) return
        // Normalised so "Docs\report.pdf" and "docs/report.pdf" are the same query.
        val q = query.trim().replace('\\', '/').lowercase()
        if (q.isEmpty()) return
        // The key is the lowercased path, so one file met twice is kept once.
        val key = file.path.lowercase()
        fun hit() = PcFileHit(file.path, file.length(), Instant.ofEpochMilli(file.lastModified()).toString(), source)
        // "docs/report.pdf" matches ".../Docs/report.pdf" by the end of the path; "report" matches
        // any name containing it.
        if ('/' in q) {
            // putIfAbsent keeps the first hit, with the source of the root where it was first
            // seen.
            if (file.path.replace('\\', '/').lowercase().endsWith(q)) hitsByPath.putIfAbsent(key, hit())
        } else if (file.name.lowercase().contains(q)) {
            hitsByName.putIfAbsent(key, hit())
        }
    }

    /**
     * Files whose name (or path end) matches [query]: the known folders first, then the rest of
     * the home directory and the known folders outside it, newest first within each source.
     */
    fun searchFiles(query: String, limit: Int): List<PcFileHit> {
        // A blank query returns at once, without walking.
        if (query.isBlank()) return emptyList()
        // A single deadline for all roots: time spent on the known folders shortens the home walk.
        val deadline = System.currentTimeMillis() + SEARCH_BUDGET_MS
        val timedOut = Ref.BooleanRef()
        // One set shared by every root's walk.
        val visited = HashSet<String>()
        val byPath = LinkedHashMap<String, PcFileHit>()
        val byName = LinkedHashMap<String, PcFileHit>()
        val known = knownFolders()
        // Known folders outside home are still walked, tagged "known"; home comes last, tagged
        // "home".
        val roots = known.values.map { it to "known" } + (home().path to "home")
        for ((r, source) in roots) {
            // Stops before the next root once time is up or the limit is reached.
            if (timedOut.element || byPath.size + byName.size >= limit) break
            val root = File(r).toPath()
            if (!Files.isDirectory(root)) continue
            Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption::class.java), Int.MAX_VALUE,
                DedupingFileVisitor(deadline, timedOut, root, visited, source, query, byPath, byName, limit))
        }
        // Path hits come before name hits, then the stable sort puts known sources first, newest
        // first by comparing the ISO text from addMatch.
        return (byPath.values + byName.values).sortedWith(
            compareBy<PcFileHit> { if (it.source == "known") 0 else 1 }.thenByDescending { it.modified }
        )
    }

    /** The files named exactly [name] (case-insensitive). */
    data class Located(val entries: List<PcFileHit>)

    fun locateFile(name: String): Located {
        /**
         * Asks for up to 200 hits and keeps exact names only: "notes.txt" keeps NOTES.TXT but
         * drops old-notes.txt.
         */
        val hits = searchFiles(name, 200).filter { File(it.path).name.equals(name.trim(), ignoreCase = true) }
        return Located(hits)
    }

    /**
     * The plain-text answer of `soltemex-find`: an existing path as it is, else the matches (exact
     * names first), one `path<TAB>bytes<TAB>modified` line each; `NOT FOUND …` when there is none.
     */
    fun formatLocateResult(query: String): String {
        val q = query.trim()
        if (q.isEmpty()) return "NOT FOUND: empty query"
        val direct = File(q)
        // An existing absolute path is answered without searching; a directory reports 0 bytes.
        if (direct.isAbsolute && direct.exists()) {
            return "FOUND 1\n${direct.path}\t${if (direct.isFile) direct.length() else 0}\t${Instant.ofEpochMilli(direct.lastModified())}"
        }
        // At most 50 hits; the FOUND count is of these.
        val hits = searchFiles(q, 50)
        if (hits.isEmpty()) return "NOT FOUND: no file matching \"$q\" in the known folders or under ${home().path}"
        // The name part used for exact matching: "docs/a.txt" gives "a.txt".
        val name = q.replace('\\', '/').substringAfterLast('/')
        // partition keeps searchFiles' order within each group.
        val (exact, partial) = hits.partition { File(it.path).name.equals(name, ignoreCase = true) }
        return buildString {
            append("FOUND ${hits.size}")
            (exact + partial).forEach { append("\n${it.path}\t${it.sizeBytes}\t${it.modified}") }
        }
    }
}
