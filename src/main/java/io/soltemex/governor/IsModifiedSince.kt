/*
 * Builds a path filter that accepts files whose last-modified time in epoch milliseconds is equal
 * to or later than since.
 */
package io.soltemex.governor

import java.nio.file.Files
import java.nio.file.Path

private fun isModifiedSince(since: Long): (Path) -> Boolean =
    { p -> Files.getLastModifiedTime(p).toMillis() >= since }
