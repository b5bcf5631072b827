package io.soltemex.mcp

import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Imports MCP bundles (.mcpb). A bundle is a zip holding a manifest.json and,
 * optionally, the server's own files.
 *
 * Extracted bundles live under
 *   ~/.soltemex/mcp-bundles/<bundleId>/   extracted contents
 * `bundleId` is slugged from the bundle name + version, plus a tag taken from
 * the clock. `deleteFor()` removes the files when the config is deleted.
 *
 * mcp_config is resolved here: ${__dirname}, ${HOME}, ${DESKTOP}, ${DOCUMENTS},
 * ${DOWNLOADS}, ${pathSeparator} and ${/} are substituted now.
 * platform_overrides[<os>] is overlaid onto the base config.
 */
object McpBundle {

    const val CATALOG_PREFIX = "mcpb:"

    /** Malicious archives must not be able to fill the disk. */
    private const val MAX_ENTRIES = 50_000
    /**
     * 1000 MiB, i.e. 1,048,576,000 bytes. The error message reports it as 1000 MB.
     */
    private const val MAX_TOTAL_BYTES = 1_000L * 1024 * 1024

    /** "win32" | "darwin" | "linux" — the manifest's platform key. */
    private val osKey: String = run {
        // A missing os.name becomes "" and falls through to "linux".
        val n = System.getProperty("os.name")?.lowercase() ?: ""
        when {
            n.contains("win") -> "win32"
            n.contains("mac") || n.contains("darwin") -> "darwin"
            else -> "linux"
        }
    }

    fun root(): File = File(System.getProperty("user.home"), ".soltemex/mcp-bundles")
    /**
     * Accepts only one path component starting with a letter or digit. Because of that, a
     * catalogId can never name root() itself, a ".upload-" temp dir, or anything outside root().
     * Returns null when the directory does not exist.
     */
    fun dirOf(bundleId: String): File? =
        bundleId.takeIf { it.matches(Regex("^[a-z0-9][a-z0-9._-]{0,120}$")) }
            ?.let { File(root(), it) }?.takeIf { it.isDirectory }

    /**
     * Delete the extracted files behind a config's catalogId, if it's a bundle
     * (`mcpb:<bundleId>`). No-op for non-bundle entries.
     */
    fun deleteFor(catalogId: String?) {
        catalogId?.takeIf { it.startsWith(CATALOG_PREFIX) }
            ?.removePrefix(CATALOG_PREFIX)
            ?.let { dirOf(it)?.deleteRecursively() }
    }

    /** Remove bundle dirs older than a day that no config references (garbage collection). */
    fun cleanup(inUse: Set<String>) {
        // Stale ".upload-" temp dirs are never in `inUse`, so they are removed here too once older
        // than the cutoff.
        val cutoff = System.currentTimeMillis() - 24 * 3600 * 1000L
        root().listFiles()?.filter { it.isDirectory && it.name !in inUse && it.lastModified() < cutoff }
            ?.forEach { runCatching { it.deleteRecursively() } }
    }

    data class UserConfigField(
        val key: String, val type: String, val title: String, val description: String?,
        val required: Boolean, val sensitive: Boolean, val multiple: Boolean,
        val default: JsonElement?, val min: Double?, val max: Double?,
    )
    data class Prepared(
        val bundleId: String,
        val dir: File,
        val name: String,
        val displayName: String,
        val version: String?,
        val description: String?,
        val author: String?,
        val serverType: String?,
        val command: String,
        val args: List<String>,
        val env: Map<String, String>,
        val userConfig: List<UserConfigField>,
    )

    class BundleException(message: String) : RuntimeException(message)

    /**
     * Stream the uploaded bundle into a temp dir, parse manifest.json, resolve
     * mcp_config, and rename the dir to its final `<name>-<version>-<tag>` id.
     * On any failure the temp dir is removed.
     */
    fun prepare(input: InputStream, fileName: String?): Prepared {
        // Extract to a temp dir first, then move it once we know name+version.
        val tmp = File(root(), ".upload-${System.nanoTime()}").apply { mkdirs() }
        try {
            extract(input, tmp)
            val manifestFile = File(tmp, "manifest.json").takeIf { it.isFile }
                ?: throw BundleException("manifest.json not found — is this an MCP bundle (.mcpb)? (${fileName ?: "file"})")
            val m = try {
                Json.parseToJsonElement(manifestFile.readText()).jsonObject
            } catch (e: Exception) {
                throw BundleException("manifest.json is not valid JSON: ${e.message}")
            }

            val name = m.str("name")?.takeIf { it.isNotBlank() }
                ?: throw BundleException("manifest.json has no name")
            val version = m.str("version")

            // platforms gate — some bundles only run on a subset of OSes.
            val platforms = (m["compatibility"] as? JsonObject)?.get("platforms") as? JsonArray
            // No platforms list means no restriction. An empty list, or one holding only
            // non-strings, rejects every OS.
            if (platforms != null && platforms.none { (it as? JsonPrimitive)?.contentOrNull == osKey }) {
                throw BundleException(
                    "This bundle does not support this operating system ($osKey). " +
                        "Supported: ${platforms.joinToString { (it as? JsonPrimitive)?.contentOrNull ?: "?" }}"
                )
            }

            val server = m["server"] as? JsonObject ?: throw BundleException("manifest.json has no server section")
            val type = server.str("type")
            // An explicit mcp_config takes precedence, and the one synthesized from type and
            // entry_point is used only when it is absent.
            var cfg = server["mcp_config"] as? JsonObject
                ?: defaultConfig(type, server.str("entry_point"))
                ?: throw BundleException("manifest.json has no server.mcp_config")
            // overlay this OS's override
            ((cfg["platform_overrides"] as? JsonObject)?.get(osKey) as? JsonObject)?.let { ov ->
                cfg = JsonObject(cfg + ov)
            }

            // For name "My Server!" and version "1.0 beta" the id is "my-server-1.0-beta-<tag>".
            // At most 60 + 31 + 7 = 98 characters, within the 121 that dirOf accepts.
            val slug = name.lowercase()
                .replace(Regex("[^a-z0-9._-]+"), "-").trim('-').take(60).ifBlank { "bundle" }
            val vPart = version?.lowercase()?.replace(Regex("[^a-z0-9.]+"), "-")?.take(30)?.let { "-$it" } ?: ""
            // Low 24 bits of the clock in hex, not zero-padded. For example 0x1A2B3C4D5E gives
            // "3c4d5e".
            val tag = java.lang.Long.toHexString(System.nanoTime() and 0xFFFFFFL)
            val bundleId = "$slug$vPart-$tag"

            val dir = File(root(), bundleId)
            if (!tmp.renameTo(dir)) {  // cross-device fallback
                tmp.copyRecursively(dir, overwrite = true); tmp.deleteRecursively()
            }

            // resolve variables now (install-time).
            val vars = builtinVars(dir)
            val command = sub(cfg.str("command") ?: throw BundleException("server.mcp_config has no command"), vars)
            // jsonPrimitive throws on a nested array or object, which aborts prepare.
            val args = (cfg["args"] as? JsonArray)?.map { sub(it.jsonPrimitive.content, vars) } ?: emptyList()
            val env = (cfg["env"] as? JsonObject)?.mapValues { sub(it.value.jsonPrimitive.content, vars) } ?: emptyMap()

            // make real executables runnable (some bundles ship stripped of the bit).
            markExecutable(dir, command, server.str("entry_point"))

            // "author" may be an object with a name or a plain string.
            val author = (m["author"] as? JsonObject)?.let { it.str("name") ?: m.str("author") } ?: m.str("author")
            val userConfig = (m["user_config"] as? JsonObject)?.map { (k, v) ->
                val o = v as? JsonObject ?: JsonObject(emptyMap())
                UserConfigField(
                    key = k,
                    type = o.str("type") ?: "string",
                    title = o.str("title") ?: k,
                    description = o.str("description"),
                    required = (o["required"] as? JsonPrimitive)?.booleanOrNull ?: false,
                    sensitive = (o["sensitive"] as? JsonPrimitive)?.booleanOrNull ?: false,
                    multiple = (o["multiple"] as? JsonPrimitive)?.booleanOrNull ?: false,
                    default = o["default"]?.let { subDefault(it, vars) },
                    min = (o["min"] as? JsonPrimitive)?.doubleOrNull,
                    max = (o["max"] as? JsonPrimitive)?.doubleOrNull,
                )
            } ?: emptyList()

            return Prepared(
                bundleId = bundleId, dir = dir,
                name = name,
                displayName = m.str("display_name") ?: name,
                version = version,
                description = m.str("description"),
                author = author,
                serverType = type,
                command = command, args = args, env = env,
                userConfig = userConfig,
            )
        } catch (e: Exception) {
            tmp.deleteRecursively()
            throw e
        }
    }

    /** Synthesize command/args for bundles that omit mcp_config (convention by type). */
    private fun defaultConfig(type: String?, entry: String?): JsonObject? {
        // With no entry_point there is nothing to run, so null makes the caller report a missing
        // mcp_config.
        if (entry == null) return null
        val (cmd, args) = when (type) {
            "binary" -> "\${__dirname}/$entry" to emptyList<String>()
            "python" -> "python" to listOf("\${__dirname}/$entry")
            "uv" -> "uv" to listOf("run", "--directory", "\${__dirname}", entry)
            "node" -> "node" to listOf("\${__dirname}/$entry")
            else -> return null
        }
        return buildJsonObject {
            put("command", cmd)
            put("args", JsonArray(args.map { kotlinx.serialization.json.JsonPrimitive(it) }))
        }
    }

    /** Built-in install-time path variables. */
    private fun builtinVars(dir: File): Map<String, String> {
        val home = System.getProperty("user.home") ?: ""
        return mapOf(
            "__dirname" to dir.absolutePath,
            "HOME" to home,
            "DESKTOP" to File(home, "Desktop").path,
            "DOCUMENTS" to File(home, "Documents").path,
            "DOWNLOADS" to File(home, "Downloads").path,
            "pathSeparator" to File.separator,
            "/" to File.separator,
        )
    }

    /**
     * Single pass. Unknown names such as "${user_config.x}" are left verbatim, and substituted
     * text is not rescanned.
     */
    private fun sub(s: String, vars: Map<String, String>): String =
        s.replace(Regex("\\\$\\{([^}]+)\\}")) { mr -> vars[mr.groupValues[1]] ?: mr.value }

    /** default may be a (nested) array — substitute vars in the strings inside too. */
    private fun subDefault(d: JsonElement, vars: Map<String, String>): JsonElement = when {
        d is JsonPrimitive && d.isString -> JsonPrimitive(sub(d.content, vars))
        d is JsonArray -> JsonArray(d.map { subDefault(it, vars) })
        else -> d
    }

    /** chmod +x on the command/entry binary inside the bundle and on the files under server/. */
    private fun markExecutable(dir: File, command: String, entry: String?) {
        // Windows has no executable bit to set.
        if (osKey == "win32") return
        val candidates = listOfNotNull(command.takeIf { File(it).isAbsolute }?.let { File(it) },
            entry?.let { File(dir, it) })
        // The canonical prefix check means an absolute command outside the bundle, such as a
        // system interpreter, is never touched. A bare name like "python" is not absolute and is
        // skipped.
        for (f in candidates) if (f.isFile && f.canonicalPath.startsWith(dir.canonicalPath)) f.setExecutable(true)
        // also the files under server/
        File(dir, "server").walkTopDown().filter { it.isFile }.forEach { it.setExecutable(true) }
    }

    private fun extract(input: InputStream, dest: File) {
        val base = dest.canonicalFile
        var entries = 0
        var total = 0L
        ZipInputStream(input).use { zip ->
            var e = zip.nextEntry
            while (e != null) {
                // Counted before the entry is read, so entry number MAX_ENTRIES + 1 is rejected.
                if (++entries > MAX_ENTRIES) throw BundleException("bundle has too many files (over $MAX_ENTRIES)")
                val rel = e.name.replace('\\', '/')
                // zip-slip guard: reject absolute paths and any .. segment outright.
                if (rel.startsWith("/") || rel.contains(Regex("^[A-Za-z]:")) || rel.split('/').any { it == ".." })
                    throw BundleException("bundle contains an unsafe path: ${e.name}")
                val out = File(base, rel).canonicalFile
                // Compares canonical paths, so links and "." segments are already resolved. The
                // added separator stops a sibling like "<base>2/x" from passing as inside
                // "<base>". An entry that resolves to base itself, such as "./", is allowed.
                if (!out.path.startsWith(base.path + File.separator) && out != base)
                    throw BundleException("bundle contains an unsafe path: ${e.name}")
                if (e.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile.mkdirs()
                    out.outputStream().use { os ->
                        val buf = ByteArray(65536); var n: Int
                        // The read returns -1 at the end of the current entry only. `total` keeps
                        // counting across all entries, so the cap applies to extracted size rather
                        // than upload size.
                        while (zip.read(buf).also { n = it } >= 0) {
                            total += n
                            // Checked before writing, so the chunk that crosses the cap is never
                            // written to disk.
                            if (total > MAX_TOTAL_BYTES) throw BundleException("bundle is too large when extracted (over ${MAX_TOTAL_BYTES / 1024 / 1024} MB)")
                            os.write(buf, 0, n)
                        }
                    }
                }
                e = zip.nextEntry
            }
        }
        // A stream that is not a zip yields no entries instead of an error, so an empty count
        // covers both cases.
        if (entries == 0) throw BundleException("not a zip file, or the bundle is empty")
    }

    /** The prepared bundle as JSON. */
    fun Prepared.toJson(): JsonObject = buildJsonObject {
        put("bundleId", bundleId)
        // Inverse of deleteFor, which strips this prefix to find the directory.
        put("catalogId", CATALOG_PREFIX + bundleId)
        put("name", name)
        put("displayName", displayName)
        version?.let { put("version", it) }
        description?.let { put("description", it) }
        author?.let { put("author", it) }
        serverType?.let { put("serverType", it) }
        put("workingDir", dir.absolutePath)
        put("command", command)
        put("args", JsonArray(args.map { kotlinx.serialization.json.JsonPrimitive(it) }))
        put("env", JsonObject(env.mapValues { kotlinx.serialization.json.JsonPrimitive(it.value) }))
        put("userConfig", JsonArray(userConfig.map { f -> buildJsonObject {
            put("name", f.key); put("type", f.type); put("title", f.title)
            f.description?.let { put("description", it) }
            put("required", f.required); put("sensitive", f.sensitive); put("multiple", f.multiple)
            f.default?.let { put("default", it) }
            f.min?.let { put("min", it) }; f.max?.let { put("max", it) }
        } }))
    }

    /**
     * Null for a missing key, a non-primitive, or JSON null. Numbers and booleans come back as
     * their text.
     */
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
}
