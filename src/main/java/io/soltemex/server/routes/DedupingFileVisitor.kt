/*
 * Collects query matches under root by passing each regular file to PcFileLocator.addMatch with
 * both hit maps, limit and driveLabel. All pruning happens on entering a directory. An expired
 * deadline ends the walk. Symlinked or special directories, skipped or protected ones below root,
 * and already visited paths skip their subtree. visited, the hit maps and timedOut all come from
 * the caller.
 */
package io.soltemex.server.routes

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.HashSet
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref

/**
 * Walks a root without following symlinks and stops once the deadline has passed.
 * Each directory is visited once, keyed by its lowercased path in [visited].
 */
class DedupingFileVisitor(
    private val deadline: Long,
    private val timedOut: Ref.BooleanRef,
    private val root: Path,
    private val visited: HashSet<String>,
    private val driveLabel: String,
    private val query: String,
    private val hitsByPath: LinkedHashMap<String, PcFileHit>,
    private val hitsByName: LinkedHashMap<String, PcFileHit>,
    private val limit: Int,
) : SimpleFileVisitor<Path>() {

    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        // The deadline is checked only here, so files of the directory being read are still
        // visited after it passes.
        if (System.currentTimeMillis() > deadline) {
            timedOut.element = true
            return FileVisitResult.TERMINATE
        }
        if (attrs.isOther || attrs.isSymbolicLink) {
            return FileVisitResult.SKIP_SUBTREE
        }
        if (dir != root) {
            val name = dir.fileName?.toString().orEmpty()
            if (PcFileLocator.isSkippedName(name, depth = 2)) return FileVisitResult.SKIP_SUBTREE
        }
        if (dir != root && PcFileLocator.isProtectedRoot(dir)) return FileVisitResult.SKIP_SUBTREE
        val key = dir.toString().lowercase()
        // Keys are lowercased, so C:\Data and c:\data count as one; add returns false on a repeat
        // and the subtree is skipped.
        if (!visited.add(key)) return FileVisitResult.SKIP_SUBTREE
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (attrs.isRegularFile) {
            PcFileLocator.addMatch(query, hitsByPath, hitsByName, limit, file.toFile(), driveLabel)
        }
        return FileVisitResult.CONTINUE
    }

    override fun visitFileFailed(file: Path, exc: IOException?): FileVisitResult =
        FileVisitResult.CONTINUE
}
