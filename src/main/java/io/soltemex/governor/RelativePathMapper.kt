package io.soltemex.governor

import java.io.File

private class RelativePathMapper(private val root: File) : Function1<File, String> {
  /**
   * relativeTo throws if no relative path exists, for example across different roots.
   */
  override fun invoke(p1: File): String = p1.relativeTo(root).getPath()
}
