/*
 * True only for a path that exists and is a normal file.
 */
package io.soltemex.server.routes

import java.io.File

internal object IsFileFilter : (File) -> Boolean {
    override fun invoke(f: File) = f.isFile
}
