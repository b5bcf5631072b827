/*
 * Builds three scan roots under the user.home directory, each made absolute and normalized; it
 * doesn't check that they exist.
 */
package io.soltemex.server.routes

import java.io.File
import java.nio.file.Path

/** Default media scan roots under the user home. */
internal object DefaultMediaDirs : () -> List<Path> {
    override fun invoke(): List<Path> {
        val home = File(System.getProperty("user.home")).toPath()
        return listOf(
            home.resolve("Music/Music"),
            home.resolve("Music/iTunes"),
            home.resolve("Movies/TV")
        ).map { it.toAbsolutePath().normalize() }
    }
}
