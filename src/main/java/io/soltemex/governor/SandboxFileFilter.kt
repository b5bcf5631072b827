package io.soltemex.governor

import java.io.File

/**
 * Only the file name is checked, not the path: any name starting with ".soltemex-" is excluded.
 */
object SandboxFileFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean = !file.name.startsWith(".soltemex-")
}
