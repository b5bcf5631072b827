/*
 * Gives the path as the File was built, not made absolute.
 */
package io.soltemex.governor

import java.io.File

private val FilePathOf = { file: File -> file.path }
