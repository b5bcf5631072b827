/*
 * Strips directories and a trailing .kt: "a/b/C.kt" becomes "C".
 */
package io.soltemex.governor

private fun IntegrityAnalyzer.GeneratedFile.fileBaseName() = this.path.substringAfterLast("/").removeSuffix(".kt")
