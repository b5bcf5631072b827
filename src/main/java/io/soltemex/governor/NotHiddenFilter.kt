/*
 * Rejects any file whose name starts with a dot, treating it as hidden.
 */
package io.soltemex.governor

import java.io.File

private object NotHiddenFilter : Function1<File, Boolean> {
  override fun invoke(file: File): Boolean = !file.getName().startsWith(".")
}
