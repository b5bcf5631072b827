/*
 * True only for existing directories; plain files and missing paths give false.
 */
package io.soltemex.governor

import java.io.File

private val DirectoryCheck = { file: File -> file.isDirectory }
