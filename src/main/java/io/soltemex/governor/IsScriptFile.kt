/*
 * Classifies a path as a script when its file name ends in .py, .sh, .js or .rb; the check is
 * case-sensitive, so RUN.SH does not match.
 */
package io.soltemex.governor

import java.nio.file.Path

private fun isScriptFile(path: Path): Boolean {
    val n = path.fileName.toString()
    return n.endsWith(".py") || n.endsWith(".sh") || n.endsWith(".js") || n.endsWith(".rb")
}
