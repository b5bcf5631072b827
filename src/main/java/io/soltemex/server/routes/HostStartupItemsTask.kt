/*
 * Reads the host startup items on the IO dispatcher when invoked.
 */
package io.soltemex.server.routes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HostStartupItemsTask {

    suspend operator fun invoke(): List<HostStartupItem> = withContext(Dispatchers.IO) {
        HostStartupReader.listStartupItems()
    }
}
