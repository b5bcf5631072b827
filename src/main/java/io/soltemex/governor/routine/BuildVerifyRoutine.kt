/*
 * Runs the project's Gradle wrapper to compile Kotlin and turns the outcome into a text result. On
 * success it adds a count of layer files; on failure it builds a feedback report from the
 * compiler's "e:" lines. execute drives everything: it starts the process, drains its merged
 * output on a background thread and waits up to 120 seconds. It then either calls
 * analyzeProjectStatus or parses the error lines into source snippets, import suggestions, an
 * affected-file list and a repeat check. The only state kept between calls is lastErrorSignature,
 * which is set after each build that exits non-zero and cleared after a successful one.
 */
package io.soltemex.governor.routine

import io.soltemex.governor.GovernorPrompt
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

/**
 * BuildVerifyRoutine - 빌드 검증 + 프로젝트 현황 분석
 *
 * 빌드 결과와 함께 프로젝트 현황을 분석하여 제공
 *
 * - 종류별 파일 분류 (Entity/Repository/Service/Controller)
 * - 누락된 레이어 감지
 * - 빌드 에러 + 컨텍스트 조합하여 피드백
 */
class BuildVerifyRoutine : Routine {

    override val name = "build_verify"
    override val description = "자동 빌드 + 에러 피드백 (./gradlew compileKotlin)"
    override val type = RoutineType.CONTINUOUS

    /**
     * Holds the error signature of the previous failed build. It is left untouched by timeouts and
     * exceptions, so a repeat is judged against the last build that actually finished with errors.
     */
    @Volatile
    private var lastErrorSignature: Set<String>? = null

    /**
     * Activation needs a known project root that contains a gradlew file; execute re-checks both
     * and reports which one is absent.
     */
    override fun shouldActivate(context: RoutineContext): Boolean {
        val root = context.projectRoot ?: return false
        return File(root, "gradlew").exists()
    }

    override suspend fun execute(context: RoutineContext): RoutineResult {
        val projectRoot = context.projectRoot
            ?: return RoutineResult(name, false, "프로젝트 루트 없음")

        val gradlew = File(projectRoot, "gradlew")
        if (!gradlew.exists()) {
            return RoutineResult(name, false, "gradlew 없음")
        }

        return try {
            // Only the exact value "true", compared in any letter case, skips "clean". Any other
            // value or an unset variable gives a full clean compile.
            val incremental = System.getenv("SOLTEMEX_BUILD_VERIFY_INCREMENTAL")?.lowercase(Locale.ROOT) == "true"
            val gradleArgs = if (incremental) listOf("compileKotlin") else listOf("clean", "compileKotlin")
            println("[ROUTINE] build_verify: ${gradleArgs.joinToString(" ")} in $projectRoot")

            // --no-daemon keeps each check in its own Gradle process. Merging stderr into stdout
            // lets the single reader thread capture compiler errors too.
            val pb = ProcessBuilder(listOf("./gradlew") + gradleArgs + "--no-daemon")
                .directory(File(projectRoot))
                .redirectErrorStream(true)
            // JAVA_HOME is overridden only when that JDK directory exists; otherwise the inherited
            // environment is used.
            if (File("/usr/lib/jvm/java-17-openjdk-amd64").isDirectory) {
                pb.environment()["JAVA_HOME"] = "/usr/lib/jvm/java-17-openjdk-amd64"
            }
            val process = pb.start()
            val outputBuffer = StringBuilder()
            // The output is read concurrently so the child process cannot stall on a full pipe
            // while waitFor is blocking.
            val outputReader = thread(isDaemon = true) {
                runCatching { outputBuffer.append(process.inputStream.bufferedReader().readText()) }
            }

            // On timeout the process is killed and no output is analysed.
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return RoutineResult(name, false, "⚠ 빌드 타임아웃 (120초)")
            }

            // Joining before reading the buffer ensures the full output has been appended.
            outputReader.join()
            val output = outputBuffer.toString()
            val exitCode = process.exitValue()

            if (exitCode == 0) {
                val status = analyzeProjectStatus(projectRoot)
                println("[ROUTINE] build_verify: BUILD SUCCESSFUL")
                lastErrorSignature = null
                RoutineResult(name, true, "✅ BUILD SUCCESSFUL\n$status")
            } else {
                // allErrorLines keeps the true total for the "omitted" note, while only the first
                // 20 lines feed the snippets, signature, files and symbols.
                val allErrorLines = output.lines().filter { it.startsWith("e:") }
                val errorLines = allErrorLines.take(20)
                val errorSummary = if (errorLines.isNotEmpty()) {
                    errorLines.joinToString("\n")
                } else {
                    // When no line starts with "e:", for example a failure outside compilation,
                    // the last 500 characters of output are shown instead.
                    output.takeLast(500)
                }

                // === 에러 파일 위치 추출 ===
                // "e: file:///path/File.kt:line:col error message"에서 파일경로:라인 추출
                val errorFileSnippets = errorLines.mapNotNull { line ->
                    val match = Regex("""e:\s*file:///([^\s:]+):(\d+)""").find(line) ?: return@mapNotNull null
                    val filePath = match.groupValues[1]
                    val lineNum = match.groupValues[2].toIntOrNull() ?: return@mapNotNull null
                    try {
                        val file = File(filePath)
                        val fileLines = file.readLines()
                        val start = max(0, lineNum - 5)
                        val end = min(fileLines.size, lineNum + 5)
                        val snippet = fileLines.subList(start, end).mapIndexed { i, l ->
                            val num = start + i + 1
                            val marker = if (num == lineNum) ">>>" else "   "
                            "$marker $num: $l"
                        }.joinToString("\n")
                        "--- ${filePath.substringAfterLast("/")} (line $lineNum) ---\n$snippet"
                    } catch (_: Exception) { null }
                }.distinct().take(10).joinToString("\n\n")

                // === 에러 시그니처 ===
                val errorSignature = errorLines.mapNotNull { line ->
                    Regex("""e:\s*file:///([^\s:]+):(\d+)""").find(line)?.value
                }.toSet()

                // 직전 빌드와 같은 에러인지 확인
                val isRepeatedError = lastErrorSignature != null && errorSignature == lastErrorSignature
                lastErrorSignature = errorSignature

                // === 영향받는 파일 목록 ===
                val affectedFiles = errorLines.mapNotNull { line ->
                    Regex("""e:\s*file:///([^\s:]+):""").find(line)?.groupValues?.get(1)
                }.distinct()

                // === unresolved reference → import 후보 수집 ===
                val unresolvedSymbols = errorLines.mapNotNull { line ->
                    Regex("""[Uu]nresolved reference[: ]+'?(\w+)'?""").find(line)?.groupValues?.get(1)
                }.distinct().take(10)

                // Maps each unresolved name to every package-qualified declaration with that name
                // found under the project root.
                val importHints = if (unresolvedSymbols.isNotEmpty()) {
                    val symbolToFqn = mutableMapOf<String, MutableList<String>>()
                    try {
                        // The scan reads every .kt file under the root. An exception stops it but
                        // keeps whatever was collected so far.
                        File(projectRoot).walkTopDown()
                            .filter { it.isFile && it.extension == "kt" }
                            .forEach { file ->
                                val content = file.readText()
                                // Files without a package declaration contribute nothing.
                                val pkg = Regex("""^package\s+([\w.]+)""", RegexOption.MULTILINE)
                                    .find(content)?.groupValues?.get(1) ?: return@forEach
                                // Only declarations at the start of a line, with optional open,
                                // sealed, abstract, data or enum modifiers, are matched. Each
                                // match whose name is one of the unresolved symbols adds
                                // "pkg.Name".
                                Regex("""^\s*(?:open\s+|sealed\s+|abstract\s+|data\s+|enum\s+)*(?:class|interface|object)\s+(\w+)""", RegexOption.MULTILINE)
                                    .findAll(content)
                                    .map { it.groupValues[1] }
                                    .filter { it in unresolvedSymbols }
                                    .forEach { className -> symbolToFqn.getOrPut(className) { mutableListOf() }.add("$pkg.$className") }
                            }
                    } catch (_: Exception) {}
                    // A null result suppresses the import-hint section entirely.
                    symbolToFqn.ifEmpty { null }
                } else null

                // === 조합 피드백 ===
                val fullFeedback = buildString {
                    // Section texts come from GovernorPrompt by key; the surrounding lines only
                    // decide which sections appear.
                    appendLine(GovernorPrompt.loadSection("governor-sections", "BV_BUILD_FAILED_HEADER"))
                    appendLine(errorSummary)
                    if (allErrorLines.size > 20) {
                        // With 27 "e:" lines, 20 are shown and the note says 7 more were omitted.
                        appendLine("... (${allErrorLines.size - 20} more errors omitted; first 20 shown)")
                    }
                    if (errorFileSnippets.isNotBlank()) {
                        appendLine()
                        appendLine(GovernorPrompt.loadSection("governor-sections", "BV_ERROR_LOCATION_LABEL"))
                        appendLine(errorFileSnippets)
                    }
                    if (importHints != null) {
                        appendLine()
                        appendLine(GovernorPrompt.loadSection("governor-sections", "BV_IMPORT_HINT_HEADER"))
                        importHints.forEach { (sym, fqns) ->
                            if (fqns.size == 1) {
                                appendLine("  import ${fqns[0]}")
                            } else {
                                appendLine("  // '${sym}' 이 ${fqns.size}곳에 있음 — 정확한 곳 선택:")
                                fqns.forEach { appendLine("  //   import $it") }
                            }
                        }
                        appendLine(GovernorPrompt.loadSection("governor-sections", "BV_IMPORT_EDIT_INSTRUCTION"))
                    }
                    // The multi-file warning appears only when errors span at least two distinct
                    // files.
                    if (affectedFiles.size >= 2) {
                        appendLine()
                        appendLine("⚠ 영향 file ${affectedFiles.size}개 — *모두* 함께 수정하라:")
                        affectedFiles.forEach { appendLine("  - $it") }
                        appendLine(GovernorPrompt.loadSection("governor-sections", "BV_MULTI_FILE_WARN"))
                    }
                    if (isRepeatedError) {
                        appendLine()
                        appendLine(GovernorPrompt.loadSection("governor-sections", "BV_REPEATED_ERROR_WARN"))
                    }
                }

                val repeatedNote = if (isRepeatedError) ", REPEATED" else ""
                println("[ROUTINE] build_verify: BUILD FAILED (${affectedFiles.size} affected files$repeatedNote)")
                RoutineResult(name, false, fullFeedback.trim())
            }

        } catch (e: Exception) {
            // Failures such as the process failing to start become a failed result rather than
            // propagating.
            println("[ROUTINE] build_verify FAILED: ${e.message}")
            RoutineResult(name, false, "빌드 실행 실패: ${e.message}")
        }
    }

    /**
     * 프로젝트 현황 분석
     */
    private fun analyzeProjectStatus(projectRoot: String): String {
        // Walks the whole project root, so every .kt file anywhere below it is counted, not only a
        // source folder.
        val srcDir = File(projectRoot)

        // 소스 파일의 이름과 내용을 한 번에 수집
        val ktFiles = srcDir.walkTopDown().filter { it.isFile && it.extension == "kt" }.map { it.name to it.readText() }.toList()

        // 분류
        val entities = ktFiles.count { it.second.contains("@Entity") }
        // Repositories are counted by file name suffix, while the other three kinds are counted by
        // a plain substring match on file content. Each file counts at most once per kind.
        val repositories = ktFiles.count { it.first.endsWith("Repository.kt") }
        val services = ktFiles.count { it.second.contains("@Service") }
        val controllers = ktFiles.count { it.second.contains("@RestController") }

        // 누락 감지
        val missing = mutableListOf<String>()

        // 기본 레이어 체크 (Entity, Repository는 선택사항)
        if (services == 0) missing.add("Service")
        // Only missing Service and Controller layers are reported; zero Entity or Repository files
        // raise no warning.
        if (controllers == 0) missing.add("Controller")

        // For Entity=2, Repository=2, Service=1, Controller=0 the result is this line followed by
        // a warning that names Controller.
        val status = "프로젝트: Entity=$entities, Repository=$repositories, Service=$services, Controller=$controllers"
        return if (missing.isNotEmpty()) {
            "$status\n⚠ 아직 없음: ${missing.joinToString(", ")} — 추가 생성 필요"
        } else {
            "$status — 모든 레이어 완성"
        }
    }

}
