package io.soltemex.mcp

import java.io.File

/**
 * Resolves the interpreter for a spawned MCP stdio server, so the developer does
 * not need Node/Python on their own PATH.
 *
 * Tools are looked up through the user's PATH plus common install locations, and
 * an explicit **absolute path** is returned for the launcher. A runtime bundled
 * beside the application's JAR is preferred where one exists.
 */
object McpRuntime {
    /**
     * A missing os.name counts as non-Windows.
     */
    private val isWindows = (System.getProperty("os.name") ?: "").lowercase().contains("win")

    // Command families, each resolved through its own runtime.
    private val NODE_FAMILY = setOf("node", "npx", "npm")
    private val UV_FAMILY = setOf("uv", "uvx")
    private val PYTHON_FAMILY = setOf("python", "python3")

    data class Resolved(
        /** argv to use as the launcher, absolute-path-first (e.g. [node, npx-cli.js]). */
        val command: List<String>,
        /** dirs prepended to the child PATH (so the tool can find siblings / interpreters). */
        val pathDirs: List<String>,
    )

    /** Thrown when the runtime a command needs cannot be found. */
    class RuntimeMissingException(val runtime: String) : RuntimeException(
        "RUNTIME_MISSING:" + runtime + " \u2014 " + when (runtime) {
            "node" -> "Node.js"
            "uv" -> "uv (Python)"
            else -> "Python"
        } + " is needed to start this local MCP server but was not found. The soltemex desktop app downloads it in the background on first launch; try again shortly, or install it yourself."
    )

    /**
     * A runtime directory called [name] beside the directory holding this JAR,
     * or null if it is absent or the location cannot be determined.
     */
    private fun bundled(name: String): File? = try {
        // A missing code source or a non-file location throws and yields null, so no bundled
        // runtime is used.
        val jarDir = File(McpRuntime::class.java.protectionDomain.codeSource.location.toURI()).parentFile
        jarDir?.resolve(name)?.takeIf { it.isDirectory }
    } catch (e: Exception) {
        null
    }

    /** Common install dirs the dev's PATH might omit (brew / volta / cargo / scoop). */
    private fun extraDirs(): List<String> {
        val home = System.getProperty("user.home") ?: ""
        return if (isWindows) listOf(
            System.getenv("ProgramFiles")?.let { "$it\\nodejs" },
            System.getenv("APPDATA")?.let { "$it\\npm" },
            System.getenv("LOCALAPPDATA")?.let { "$it\\Programs\\nodejs" },
            "$home\\.local\\bin",
            "$home\\.cargo\\bin",
            "$home\\scoop\\shims",
            "$home\\AppData\\Local\\Volta\\bin",
        ).filterNotNull()
        else listOf(
            "/opt/homebrew/bin", "/usr/local/bin",
            "$home/.volta/bin", "$home/.local/bin", "$home/.cargo/bin",
            "/usr/bin", "/bin",
        )
    }

    /** User PATH first, then the install-dir fallbacks the PATH is often missing. */
    private fun searchDirs(): List<String> {
        val path = System.getenv("PATH") ?: ""
        // distinct keeps the first occurrence, so PATH order wins over the fallbacks. Empty PATH
        // entries are dropped.
        return (path.split(File.pathSeparator) + extraDirs()).filter { it.isNotBlank() }.distinct()
    }

    /** Executable filenames to try for [name] (Windows PATHEXT; bare name on POSIX). */
    private fun exeNames(name: String): List<String> {
        if (!isWindows) return listOf(name)
        // Any dot counts as an extension, so a name like "python3.11" is tried only as given.
        if (name.contains('.')) return listOf(name) // already has an extension
        val pathext = System.getenv("PATHEXT") ?: ".COM;.EXE;.BAT;.CMD"
        // With the default PATHEXT, "node" yields node.com, node.exe, node.bat and node.cmd, tried
        // in that order.
        return pathext.split(';').filter { it.isNotBlank() }.map { name + it.lowercase() }
    }

    /** First executable named [name] (per [dirs]), or null. */
    private fun find(name: String, dirs: List<String>): File? {
        for (d in dirs) {
            for (n in exeNames(name)) {
                val f = File(d, n)
                // On Windows any file with a PATHEXT name counts, because canExecute is checked
                // only on POSIX.
                if (f.isFile && (isWindows || f.canExecute())) return f
            }
        }
        return null
    }

    /** Bundled node wins; otherwise the first real `node` across the search dirs. */
    private fun nodeExe(): File? {
        // Both the bundled dir itself and its bin subdir are tried, and a hit returns from nodeExe
        // at once. Otherwise the search falls through to PATH.
        bundled("node")?.let { find("node", listOf(it.path, File(it, "bin").path))?.let { f -> return f } }
        return find("node", searchDirs())
    }

    /** uv/uvx: bundled (dir + bin) first, else search. */
    private fun uvDirExe(name: String): File? {
        bundled("uv")?.let { find(name, listOf(it.path, File(it, "bin").path))?.let { f -> return f } }
        return find(name, searchDirs())
    }

    /** npm's `<which>-cli.js` beside [node] or under its `../lib`, to be run by [node]. */
    private fun npmCli(node: File, which: String): File? {
        val base = node.parentFile ?: return null
        val candidates = listOf(
            File(base, "node_modules/npm/bin/$which-cli.js"),
            File(base.parentFile ?: base, "lib/node_modules/npm/bin/$which-cli.js"),
        )
        return candidates.firstOrNull { it.isFile }
    }

    /**
     * A Python interpreter: [base] across the search dirs, then `python` for
     * `python3` on Windows, then the bundled `python-embed` as last resort.
     */
    private fun pythonExe(base: String): File? {
        // Skip the Windows Store `WindowsApps` execution aliases.
        val dirs = searchDirs().filterNot { it.contains("WindowsApps", ignoreCase = true) }
        find(base, dirs)?.let { return it }
        // This python fallback for python3 applies only on Windows and uses the same filtered
        // dirs.
        if (base == "python3" && isWindows) find("python", dirs)?.let { return it }
        // The bundled python-embed is searched only at its top level, with no bin subdir.
        bundled("python-embed")?.let { find("python", listOf(it.path))?.let { f -> return f } }
        return null
    }

    /**
     * Resolve the launcher command + child PATH for a stdio MCP [command].
     * Throws [RuntimeMissingException] if the required runtime is absent.
     */
    fun resolve(command: String): Resolved {
        // An absolute / relative path the user pointed at directly — pass through.
        if ('/' in command || '\\' in command) return Resolved(listOf(command), emptyList())

        // Only this normalized form picks the family, so "NPX.cmd" resolves like npx; the fallback
        // branch still searches for the original command.
        val cmd = command.lowercase().removeSuffix(".cmd").removeSuffix(".exe").removeSuffix(".bat")
        when {
            cmd in NODE_FAMILY -> {
                val node = nodeExe() ?: throw RuntimeMissingException("node")
                // node's own directory goes on the child PATH so the tool can reach the same node
                // and npm.
                val dirs = listOf(node.parentFile.path)
                return when (cmd) {
                    "node" -> Resolved(listOf(node.path), dirs)
                    else -> {
                        // npx/npm → run their JS CLI under the resolved node.
                        val cli = npmCli(node, cmd)
                            ?: find(cmd, dirs)?.let { return Resolved(listOf(it.path), dirs) }
                            ?: throw RuntimeMissingException("node")
                        // Reached only when npm's JS CLI was found, so the launcher is [node,
                        // cli.js] and no shell shim is involved. Without the CLI, a native npx/npm
                        // beside node runs directly.
                        Resolved(listOf(node.path, cli.path), dirs)
                    }
                }
            }
            cmd in PYTHON_FAMILY -> {
                val py = pythonExe(cmd) ?: throw RuntimeMissingException("python")
                return Resolved(listOf(py.path), listOf(py.parentFile.path))
            }
            cmd in UV_FAMILY -> {
                val uv = uvDirExe(cmd) ?: throw RuntimeMissingException("uv")
                return Resolved(listOf(uv.path), listOf(uv.parentFile.path))
            }
            else -> {
                // Some other command — resolve to an absolute path through the
                // search dirs, else leave it for the OS.
                val f = find(command, searchDirs())
                // If the name is not found, it is passed bare with no extra PATH, and the OS
                // lookup decides.
                return Resolved(listOf(f?.path ?: command), emptyList())
            }
        }
    }
}
