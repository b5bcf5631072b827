package io.soltemex.governor.tools

import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * SoltemexToolExecutor — soltemex 도구 실행기
 */
class SoltemexToolExecutor(
    private val swissKnifeContext: SwissKnifeContext?
) {

    /** 자동 빌드 (컴파일만) */
    private fun runAutoBuild(projectRoot: String): String? {
        val gradlew = File(projectRoot, "gradlew")
        if (!gradlew.exists()) return null
        return try {
            println("[AUTO-BUILD] Running compileKotlin in $projectRoot")
            val process = ProcessBuilder("./gradlew", "compileKotlin", "--no-daemon")
                .directory(File(projectRoot))
                .redirectErrorStream(true)
                .also { it.environment()["JAVA_HOME"] = "/usr/lib/jvm/java-17-openjdk-amd64" }
                .start()
            val completed = process.waitFor(120, TimeUnit.SECONDS)
            if (!completed) {
                process.destroyForcibly()
                return "⚠ Build timeout (120s)"
            }
            val output = process.inputStream.bufferedReader().readText()
            val exitCode = process.exitValue()
            if (exitCode == 0) {
                println("[AUTO-BUILD] BUILD SUCCESSFUL")
                val status = analyzeProjectStatus(projectRoot)
                "✅ BUILD SUCCESSFUL\n$status"
            } else {
                // 컴파일 에러 줄만 추출
                val errors = output.lines()
                    .filter { it.startsWith("e:") }
                    .take(10)
                    .joinToString("\n")
                val summary = errors.ifBlank { output.takeLast(500) }
                println("[AUTO-BUILD] BUILD FAILED (exit=$exitCode)")
                "❌ BUILD FAILED — fix the following errors via file_edit:\n$summary"
            }
        } catch (e: Exception) {
            println("[AUTO-BUILD] Failed: ${e.message}")
            null
        }
    }

    /** 프로젝트 레이어 현황 분석 (빌드 성공 시) */
    private fun analyzeProjectStatus(projectRoot: String): String {
        val rootDir = File(projectRoot)
        val ktFiles = rootDir.walkTopDown()
            .filter { it.extension == "kt" }
            .map { it.name to it.readText() }
            .toList()

        val entities = ktFiles.count { (_, content) -> content.contains("@Entity") }
        val repositories = ktFiles.count { (name, content) ->
            name.endsWith("Repository.kt") && content.contains("interface")
        }
        val services = ktFiles.count { (name, content) ->
            name.endsWith("Service.kt") && content.contains("@Service")
        }
        val controllers = ktFiles.count { (name, content) ->
            name.endsWith("Controller.kt") && content.contains("@RestController")
        }
        val dtos = ktFiles.count { (name, _) ->
            name.contains("Dto") || name.contains("Request") || name.contains("Response")
        }
        val security = ktFiles.count { (_, content) ->
            content.contains("SecurityFilterChain") || content.contains("JwtToken") || content.contains("AuthService")
        }

        val missing = mutableListOf<String>()
        if (services == 0) missing.add("Service")
        if (controllers == 0) missing.add("Controller")
        if (dtos == 0) missing.add("DTO")
        if (security == 0) missing.add("Security/JWT")

        val status = "Project status: Entity=$entities, Repository=$repositories, Service=$services, Controller=$controllers, DTO=$dtos, Security=$security"
        return if (missing.isNotEmpty()) {
            "$status\n⚠ Not yet created: ${missing.joinToString(", ")} — generate via code_write"
        } else {
            "$status — all layers complete"
        }
    }

    // ═══════════════════════════════════════════════════════
    // scan (Scout — 파일/디렉토리 탐색 + 구조 분석)
    // ═══════════════════════════════════════════════════════

    private fun executeScan(input: JsonObject): ToolResult {
        val path = input["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'path' parameter required", true)
        val depth = input["depth"]?.jsonPrimitive?.intOrNull ?: 5

        val resolved = resolvePath(path)
        val target = File(resolved)

        if (!target.exists()) {
            // 이름 검색: ~/{name} → 실제 경로
            val home = swissKnifeContext?.workingDir?.toFile()
            val found = home?.walkTopDown()
                ?.maxDepth(3)
                ?.filter { it.isDirectory && it.name.equals(path.trimEnd('/'), ignoreCase = true) }
                ?.firstOrNull()
            if (found != null) {
                println("[SCAN] Found '$path' at ${found.absolutePath}")
                return executeScanDir(found, depth)
            }
            return ToolResult("'$path' not found. Check the path.", true)
        }

        return if (target.isDirectory) {
            executeScanDir(target, depth)
        } else {
            executeScanFile(target)
        }
    }

    private fun executeScanDir(dir: File, depth: Int): ToolResult {
        println("[SCAN] Scanning directory: ${dir.absolutePath}")

        // 프로젝트 감지 → 스키마 요약
        val hasGradle = File(dir, "build.gradle.kts").exists() || File(dir, "build.gradle").exists()
        val hasMaven = File(dir, "pom.xml").exists()
        val hasNpm = File(dir, "package.json").exists()
        val hasCargo = File(dir, "Cargo.toml").exists()
        val hasGo = File(dir, "go.mod").exists()
        val hasPython = File(dir, "requirements.txt").exists() || File(dir, "setup.py").exists()

        val isCodeProject = hasGradle || hasMaven || hasNpm || hasCargo || hasGo || hasPython

        if (isCodeProject) {
            return projectSchema(dir)
        }

        // 일반 디렉토리 스캔
        return generalScan(dir, depth)
    }

    private fun executeScanFile(file: File): ToolResult {
        val ext = file.extension.lowercase()
        val size = file.length()
        val sizeStr = when {
            size > 1024 * 1024 -> "${String.format("%.1f", size / (1024.0 * 1024))}MB"
            size > 1024 -> "${String.format("%.1f", size / 1024.0)}KB"
            else -> "${size}B"
        }

        val preview = when (ext) {
            "md", "txt" -> "Text: $sizeStr\n${file.readText().take(500)}"
            "csv" -> {
                val lines = file.readLines().take(5)
                val header = lines.firstOrNull() ?: ""
                val rowCount = file.readLines().size - 1
                "CSV: $rowCount rows, columns: $header\nSample:\n${lines.joinToString("\n")}"
            }
            "json" -> "JSON: $sizeStr\n${file.readText().take(500)}"
            else -> "File: ${file.name} ($ext, $sizeStr)"
        }

        return ToolResult("File: ${file.absolutePath}\nType: $ext, Size: $sizeStr\n\n$preview")
    }

}
