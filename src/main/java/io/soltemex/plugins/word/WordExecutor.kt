/*
 * Runs Word document steps for plugin steps whose pluginId is "word", dispatching each step by its
 * action to one of five handlers. Each handler reads string params, resolves paths through
 * PathResolver and checks them against platform-dependent base directories, the template directory
 * (reads only) or the active user's mount. It then hands the work to WordGenerator, WordReader,
 * WordTemplateFiller, FieldScanner or FieldFiller and wraps the result in a StepOutput timed from
 * the start of the step. scan_fields and fill_fields form a two-step flow: the keys that
 * scan_fields returns become the keys of the values map that fill_fields takes. Cancellation is
 * not supported.
 */
package io.soltemex.plugins.word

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
import io.soltemex.util.PlatformUtil

import java.io.File
import java.time.Duration
import java.time.Instant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class WordExecutor(config: PluginConfig) : Executor {

    /**
     * Only consulted off desktop; when set it replaces both default sandbox directories rather
     * than adding to them.
     */
    private val envBaseDir: String? = config.env["BASE_DIR"]

    /**
     * Reads may come from here even when it lies outside every base directory; without
     * TEMPLATE_DIR it sits under the user's home.
     */
    internal val templateDir: String = config.env["TEMPLATE_DIR"]
        ?: "${System.getProperty("user.home")}/.soltemex/templates"

    /**
     * 기본 글꼴. LLM이 명시하지 않을 때 적용.
     * - ENV: DEFAULT_FONT (default "Malgun Gothic")
     */
    private val defaultFont: String = config.env["DEFAULT_FONT"] ?: "Malgun Gothic"

    /** Platform-aware base directories: desktop=full FS, server=sandbox */
    private fun getBaseDirs(): List<String> {
        // Recomputed on every call: a Windows desktop allows every filesystem root (for example
        // C:\ and D:\), any other desktop allows "/", and a server allows BASE_DIR alone or else
        // /tmp plus the sandbox under home.
        return if (PlatformUtil.isDesktop()) {
            val os = System.getProperty("os.name").lowercase()
            if (os.contains("windows")) {
                File.listRoots().map { it.absolutePath }
            } else listOf("/")
        } else {
            if (envBaseDir != null) listOf(envBaseDir)
            else listOf("/tmp", "${System.getProperty("user.home")}/.soltemex/sandbox")
        }
    }

    /**
     * Used only to build permission error messages, for example "/tmp, /home/u/.soltemex/sandbox".
     */
    internal val baseDir: String get() = getBaseDirs().joinToString(", ")

    /**
     * execute casts to PluginStep outside its try block, so it relies on the step having passed
     * this check first.
     */
    override fun canHandle(step: ExecutionStep): Boolean =
        step is ExecutionStep.PluginStep && step.pluginId == "word"

    override suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
        val ps = step as ExecutionStep.PluginStep
        // Every ExecutionMeta produced below spans from this instant, including failures built by
        // the catch blocks.
        val startedAt = Instant.now()

        return try {
            // Anything other than the five known actions yields an UNKNOWN_ACTION contract
            // violation that lists the valid names.
            when (ps.action) {
                "generate" -> executeGenerate(ps, startedAt)
                "read" -> executeRead(ps, startedAt)
                "fill_template" -> executeFillTemplate(ps, startedAt)
                "scan_fields" -> executeScanFields(ps, startedAt)
                "fill_fields" -> executeFillFields(ps, startedAt)
                else -> contractViolation(ps.stepId, "UNKNOWN_ACTION", "Unknown word action: ${ps.action}. Valid: generate, fill_template, read, scan_fields, fill_fields")
            }
        } catch (e: IllegalArgumentException) {
            // This clause must stay ahead of the generic Exception clause, since Kotlin tries
            // catch clauses in order; an escaping IllegalArgumentException becomes an
            // INVALID_PARAM contract violation.
            ExecutionResult.failure(
                ExecutionError.contractViolation("INVALID_PARAM", e.message ?: "Invalid parameter"),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        } catch (e: Exception) {
            // Any other escaping exception, such as an I/O failure from the generator or the file
            // move, is reported as a WORD_ERROR io error carrying the exception message.
            ExecutionResult.failure(
                ExecutionError.ioError("WORD_ERROR", "Word plugin error: ${e.message}"),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        }
    }

    // ==================== generate ====================

    private fun executeGenerate(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        // path 누락 시 contractViolation 대신 폴백 파일명으로 생성
        val rawPath = ps.params["path"] ?: run {
            // Keeps only the last five digits of the millisecond clock, so the name ranges over
            // report_0 to report_99999; for example 1700000012345 % 100000 gives
            // report_12345.docx.
            val fallback = "report_${System.currentTimeMillis() % 100000}.docx"
            println("[WORD-GENERATE] path param missing → fallback '$fallback'")
            fallback
        }
        // The path is resolved before validation, so the permission check sees the path that will
        // actually be written.
        val path = PathResolver.resolve(rawPath)
        // validateWritePath returns null when allowed, or a function that builds the failure once
        // given the step id.
        validateWritePath(path)?.let { return it(ps.stepId) }

        val documentJson = ps.params["document"]
            ?: return contractViolation(ps.stepId, "MISSING_DOCUMENT", "generate requires 'document' JSON param")

        val doc: JsonObject = try {
            // Order matters: quote repair runs first, then parsing. An object is used as-is, and a
            // top-level array is taken as the sections, {"sections": [...]}.
            val repaired = repairDocumentJson(documentJson)
            // Parsed after repair, so single-quote wrapping and \' sequences have already been
            // removed.
            val parsed = Json.parseToJsonElement(repaired)
            when (parsed) {
                is JsonObject -> parsed
                is JsonArray -> buildJsonObject { put("sections", parsed) }
                else -> {
                    // Handles double-encoded input, where the document arrives as a JSON string
                    // holding JSON; the string is parsed once more and an object or array is taken
                    // as above. JsonNull has null content and falls to parsed.jsonObject, which
                    // throws into the outer catch.
                    val str = parsed.jsonPrimitive.contentOrNull
                    if (str != null) {
                        try {
                            val inner = Json.parseToJsonElement(str)
                            when (inner) {
                                is JsonObject -> inner
                                is JsonArray -> buildJsonObject { put("sections", inner) }
                                else -> inner.jsonObject
                            }
                        } catch (_: Exception) { parsed.jsonObject }
                    } else parsed.jsonObject
                }
            }
        } catch (e: Exception) {
            // Every parse or shape failure ends here as INVALID_DOCUMENT_JSON, carrying the
            // parser's message.
            return contractViolation(ps.stepId, "INVALID_DOCUMENT_JSON",
                "Failed to parse document JSON: ${e.message}")
        }

        val fontFamily = ps.params["font_family"] ?: defaultFont
        // A missing or non-integer font_size, for example "11pt", falls back to 11.
        val fontSize = ps.params["font_size"]?.toIntOrNull() ?: 11

        // ── Regression guard: 이전 버전이 존재하면 텍스트 글자수를 비교 ──
        //
        // 판정 기준은 텍스트 글자수 (word/document.xml의 <w:t> 내부 글자 합)입니다.
        //   newChars < prevChars → 회귀 → 기존 유지 + kept_previous
        //   그 외 → 승인 → .tmp → 최종 경로 교체
        // status 는 created | created_undersized | kept_previous 중 하나다.
        val existingFile = java.io.File(path)
        // -1 means there is no previous file to compare against; measureTextChars also returns -1
        // when the file cannot be read as a .docx.
        val prevTextChars = if (existingFile.exists()) measureTextChars(existingFile) else -1

        // Generating into a sibling .tmp keeps the existing document intact until the comparison
        // has been made.
        val tmpPath = "$path.tmp"
        WordGenerator.generate(tmpPath, doc, fontFamily, fontSize)
        val newTextChars = measureTextChars(java.io.File(tmpPath))
        // Regression needs a positive previous count and a measurable new one: prev 1200 and new
        // 800 is a regression, while prev 0, prev -1 or new -1 always lets the new file replace
        // the old.
        val regression = prevTextChars > 0 && newTextChars >= 0 && newTextChars < prevTextChars

        if (regression) {
            // Only the temporary file is removed; the previous document at the final path is left
            // untouched.
            java.io.File(tmpPath).delete()
            println("[WORD-GENERATE] regression guard: new ${newTextChars} < prev ${prevTextChars} → kept previous")
        } else {
            // 승인 — .tmp를 최종 경로로 교체
            try {
                // On success the temporary file overwrites the final path; if the move fails the
                // temporary file is deleted and the exception propagates to execute as WORD_ERROR.
                java.nio.file.Files.move(java.io.File(tmpPath).toPath(), existingFile.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING)
            } catch (e: Exception) {
                java.io.File(tmpPath).delete()
                throw e
            }
        }

        val endedAt = Instant.now()
        // Read after the keep-or-move decision, so the size is that of whichever file now sits at
        // the final path.
        val fileSize = existingFile.length()
        // The reported count always matches the file that remains: the old count when it was kept,
        // otherwise the new count.
        val textChars = if (regression) prevTextChars else newTextChars

        // ── 분량 미달 감지 ──
        // textChars < 500이면 섹션 확장을 요청하는 경고를 text로 반환한다.
        val undersized = textChars in 0..499
        // The range 0..499 excludes -1, so a failed measurement never counts as undersized; 320
        // chars is undersized, and the warning is returned through stdout so the caller sees the
        // expand request.
        val landmark: String? = if (undersized) {
            println("[WORD-GENERATE] ⚠ undersized: ${textChars} chars — sections need more content")
            "⚠ EXPAND_REQUIRED: document text is only ${textChars} characters. " +
            "Each section must contain substantial analysis (500+ chars per section). " +
            "Re-generate with longer, more detailed content in each section."
        } else null

        // ── status 결정 ──
        val status = when {
            // Regression takes precedence: a kept file with prev 300 reports kept_previous rather
            // than created_undersized, although stdout still carries the warning.
            regression -> "kept_previous"
            undersized -> "created_undersized"
            else -> "created"
        }

        // The docx artifact and the meta both point at the final path, even when the previous file
        // was kept.
        val output = StepOutput(
            stepId = ps.stepId,
            json = mapOf(
                "action" to JsonPrimitive("generate"),
                "path" to JsonPrimitive(path),
                "size" to JsonPrimitive(fileSize),
                "textChars" to JsonPrimitive(textChars),
                "status" to JsonPrimitive(status)
            ),
            stdout = landmark,
            artifacts = mapOf("docx" to path),
            durationMs = Duration.between(startedAt, endedAt).toMillis()
        )

        return ExecutionResult.success(
            output,
            ExecutionMeta.of(ps.stepId, startedAt, endedAt, listOf(path))
        )
    }

    // ==================== fill_template ====================

    private fun executeFillTemplate(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        // An explicit template_path wins over the registry lookup and is used as given, without
        // PathResolver.resolve; MISSING_TEMPLATE is returned only when both are absent or the name
        // is not found.
        val templatePath = ps.params["template_path"]
            ?: resolveTemplateByName(ps, plugin = "word")
            ?: return contractViolation(
                ps.stepId, "MISSING_TEMPLATE",
                "fill_template requires 'template_path' or 'template' (with optional 'visibility')"
            )
        // Templates may be read from the template directory as well as the base directories.
        validateReadPath(templatePath, allowTemplateDir = true)?.let { return it(ps.stepId) }
        // The existence check follows the permission check, so a disallowed path reports a
        // permission error rather than TEMPLATE_NOT_FOUND.
        if (!java.io.File(templatePath).exists()) {
            return contractViolation(ps.stepId, "TEMPLATE_NOT_FOUND", "Template file not found: $templatePath")
        }

        val outputPath = ps.params["output_path"]
            ?: return contractViolation(ps.stepId, "MISSING_OUTPUT", "fill_template requires 'output_path'")
        val resolvedOutputPath = PathResolver.resolve(outputPath)
        // Unlike the template, the output must fall under a base directory or the user's mount.
        validateWritePath(resolvedOutputPath)?.let { return it(ps.stepId) }

        val variablesJson = ps.params["variables"]
            ?: return contractViolation(ps.stepId, "MISSING_VARIABLES", "fill_template requires 'variables' JSON map")

        val variables: Map<String, String> = try {
            // Each value must be a JSON primitive and is taken as its content string: 42 becomes
            // "42" and null becomes "null", while a nested object or array makes jsonPrimitive
            // throw, which ends in INVALID_VARIABLES.
            Json.parseToJsonElement(variablesJson).jsonObject
                .mapValues { it.value.jsonPrimitive.content }
        } catch (e: Exception) {
            return contractViolation(ps.stepId, "INVALID_VARIABLES",
                "variables must be a flat JSON object of string values: ${e.message}")
        }

        // Returns the number of placeholder replacements made while writing the output file.
        val replaced = WordTemplateFiller.fill(templatePath, resolvedOutputPath, variables)
        val endedAt = Instant.now()

        // 치환 0건이면 실패로 처리한다.
        // 일반 문서의 빈칸 기입은 scan_fields→fill_fields 경로다.
        if (replaced == 0) {
            // Zero replacements means the template had no {{...}} placeholders to fill, so the
            // step fails and points the caller to the scan_fields and fill_fields route.
            return contractViolation(
                ps.stepId, "NO_PLACEHOLDERS",
                "문서에 {{변수}} 패턴이 없어 치환 0건. 일반 문서의 빈칸 기입은 scan_fields→fill_fields를 사용하세요."
            )
        }

        // The size is read from the output file after filling.
        val output = StepOutput(
            stepId = ps.stepId,
            json = mapOf(
                "action" to JsonPrimitive("fill_template"),
                "template_path" to JsonPrimitive(templatePath),
                "output_path" to JsonPrimitive(resolvedOutputPath),
                "replaced_count" to JsonPrimitive(replaced),
                "size" to JsonPrimitive(java.io.File(resolvedOutputPath).length()),
                "status" to JsonPrimitive("filled")
            ),
            artifacts = mapOf("docx" to resolvedOutputPath),
            durationMs = Duration.between(startedAt, endedAt).toMillis()
        )

        return ExecutionResult.success(
            output,
            ExecutionMeta.of(ps.stepId, startedAt, endedAt, listOf(resolvedOutputPath))
        )
    }

    // ==================== read ====================

    private fun executeRead(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val path = ps.params["path"]
            ?: return contractViolation(ps.stepId, "MISSING_PATH", "read requires 'path' param")
        val resolvedPath = PathResolver.resolve(path)
        validateReadPath(resolvedPath, allowTemplateDir = true)?.let { return it(ps.stepId) }

        if (!java.io.File(resolvedPath).exists()) {
            return contractViolation(ps.stepId, "FILE_NOT_FOUND", "File not found: $resolvedPath")
        }

        // String.toBoolean is true only for "true" in any case, so a supplied value such as "yes"
        // or "1" disables tables; omitting the param keeps them.
        val includeTables = ps.params["include_tables"]?.toBoolean() ?: true
        val result = WordReader.read(resolvedPath, includeTables)
        val endedAt = Instant.now()

        // Missing reader keys become JsonNull or empty arrays, so the output always carries title,
        // paragraphs and tables.
        val output = StepOutput.json(
            stepId = ps.stepId,
            data = mapOf(
                "action" to JsonPrimitive("read"),
                "path" to JsonPrimitive(resolvedPath),
                "title" to (result["title"] ?: JsonNull),
                "paragraphs" to (result["paragraphs"] ?: JsonArray(emptyList())),
                "tables" to (result["tables"] ?: JsonArray(emptyList()))
            ),
            durationMs = Duration.between(startedAt, endedAt).toMillis()
        )

        return ExecutionResult.success(
            output,
            ExecutionMeta.of(ps.stepId, startedAt, endedAt, listOf(resolvedPath))
        )
    }

    // ==================== Template Registry helper ====================

    /**
     * Resolve a template by logical name from params.
     * params: {"template": "report_internal.docx", "visibility": "public"}
     */
    private fun resolveTemplateByName(ps: ExecutionStep.PluginStep, plugin: String): String? {
        // Returning null without a template name lets the caller report MISSING_TEMPLATE.
        val name = ps.params["template"] ?: return null
        // An unparseable visibility is dropped to null rather than failing the step.
        val visibility = ps.params["visibility"]?.let {
            try { io.soltemex.templates.Visibility.parse(it) } catch (_: IllegalArgumentException) { null }
        }
        // The owner falls back from param, to SOLTEMEX_USER_ID, to "anonymous". The project may stay
        // null.
        val userId = ps.params["owner_id"]
            ?: System.getenv("SOLTEMEX_USER_ID") ?: "anonymous"
        // The project id comes from the param, then the SOLTEMEX_PROJECT_ID environment variable,
        // and otherwise stays null.
        val projectId = ps.params["project_id"]
            ?: System.getenv("SOLTEMEX_PROJECT_ID")
        // If the registry has no match for name, plugin, owner, project and visibility, the lookup
        // yields null and the caller reports MISSING_TEMPLATE.
        val meta = io.soltemex.templates.TemplateRegistry.default()
            .find(name, plugin, userId, projectId, visibility)
            ?: return null
        return io.soltemex.templates.TemplateRegistry.default().pathOf(meta).absolutePath
    }

    // ==================== Measurement helpers ====================

    /**
     * word/document.xml의 텍스트 글자수 측정 (regression 판정용).
     *
     * `<w:t>` 태그 내부 텍스트 글자수의 합을 반환한다.
     *
     * 실패 시 -1을 반환하며 호출자는 regression guard를 스킵하고 정상 교체한다.
     */
    private fun measureTextChars(file: java.io.File): Int {
        // Sums the lengths of text captured between <w:t ...> and </w:t>, counting entity text as
        // written, so "&amp;" counts 5. A self-closing <w:t/> is not matched. A missing
        // word/document.xml or a non-zip file throws and yields -1.
        return try {
            val zf = java.util.zip.ZipFile(file)
            val xml = zf.getInputStream(zf.getEntry("word/document.xml")).bufferedReader().readText()
            zf.close()
            // <w:t> 내부 텍스트만 추출.
            Regex("<w:t[^>]*>([^<]*)</w:t>").findAll(xml).sumOf { it.groupValues[1].length }
        } catch (_: Exception) { -1 }
    }

    // ==================== Security ====================

    private fun isUnder(path: String, base: String): Boolean =
        path == base || path.startsWith(if (base.endsWith(File.separator)) base else base + File.separator)

    /**
     * Paths are compared in canonical form, so ".." and symlinks are resolved first: /tmp/../etc/x
     * becomes /etc/x and is not under /tmp. Because isUnder requires a separator after the base,
     * /tmpx is not under /tmp either.
     */
    private fun validateWritePath(path: String): ((String) -> ExecutionResult)? {
        val resolvedPath = java.io.File(path).canonicalPath
        val activeUserId = io.soltemex.execution.PathResolver.activeUserId
        // A base directory whose canonical path cannot be computed counts as no match instead of
        // failing the check.
        val inBaseDir = getBaseDirs().any { base ->
            try { isUnder(resolvedPath, java.io.File(base).canonicalPath) } catch (_: Exception) { false }
        }
        // The second allowance: a path inside the active user's mount passes even when it lies
        // outside every base directory.
        val apiMount = activeUserId != null && io.soltemex.execution.PathResolver.isInsideMountPath(activeUserId, path)
        if (!inBaseDir && !apiMount) {
            return { stepId: String ->
                ExecutionResult.failure(
                    ExecutionError(
                        category = ErrorCategory.PERMISSION_DENIED,
                        code = "PATH_OUTSIDE_BASE_DIR",
                        message = "Write path $path is outside allowed base directories: $baseDir"
                    ),
                    ExecutionMeta.now(stepId)
                )
            }
        }
        // Null means allowed; callers continue only in that case.
        return null
    }

    /**
     * Same rules as validateWritePath, plus the template directory when allowTemplateDir is true,
     * which every caller here passes.
     */
    private fun validateReadPath(path: String, allowTemplateDir: Boolean): ((String) -> ExecutionResult)? {
        val resolved = java.io.File(path).canonicalPath
        val activeUserId = io.soltemex.execution.PathResolver.activeUserId
        val allowed = getBaseDirs().any { base ->
            try { isUnder(resolved, java.io.File(base).canonicalPath) } catch (_: Exception) { false }
        } || (allowTemplateDir && try { isUnder(resolved, java.io.File(templateDir).canonicalPath) } catch (_: Exception) { false })
          || (activeUserId != null && io.soltemex.execution.PathResolver.isInsideMountPath(activeUserId, path))

        // The failure is deferred into a function, so the stepId is supplied by the caller at
        // return time.
        if (!allowed) {
            return { stepId: String ->
                ExecutionResult.failure(
                    ExecutionError(
                        category = ErrorCategory.PERMISSION_DENIED,
                        code = "PATH_OUTSIDE_ALLOWED_DIRS",
                        message = "Read path $path is outside allowed dirs: $baseDir, $templateDir"
                    ),
                    ExecutionMeta.now(stepId)
                )
            }
        }
        return null
    }

    /**
     * LLM이 생성한 document JSON 파라미터에서 구조적 오류를 복원한다.
     *
     * 증상: `'{ "title": "..." }'` — 외부 작은따옴표로 문자열 전체를 감싼 케이스.
     * 해법: 파서 직전에 외부 quote pair를 strip. 이미 valid한 JSON은 무영향.
     */
    private fun repairDocumentJson(raw: String): String {
        // Case 1 strips quotes only when both ends are single quotes and the text is longer than
        // two characters, so "''" is left as is; case 2 then rewrites every \' to ', so
        // '{"t":"it\'s"}' becomes {"t":"it's"}.
        var s = raw.trim()
        // 케이스 1: 전체가 single-quoted JSON
        if (s.startsWith("'") && s.endsWith("'") && s.length > 2) {
            s = s.substring(1, s.length - 1).trim()
            println("[WORD-JSON-REPAIR] stripped surrounding single quotes")
        }
        // 케이스 2: 내부 escaped single quote (\\')
        if (s.contains("\\'")) {
            s = s.replace("\\'", "'")
            println("[WORD-JSON-REPAIR] replaced \\' with '")
        }
        return s
    }

    /**
     * Thin wrapper that gives every handler one short call for contract-violation results.
     */
    private fun contractViolation(stepId: String, code: String, message: String): ExecutionResult {
        return ExecutionResult.contractViolation(stepId, code, message)
    }

    // ==================== scan_fields ====================

    /**
     * 빈칸 기입 1단계: 기존 .docx 를 조사해 필드 목록을 반환한다.
     *
     * 다음 단계(fill_fields)의 values 키는 반환된 suggested_key / label / location 을 사용한다.
     */
    private fun executeScanFields(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val path = ps.params["path"]
            ?: return contractViolation(ps.stepId, "MISSING_PATH", "scan_fields requires 'path' param")
        val resolvedPath = PathResolver.resolve(path)
        // Uses the same path, permission and existence checks as read.
        validateReadPath(resolvedPath, allowTemplateDir = true)?.let { return it(ps.stepId) }

        if (!java.io.File(resolvedPath).exists()) {
            return contractViolation(ps.stepId, "FILE_NOT_FOUND", "File not found: $resolvedPath")
        }

        // field_count is the size of the scanned list, and the fields JSON is built from that same
        // list.
        val fields = FieldScanner.scan(resolvedPath)
        val fieldsJson = FieldScanner.toJson(fields)
        val endedAt = Instant.now()

        val output = StepOutput.json(
            stepId = ps.stepId,
            data = mapOf(
                "action" to JsonPrimitive("scan_fields"),
                "path" to JsonPrimitive(resolvedPath),
                "field_count" to JsonPrimitive(fields.size),
                "fields" to fieldsJson,
                "hint" to JsonPrimitive(
                    "fill_fields의 values 키로 suggested_key(우선) 또는 label 사용. location도 허용."
                )
            ),
            durationMs = Duration.between(startedAt, endedAt).toMillis()
        )

        return ExecutionResult.success(
            output,
            ExecutionMeta.of(ps.stepId, startedAt, endedAt, listOf(resolvedPath))
        )
    }

    // ==================== fill_fields ====================

    /**
     * 빈칸 기입 2단계: values 맵의 값을 문서 필드에 채워 output_path 에 저장한다.
     */
    private fun executeFillFields(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val path = ps.params["path"]
            ?: return contractViolation(ps.stepId, "MISSING_PATH", "fill_fields requires 'path' param")
        val resolvedPath = PathResolver.resolve(path)
        // The input document follows the read rules, while output_path below follows the stricter
        // write rules.
        validateReadPath(resolvedPath, allowTemplateDir = true)?.let { return it(ps.stepId) }

        if (!java.io.File(resolvedPath).exists()) {
            return contractViolation(ps.stepId, "FILE_NOT_FOUND", "File not found: $resolvedPath")
        }

        val outputPath = ps.params["output_path"]
            ?: return contractViolation(ps.stepId, "MISSING_OUTPUT", "fill_fields requires 'output_path'")
        val resolvedOutputPath = PathResolver.resolve(outputPath)
        validateWritePath(resolvedOutputPath)?.let { return it(ps.stepId) }

        val valuesJson = ps.params["values"]
            ?: return contractViolation(ps.stepId, "MISSING_VALUES", "fill_fields requires 'values' JSON map")

        val values: Map<String, String> = try {
            // Values are converted exactly as fill_template variables are, so non-primitive values
            // end in INVALID_VALUES.
            Json.parseToJsonElement(valuesJson).jsonObject
                .mapValues { it.value.jsonPrimitive.content }
        } catch (e: Exception) {
            return contractViolation(ps.stepId, "INVALID_VALUES",
                "values must be a flat JSON object: ${e.message}")
        }

        // signature_image: optional image path, resolved like the other paths
        val signatureImage = ps.params["signature_image"]?.let { PathResolver.resolve(it) }
        // The signature image is resolved and permission-checked only when supplied; its existence
        // is not checked here.
        if (signatureImage != null) {
            validateReadPath(signatureImage, allowTemplateDir = true)?.let { return it(ps.stepId) }
        }

        // Returns counts of filled and skipped fields plus detail lines reported through stdout.
        val result = FieldFiller.fill(
            inputPath = resolvedPath,
            outputPath = resolvedOutputPath,
            values = values,
            signatureImagePath = signatureImage
        )

        // 기입 0건이면 실패로 처리한다.
        if (result.filledCount == 0) {
            // Zero filled fields usually means the values keys match neither suggested_key nor
            // label from scan_fields, so the step fails with guidance.
            return contractViolation(
                ps.stepId, "NO_FIELDS_FILLED",
                "fill_fields가 기입한 빈칸이 0건입니다. values의 키가 scan_fields 결과의 suggested_key 또는 label과 일치하는지 확인하세요."
            )
        }

        val endedAt = Instant.now()

        // The detail lines are joined with newlines into stdout, which stays null when there are
        // none; the meta lists both the input and the output path.
        val output = StepOutput(
            stepId = ps.stepId,
            json = mapOf(
                "action" to JsonPrimitive("fill_fields"),
                "input_path" to JsonPrimitive(resolvedPath),
                "output_path" to JsonPrimitive(resolvedOutputPath),
                "filled_count" to JsonPrimitive(result.filledCount),
                "skipped_count" to JsonPrimitive(result.skippedCount),
                "size" to JsonPrimitive(java.io.File(resolvedOutputPath).length()),
                "status" to JsonPrimitive("filled")
            ),
            stdout = if (result.details.isNotEmpty()) result.details.joinToString("\n") else null,
            artifacts = mapOf("docx" to resolvedOutputPath),
            durationMs = Duration.between(startedAt, endedAt).toMillis()
        )

        return ExecutionResult.success(
            output,
            ExecutionMeta.of(ps.stepId, startedAt, endedAt, listOf(resolvedPath, resolvedOutputPath))
        )
    }

    /**
     * Always returns false; every handler runs to completion inside execute.
     */
    override suspend fun cancel(executionId: String, reason: CancelReason): Boolean = false
}
