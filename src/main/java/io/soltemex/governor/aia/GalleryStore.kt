/*
 * Keeps gallery entries as a JSON list in an index file under baseDir, and stores each entry's
 * HTML in its own file in the html subdirectory. Writes load the whole list, change it and rewrite
 * the file. Reads reload it on every call, and every HTML path goes through htmlFile.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path

/**
 * 갤러리 저장소 — JSON 파일 기반.
 *
 * 레이아웃:
 *   gallery-index.json   — 엔트리 메타
 *   html/{id}.html       — HTML 본문
 */
class GalleryStore(private val baseDir: Path) {

    private val indexFile = baseDir.resolve("gallery-index.json")
    private val htmlDir = baseDir.resolve("html")

    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    init {
        Files.createDirectories(htmlDir)
    }

    /**
     * Writes the HTML first, then drops any entry with the same id and inserts the new one at
     * position 0, so lists come back newest first.
     */
    fun addEntry(
        id: String,
        title: String,
        html: String,
        summary: String = "",
        type: String = "presentation",
        tags: List<String> = emptyList(),
        ownerId: String? = null,
    ): GalleryEntry {
        val entry = GalleryEntry(
            id = id,
            title = title,
            description = summary,
            type = type,
            tags = tags,
            published = true,
            ownerId = ownerId,
        )
        (htmlFile(id) ?: throw IllegalArgumentException("Invalid gallery id: $id")).toFile().writeText(html)
        val entries = loadEntriesForUpdate().toMutableList()
        entries.removeAll { it.id == id }
        entries.add(0, entry)
        saveEntries(entries)
        return entry
    }

    fun removeEntry(id: String): Boolean {
        val entries = loadEntriesForUpdate().toMutableList()
        val removed = entries.removeAll { it.id == id }
        if (removed) saveEntries(entries)
        // Runs even when no index entry matched, and delete errors are ignored, so the return
        // value reflects only the index.
        try { htmlFile(id)?.let { Files.deleteIfExists(it) } } catch (_: Exception) {}
        return removed
    }

    fun getPublishedEntries(limit: Int = 20, offset: Int = 0): List<GalleryEntry> {
        // Filters before paging; for example, offset 20 with limit 20 gives published entries 21
        // to 40.
        return loadEntries().filter { it.published }.drop(offset).take(limit)
    }

    fun findPublishedEntry(id: String): GalleryEntry? {
        return loadEntries().find { it.id == id && it.published }
    }

    fun readHtml(id: String): String? {
        val path = htmlFile(id) ?: return null
        return if (Files.exists(path)) path.toFile().readText() else null
    }

    fun countPublished(): Int = loadEntries().count { it.published }

    /**
     * Returns null for ids that escape htmlDir; for example, id "../x" normalizes to
     * baseDir/x.html and is rejected.
     */
    private fun htmlFile(id: String): Path? {
        val base = htmlDir.toAbsolutePath().normalize()
        val file = base.resolve("$id.html").normalize()
        return if (file.startsWith(base) && file != base) file else null
    }

    /**
     * Read-only callers treat a malformed index as empty.
     */
    private fun loadEntries(): List<GalleryEntry> {
        if (!Files.exists(indexFile)) return emptyList()
        return try {
            json.decodeFromString<List<GalleryEntry>>(indexFile.toFile().readText())
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Unlike loadEntries, parse errors propagate here, so a write never overwrites an index it
     * could not read.
     */
    private fun loadEntriesForUpdate(): List<GalleryEntry> {
        if (!Files.exists(indexFile)) return emptyList()
        return json.decodeFromString<List<GalleryEntry>>(indexFile.toFile().readText())
    }

    private fun saveEntries(entries: List<GalleryEntry>) {
        indexFile.toFile().writeText(json.encodeToString(ListSerializer(GalleryEntry.serializer()), entries))
    }
}
