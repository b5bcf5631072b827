package io.soltemex.execution.impl

import java.io.File
import java.io.InputStream

/**
 * OutputStreamer — InputStream → File 스트리밍 유틸리티
 */
object OutputStreamer {

    private const val BUFFER_SIZE = 8192

    /** 요약에 포함할 기본 줄 수 */
    private const val DEFAULT_SUMMARY_LINES = 50

    /** 크기 임계값 (100KB) */
    const val FILE_THRESHOLD = 100_000

    /** 디스크 저장 최대 크기 (10GB). 초과 시 잘림. */
    const val MAX_FILE_SIZE = 10L * 1024 * 1024 * 1024

    data class StreamResult(
        val file: File,
        val totalBytes: Long,
        val summary: String,
        val truncatedByLimit: Boolean = false
    )

    /**
     * InputStream을 파일로 스트리밍
     *
     * @param input 소스 스트림 (프로세스 stdout/stderr 등)
     * @param outputFile 저장 대상 파일
     * @param maxBytes 최대 저장 바이트 (기본: [MAX_FILE_SIZE]). 초과 시 스트림 중단.
     * @param onChunk 각 청크 콜백 (텍스트 감지 시에만 디코딩). null이면 콜백 없음.
     * @return StreamResult (파일, 총 바이트, 요약, 크기 제한 여부)
     */
    fun streamToFile(
        input: InputStream,
        outputFile: File,
        maxBytes: Long = MAX_FILE_SIZE,
        onChunk: ((String) -> Unit)? = null
    ): StreamResult {
        outputFile.parentFile?.mkdirs()

        var totalBytes = 0L
        var truncatedByLimit = false
        var detectedAsText = onChunk != null // 콜백 없으면 텍스트 감지 생략
        val out = outputFile.outputStream().buffered(BUFFER_SIZE)
        out.use { output ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val bytesRead = input.read(buffer)
                if (bytesRead == -1) break
                // Clamps the last write so the file never exceeds maxBytes. For example, with
                // maxBytes 10000, totalBytes 8192 and 8192 bytes read, only 1808 are written.
                val allowed = minOf(bytesRead.toLong(), maxBytes - totalBytes).toInt()
                // This can only hold on the first read, when maxBytes is zero or negative, because
                // the check at the end of the loop stops once the limit is reached.
                if (allowed <= 0) {
                    truncatedByLimit = true
                    break
                }
                output.write(buffer, 0, allowed)
                totalBytes += allowed

                // 텍스트 감지: 첫 8KB에서 null byte 확인
                if (detectedAsText && totalBytes <= BUFFER_SIZE) {
                    for (i in 0 until allowed) {
                        if (buffer[i].toInt() == 0) {
                            detectedAsText = false
                            break
                        }
                    }
                }

                // 텍스트 콜백
                if (detectedAsText && onChunk != null) {
                    // A throwing callback must not stop the copy, so its exceptions are swallowed.
                    try {
                        onChunk(String(buffer, 0, allowed, Charsets.UTF_8))
                    } catch (_: Exception) {
                        // 콜백 예외는 무시
                    }
                }

                // Reaching maxBytes exactly counts as truncated, and the input is not read
                // further.
                if (totalBytes >= maxBytes) {
                    truncatedByLimit = true
                    break
                }
            }
        }

        /**
         * Runs after use has closed the stream, so the file on disk holds every written byte.
         */
        val summary = summarize(outputFile, totalBytes, truncatedByLimit)
        return StreamResult(outputFile, totalBytes, summary, truncatedByLimit)
    }

    /**
     * 파일 요약 생성
     *
     * - 텍스트: head N줄 + tail N줄 + 생략 정보
     * - 바이너리: "바이너리 출력, {size}"
     * - 크기 제한 잘림: 요약 + "잘림" 명시
     */
    fun summarize(
        file: File,
        totalBytes: Long = file.length(),
        truncated: Boolean = false,
        headLines: Int = DEFAULT_SUMMARY_LINES,
        tailLines: Int = DEFAULT_SUMMARY_LINES
    ): String {
        if (!file.exists() || totalBytes == 0L) return "(빈 출력)"

        // 바이너리 감지
        if (isBinary(file)) {
            return "(바이너리 출력, ${formatSize(totalBytes)}${if (truncated) ", 잘림" else ""})"
        }

        val lines = file.useLines { seq -> seq.toList() }
        val totalLines = lines.size
        val result = mutableListOf<String>()

        // With 50 and 50, a 150-line file keeps 50 head lines, then "50줄 생략, 전체 150줄", then 50
        // tail lines.
        if (totalLines <= headLines + tailLines) {
            result.addAll(lines)
        } else {
            result.addAll(lines.take(headLines))
            result.add("... (${totalLines - headLines - tailLines}줄 생략, 전체 ${totalLines}줄)")
            result.addAll(lines.takeLast(tailLines))
        }

        val summary = result.joinToString("\n")
        return if (truncated) {
            "$summary\n(전체 ${formatSize(totalBytes)}, 최대 크기 제한으로 잘림)"
        } else {
            summary
        }
    }

    /**
     * 파일이 바이너리인지 감지 (앞 8KB 중 null byte 존재 여부)
     */
    private fun isBinary(file: File): Boolean {
        return file.inputStream().use { input ->
            val sampleSize = minOf(BUFFER_SIZE.toLong(), file.length()).toInt()
            val buffer = ByteArray(sampleSize)
            val read = input.read(buffer)
            if (read <= 0) return@use false
            (0 until read).any { buffer[it].toInt() == 0 }
        }
    }

    fun formatSizePublic(bytes: Long): String = formatSize(bytes)

    /**
     * Division truncates, so 1536 bytes shows as "1KB". Only GB keeps one decimal.
     */
    private fun formatSize(bytes: Long): String {
        return when {
            bytes < 1024 -> "${bytes}B"
            bytes < 1024 * 1024 -> "${bytes / 1024}KB"
            bytes < 1024L * 1024 * 1024 -> "${bytes / (1024 * 1024)}MB"
            else -> "${"%.1f".format(bytes / (1024.0 * 1024 * 1024))}GB"
        }
    }
}
