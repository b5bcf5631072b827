package io.soltemex.server.routes

import java.io.File

/** Turns a `P<tab>path` line into the file it names. */
internal object PathLineToFile : (String) -> File {
    /**
     * Drops the two-character prefix; lines shorter than two throw
     * StringIndexOutOfBoundsException.
     */
    override fun invoke(l: String) = File(l.substring(2))
}
