package io.soltemex.governor.aia

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * AI Gallery — 공개 전시 시스템.
 *
 * 인덱스는 JSON 파일로 관리, HTML 은 파일로 저장.
 */
class AiaGallery(
    private val baseDir: Path
) {
    private val indexFile = baseDir.resolve("gallery-index.json")
    private val htmlDir = baseDir.resolve("html")
    private val json = Json { prettyPrint = false; ignoreUnknownKeys = true }

    init {
        // This also creates baseDir, where the index file is written.
        Files.createDirectories(htmlDir)
    }

    // ── 전시 ──

    /**
     * HTML 을 갤러리에 전시한다.
     *
     * @param id 전시 ID
     * @param title 제목
     * @param html HTML 콘텐츠
     * @param description 설명
     * @param type 콘텐츠 유형
     * @param tags 태그
     * @return 전시 엔트리
     */
    fun publish(
        id: String,
        title: String,
        html: String,
        description: String = "",
        type: String = "presentation",
        tags: List<String> = emptyList()
    ): GalleryEntry {
        val entry = GalleryEntry(
            id = id,
            title = title,
            description = description,
            type = type,
            tags = tags,
            published = true
        )

        // HTML 파일 저장
        val htmlFile = htmlFile(id) ?: throw IllegalArgumentException("Invalid gallery id: $id")
        htmlFile.toFile().writeText(html)

        // 인덱스 업데이트
        val entries = readIndex().toMutableList()
        // Republishing an existing id replaces its entry and moves it to the front, so ids stay
        // unique in the index.
        entries.removeAll { it.id == id }
        entries.add(0, entry) // 최신이 위로
        saveIndex(entries)

        return entry
    }

    /**
     * 전시를 취소한다.
     */
    fun unpublish(id: String): Boolean {
        val entries = loadIndex().toMutableList()
        val removed = entries.removeAll { it.id == id }
        if (removed) {
            saveIndex(entries)
        }
        // HTML 파일 삭제 (실패해도 무시)
        try {
            // Deletion runs even when no index entry was removed; the return value reflects only
            // the index.
            htmlFile(id)?.let { Files.deleteIfExists(it) }
        } catch (_: Exception) {
        }
        return removed
    }

    // ── 조회 ──

    /**
     * 전시 중인 목록 (페이지 단위).
     */
    fun list(limit: Int = 20, offset: Int = 0): List<GalleryEntry> {
        // offset and limit must not be negative, or drop/take throw.
        return loadIndex().filter { it.published }.drop(offset).take(limit)
    }

    /**
     * ID 로 전시 조회.
     */
    fun get(id: String): GalleryEntry? {
        return loadIndex().find { it.id == id && it.published }
    }

    /**
     * HTML 콘텐츠 조회.
     */
    fun getHtml(id: String): String? {
        val file = htmlFile(id) ?: return null
        return if (Files.exists(file)) file.toFile().readText() else null
    }

    /**
     * 전시 개수.
     */
    fun count(): Int = loadIndex().count { it.published }

    // ── Internal ──

    private fun htmlFile(id: String): Path? {
        val base = htmlDir.toAbsolutePath().normalize()
        val file = base.resolve("$id.html").normalize()
        // Normalizing before the prefix check keeps ids like "../gallery-index" from reaching
        // outside htmlDir; such ids, and one that resolves to htmlDir itself, yield null.
        return if (file.startsWith(base) && file != base) file else null
    }

    private fun loadIndex(): List<GalleryEntry> {
        return try {
            readIndex()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun readIndex(): List<GalleryEntry> {
        if (!Files.exists(indexFile)) return emptyList()
        return json.decodeFromString<List<GalleryEntry>>(indexFile.toFile().readText())
    }

    private fun saveIndex(entries: List<GalleryEntry>) {
        indexFile.toFile().writeText(json.encodeToString(ListSerializer(GalleryEntry.serializer()), entries))
    }
}
