package io.soltemex.server.terminal

/**
 * 터미널 출력 이력 관리
 *
 * 링 버퍼 방식으로 최근 터미널 출력을 보관하고,
 * LLM 컨텍스트에 전달할 수 있는 형태로 변환한다.
 */
class TerminalHistory(
    private val maxLines: Int = 500,
    private val maxContextChars: Int = 8000
) {
    private val buffer = ArrayDeque<String>()
    private var totalBytes: Long = 0

    /**
     * 터미널 출력 추가
     */
    @Synchronized
    fun append(output: String) {
        val lines = output.split('\n')
        for ((i, line) in lines.withIndex()) {
            if (i == 0 && buffer.isNotEmpty()) {
                // 첫 줄은 이전 줄에 이어붙임
                buffer[buffer.lastIndex] = buffer.last() + line
            } else {
                buffer.addLast(line)
            }
        }
        while (buffer.size > maxLines) {
            buffer.removeFirst()
        }
        totalBytes += output.length
    }

    /**
     * 최근 출력 가져오기 (ANSI 코드 제거)
     */
    @Synchronized
    fun recentLines(n: Int = 100): String {
        return buffer.takeLast(n).joinToString("\n")
            .stripAnsi()
            .takeLast(maxContextChars)
    }

    /**
     * 최근 출력 가져오기 (ANSI 제거 안 함 - 원본)
     */
    @Synchronized
    fun recentRaw(n: Int = 100): String {
        return buffer.takeLast(n).joinToString("\n")
    }

    /**
     * 현재 이력에 포함된 총 라인 수
     */
    @Synchronized
    fun lineCount(): Int = buffer.size

    /**
     * 지금까지 추가된 출력의 총 길이
     */
    fun totalBytes(): Long = totalBytes

    /**
     * 이력 초기화
     */
    @Synchronized
    fun clear() {
        buffer.clear()
        totalBytes = 0
    }

    private fun String.stripAnsi(): String =
        replace(Regex(""), "")
            .replace(Regex(""), "")
            .replace(Regex(""), "")
}
