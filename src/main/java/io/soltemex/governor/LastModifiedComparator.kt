package io.soltemex.governor

import java.nio.file.Files
import java.nio.file.Path

/**
 * Compares two paths by their last modification time (ascending).
 */
internal object LastModifiedComparator : Comparator<Path> {
    /**
     * Each comparison reads file metadata, and Files.getLastModifiedTime throws an IOException if
     * a path no longer exists.
     */
    override fun compare(o1: Path, o2: Path): Int =
        compareValues(
            Files.getLastModifiedTime(o1).toMillis(),
            Files.getLastModifiedTime(o2).toMillis()
        )
}
