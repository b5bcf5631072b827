package io.soltemex.server.registry

import io.soltemex.server.config.isDesktop
import java.io.File

/**
 * On Desktop, persists a "user has enabled autostart" flag in
 * `~/.soltemex/data/autostart-wanted`.
 */
internal object AutostartFlagWriter : () -> Unit {
    override fun invoke() = writeAutostartFlag()

    private fun writeAutostartFlag() {
        if (!isDesktop()) return
        val flag = File(System.getProperty("user.home"), ".soltemex/data/autostart-wanted")
        // Missing parent directories are created first; an existing flag file is overwritten with
        // "1".
        flag.parentFile.mkdirs()
        flag.writeText("1")
    }
}
