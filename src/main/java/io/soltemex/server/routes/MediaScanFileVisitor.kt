/*
 * Writes every regular file under root to the IndexWriter with isMediaRoot = true. Directories are
 * pruned on entry. An expired deadline sets timedOut and ends the walk. Symlinked, special,
 * skipped-name and protected directories below root lose their subtree. No visited set is kept.
 */
package io.soltemex.server.routes

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Ref

/**
 * Walks media roots, skipping symlinks, special files, skipped names and protected
 * directories, and stops once the deadline has passed.
 */
class MediaScanFileVisitor(
    private val deadline: Long,
    private val timedOut: Ref.BooleanRef,
    private val root: Path,
    private val writer: PcFileLocator.IndexWriter,
) : SimpleFileVisitor<Path>() {

    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (System.currentTimeMillis() > deadline) {
            timedOut.element = true
            return FileVisitResult.TERMINATE
        }
        if (attrs.isOther || attrs.isSymbolicLink) {
            return FileVisitResult.SKIP_SUBTREE
        }
        // root is exempt from the name and protected checks, so a root with a skipped name is
        // still walked.
        if (dir != root) {
            val name = dir.fileName?.toString().orEmpty()
            if (PcFileLocator.isSkippedName(name, depth = 2)) return FileVisitResult.SKIP_SUBTREE
        }
        if (dir != root && PcFileLocator.isProtectedRoot(dir)) return FileVisitResult.SKIP_SUBTREE
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (attrs.isRegularFile) {
            writer.writeEntry(file, attrs, isMediaRoot = true)
        }
        return FileVisitResult.CONTINUE
    }

    /**
     * Unreadable entries are ignored and the walk continues.
     */
    override fun visitFileFailed(file: Path, exc: IOException?): FileVisitResult = FileVisitResult.CONTINUE
}
