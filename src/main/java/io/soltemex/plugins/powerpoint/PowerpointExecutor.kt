/*
 * Runs PowerPoint plugin steps by dispatching each step's action to one of three paths: building a
 * deck from document JSON, filling placeholders in a template deck, or reading slide content. Each
 * path reads its string params and resolves paths through PathResolver. It checks those paths
 * against allowed roots before any file is touched, then hands the file work to
 * PowerpointGenerator, PowerpointTemplateFiller or PowerpointReader. The path checks return a
 * deferred failure builder instead of a result, so the step id is applied only when a violation
 * exists. Missing or bad params become contract violations, and any other exception becomes an I/O
 * error.
 */
package io.soltemex.plugins.powerpoint

import io.soltemex.execution.CancelReason
import io.soltemex.execution.ErrorCategory
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionError
import io.soltemex.execution.ExecutionMeta
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor
import io.soltemex.execution.PathResolver
import io.soltemex.execution.StepOutput
import io.soltemex.plugin.PluginConfig
import io.soltemex.templates.TemplateRegistry
import io.soltemex.templates.Visibility
import io.soltemex.util.PlatformUtil
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * soltemex PowerPoint Executor Implementation
 *
 * PowerPoint 슬라이드 파일 (.pptx) 생성, 읽기, 양식 채우기 실행기.
 *
 * Actions:
 * - generate: Document JSON으로 PPTX 생성
 * - fill_template: 양식의 {{변수}}를 치환해 새 PPTX로 저장
 * - read: PPTX 슬라이드 내용 추출
 *
 * 보안 정책:
 * - 쓰기: BASE_DIR 내부 (또는 사용자 마운트 경로)만
 * - 읽기: BASE_DIR + TEMPLATE_DIR (또는 사용자 마운트 경로) 허용
 */
class PowerpointExecutor(config: PluginConfig) : Executor {

    /**
     * BASE_DIR from the plugin env; baseDirs consults it only when not running on desktop.
     */
    private val envBaseDir: String? = config.env["BASE_DIR"]
    
    /**
     * Recomputed on every access rather than cached. On a non-Windows desktop the single root "/"
     * admits every canonical absolute path, and on Windows every drive root is listed. Off
     * desktop, BASE_DIR alone is used when set; otherwise /tmp and the sandbox under the user's
     * home are used.
     */
    private val baseDirs: List<String>
        get() {
            return if (PlatformUtil.isDesktop()) {
                val isWindows = System.getProperty("os.name").lowercase().contains("windows")
                if (isWindows) {
                    File.listRoots().map { it.absolutePath }
                } else {
                    listOf("/")
                }
            } else {
                if (envBaseDir != null) {
                    listOf(envBaseDir)
                } else {
                    listOf("/tmp", "${System.getProperty("user.home")}/.soltemex/sandbox")
                }
            }
        }
    
    /**
     * Used only to build readable error messages, e.g. "/tmp, /home/u/.soltemex/sandbox".
     */
    private val baseDir: String
        get() = baseDirs.joinToString(", ")

    /**
     * Read roots for templates: TEMPLATE_DIR when configured, else the templates folder under the
     * user's home.
     */
    private val templateDir: String =
        (config.env["TEMPLATE_DIR"] ?: "${System.getProperty("user.home")}/.soltemex/templates").toString()

    override fun canHandle(step: ExecutionStep): Boolean {
        return step is ExecutionStep.PluginStep && step.pluginId == "powerpoint"
    }

    /**
     * startedAt is taken before dispatch, so reported durations include param parsing and path
     * checks.
     */
    override suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
        val ps = step as ExecutionStep.PluginStep
        val startedAt = Instant.now()

        return try {
            when (ps.action) {
                "generate" -> executeGenerate(ps, startedAt)
                "fill_template" -> executeFillTemplate(ps, startedAt)
                "read" -> executeRead(ps, startedAt)
                else -> contractViolation(
                    ps.stepId, "UNKNOWN_ACTION",
                    "Unknown powerpoint action: ${ps.action}. Valid: generate, fill_template, read"
                )
            }
        } catch (e: IllegalArgumentException) {
            // Caught before the generic handler so that IllegalArgumentException is reported as
            // INVALID_PARAM and not as an I/O error. One such case is kotlinx's jsonArray accessor
            // when "slides" is not an array.
            ExecutionResult.failure(
                ExecutionError.contractViolation("INVALID_PARAM", e.message ?: "Invalid parameter"),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        } catch (e: Exception) {
            // Any other exception, such as one thrown from the generator, filler or reader,
            // becomes a POWERPOINT_ERROR I/O failure.
            ExecutionResult.failure(
                ExecutionError.ioError("POWERPOINT_ERROR", "PowerPoint plugin error: ${e.message}"),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        }
    }

    // ─── Generate ──────────────────────────────────────────────────

    private fun executeGenerate(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val rawPath = ps.params["path"] ?: return contractViolation(
            ps.stepId, "MISSING_PATH", "generate requires 'path' param"
        )
        // Validation runs on the resolved path, so the permission check sees the same path that
        // will be written.
        val path = PathResolver.resolve(rawPath)

        val writeViolation = validateWritePath(path)
        // The check returns a builder only on violation; calling it with the step id produces the
        // PERMISSION_DENIED result.
        if (writeViolation != null) return writeViolation(ps.stepId)

        // The document param takes priority. A bare slides array is wrapped as an object, e.g.
        // slides=[{...},{...}] becomes {"slides":[{...},{...}]}.
        val documentJson = ps.params["document"]
            ?: ps.params["slides"]?.let { """{"slides":$it}""" }
            ?: return contractViolation(
                ps.stepId, "MISSING_DOCUMENT", "generate requires 'document' JSON param"
            )

        val doc = try {
            // The jsonObject call sits inside the try, so a top-level array or primitive is also
            // reported as INVALID_DOCUMENT_JSON.
            Json.parseToJsonElement(documentJson).jsonObject
        } catch (e: Exception) {
            return contractViolation(ps.stepId, "INVALID_DOCUMENT_JSON", "Failed to parse document JSON: ${e.message}")
        }

        PowerpointGenerator.generate(path, doc)
        val endedAt = Instant.now()
        // Size is read only after generation, so it reflects the written file.
        val fileSize = File(path).length()
        // Counts entries in the input's slides array rather than in the written file; a document
        // without "slides" reports 0.
        val slideCount = doc["slides"]?.jsonArray?.size ?: 0

        return ExecutionResult.success(
            StepOutput(
                stepId = ps.stepId,
                json = mapOf(
                    "action" to JsonPrimitive("generate"),
                    "path" to JsonPrimitive(path),
                    "size" to JsonPrimitive(fileSize),
                    "slides" to JsonPrimitive(slideCount),
                    "status" to JsonPrimitive("created")
                ),
                artifacts = mapOf("pptx" to path),
                durationMs = Duration.between(startedAt, endedAt).toMillis()
            ),
            ExecutionMeta.of(ps.stepId, startedAt, endedAt, listOf(path))
        )
    }

    // ─── Fill Template ─────────────────────────────────────────────

    /**
     * fill_template — 양식(.pptx)의 {{변수}}를 치환해 새 PPTX로 저장.
     *
     * params:
     * - template_path: 원본 양식 경로 (또는 template + visibility로 해석)
     * - output_path: 치환된 PPTX를 저장할 경로
     * - variables: {"변수명":"값", ...} (평탄한 문자열 map, JSON 문자열로 전달)
     */
    private fun executeFillTemplate(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        // An explicit template_path is used as given, without PathResolver. Otherwise the template
        // is looked up by name through the registry, and a null from either source ends in
        // MISSING_TEMPLATE.
        val templatePath = ps.params["template_path"]
            ?: resolveTemplateByName(ps, "powerpoint")
            ?: return contractViolation(
                ps.stepId, "MISSING_TEMPLATE",
                "fill_template requires 'template_path' or 'template' (with optional 'visibility')"
            )

        // The template directory is allowed here in addition to the base dirs and mounts.
        val readViolation = validateReadPath(templatePath, allowTemplateDir = true)
        if (readViolation != null) return readViolation(ps.stepId)
        // The existence check follows the permission check, so an out-of-bounds path reports
        // PATH_OUTSIDE_ALLOWED_DIRS rather than TEMPLATE_NOT_FOUND.
        if (!File(templatePath).exists()) {
            return contractViolation(ps.stepId, "TEMPLATE_NOT_FOUND", "Template file not found: $templatePath")
        }

        val rawOutput = ps.params["output_path"]
            ?: return contractViolation(ps.stepId, "MISSING_OUTPUT", "fill_template requires 'output_path'")
        val outputPath = PathResolver.resolve(rawOutput)

        val writeViolation = validateWritePath(outputPath)
        if (writeViolation != null) return writeViolation(ps.stepId)

        val varsRaw = ps.params["variables"]
            ?: return contractViolation(ps.stepId, "MISSING_VARIABLES", "fill_template requires 'variables' JSON map")
        val variables = try {
            // Each value must be a JSON primitive, so nested objects or arrays throw and are
            // reported as INVALID_VARIABLES. Numbers and booleans become their text, e.g. {"n":3}
            // yields "3", and a JSON null yields "null".
            Json.parseToJsonElement(varsRaw).jsonObject.mapValues { it.value.jsonPrimitive.content }
        } catch (e: Exception) {
            return contractViolation(ps.stepId, "INVALID_VARIABLES", "variables must be a flat JSON object of string values: ${e.message}")
        }

        // The returned count is the number of placeholder replacements made.
        val replaced = PowerpointTemplateFiller.fill(
            templatePath,
            outputPath,
            variables
        )

        // A fill that replaced nothing is reported as a contract violation, not as a success with
        // a zero count.
        if (replaced == 0) {
            return contractViolation(
                ps.stepId, "NO_PLACEHOLDERS",
                "문서에 {{변수}} 패턴이 없어 치환 0건."
            )
        }

        val endedAt = Instant.now()
        return ExecutionResult.success(
            StepOutput(
                stepId = ps.stepId,
                json = mapOf(
                    "action" to JsonPrimitive("fill_template"),
                    "template_path" to JsonPrimitive(templatePath),
                    "output_path" to JsonPrimitive(outputPath),
                    "replaced_count" to JsonPrimitive(replaced),
                    "size" to JsonPrimitive(File(outputPath).length()),
                    "status" to JsonPrimitive("filled")
                ),
                artifacts = mapOf("pptx" to outputPath),
                durationMs = Duration.between(startedAt, endedAt).toMillis()
            ),
            ExecutionMeta.of(ps.stepId, startedAt, endedAt, listOf(outputPath))
        )
    }

    // ─── Read ──────────────────────────────────────────────────────

    private fun executeRead(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val rawPath = ps.params["path"] ?: return contractViolation(
            ps.stepId, "MISSING_PATH", "read requires 'path' param"
        )
        val path = PathResolver.resolve(rawPath)

        // Reads share the template-dir allowance, so template decks can be inspected directly.
        val readViolation = validateReadPath(path, allowTemplateDir = true)
        if (readViolation != null) return readViolation(ps.stepId)

        if (!File(path).exists()) {
            return contractViolation(ps.stepId, "FILE_NOT_FOUND", "File not found: $path")
        }

        // The reader's map is passed through; missing keys fall back to an empty slides array and
        // a count of 0.
        val content = PowerpointReader.read(path)
        val endedAt = Instant.now()

        // Unlike the write actions, a read records no artifacts and only returns JSON data.
        return ExecutionResult.success(
            StepOutput.json(
                stepId = ps.stepId,
                data = mapOf(
                    "action" to JsonPrimitive("read"),
                    "path" to JsonPrimitive(path),
                    "slides" to (content["slides"] ?: JsonArray(emptyList())),
                    "slide_count" to (content["slide_count"] ?: JsonPrimitive(0))
                ),
                durationMs = Duration.between(startedAt, endedAt).toMillis()
            ),
            ExecutionMeta.of(ps.stepId, startedAt, endedAt, listOf(path))
        )
    }

    // ─── Security ──────────────────────────────────────────────────

    private fun resolveTemplateByName(ps: ExecutionStep.PluginStep, plugin: String): String? {
        // Returns null when neither "template" is given nor a registry match is found, leaving the
        // caller to report the error.
        val name = ps.params["template"] ?: return null
        // An unparseable visibility is silently dropped to null instead of failing the step.
        val visibility = ps.params["visibility"]?.let {
            try { Visibility.parse(it) } catch (e: IllegalArgumentException) { null }
        }
        // Owner falls back from the param to SOLTEMEX_USER_ID and then to "anonymous"; the project
        // id may stay null.
        val ownerId = ps.params["owner_id"] ?: System.getenv("SOLTEMEX_USER_ID") ?: "anonymous"
        val projectId = ps.params["project_id"] ?: System.getenv("SOLTEMEX_PROJECT_ID")
        val template = TemplateRegistry.default().find(name, plugin, ownerId, projectId, visibility)
            ?: return null
        return TemplateRegistry.default().pathOf(template).absolutePath
    }

    private fun validateWritePath(path: String): ((String) -> ExecutionResult)? {
        // The canonical form resolves ".." and symlinks before comparison. Path.startsWith matches
        // whole components, so "/tmpx/a" does not fall under "/tmp".
        val canonical = File(path).canonicalPath
        val userId = PathResolver.activeUserId
        // A root that fails to canonicalize counts as no match. The mount check is tried only for
        // an active user and receives the uncanonicalized path.
        val isAllowed = baseDirs.any { dir ->
            try { File(canonical).toPath().startsWith(File(dir).canonicalFile.toPath()) } catch (_: Exception) { false }
        } || (userId != null && PathResolver.isInsideMountPath(userId, path))

        if (!isAllowed) {
            return { stepId ->
                ExecutionResult.failure(
                    ExecutionError(
                        ErrorCategory.PERMISSION_DENIED, "PATH_OUTSIDE_BASE_DIR",
                        "Write path $path is outside allowed base directory: $baseDir"
                    ),
                    ExecutionMeta.now(stepId)
                )
            }
        }
        return null
    }

    /**
     * Same logic as the write check, plus an optional template-dir root. Access is allowed when
     * the path falls under any base dir, the template dir or a user mount.
     */
    private fun validateReadPath(path: String, allowTemplateDir: Boolean): ((String) -> ExecutionResult)? {
        val canonical = File(path).canonicalPath
        val userId = PathResolver.activeUserId

        val inBase = baseDirs.any { dir ->
            try { File(canonical).toPath().startsWith(File(dir).canonicalFile.toPath()) } catch (_: Exception) { false }
        }
        // Short-circuits, so templateDir is never canonicalized when allowTemplateDir is false.
        val inTemplate = allowTemplateDir && try {
            File(canonical).toPath().startsWith(File(templateDir).canonicalFile.toPath())
        } catch (_: Exception) { false }
        val inMount = userId != null && PathResolver.isInsideMountPath(userId, path)

        if (!inBase && !inTemplate && !inMount) {
            return { stepId ->
                ExecutionResult.failure(
                    ExecutionError(
                        ErrorCategory.PERMISSION_DENIED, "PATH_OUTSIDE_ALLOWED_DIRS",
                        "Read path $path is outside allowed dirs: $baseDir, $templateDir"
                    ),
                    ExecutionMeta.now(stepId)
                )
            }
        }
        return null
    }

    /**
     * Delegates to the shared contract-violation result keyed by the step id.
     */
    private fun contractViolation(stepId: String, code: String, message: String): ExecutionResult {
        return ExecutionResult.contractViolation(stepId, code, message)
    }

    /**
     * Cancellation is not supported; this always returns false.
     */
    override suspend fun cancel(executionId: String, reason: CancelReason): Boolean = false
}
