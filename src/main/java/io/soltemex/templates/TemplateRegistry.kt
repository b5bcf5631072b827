package io.soltemex.templates

import java.io.File
import java.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Template Registry -- file-based 3-axis 템플릿 저장소.
 *
 * ### 디렉토리 구조
 * ```
 * ~/.soltemex/templates/
 *   personal/{userId}/{plugin}/
 *   project/{projectId}/{plugin}/
 *   org/{plugin}/
 * ```
 *
 * ### 검색 규칙 ([find])
 * PERSONAL(self) → PROJECT(if projectId) → ORG. 첫 매치 반환.
 *
 * ### 메타 파일
 * - `{name}.{ext}` (예: Explain.hwpx) -- 원본 파일
 * - `{name}.meta.json` (예: Explain.meta.json) -- [TemplateMetadata]
 *
 * Singleton ([default]) 의 베이스 디렉토리는 `SOLTEMEX_TEMPLATE_DIR`
 * sys property / 환경변수, 없으면 `~/.soltemex/templates`.
 */
class TemplateRegistry(
    /** 베이스 디렉토리 (예: ~/.soltemex/templates) */
    private val baseDir: File = File(System.getProperty("user.home"), ".soltemex/templates")
) {

    private val json = Json {
        prettyPrint = true
        // Unknown keys in a meta file are skipped rather than failing the parse.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** 디렉토리 구조 생성 (personal / project / org). */
    fun ensureDirs() {
        baseDir.mkdirs()
        for (v in listOf("personal", "project", "org")) {
            File(baseDir, v).mkdirs()
        }
    }

    /** 관리 대상 템플릿 등록. 원본 파일을 디렉토리 구조에 복사. */
    fun register(
        sourceFile: File,
        name: String,
        plugin: String,
        visibility: Visibility,
        ownerId: String,
        projectId: String? = null,
        variables: List<String> = emptyList(),
        fillableCells: List<FillableCell> = emptyList(),
        description: String? = null
    ): TemplateMetadata {
        require(sourceFile.exists() && sourceFile.length() > 0) {
            "Source file does not exist or is empty: ${sourceFile.absolutePath}"
        }

        // Extension is lowercased before the check and stored that way, so "Explain.HWPX" is saved
        // as "Explain.hwpx".
        val ext = sourceFile.extension.lowercase()
        val expectedExts = TemplateMetadata.EXT_FOR_PLUGIN[plugin]
            ?: throw IllegalArgumentException("Unknown plugin: $plugin")
        require(ext in expectedExts) {
            "File extension '.$ext' does not match plugin '$plugin' (expected: ${expectedExts.joinToString("/", ".")})"
        }

        val metadata = TemplateMetadata(
            name = name.trim(),
            plugin = plugin,
            visibility = visibility,
            ownerId = ownerId,
            projectId = projectId,
            variables = variables.distinct(),
            fillableCells = fillableCells,
            description = description,
            createdAt = Instant.now().toString(),
            ext = ext
        )

        // 디렉토리 생성 + 원본 복사
        val targetDir = pluginDir(visibility, plugin, ownerId, projectId)
        targetDir.mkdirs()

        // The trimmed name is used for both files, so " Explain " becomes "Explain.hwpx" and
        // "Explain.meta.json".
        val targetFile = child(targetDir, "${metadata.name}.${metadata.ext}")
        // Overwriting replaces an existing template of the same name, and the meta below resets
        // createdAt.
        sourceFile.copyTo(targetFile, overwrite = true)

        // 메타 작성
        val metaFile = child(targetDir, "${metadata.name}.meta.json")
        // Written after the copy, so a meta file only appears once its template file is in place.
        metaFile.writeText(json.encodeToString(TemplateMetadata.serializer(), metadata))

        return metadata
    }

    /**
     * 3축 검색. PERSONAL → PROJECT → ORG 순. 첫 매치 반환.
     *
     * @return 첫 매치의 metadata, 없거나 파싱 실패 시 null
     */
    fun find(
        name: String,
        plugin: String,
        requesterUserId: String,
        requesterProjectId: String? = null,
        visibility: Visibility? = null
    ): TemplateMetadata? {
        // PROJECT requested without requesterProjectId makes pluginDir throw instead of returning
        // null.
        val axes = if (visibility != null) {
            listOf(visibility)
        } else {
            buildList {
                // PERSONAL is resolved under requesterUserId, so find only sees the requester's
                // own personal templates.
                add(Visibility.PERSONAL)
                if (requesterProjectId != null) add(Visibility.PROJECT)
                add(Visibility.ORG)
            }
        }

        for (axis in axes) {
            val dir = pluginDir(axis, plugin, requesterUserId, requesterProjectId)
            val metaFile = child(dir, "$name.meta.json")
            // The first axis with an existing meta file decides the result; if that file fails to
            // parse, null is returned and later axes are not tried.
            if (metaFile.exists()) {
                return runCatching { json.decodeFromString<TemplateMetadata>(metaFile.readText()) }.getOrNull()
            }
        }

        return null
    }

    /** 메타와 매칭되는 실제 파일 경로 반환. */
    fun pathOf(meta: TemplateMetadata): File {
        val dir = pluginDir(meta.visibility, meta.plugin, meta.ownerId, meta.projectId)
        return child(dir, "${meta.name}.${meta.ext}")
    }

    /**
     * 접근 가능한 모든 템플릿 나열.
     *
     * PERSONAL(self) + PROJECT(if projectId) + ORG 통합.
     * (name, plugin, visibility) 가 같은 항목은 첫 등장만 포함.
     */
    fun list(
        requesterUserId: String,
        requesterProjectId: String? = null,
        plugin: String? = null
    ): List<TemplateMetadata> {
        val results = mutableListOf<TemplateMetadata>()
        val seenNames = mutableSetOf<Triple<String, String, Visibility>>()

        // self personal
        listVisit(plugin, seenNames, results, child(File(baseDir, "personal"), requesterUserId))

        // project (if applicable)
        if (requesterProjectId != null) {
            listVisit(plugin, seenNames, results, child(File(baseDir, "project"), requesterProjectId))
        }

        // org
        listVisit(plugin, seenNames, results, File(baseDir, "org"))

        return results
    }

    /**
     * 등록된 템플릿 삭제.
     *
     * @return true 삭제 성공, false 존재하지 않거나 권한 부족
     */
    fun delete(
        name: String,
        plugin: String,
        visibility: Visibility,
        requesterUserId: String,
        requesterProjectId: String? = null
    ): Boolean {
        val dir = pluginDir(visibility, plugin, requesterUserId, requesterProjectId)
        val metaFile = child(dir, "$name.meta.json")
        if (!metaFile.exists()) return false

        // A missing or unparsable meta file both report false, same as lack of permission.
        val meta = runCatching {
            json.decodeFromString<TemplateMetadata>(metaFile.readText())
        }.getOrNull() ?: return false

        // ownership check for PERSONAL
        if (visibility == Visibility.PERSONAL && meta.ownerId != requesterUserId) {
            return false
        }

        // Paths come from the stored meta, so a file stored under a differently cased extension is
        // still matched.
        child(dir, "${meta.name}.${meta.ext}").delete()
        metaFile.delete()
        return true
    }

    private fun pluginDir(visibility: Visibility, plugin: String, ownerId: String, projectId: String?): File {
        return when (visibility) {
            Visibility.PERSONAL -> child(child(File(baseDir, "personal"), ownerId), plugin)
            Visibility.PROJECT -> child(child(File(baseDir, "project"), projectId ?: throw IllegalArgumentException("PROJECT visibility requires projectId")), plugin)
            Visibility.ORG -> child(File(baseDir, "org"), plugin)
        }
    }

    /** [parent] 바로 아래의 단일 경로 요소 [name] 을 반환. */
    private fun child(parent: File, name: String): File {
        // Rejects any name that is not exactly one path element under parent, so "../x", "a/b" or
        // an absolute path fails with IllegalArgumentException instead of leaving the base
        // directory.
        val parentPath = parent.toPath().toAbsolutePath().normalize()
        val resolved = parentPath.resolve(name).normalize()
        // Both checks are needed: "../x" fails the parent test, while "x/." normalizes back to
        // parentPath/x and only fails the file-name test.
        require(resolved.parent == parentPath && resolved.fileName?.toString() == name) {
            "Invalid path segment: $name"
        }
        return File(parent, name)
    }

    private fun listVisit(
        plugin: String?,
        seenNames: MutableSet<Triple<String, String, Visibility>>,
        results: MutableList<TemplateMetadata>,
        dir: File
    ) {
        if (!dir.exists()) return
        // Walks every plugin directory below dir; filtering by plugin uses the stored meta, not
        // the folder name.
        dir.walkTopDown()
            .filter { it.isFile && it.name.endsWith(".meta.json") }
            .forEach { f ->
                val meta = runCatching {
                    json.decodeFromString<TemplateMetadata>(f.readText())
                }.getOrNull() ?: return@forEach
                if (plugin != null && meta.plugin != plugin) return@forEach

                // Visibility is part of the key, so the same name and plugin found in PERSONAL and
                // ORG are both listed; only repeats within one visibility are dropped.
                val key = Triple(meta.name, meta.plugin, meta.visibility)
                if (key !in seenNames) {
                    seenNames.add(key)
                    results.add(meta)
                }
            }
    }

    companion object {
        /**
         * 시스템 default instance — `SOLTEMEX_TEMPLATE_DIR` sys property / 환경변수 또는
         * `~/.soltemex/templates` fallback.
         */
        @Volatile
        private var defaultInstance: TemplateRegistry? = null

        fun default(): TemplateRegistry {
            return defaultInstance ?: synchronized(this) {
                defaultInstance ?: run {
                    // The system property takes precedence over the environment variable.
                    val base = System.getProperty("SOLTEMEX_TEMPLATE_DIR")
                        ?: System.getenv("SOLTEMEX_TEMPLATE_DIR")
                    val dir = if (base != null) File(base)
                    else File(System.getProperty("user.home"), ".soltemex/templates")
                    val registry = TemplateRegistry(dir)
                    // Directories are created before the instance is published, so callers of
                    // default() never see a registry without them.
                    registry.ensureDirs()
                    defaultInstance = registry
                    registry
                }
            }
        }

        /** 테스트 지원 — singleton 재설정. */
        fun setBaseDirForTest(baseDir: File?) {
            synchronized(this) {
                // Passing null clears the instance so the next default() rebuilds from the
                // property, environment or home directory.
                defaultInstance = if (baseDir != null) {
                    TemplateRegistry(baseDir).also { it.ensureDirs() }
                } else null
            }
        }

        /** 테스트 지원 — instance 폐기 (다음 default() 호출 시 재생성). */
        fun resetDefaultForTest() {
            synchronized(this) {
                defaultInstance = null
            }
        }
    }
}
