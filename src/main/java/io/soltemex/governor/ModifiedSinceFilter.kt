/*
 * Accepts only regular files last modified at or after sinceMillis.
 */
package io.soltemex.governor

import java.io.File

private class ModifiedSinceFilter(private val sinceMillis: Long) : Function1<File, Boolean> {
  override fun invoke(p1: File): Boolean = p1.isFile() && p1.lastModified() >= sinceMillis
}
