package io.soltemex.mcp

import java.io.File

/**
 * LocalMcpClient — Command Resolver
 *
 * `npx`/`uvx` 같은 런처를 **절대 경로**로 해석하고, 런처가 자식을 띄울 때 필요한
 * 도구 디렉터리를 함께 돌려준다.
 *
 * 해석 우선순위(런처를 찾을 수 있는 곳):
 *   1. 번들 런타임 디렉터리 (앱 JAR 옆의 node / uv / python-embed, 또는 그 bin)
 *   2. 현재 프로세스 PATH
 *   3. 흔한 설치 위치 (Homebrew·Volta·.local/bin 등)
 */
object CommandResolver2 {

    /**
     * An unknown os.name is treated as POSIX.
     */
    private val isWindows = (System.getProperty("os.name") ?: "")
        .lowercase().contains("win")

    /** node 런처 계열 — 번들 node 디렉터리에서 찾는다. */
    private val nodeCommands = setOf("node", "npx", "npm")

    /** uv 도구 계열 — 번들 uv 디렉터리에서 찾는다. */
    private val uvCommands = setOf("uv", "uvx")

    /** python 계열 — 시스템 Python 또는 번들 Python(python-embed)을 찾는다. */
    private val pythonCommands = setOf("python", "python3")

    /**
     * 해석 결과.
     *
     * command는 실행할 명령(절대 경로), pathDirs는 런처가 쓰는 도구 디렉터리 목록.
     */
    data class Resolved(
        val command: List<String>,
        val pathDirs: List<String>
    )

    /** 번들 런타임 디렉터리. 앱 JAR 옆에 없으면 null. */
    private fun bundledRuntime(name: String): File? {
        return try {
            // A missing code source means no bundle; if classes load from a directory, its parent
            // is used as appDir.
            val loc = CommandResolver2::class.java.protectionDomain?.codeSource?.location ?: return null
            val jar = File(loc.toURI())
            val appDir = jar.parentFile ?: return null
            val runtime = appDir.resolve(name)
            if (runtime.isDirectory) runtime else null
        } catch (_: Exception) {
            null
        }
    }

    /** 흔한 설치 위치 (PATH에 없는 경우의 폴백). */
    private fun commonDirs(): List<String> {
        val home = System.getProperty("user.home") ?: ""
        return if (isWindows) {
            listOfNotNull(
                System.getenv("ProgramFiles")?.let { "$it\\nodejs" },
                System.getenv("APPDATA")?.let { "$it\\npm" },
                System.getenv("LOCALAPPDATA")?.let { "$it\\Programs\\nodejs" },
                "$home\\.local\\bin",
                "$home\\.cargo\\bin",
                "$home\\scoop\\shims",
                "$home\\AppData\\Local\\Volta\\bin"
            )
        } else {
            listOf(
                "/opt/homebrew/bin",
                "/usr/local/bin",
                "$home/.volta/bin",
                "$home/.local/bin",
                "$home/.cargo/bin",
                "/usr/bin",
                "/bin"
            )
        }
    }

    /** 현재 PATH + 흔한 위치, 중복 제거 순서 보존. */
    private fun searchDirs(): List<String> {
        // An unset PATH splits to one empty entry, removed by the blank filter.
        val current = (System.getenv("PATH") ?: "")
            .split(File.pathSeparator)
        // PATH entries come first; distinct keeps the first occurrence, so a common dir already on
        // PATH keeps its PATH position.
        return (current + commonDirs())
            .filter { it.isNotBlank() }
            .distinct()
    }

    /** Windows에서 확장자 없는 이름 → PATHEXT 확장. POSIX는 [name] 그대로. */
    private fun candidates(name: String): List<String> {
        if (!isWindows) return listOf(name)
        // A name like "python3.11" is also taken as already having an extension and is tried
        // unchanged.
        if (name.contains('.')) return listOf(name) // 이미 확장자 있음
        val pathExt = System.getenv("PATHEXT") ?: ".COM;.EXE;.BAT;.CMD"
        // Order follows PATHEXT, e.g. "npx" with the default gives npx.com, npx.exe, npx.bat,
        // npx.cmd.
        return pathExt.split(';').filter { it.isNotBlank() }
            .map { name + it.lowercase() }
    }

    /** name을 dirs에서 찾아 절대 경로를 돌려준다. 실행 가능한 파일이어야 한다. */
    private fun findExecutable(name: String, dirs: List<String>): File? {
        // Directory order is the outer loop, so an earlier directory wins even if a later one
        // holds a better extension match.
        for (dir in dirs) {
            for (cand in candidates(name)) {
                val f = File(dir, cand)
                // On Windows only file existence counts, because PATHEXT already limits the
                // candidates to runnable extensions.
                if (f.isFile && (isWindows || f.canExecute())) return f
            }
        }
        return null
    }

    /** 번들 node 디렉터리(또는 그 bin) → 검색 디렉터리 순으로 node를 찾는다. */
    private fun findNode(): File? {
        val bundled = bundledRuntime("node")
        if (bundled != null) {
            val binDir = bundled.resolve("bin")
            val hit = findExecutable("node",
                listOf(bundled.path, binDir.path))
            if (hit != null) return hit
        }
        return findExecutable("node", searchDirs())
    }

    /** 번들 uv 디렉터리(또는 그 bin) → 검색 디렉터리 순으로 uv 도구를 찾는다. */
    private fun findUvTool(tool: String): File? {
        val bundled = bundledRuntime("uv")
        if (bundled != null) {
            val binDir = bundled.resolve("bin")
            val hit = findExecutable(tool, listOf(bundled.path, binDir.path))
            if (hit != null) return hit
        }
        return findExecutable(tool, searchDirs())
    }

    /** npm CLI 스크립트를 node와 같은 배포 디렉터리에서 직접 찾는다. */
    private fun findNpmCli(node: File, tool: String): File? {
        val nodeDir = node.parentFile ?: return null
        val candidates = listOf(
            File(nodeDir, "node_modules/npm/bin/$tool-cli.js"),
            File(nodeDir.parentFile ?: nodeDir, "lib/node_modules/npm/bin/$tool-cli.js")
        )
        return candidates.firstOrNull { it.isFile }
    }

    /** python 계열: 시스템 Python → 번들 Python(python-embed) 순으로 찾는다. */
    private fun findPython(tool: String): File? {
        // 1) 검색 디렉터리 우선 (WindowsApps 경로는 제외)
        val dirs = searchDirs().filter { !it.contains("WindowsApps", ignoreCase = true) }
        findExecutable(tool, dirs)?.let { return it }
        // Windows에서는 python3 요청에 python도 받아들인다
        if (tool == "python3" && isWindows) {
            findExecutable("python", dirs)?.let { return it }
        }
        // 2) 번들 python-embed — 항상 python으로 찾는다
        val bundled = bundledRuntime("python-embed") ?: return null
        // Unlike node and uv, the bundle's bin subdirectory is not searched.
        return findExecutable("python", listOf(bundled.path))
    }

    /** 명령 문자열을 해석한다. 알 수 없는 명령은 찾지 못하면 원본을 그대로 돌려준다. */
    fun resolve(raw: String): Resolved {
        // 이미 경로를 가리키면 그대로 (절대/상대 경로)
        if (raw.contains('/') || raw.contains('\\')) {
            // Anything with a separator bypasses lookup entirely, including relative paths.
            return Resolved(listOf(raw), emptyList())
        }
        // `npx.cmd`/`npx.exe`/`npx.bat`로 적어도 기본 런처로 본다
        val tool = raw.lowercase()
            .removeSuffix(".cmd").removeSuffix(".exe").removeSuffix(".bat")
        if (tool in nodeCommands) {
            val node = findNode()
                ?: throw RuntimeMissingException("node")
            val nodeDir = node.parentFile.path
            val dirs = listOf(nodeDir)
            return when (tool) {
                "node" -> Resolved(listOf(node.path), dirs)
                else -> {
                    // npm/npx CLI 스크립트를 node로 직접 실행
                    val cli = findNpmCli(node, tool)
                    if (cli != null) {
                        Resolved(listOf(node.path, cli.path), dirs)
                    } else {
                        // node 디렉터리의 개별 실행 파일로 폴백
                        val exe = findExecutable(tool, dirs)
                            ?: throw RuntimeMissingException("node")
                        Resolved(listOf(exe.path), dirs)
                    }
                }
            }
        }
        if (tool in pythonCommands) {
            val py = findPython(tool) ?: throw RuntimeMissingException("python")
            return Resolved(listOf(py.path), listOf(py.parentFile.path))
        }
        if (tool in uvCommands) {
            val bin = findUvTool(tool)
                ?: throw RuntimeMissingException("uv")
            return Resolved(listOf(bin.path), listOf(bin.parentFile.path))
        }
        // 일반 명령 — PATH에서 찾아 절대 경로로. 못 찾으면 원본 유지(외부 도구).
        val found = findExecutable(raw, searchDirs())
        return Resolved(
            listOf(found?.path ?: raw),
            emptyList()
        )
    }

    /**
     * 런처에 필요한 런타임이 없을 때 서버를 띄우지 않고 거절하기 위한 예외.
     * 메시지는 "RUNTIME_MISSING:" 으로 시작한다.
     */
    class RuntimeMissingException(val runtime: String) : RuntimeException(
        "RUNTIME_MISSING:$runtime — ${
            when (runtime) {
                "node" -> "Node.js"
                "uv" -> "uv (Python)"
                else -> "Python"
            }
        } is needed to start this local MCP server but was not found. " +
            "The soltemex desktop app downloads it in the background on first launch; " +
            "try again shortly, or install it yourself."
    )
}
