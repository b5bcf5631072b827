package io.soltemex.util

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * PlatformUtil — OS 감지 + 크로스 플랫폼 셸/경로 유틸리티
 *
 * Windows 셸 탐색 우선순위:
 *   1. SOLTEMEX_SHELL_EXECUTABLE 환경변수
 *   2. JAR 디렉토리 기준 PortableGit/
 *   3. 일반 Git for Windows 설치 경로 (Program Files, LOCALAPPDATA, Scoop)
 *   4. PATH 에서 bash / sh
 */
object PlatformUtil {

    private val windows: Boolean by lazy {
        System.getProperty("os.name").lowercase().contains("windows")
    }

    /** 현재 실행 OS 가 Windows 인지 */
    fun isWindows(): Boolean = windows

    /**
     * 데스크톱 앱 모드인지 여부.
     */
    @Volatile
    var desktop: Boolean = false

    fun isDesktop(): Boolean = desktop

    /**
     * 셸 실행 파일 경로
     *
     * Non-Windows: "/bin/sh"
     * Windows: 환경변수 → PortableGit/ (JAR 기준) → 표준 Git 경로 → PATH 탐색 → "sh" fallback
     */
    val shellExecutable: String by lazy {
        if (!isWindows()) {
            "/bin/sh"
        } else {
            // Each lazy value runs its own search, so on Windows both can end up as the same
            // binary.
            resolveWindowsShell() ?: "sh"
        }
    }

    /**
     * Bash 실행 파일 경로
     *
     * Non-Windows: "/bin/bash"
     * Windows: shellExecutable 과 같은 탐색 → 못 찾으면 "sh" fallback
     */
    val bashExecutable: String by lazy {
        if (!isWindows()) {
            "/bin/bash"
        } else {
            resolveWindowsShell() ?: "sh"
        }
    }

    /**
     * Python 실행 명령어
     *
     * Non-Windows: "python3"
     * Windows: "python"
     */
    val pythonCommand: String by lazy {
        if (isWindows()) "python" else "python3"
    }

    /**
     * 임시 디렉토리 경로
     *
     * java.io.tmpdir 시스템 프로퍼티 사용 (크로스 플랫폼)
     */
    val tempDir: String by lazy {
        System.getProperty("java.io.tmpdir")
    }

    // ─── Windows Shell Discovery ───

    private fun resolveWindowsShell(): String? {
        // 1. 환경변수
        System.getenv("SOLTEMEX_SHELL_EXECUTABLE")
            ?.takeIf { it.isNotBlank() && File(it).exists() }
            ?.let { return it }

        // 2. JAR 디렉토리 기준 PortableGit/
        try {
            // The code source location is the JAR itself, so its parent is the folder beside it. A
            // null code source or a non-file URI throws, and the catch falls through to step 3.
            val jarFile = File(
                PlatformUtil::class.java.protectionDomain.codeSource.location.toURI()
            )
            val portableGit = jarFile.parentFile?.resolve("PortableGit")
            if (portableGit != null && portableGit.isDirectory) {
                // usr/bin/bash.exe → usr/bin/sh.exe → bin/bash.exe → bin/sh.exe
                for (binDir in listOf("usr/bin", "bin")) {
                    for (shell in listOf("bash.exe", "sh.exe")) {
                        val candidate = portableGit.resolve(binDir).resolve(shell)
                        if (candidate.exists()) return candidate.absolutePath
                    }
                }
            }
        } catch (_: Exception) {}

        // 3. 표준 Git for Windows 설치 경로
        //    Program Files/Git/, LOCALAPPDATA/Programs/Git/, USERPROFILE/scoop/apps/git/current/
        val programFiles = System.getenv("PROGRAMFILES") ?: "C:\\Program Files"
        val programFilesX86 = System.getenv("ProgramFiles(x86)") ?: "C:\\Program Files (x86)"
        // An empty value drops its candidates through filterNotNull instead of building a path
        // relative to the current directory.
        val localAppData = System.getenv("LOCALAPPDATA") ?: ""
        val userProfile = System.getenv("USERPROFILE") ?: ""

        // The shell loop is outermost, so bash.exe in any install location wins over sh.exe
        // anywhere. Inside PortableGit the directory loop is outermost instead.
        for (shell in listOf("bash.exe", "sh.exe")) {
            for (binDir in listOf("bin", "usr\\bin")) {
                val candidates = listOf(
                    "$programFiles\\Git\\$binDir\\$shell",
                    "$programFilesX86\\Git\\$binDir\\$shell",
                    if (localAppData.isNotBlank()) "$localAppData\\Programs\\Git\\$binDir\\$shell" else null,
                    if (userProfile.isNotBlank()) "$userProfile\\scoop\\apps\\git\\current\\$binDir\\$shell" else null,
                )
                for (path in candidates.filterNotNull()) {
                    if (File(path).exists()) return path
                }
            }
        }

        // 4. PATH 탐색
        for (cmd in listOf("bash", "sh")) {
            try {
                val p = ProcessBuilder(cmd, "--version")
                    .redirectErrorStream(true)
                    .start()
                // waitFor returns false on timeout, so exitValue is only read once the process has
                // exited. A timeout counts as not found.
                if (p.waitFor(3, TimeUnit.SECONDS) && p.exitValue() == 0) {
                    // Returns the bare command name, which is resolved through PATH again when it
                    // runs.
                    return cmd
                }
            } catch (_: Exception) {}
        }

        // Callers fall back to "sh" from PATH.
        return null
    }

    // ─── Path Helpers ───

    /**
     * 시스템 임시 디렉토리 아래 경로 생성
     *
     * @param children 하위 경로 요소들
     * @return 절대 경로 문자열
     */
    fun tempPath(vararg children: String): String {
        var path = File(tempDir)
        for (child in children) {
            path = File(path, child)
        }
        // With no children this returns tempDir itself. tempPath("a", "b") gives <tmpdir>/a/b.
        return path.absolutePath
    }
}
