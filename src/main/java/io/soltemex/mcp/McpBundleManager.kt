package io.soltemex.mcp

import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.content
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * McpBundleManager — `.mcpb` 번들(MCP Bundle) 설치 관리.
 *
 * `.mcpb`는 `manifest.json`을 담은 단일 zip이다. 하나의 고정 루트(`~/.soltemex/mcp-bundles/`) 아래에 풀고,
 * manifest의 server 설정을 실행 가능한 명령·인자·환경변수로 정규화한다.
 *
 * manifest의 `compatibility.platforms`에 현재 OS가 없으면 명확히 거절한다.
 */
object McpBundleManager {

    /** 카탈로그 id 접두사 — 번들 항목을 다른 카탈로그 id와 구분. */
    const val catalogPrefix = "mcpb:"

    /** zip 엔트리 개수 상한. 압축 폭탄(메타데이터 폭격) 방어용. */
    private const val maxFileCount = 50_000

    /** 추출본 총 크기 상한. 압축 폭탄 방어용. */
    private const val maxExtractedBytes = 1_000L * 1024 * 1024

    /** 현재 호스트 플랫폼 토큰 — manifest `compatibility.platforms` 및 플랫폼별 오버라이드 키. */
    private val platform = run {
        // Any OS name that matches neither check is treated as "linux".
        val os = (System.getProperty("os.name") ?: "").lowercase()
        when {
            os.contains("win") -> "win32"
            os.contains("mac") || os.contains("darwin") -> "darwin"
            else -> "linux"
        }
    }

    /** 번들 루트 디렉토리. */
    fun getBundlesDir(): File = File(System.getProperty("user.home"), ".soltemex/mcp-bundles")

    class BundleException(message: String) : RuntimeException(message)

    /**
     * 번들 검증·추출 결과.
     *
     * 응답용 JSON 변환은 [toJsonObject]가 맡는다.
     */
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
        val userConfig: List<UserConfigField>
    )

    /**
     * manifest `user_config` 엔트리의 정규화된 모델.
     *
     * 생략된 required/sensitive/multiple 은 false 로 둔다.
     */
    data class UserConfigField(
        val key: String,
        val type: String,
        val title: String,
        val description: String?,
        val required: Boolean,
        val sensitive: Boolean,
        val multiple: Boolean,
        val default: JsonElement?,
        val min: Double?,
        val max: Double?
    )

    /**
     * `.mcpb` zip 을 검증·추출하고 정규화된 번들 설명을 반환한다.
     * 실패 시 [BundleException] 을 던진다(찾을 수 없는 manifest, 플랫폼 미지원, 안전하지 않은 경로 등).
     *
     * 번들은 일회성 업로드 임시 디렉토리(`.upload-<nanoTime>`)에 풀린다. manifest 검증이 끝나면
     * manifest 이름/버전과 임의 접미사로 만든 번들 디렉토리로 옮긴다. 실패 시 업로드 임시 디렉토리를 정리한다.
     *
     * @param input .mcpb(zip) 스트림
     * @param fileName 원본 파일명 (오류 메시지용)
     */
    fun prepareBundle(input: InputStream, fileName: String?): Prepared {
        val uploadDir = File(getBundlesDir(), ".upload-${System.nanoTime()}")
        uploadDir.mkdirs()
        return try {
            extractZip(input, uploadDir)
            val manifestFile = File(uploadDir, "manifest.json")
            // manifest.json must sit at the archive root.
            if (!manifestFile.isFile) {
                throw BundleException("manifest.json not found — is this an MCP bundle (.mcpb)? (${fileName ?: "file"})")
            }
            val manifest = try {
                // A valid JSON document whose top level is not an object also ends up here.
                Json.parseToJsonElement(manifestFile.readText()).jsonObject
            } catch (e: Exception) {
                throw BundleException("manifest.json is not valid JSON: ${e.message}")
            }

            val manifestName = manifest.getStringField("name")?.takeIf { it.isNotBlank() }
                ?: throw BundleException("manifest.json has no name")
            val version = manifest.getStringField("version")

            // 플랫폼 적합성 — compatibility.platforms 가 있고 현재 OS 가 없으면 명확히 거절.
            val supportedPlatforms = (manifest["compatibility"] as? JsonObject)
                ?.get("platforms")?.let { it as? JsonArray }
            // With no platforms array there is no restriction. An empty array rejects every OS,
            // and non-string entries never match.
            if (supportedPlatforms != null &&
                supportedPlatforms.none { (it as? JsonPrimitive)?.contentOrNull == platform }
            ) {
                throw BundleException(
                    "This bundle does not support this operating system ($platform). " +
                        "Supported: ${supportedPlatforms.joinToString { it.jsonPrimitive.content }}"
                )
            }

            // server 블록 — mcp_config 를 우선 사용, 없으면 type+entry_point 로 launcher 구성.
            val server = manifest["server"] as? JsonObject
                ?: throw BundleException("manifest.json has no server section")
            val serverType = server.getStringField("type")
            // An explicit mcp_config always wins over type/entry_point.
            var mcpConfig = server["mcp_config"] as? JsonObject
                ?: buildDefaultServerConfig(serverType, server.getStringField("entry_point"))
                ?: throw BundleException("manifest.json has no server.mcp_config")

            // 플랫폼별 오버라이드 머지 (예: platform_overrides.win32).
            val override = (mcpConfig["platform_overrides"] as? JsonObject)?.get(platform) as? JsonObject
            // Shallow merge: each override key replaces the whole top-level value. For example, an
            // override "args" replaces the entire list. The platform_overrides key itself stays in
            // the map.
            if (override != null) mcpConfig = JsonObject(mcpConfig + override)

            // 번들 id — manifest `name`+`version` 에서 파생한 경로 안전 이름 + nanoTime 하위 24비트(16진).
            // (이름은 `[^a-z0-9._-]`→`-` 정규화로 단일 경로 세그먼트화.)
            val safeSegment = manifestName.lowercase().replace(Regex("[^a-z0-9._-]+"), "-").trim('-').take(60)
                .ifBlank { "bundle" }
            val versionPart = if (version != null)
                "-" + version.lowercase().replace(Regex("[^a-z0-9.]+"), "-").take(30)
            else ""
            // The low 24 bits are printed without padding, so the suffix has 1 to 6 hex digits.
            val bundleId = "$safeSegment$versionPart-${(System.nanoTime() and 0xFFFFFF).toString(16)}"

            // 검증 완료 → 업로드 임시 디렉토리를 번들 위치로 이동(이동 실패 시 복사 후 삭제).
            val dir = File(getBundlesDir(), bundleId)
            // If the rename fails, the tree is copied and then the upload directory is removed, so
            // only the final location remains.
            if (!uploadDir.renameTo(dir)) {
                uploadDir.copyRecursively(dir, overwrite = true)
                uploadDir.deleteRecursively()
            }

            // ${VAR} → 실제 값 치환.
            val vars = buildPathVariables(dir)
            val rawCommand = mcpConfig.getStringField("command")
                ?: throw BundleException("server.mcp_config has no command")
            // Unknown ${...} tokens stay as literal text.
            val command = substituteVariables(rawCommand, vars)
            // A non-primitive args or env value throws here; the catch below removes the upload
            // directory and rethrows.
            val args = (mcpConfig["args"] as? JsonArray)?.map { substituteVariables(it.jsonPrimitive.content, vars) } ?: emptyList()
            val env = (mcpConfig["env"] as? JsonObject)
                ?.mapValues { substituteVariables(it.value.jsonPrimitive.content, vars) } ?: emptyMap()

            // 추출된 번들 안의 실행/엔트리 파일에 실행 비트 부여 (zip 엔 executable 비트 개념 없음).
            markExecutables(dir, command, server.getStringField("entry_point"))

            // description 등은 manifest 최상위, author 는 {name} 객체 또는 문자열.
            val author = (manifest["author"] as? JsonObject)?.getStringField("name")
                ?: manifest.getStringField("author")

            // A non-object entry still yields a field, with type "string", title equal to the key,
            // and all flags false.
            val userConfig = (manifest["user_config"] as? JsonObject)?.map { (key, value) ->
                val field = value as? JsonObject ?: JsonObject(emptyMap())
                UserConfigField(
                    key = key,
                    type = field.getStringField("type") ?: "string",
                    title = field.getStringField("title") ?: key,
                    description = field.getStringField("description"),
                    required = (field["required"] as? JsonPrimitive)?.booleanOrNull ?: false,
                    sensitive = (field["sensitive"] as? JsonPrimitive)?.booleanOrNull ?: false,
                    multiple = (field["multiple"] as? JsonPrimitive)?.booleanOrNull ?: false,
                    default = field["default"]?.let { substituteInElement(it, vars) },
                    min = (field["min"] as? JsonPrimitive)?.doubleOrNull,
                    max = (field["max"] as? JsonPrimitive)?.doubleOrNull
                )
            } ?: emptyList()

            Prepared(
                bundleId = bundleId,
                dir = dir,
                name = manifestName,
                displayName = manifest.getStringField("display_name") ?: manifestName,
                version = version,
                description = manifest.getStringField("description"),
                author = author,
                serverType = serverType,
                command = command,
                args = args,
                env = env,
                userConfig = userConfig
            )
        } catch (e: Exception) {
            // 실패 시 업로드 임시 디렉토리를 정리한다.
            uploadDir.deleteRecursively()
            // The original exception is rethrown unchanged, so non-BundleException errors such as
            // I/O failures reach the caller as they are.
            throw e
        }
    }

    /**
     * Prepared → 응답 JsonObject 직렬화.
     */
    fun toJsonObject(prepared: Prepared): JsonObject = buildJsonObject {
        put("bundleId", prepared.bundleId)
        // This is the same "mcpb:" form that removeBundle accepts.
        put("catalogId", "$catalogPrefix${prepared.bundleId}")
        put("name", prepared.name)
        put("displayName", prepared.displayName)
        prepared.version?.let { put("version", it) }
        prepared.description?.let { put("description", it) }
        prepared.author?.let { put("author", it) }
        prepared.serverType?.let { put("serverType", it) }
        put("workingDir", prepared.dir.absolutePath)
        put("command", prepared.command)
        putJsonArray("args") { prepared.args.forEach { add(it) } }
        putJsonObject("env") { prepared.env.forEach { (k, v) -> put(k, v) } }
        putJsonArray("userConfig") {
            prepared.userConfig.forEach { field ->
                addJsonObject {
                    put("key", field.key)
                    put("type", field.type)
                    put("title", field.title)
                    field.description?.let { put("description", it) }
                    put("required", field.required)
                    put("sensitive", field.sensitive)
                    put("multiple", field.multiple)
                    field.default?.let { put("default", it) }
                    field.min?.let { put("min", it) }
                    field.max?.let { put("max", it) }
                }
            }
        }
    }

    private fun JsonObject.getStringField(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * mcp_config 가 없을 때 server.type 과 entry_point 로 실행 설정을 구성한다.
     * 지원: node / python / uv / binary. 그 밖의 type 이나 entry_point 가 없으면 null.
     */
    private fun buildDefaultServerConfig(type: String?, entryPoint: String?): JsonObject? {
        if (entryPoint == null) return null
        return when (type) {
            "node" -> buildJsonObject {
                put("command", "node")
                // The escaped "\${__dirname}" stays a literal placeholder until
                // substituteVariables runs.
                putJsonArray("args") { add(JsonPrimitive("\${__dirname}/$entryPoint")) }
            }
            "python" -> buildJsonObject {
                put("command", "python")
                putJsonArray("args") { add(JsonPrimitive("\${__dirname}/$entryPoint")) }
            }
            "uv" -> buildJsonObject {
                put("command", "uv")
                putJsonArray("args") {
                    // --directory already points at the bundle, so entryPoint is passed as given,
                    // without a ${__dirname} prefix.
                    add(JsonPrimitive("run")); add(JsonPrimitive("--directory")); add(JsonPrimitive("\${__dirname}")); add(JsonPrimitive(entryPoint))
                }
            }
            "binary" -> buildJsonObject {
                put("command", "\${__dirname}/$entryPoint")
                putJsonArray("args") {}
            }
            else -> null
        }
    }

    /**
     * 번들 변수 맵 (${__dirname} / 홈 / 자주 쓰는 폴더 / 구분자). 값은 JVM 경로라 OS-네이티브
     * 구분자(Windows `\`)를 쓴다.
     */
    private fun buildPathVariables(dir: File): Map<String, String> {
        // With no user.home, these become relative paths such as "Desktop".
        val home = System.getProperty("user.home") ?: ""
        val sep = File.separator
        return mapOf(
            "__dirname" to dir.absolutePath,
            "HOME" to home,
            "DESKTOP" to File(home, "Desktop").path,
            "DOCUMENTS" to File(home, "Documents").path,
            "DOWNLOADS" to File(home, "Downloads").path,
            // 두 구분자 변수 모두 JVM-네이티브 구분자로 치환된다.
            "pathSeparator" to sep,
            "/" to sep
        )
    }

    /** 문자열 안의 ${VAR} 을 맵 값으로 치환. 풀리지 않는 토큰은 보존. */
    private fun substituteVariables(text: String, vars: Map<String, String>): String =
        text.replace(Regex("\\$\\{([^}]+)\\}")) { match -> vars[match.groupValues[1]] ?: match.value }

    /** 문자열 프리미티브와 배열 안의 문자열에 변수 치환을 적용한다. */
    private fun substituteInElement(element: JsonElement, vars: Map<String, String>): JsonElement = when {
        element is JsonPrimitive && element.isString -> JsonPrimitive(substituteVariables(element.content, vars))
        element is JsonArray -> JsonArray(element.map { substituteInElement(it, vars) })
        else -> element
    }

    /** 실행·엔트리 파일과 server/ 아래 bin/ 디렉토리의 파일에 실행 비트 부여(POSIX). */
    private fun markExecutables(dir: File, command: String, entryPoint: String?) {
        // Windows has no POSIX execute bit to set.
        if (platform == "win32") return // Windows 는 실행 비트 개념 없음
        val candidates = mutableListOf<File>()
        // Only an absolute command is considered, for example a "binary" command after
        // ${__dirname} is substituted. Names like "node" are skipped.
        command.let { File(it).takeIf { f -> f.isAbsolute } }?.let { candidates.add(it) }
        entryPoint?.let { File(dir, it).takeIf { f -> f.isFile } }?.let { candidates.add(it) }
        // The canonical prefix check keeps chmod limited to files inside the bundle directory.
        candidates.filterNotNull().forEach { f ->
            // 번들 디렉토리 밖으로 새지 않도록 경로 검증.
            if (f.isFile && f.canonicalPath.startsWith(dir.canonicalPath)) f.setExecutable(true)
        }
        // server/ 아래 bin/ 디렉토리의 번들 바이너리.
        File(dir, "server").walkTopDown().filter { it.isFile && it.parentFile.name == "bin" }.forEach { it.setExecutable(true) }
    }

    /**
     * zip을 dest에 안전하게 추출한다(경로 이탈/지나친 크기/과도한 엔트리 차단).
     */
    private fun extractZip(input: InputStream, dest: File) {
        // The destination is canonicalized once so prefix comparisons use resolved paths.
        val destCanonical = dest.canonicalFile
        var bytesWritten = 0L
        var entries = 0
        ZipInputStream(input).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Directory entries count toward the limit too.
                entries++
                if (entries > maxFileCount) {
                    throw BundleException("bundle has too many files (over $maxFileCount)")
                }
                // Backslashes are folded to '/' first, so "..\\x" and "C:\\x" are caught by the
                // same checks as their forward-slash forms.
                val normalized = entry.name.replace('\\', '/')
                // Absolute, drive-letter and ".." paths are rejected by name first. The canonical
                // check below then also catches paths that resolve outside the root through links
                // already on disk.
                if (normalized.startsWith("/") ||
                    Regex("^[A-Za-z]:").containsMatchIn(normalized) ||
                    normalized.split('/').contains("..")
                ) {
                    throw BundleException("bundle contains an unsafe path: ${entry.name}")
                }
                val target = File(destCanonical, normalized).canonicalFile
                // The separator is appended so a sibling such as "mcp-bundles/x2" is not accepted
                // as inside "x"; equality allows an entry that resolves to the root itself, such
                // as "./".
                if (!target.path.startsWith(destCanonical.path + File.separator) &&
                    target != destCanonical
                ) {
                    throw BundleException("bundle contains an unsafe path: ${entry.name}")
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    // Zips may omit directory entries, so parent directories are created per file.
                    target.parentFile.mkdirs()
                    target.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            // read returns -1 at the end of the current entry, not the end of the
                            // archive.
                            val r = zip.read(buf)
                            if (r < 0) break
                            // The total is counted across all entries and checked before writing,
                            // so no write pushes past 1,048,576,000 bytes (1000 MiB).
                            bytesWritten += r
                            if (bytesWritten > maxExtractedBytes) {
                                throw BundleException("bundle is too large when extracted (over ${maxExtractedBytes / 1024 / 1024} MB)")
                            }
                            out.write(buf, 0, r)
                        }
                    }
                }
                entry = zip.nextEntry
            }
        }
        // No entries at all covers both an empty archive and input that never yielded a zip entry
        // header.
        if (entries == 0) {
            throw BundleException("not a zip file, or the bundle is empty")
        }
    }

    /**
     * 보호 대상(protectedDirs)에 없고 하루 넘게 수정되지 않은 번들 디렉토리를 삭제한다.
     * 삭제 실패는 무시한다.
     */
    fun pruneStaleBundles(protectedDirs: Set<String>) {
        // 86,400,000 ms is 24 hours; age is taken from the directory's own mtime.
        val cutoff = System.currentTimeMillis() - 86_400_000L
        val root = getBundlesDir()
        // A missing root yields null, so nothing happens. Leftover ".upload-*" directories are
        // pruned too.
        root.listFiles()?.forEach { dir ->
            if (!dir.isDirectory || dir.name in protectedDirs) return@forEach
            if (dir.lastModified() >= cutoff) return@forEach
            runCatching { dir.deleteRecursively() }
        }
    }

    /**
     * 카탈로그/번들 항목 제거 시 백킹 번들 디렉토리도 함께 정리(orphan 누적 방지).
     * `mcpb:<bundleId>` 항목만 처리한다.
     */
    fun removeBundle(catalogId: String?) {
        // A null id or an id without the "mcpb:" prefix leaves the disk untouched.
        val bundleId = catalogId?.takeIf { it.startsWith(catalogPrefix) }
            ?.removePrefix(catalogPrefix) ?: return
        findBundleDir(bundleId)?.deleteRecursively()
    }

    /** bundleId 로 번들 디렉토리를 해석(이름 검증 + 디렉토리 존재 확인). 외부 입력이라 trust boundary. */
    fun findBundleDir(bundleId: String): File? {
        // Allows 1 to 121 characters with no '/', so the result is always a direct child of the
        // root. A leading '.' is refused, so ".upload-*" directories never resolve here.
        if (!bundleId.matches(Regex("^[a-z0-9][a-z0-9._-]{0,120}$"))) return null
        val dir = File(getBundlesDir(), bundleId)
        return dir.takeIf { it.isDirectory }
    }
}
