/*
 * Accepts files whose path is not under root, compared by whole path elements.
 */
package io.soltemex.governor

import java.io.File

private class OutsideRootFilter(private val root: File) : Function1<File, Boolean> {
  override fun invoke(file: File): Boolean = !file.toPath().startsWith(root.toPath())
}
