/*
 * Runs Gradle's compileKotlin (after clean unless incremental mode is set) in the project root
 * with a 120-second limit, and turns the result into a RoutineResult2. On success it scans the
 * project's .kt files and counts layer markers. On failure it builds feedback from the compiler's
 * "e:" lines: source snippets around each error, import candidates for unresolved names found by
 * scanning the project, a list of affected files, and a repeat warning. The repeat check uses
 * lastErrorSignatures, so its outcome depends on earlier execute calls on the same instance.
 */
package io.soltemex.governor.routine

import io.soltemex.governor.GovernorPrompt
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Build Verify Routine
 *
 * ./gradlew (clean) compileKotlin을 실행하여
 * 컴파일 성공/실패를 검증한다.
 *
 * 실패 시: 에러 메시지 + 에러 발생 소스 코드 위치를 규칙 피드백으로 생성.
 * 성공 시: 프로젝트 구조 요약 (Entity/Repository/Service/Controller 개수).
 */
class BuildVerifyRoutine2 : Routine2 {

    override val name = "build_verify"
    override val description = "자동 빌드 + 에러 피드백 (./gradlew compileKotlin)"
    override val type = RoutineType2.CONTINUOUS

    /**
     * Error locations of the last failed build. Used to detect a repeated failure;
     * reset after a successful build.
     */
    @Volatile
    private var lastErrorSignatures: Set<String>? = null

    /**
     * Activation needs only a project root that contains a gradlew file; execute checks both again
     * itself and reports each missing one as a failed result.
     */
    override fun shouldActivate(ctx: RoutineContext2): Boolean {
        val root = ctx.projectRoot ?: return false
        return File(root, "gradlew").exists()
    }

    override suspend fun execute(ctx: RoutineContext2): RoutineResult2 {
        val root = ctx.projectRoot ?: return RoutineResult2(name, false, "프로젝트 루트 없음")
        if (!File(root, "gradlew").exists()) return RoutineResult2(name, false, "gradlew 없음")

        return try {
            // SOLTEMEX_BUILD_VERIFY_INCREMENTAL=true skips `clean`; by default `clean compileKotlin` runs.
            val cleanFlag = System.getenv("SOLTEMEX_BUILD_VERIFY_INCREMENTAL")?.lowercase()
            // The value is lowercased first, so "TRUE" or "True" selects compileKotlin alone; an
            // unset variable or any other value runs clean first.
            val tasks = if (cleanFlag == "true") listOf("compileKotlin") else listOf("clean", "compileKotlin")
            println("[ROUTINE] build_verify: ${tasks.joinToString(" ")} in $root")
            // The relative "./gradlew" is resolved against the directory set on the next line, and
            // --no-daemon makes each run start its own Gradle process.
            val pb = ProcessBuilder(listOf("./gradlew") + tasks + "--no-daemon")
                .directory(File(root))
                .redirectErrorStream(true)
            // JAVA_HOME is overridden only when that directory exists; otherwise the child
            // inherits this process's environment unchanged.
            if (File("/usr/lib/jvm/java-17-openjdk-amd64").isDirectory) {
                pb.environment()["JAVA_HOME"] = "/usr/lib/jvm/java-17-openjdk-amd64"
            }
            val proc = pb.start()
            val outputBuf = StringBuilder()
            // A separate thread drains the merged output while waitFor blocks, so a full pipe
            // buffer cannot stall the build until the timeout.
            val reader = Thread { outputBuf.append(proc.inputStream.bufferedReader().readText()) }
                .apply { isDaemon = true; start() }
            val completed = proc.waitFor(120, TimeUnit.SECONDS)
            // On timeout the process is killed and the result returns without joining the reader,
            // so any output read so far is discarded.
            if (!completed) { proc.destroyForcibly(); return RoutineResult2(name, false, "⚠ 빌드 타임아웃 (120초)") }
            // Drained while the process runs and collected once it has exited. Stderr is already
            // merged into this stream by redirectErrorStream.
            reader.join()
            val output = outputBuf.toString()
            // exitValue is only read after waitFor returned true, so the process has already
            // ended.
            val exitCode = proc.exitValue()

            if (exitCode == 0) {
                val summary = summarizeProject(root)
                println("[ROUTINE] build_verify: BUILD SUCCESSFUL")
                // Reset repeat-failure tracker on success — next failure is fresh.
                lastErrorSignatures = null
                RoutineResult2(name, true, "✅ BUILD SUCCESSFUL\n$summary")
            } else {
                // Filter actual compiler error lines (e: prefix)
                val errorLines = output.lines().filter { it.startsWith("e:") }
                // Only the first 20 error lines feed the snippets, signatures, affected files and
                // import hints; the rest are only counted in the omitted-errors note.
                val firstErrors = errorLines.take(20)
                val errorSummary = if (firstErrors.isNotEmpty()) {
                    firstErrors.joinToString("\n")
                } else {
                    // With no "e:" lines, for example a failure outside compilation, the last 500
                    // characters of raw output are shown instead.
                    output.takeLast(500)
                }

                // Enrich errors with source code context
                // Parse: "e: file:///path/to/File.kt:LINE:COL message"
                val sourceContext = firstErrors.mapNotNull { line ->
                    val match = Regex("e:\\s*file:///([^\\s:]+):(\\d+)").find(line) ?: return@mapNotNull null
                    val filePath = match.groupValues[1]
                    val errLine = match.groupValues[2].toIntOrNull() ?: return@mapNotNull null
                    try {
                        val lines = File(filePath).readLines()
                        val start = maxOf(0, errLine - 5)
                        val end = minOf(lines.size, errLine + 5)
                        val snippet = lines.subList(start, end).mapIndexed { i, l ->
                            val num = start + i + 1
                            if (num == errLine) ">>> $num: $l" else "    $num: $l"
                        }.joinToString("\n")
                        "--- ${filePath.substringAfterLast("/")} (line $errLine) ---\n$snippet"
                    } catch (_: Exception) { null }
                }.distinct().take(10).joinToString("\n\n")

                // Structured error-aware feedback:
                // extract unique affected files and detect repeat-failure pattern.
                val currentSignatures = firstErrors
                    .mapNotNull { Regex("e:\\s*file:///([^\\s:]+):(\\d+)").find(it)?.value }
                    .toSet()
                // A repeat needs a previous failure on this instance, so the first failure after
                // startup or after a success is never a repeat. Two failures in a row whose first
                // 20 errors carry no file:line both give empty sets and count as a repeat.
                val isRepeat = lastErrorSignatures != null && currentSignatures == lastErrorSignatures
                lastErrorSignatures = currentSignatures

                // Paths keep the order in which they first appear among the first 20 errors.
                val affectedFiles = firstErrors
                    .mapNotNull { Regex("e:\\s*file:///([^\\s:]+):").find(it)?.groupValues?.get(1) }
                    .distinct()

                // Auto import hint:
                // extract unresolved reference names and suggest FQN via project scan.
                // When a name has 2+ candidates, all of them are listed instead of a single import.
                val unresolvedRefs = firstErrors.mapNotNull { line ->
                    Regex("[Uu]nresolved reference[: ]+'?(\\w+)'?").find(line)?.groupValues?.get(1)
                }.distinct().take(10)

                val importCandidates: Map<String, List<String>>? = if (unresolvedRefs.isNotEmpty()) {
                    val result = mutableMapOf<String, MutableList<String>>()
                    try {
                        // Every .kt file outside paths containing "/build/" is read in full once
                        // per failed build that has unresolved references.
                        File(root).walkTopDown()
                            .filter { it.extension == "kt" && !it.path.contains("/build/") }
                            .forEach { file ->
                                val text = file.readText()
                                // Files without a package declaration are skipped, so top-level
                                // classes in the default package are never offered.
                                val pkg = Regex("^package\\s+([\\w.]+)", RegexOption.MULTILINE)
                                    .find(text)?.groupValues?.get(1) ?: return@forEach
                                // Match class variants (open/sealed/abstract/data/enum),
                                // interface, and object declarations.
                                Regex("^\\s*(?:open\\s+|sealed\\s+|abstract\\s+|data\\s+|enum\\s+)*(?:class|interface|object)\\s+(\\w+)", RegexOption.MULTILINE)
                                    .findAll(text).forEach { m ->
                                        val cls = m.groupValues[1]
                                        // A name declared in several files adds one entry per
                                        // declaration, and the list is not deduplicated, so
                                        // identical FQNs can appear more than once.
                                        if (cls in unresolvedRefs) {
                                            result.getOrPut(cls) { mutableListOf() }.add("$pkg.$cls")
                                        }
                                    }
                            }
                    } catch (_: Exception) {
                        // Candidates found before the failure are still used.
                    }
                    // Null when no declaration matched, which leaves out the whole import-hint
                    // section below.
                    result.takeIf { it.isNotEmpty() }
                } else null

                val uniqueSourceContext = sourceContext.takeIf { it.isNotBlank() }

                // Assemble feedback via prompts
                val feedback = buildString {
                    append(GovernorPrompt.loadSection("governor-sections", "BV_BUILD_FAILED_HEADER"))
                    append('\n')
                    append(errorSummary)
                    append('\n')
                    // Example: 27 "e:" lines print "7 more errors omitted".
                    if (errorLines.size > 20) {
                        append("... (${errorLines.size - 20} more errors omitted; first 20 shown)")
                        append('\n')
                    }
                    if (uniqueSourceContext != null) {
                        append('\n')
                        append(GovernorPrompt.loadSection("governor-sections", "BV_ERROR_LOCATION_LABEL"))
                        append('\n')
                        append(uniqueSourceContext)
                        append('\n')
                    }
                    if (importCandidates != null) {
                        append('\n')
                        append(GovernorPrompt.loadSection("governor-sections", "BV_IMPORT_HINT_HEADER"))
                        append('\n')
                        importCandidates.forEach { (ref, fqns) ->
                            if (fqns.size == 1) {
                                append("  import ${fqns[0]}")
                                append('\n')
                            } else {
                                // Ambiguous — list all candidates; let the LLM pick the correct one.
                                append("  // '$ref' 이 ${fqns.size}곳에 있음 — 정확한 곳 선택:")
                                append('\n')
                                fqns.forEach { fqn -> append("  //   import $fqn"); append('\n') }
                            }
                        }
                        append(GovernorPrompt.loadSection("governor-sections", "BV_IMPORT_EDIT_INSTRUCTION"))
                        append('\n')
                    }
                    // The multi-file warning appears only when the first 20 errors span at least
                    // two distinct files.
                    if (affectedFiles.size >= 2) {
                        append('\n')
                        append("⚠ 영향 file ${affectedFiles.size}개 — *모두* 함께 수정하라:")
                        append('\n')
                        affectedFiles.forEach { f -> append("  - $f"); append('\n') }
                        append(GovernorPrompt.loadSection("governor-sections", "BV_MULTI_FILE_WARN"))
                        append('\n')
                    }
                    if (isRepeat) {
                        append('\n')
                        append(GovernorPrompt.loadSection("governor-sections", "BV_REPEATED_ERROR_WARN"))
                        append('\n')
                    }
                }

                println("[ROUTINE] build_verify: BUILD FAILED (${affectedFiles.size} affected files" +
                    (if (isRepeat) ", REPEATED" else "") + ")")
                // trim drops the trailing newline left by the last appended section.
                RoutineResult2(name, false, feedback.trim())
            }
        } catch (e: Exception) {
            // Exceptions such as a failed process start are reported as a failed result, and
            // lastErrorSignatures is left as it was.
            println("[ROUTINE] build_verify FAILED: ${e.message}")
            RoutineResult2(name, false, "빌드 실행 실패: ${e.message}")
        }
    }

    /**
     * Project structure summary: count entities, repositories, services, controllers.
     */
    private fun summarizeProject(root: String): String {
        // All file contents are loaded into memory together before counting.
        val kotlinFiles = File(root).walkTopDown()
            .filter { it.extension == "kt" && !it.path.contains("/build/") }
            .map { it.name to it.readText() }
            .toList()

        // Counts use plain substring checks, so a file that mentions "@Entity" only in a comment
        // still counts; repositories are counted by file-name suffix only.
        val entities = kotlinFiles.count { it.second.contains("@Entity") }
        val repositories = kotlinFiles.count { it.first.endsWith("Repository.kt") }
        val services = kotlinFiles.count { it.second.contains("@Service") }
        val controllers = kotlinFiles.count { it.second.contains("@RestController") }

        val missing = mutableListOf<String>()
        // Only missing Service and Controller layers are reported; zero entities or repositories
        // never add a warning.
        if (services == 0) missing.add("Service")
        if (controllers == 0) missing.add("Controller")

        val base = "프로젝트: Entity=$entities, Repository=$repositories, Service=$services, Controller=$controllers"
        return if (missing.isNotEmpty()) {
            "$base\n⚠ 아직 없음: ${missing.joinToString(", ")} — 추가 생성 필요"
        } else {
            "$base — 모든 레이어 완성"
        }
    }
}
