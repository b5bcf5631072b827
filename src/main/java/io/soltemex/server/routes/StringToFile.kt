/*
 * Wraps a path string in a File without touching the file system.
 */
package io.soltemex.server.routes

import java.io.File

internal object StringToFile : (String) -> File {
    override fun invoke(p: String) = File(p)
}
