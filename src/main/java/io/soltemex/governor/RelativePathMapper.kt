/*
 * Maps a file to its path relative to root; relativeTo throws when no relative path exists.
 */
package io.soltemex.governor

import java.io.File

private class RelativePathMapper(private val root: File) : Function1<File, String> {
  override fun invoke(file: File): String = file.relativeTo(root).getPath()
}
