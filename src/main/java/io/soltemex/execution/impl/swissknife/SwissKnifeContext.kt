package io.soltemex.execution.impl.swissknife

import java.nio.file.Files
import java.nio.file.Path

/**
 * SwissKnife실행 컨텍스트
 *
 * Session별로 독립적인 실행 환경을 제공합니다.
 * - workingDir: 현재 작업 디렉토리
 * - env: 환경 변수 맵
 * - lastExitCode: 마지막 명령어의 종료 코드
 * - sandboxRoot: 샌드박스 루트 경로 (null = 제한 없음)
 * - maxDiskBytes: 디스크 quota (바이트, 0 = 무제한)
 */
class SwissKnifeContext(
    var workingDir: Path = Path.of(System.getProperty("user.home")),
    val env: MutableMap<String, String> = mutableMapOf(),
    var lastExitCode: Int = 0,
    val sandboxRoot: Path? = null,
    val maxDiskBytes: Long = 1_073_741_824L,  // 1GB default
    var lastDocxPath: String? = null,  // 최신 DOCX 파일 경로
    val docxAutoReadInvoked: MutableSet<String> = mutableSetOf(),  // auto-read가 실행된 DOCX 경로
    var docxExpandRetryCount: Int = 0,  // 템플릿 잔존 자동 확장 재시도 횟수
) {
    init {
        // sandboxRoot가 있으면 초기 workingDir을 sandboxRoot로 강제
        if (sandboxRoot != null) {
            // Any workingDir passed in is replaced, so the context always starts inside the
            // sandbox.
            workingDir = sandboxRoot
        }
    }

    /**
     * working directory를 문자열로 반환
     */
    fun workingDirStr(): String = workingDir.toString()

    /**
     * 경로 해석 (상대경로 → 절대경로)
     */
    fun resolvePath(path: String): Path {
        val p = Path.of(path)
        // Absolute paths skip workingDir but are still checked against the sandbox.
        val resolved = if (p.isAbsolute) p else workingDir.resolve(p)
        // Normalizing first removes ".." segments, so they cannot climb out past the prefix check
        // below.
        val normalized = resolved.normalize()

        // Sandbox enforcement
        if (sandboxRoot != null) {
            val str = sandboxRoot.toAbsolutePath().normalize()
            val normStr = normalized.toAbsolutePath().normalize()
            // Path.startsWith compares whole name elements, so a root "box" does not accept a
            // sibling "box2".
            if (!normStr.startsWith(str)) {
                throw SandboxEscapeException(
                    "Path escapes sandbox: $path → $normStr (sandbox: $str)"
                )
            }
        }

        return normalized
    }

    /**
     * 경로가 sandbox 안에 있는지 확인 (exception 없이)
     */
    fun isPathInSandbox(path: Path): Boolean {
        if (sandboxRoot == null) return true
        val str = sandboxRoot.toAbsolutePath().normalize()
        // A relative path is made absolute against the process directory, not workingDir.
        val normStr = path.toAbsolutePath().normalize()
        return normStr.startsWith(str)
    }

    /**
     * sandbox 디렉토리의 현재 디스크 사용량 (바이트)
     */
    fun diskUsage(): Long {
        if (sandboxRoot == null) return 0L
        val root = sandboxRoot
        if (!Files.exists(root)) return 0L

        return try {
            // Every call walks the whole tree. A missing root or any I/O failure reports 0 bytes.
            Files.walk(root)
                .filter { Files.isRegularFile(it) }
                .mapToLong { Files.size(it) }
                .sum()
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * quota 초과 여부 확인
     */
    fun isQuotaExceeded(additionalBytes: Long = 0): Boolean {
        // Zero or negative maxDiskBytes means unlimited. With 1,073,741,824 allowed and
        // 1,073,741,000 used, adding 1,000 bytes exceeds it, while landing exactly on the limit
        // does not.
        if (sandboxRoot == null || maxDiskBytes <= 0) return false
        return diskUsage() + additionalBytes > maxDiskBytes
    }

    /**
     * 컨텍스트 리소스 정리
     */
    fun cleanup() {
        // 현재는 별도 리소스 해제 불필요
    }
}
