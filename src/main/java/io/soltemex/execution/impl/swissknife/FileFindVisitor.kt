/*
 * Walks a file tree and appends a JSON entry for each file, and optionally each directory, that
 * passes the executor's type check, the glob and the exclude substrings. Each entry holds the
 * path, name, byte size, readable size, modification instant and a directory flag. The glob is
 * tried against both the path relative to basePath and the bare name. The caller owns the results
 * list and the running byte total, and both are updated in place. Collection stops at limit
 * entries.
 */
package io.soltemex.execution.impl.swissknife

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * FileFindVisitor — 파일/디렉토리 검색용 FileVisitor
 *
 * glob 패턴 매칭, 크기 합산, 수정 시간 수집.
 */
internal class FileFindVisitor(
    private val results: MutableList<JsonObject>,
    private val limit: Int,
    private val executor: SwissKnifeExecutor,
    private val typeFilter: String,
    private val basePath: Path,
    private val matcher: PathMatcher,
    private val excludePatterns: List<String>,
    private val totalSize: Ref.LongRef
) : SimpleFileVisitor<Path>() {

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        // The check runs before every add, here and for directories, so results never exceed
        // limit.
        if (results.size >= limit) return FileVisitResult.TERMINATE
        // 타입 필터
        if (!executor.matchesType(file, typeFilter)) return FileVisitResult.CONTINUE
        // glob 매칭
        val relative = basePath.relativize(file)
        // Either form may match. For example, relative "a/b.txt" fails "*.txt", but the name
        // "b.txt" passes.
        if (!matcher.matches(relative) && !matcher.matches(file.fileName)) return FileVisitResult.CONTINUE
        // 제외 패턴
        if (excludePatterns.any { file.toString().contains(it) }) return FileVisitResult.CONTINUE

        val size = attrs.size()
        // Only files feed the total, and directory entries add nothing.
        totalSize.element += size
        results.add(buildJsonObject {
            put("path", JsonPrimitive(file.toString()))
            put("name", JsonPrimitive(file.fileName.toString()))
            put("size", JsonPrimitive(size))
            put("sizeHuman", JsonPrimitive(executor.humanSize(size)))
            put("modified", JsonPrimitive(attrs.lastModifiedTime().toInstant().toString()))
            put("isDirectory", JsonPrimitive(attrs.isDirectory))
        })
        return FileVisitResult.CONTINUE
    }

    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (results.size >= limit) return FileVisitResult.TERMINATE
        // 제외 디렉토리
        if (excludePatterns.any { dir.fileName?.toString()?.contains(it) == true }) {
            return FileVisitResult.SKIP_SUBTREE
        }
        // type=directory 또는 any면 디렉토리 자체도 결과에 추가
        if (typeFilter == "directory" || typeFilter == "any") {
            val relative = basePath.relativize(dir)
            // The starting directory itself is never listed.
            if (dir != basePath && (matcher.matches(relative) || matcher.matches(dir.fileName))) {
                results.add(buildJsonObject {
                    put("path", JsonPrimitive(dir.toString()))
                    put("name", JsonPrimitive(dir.fileName.toString()))
                    // Directories are reported with size 0 and are left out of totalSize.
                    put("size", JsonPrimitive(0))
                    put("sizeHuman", JsonPrimitive("0 B"))
                    put("modified", JsonPrimitive(attrs.lastModifiedTime().toInstant().toString()))
                    put("isDirectory", JsonPrimitive(true))
                })
            }
        }
        return FileVisitResult.CONTINUE
    }

    override fun visitFileFailed(file: Path, exc: IOException?): FileVisitResult {
        return FileVisitResult.CONTINUE
    }
}
