/*
 * Writes, reads and removes app folders under the user's home. install picks the page, writes
 * index.html and then app.json, and the other methods read those files back. Nothing is cached, so
 * every call sees the disk as it is now.
 */
package io.soltemex.server.routes

import io.soltemex.governor.SoltemexAppTemplateResolver
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The installed apps of [installRoutes]: one folder each under `~/.soltemex/data/wiiivapp/<id>`
 * holding the page (`index.html`) and its record (`app.json`: id, title, source, installedAt).
 * An app installed without html is the template of that id ([SoltemexAppTemplateResolver]); a
 * `my-` app brings its own page.
 */
internal object AppInstaller {

    private val json = Json { ignoreUnknownKeys = true }

    private fun root(): File = File(System.getProperty("user.home"), ".soltemex/data/wiiivapp")

    fun appDir(id: String): File = File(root(), id)

    /** Installs (or replaces) app [id]; the record written. */
    fun install(id: String, title: String, html: String?): JsonObject {
        // Given html is used as-is, even when empty. Only null falls back to the template, and a
        // missing template throws before any folder is made.
        val page = html ?: SoltemexAppTemplateResolver.loadTemplate(id)
            ?: throw IllegalArgumentException("no app template named $id")
        val dir = appDir(id)
        dir.mkdirs()
        File(dir, "index.html").writeText(page)
        val record = buildJsonObject {
            put("id", id)
            put("title", title)
            put("source", if (html == null) "template" else "own")
            put("installedAt", System.currentTimeMillis())
        }
        // The record is written after the page. A folder whose app.json is absent or unreadable
        // has no title and is left out of the list.
        File(dir, "app.json").writeText(record.toString())
        return record
    }

    fun uninstall(id: String) {
        appDir(id).deleteRecursively()
    }

    fun loadIndexHtml(id: String): String? = File(appDir(id), "index.html").takeIf { it.isFile }?.readText()

    /**
     * Any read or parse failure, or a top level that is not an object, gives null. Records without
     * a numeric installedAt sort last, as 0.
     */
    private fun record(dir: File): JsonObject? =
        runCatching { json.parseToJsonElement(File(dir, "app.json").readText()).jsonObject }.getOrNull()

    fun resolveTitle(id: String): String? =
        record(appDir(id))?.get("title")?.jsonPrimitive?.contentOrNull

    /** The records of every installed app, newest first. */
    fun listInstalledApps(): List<JsonObject> =
        root().listFiles { f -> f.isDirectory }.orEmpty().mapNotNull { record(it) }
            .sortedByDescending { it["installedAt"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L }
}
