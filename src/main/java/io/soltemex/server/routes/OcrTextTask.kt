/*
 * Holds one image path and passes it to OcrHost when invoked.
 */
package io.soltemex.server.routes

internal class OcrTextTask(private val path: String) {

    suspend operator fun invoke(): String =
        OcrHost.ocrImage(path)
}
