/*
 * Walks a file tree, reads each regular file whose name fits the glob line by line, and appends
 * one JSON object per regex hit to the caller's matches list. The caller owns every collection and
 * counter here, and they are changed in place: matches, the filesSearched count and matchedFiles,
 * which holds the distinct paths with at least one hit. The walk ends once matches reaches
 * maxMatches or maxFiles files have been read. Directories with common tool or dependency names
 * are skipped whole, and files that fail to read are passed over silently.
 */
package io.soltemex.execution.impl.swissknife

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * ContentSearchVisitor — 콘텐츠 검색 FileVisitor
 *
 * 매칭된 라인을 묶어서 `{ file, line, content, before, after }` 구조로 반환.
 */
internal class ContentSearchVisitor(
    private val matches: MutableList<JsonObject>,
    private val maxMatches: Int,
    private val filesSearched: Ref.IntRef,
    private val maxFiles: Int,
    private val globMatcher: PathMatcher,
    private val regex: Regex,
    private val matchedFiles: MutableSet<String>,
    private val contextLines: Int
) : SimpleFileVisitor<Path>() {

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        // Checked before every file, so TERMINATE here ends the whole walk.
        if (matches.size >= maxMatches || filesSearched.element >= maxFiles) return FileVisitResult.TERMINATE
        if (!Files.isRegularFile(file)) return FileVisitResult.CONTINUE

        // glob 매칭
        if (!globMatcher.matches(file.fileName)) return FileVisitResult.CONTINUE
        // 크기 제한 — 파일당 10MB
        if (attrs.size() > 10 * 1024 * 1024) return FileVisitResult.CONTINUE

        // Counted before reading, so a file that then fails to read still uses up one of the
        // maxFiles slots.
        filesSearched.element++
        try {
            // Decodes as UTF-8. A malformed or binary file throws and falls into the catch below,
            // so matches found in it before the failure are not kept.
            val lines = Files.readAllLines(file)
            // The return inside this inline lambda leaves visitFile itself. Reaching maxMatches
            // mid-file therefore stops reading that file, and the next file's check ends the walk.
            lines.forEachIndexed { index, line ->
                if (matches.size >= maxMatches) return FileVisitResult.CONTINUE
                if (regex.containsMatchIn(line)) {
                    matchedFiles.add(file.toString())
                    // 매칭된 라인 + 전후 컨텍스트를 하나의 unit으로 구성
                    val before = if (contextLines > 0) {
                        // Takes up to contextLines lines before the hit, clipped at the top. With
                        // contextLines 3 and a hit at index 1, this yields index 0 only.
                        JsonArray(lines.subList(max(0, index - contextLines), index).map { JsonPrimitive(it) })
                    } else JsonArray(emptyList())
                    val after = if (contextLines > 0) {
                        // Clipped at the end the same way, so a hit on the last line gets an empty
                        // array.
                        JsonArray(lines.subList(index + 1, minOf(lines.size, index + 1 + contextLines)).map { JsonPrimitive(it) })
                    } else JsonArray(emptyList())

                    matches.add(buildJsonObject {
                        put("file", JsonPrimitive(file.toString()))
                        put("line", JsonPrimitive(index + 1))
                        put("content", JsonPrimitive(line))
                        // With no context requested, the keys are left out instead of being sent
                        // as empty arrays.
                        if (contextLines > 0) {
                            put("before", before)
                            put("after", after)
                        }
                    })
                }
            }
        } catch (e: Exception) {
            // 읽을 수 없는 파일 — 바이너리 등 → skip
        }
        return FileVisitResult.CONTINUE
    }

    override fun visitFileFailed(file: Path, exc: IOException?): FileVisitResult {
        return FileVisitResult.CONTINUE
    }

    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        val name = dir.fileName?.toString() ?: ""
        if (name in listOf(".git", "node_modules", ".gradle", "build", "target", "__pycache__")) {
            return FileVisitResult.SKIP_SUBTREE
        }
        return FileVisitResult.CONTINUE
    }
}
