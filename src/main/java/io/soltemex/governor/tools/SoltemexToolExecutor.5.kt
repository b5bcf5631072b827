package io.soltemex.governor.tools

import java.io.File

class SoltemexToolExecutor(
    private val dbUrl: String? = null
) {

    /**
     * Builds a plain-text summary of the project in dir by reading files from disk. Missing files
     * only leave lines out of the summary. A file that cannot be read throws out of this method.
     */
    private fun projectSchema(dir: File): ToolResult {
        val sb = StringBuilder()

        // 프로젝트 유형 감지
        val projectType = when {
            // The first match wins, so a directory holding both build.gradle.kts and package.json
            // is reported as Kotlin/Gradle.
            File(dir, "build.gradle.kts").exists() -> "Kotlin/Gradle"
            File(dir, "build.gradle").exists() -> "Java/Gradle"
            File(dir, "pom.xml").exists() -> "Java/Maven"
            File(dir, "package.json").exists() -> "Node.js"
            File(dir, "Cargo.toml").exists() -> "Rust"
            File(dir, "go.mod").exists() -> "Go"
            File(dir, "requirements.txt").exists() -> "Python"
            else -> "Unknown"
        }

        val framework = when {
            projectType.contains("Kotlin") || projectType.contains("Java") -> {
                // Prefers build.gradle.kts and falls back to build.gradle. A Maven project has
                // neither, so its framework stays blank.
                val buildFile = File(dir, "build.gradle.kts").let { if (it.exists()) it else File(dir, "build.gradle") }
                val deps = if (buildFile.exists()) buildFile.readText() else ""
                when {
                    deps.contains("spring-boot") -> "Spring Boot"
                    deps.contains("ktor") -> "Ktor"
                    deps.contains("quarkus") -> "Quarkus"
                    else -> ""
                }
            }
            projectType == "Node.js" -> {
                val pkg = File(dir, "package.json")
                val content = if (pkg.exists()) pkg.readText() else ""
                when {
                    // Plain substring checks, first hit wins. A package.json mentioning both next
                    // and react reports Next.js.
                    content.contains("next") -> "Next.js"
                    content.contains("express") -> "Express"
                    content.contains("react") -> "React"
                    content.contains("vue") -> "Vue"
                    else -> ""
                }
            }
            else -> ""
        }

        sb.appendLine("Project: ${dir.name} ($projectType${if (framework.isNotBlank()) ", $framework" else ""})")
        sb.appendLine("Path: ${dir.absolutePath}")
        sb.appendLine()

        // 소스 파일 수
        val sourceExts = setOf("kt", "java", "ts", "js", "tsx", "jsx", "py", "rs", "go")
        // Files under build, node_modules, .gradle or target are skipped only when the path
        // contains "/name/" with forward slashes.
        val sourceFiles = dir.walkTopDown()
            .maxDepth(10)
            .filter { it.extension in sourceExts }
            .filter { "/build/" !in it.path && "/node_modules/" !in it.path && "/.gradle/" !in it.path && "/target/" !in it.path }
            .toList()
        sb.appendLine("Source files: ${sourceFiles.size}")

        // 패키지 구조 (Kotlin/Java)
        if (projectType.contains("Kotlin") || projectType.contains("Java")) {
            // Only one language is scanned. A Kotlin project ignores its .java files.
            val ext = if (projectType.contains("Kotlin")) "kt" else "java"
            val ktFiles = sourceFiles.filter { it.extension == ext }
            val packages = ktFiles.mapNotNull {
                val line = it.readLines().firstOrNull { l -> l.trim().startsWith("package ") }
                line?.substringAfter("package ")?.trim()
            }.distinct().sorted()
            // The shortest package name is taken as the root. For com.a and com.a.web this gives
            // com.a.
            val rootPkg = packages.minByOrNull { it.length } ?: ""
            if (rootPkg.isNotBlank()) sb.appendLine("Package: $rootPkg")

            // Entity 클래스
            sb.appendLine()
            val entities = ktFiles.filter { f ->
                val content = f.readText()
                content.contains("@Entity")
            }
            if (entities.isNotEmpty()) {
                sb.appendLine("Entities (${entities.size}):")
                for (f in entities) {
                    val content = f.readText()
                    // Uses the first "class Name" in the file, or the file name if there is none.
                    val className = Regex("""class\s+(\w+)""").find(content)?.groupValues?.get(1) ?: f.nameWithoutExtension
                    // Lists every "val/var name:" in the file, including ones inside function
                    // bodies.
                    val fields = Regex("""(?:val|var)\s+(\w+)\s*:""").findAll(content)
                        .map { "${it.groupValues[1]}" }.toList()
                    sb.appendLine("  $className(${fields.joinToString(", ")})")
                }
                sb.appendLine()
            }

            // Repository 인터페이스
            val repos = ktFiles.filter { it.nameWithoutExtension.endsWith("Repository") }
            if (repos.isNotEmpty()) {
                sb.appendLine("Repositories (${repos.size}): ${repos.joinToString(", ") { it.nameWithoutExtension }}")
            }

            // Service 클래스
            val services = ktFiles.filter { it.readText().contains("@Service") }
            if (services.isNotEmpty()) {
                sb.appendLine("Services (${services.size}): ${services.joinToString(", ") { it.nameWithoutExtension }}")
            }

            // Controller/엔드포인트
            val controllers = ktFiles.filter { it.readText().contains("@RestController") }
            if (controllers.isNotEmpty()) {
                sb.appendLine("Controllers (${controllers.size}):")
                for (f in controllers) {
                    val content = f.readText()
                    val name = f.nameWithoutExtension
                    val basePath = Regex("""@RequestMapping\("([^"]+)"\)""").find(content)?.groupValues?.get(1) ?: ""
                    // With @RequestMapping("/api") and @GetMapping("/users") this yields "GET
                    // /api/users". Mappings without parentheses are not matched.
                    val endpoints = Regex("""@(Get|Post|Put|Delete|Patch)Mapping\("?([^")]*?)"?\)""").findAll(content)
                        .map { "${it.groupValues[1].uppercase()} $basePath${it.groupValues[2]}" }.toList()
                    sb.appendLine("  $name ($basePath): ${endpoints.size} endpoints")
                    // Only the first five endpoints are printed. The rest appear as a count.
                    for (ep in endpoints.take(5)) {
                        sb.appendLine("    $ep")
                    }
                    if (endpoints.size > 5) sb.appendLine("    ... +${endpoints.size - 5}")
                }
                sb.appendLine()
            }

            // 설정 파일
            val configs = ktFiles.filter { f ->
                val c = f.readText()
                c.contains("@Configuration") || c.contains("@EnableWebSecurity")
            }
            if (configs.isNotEmpty()) {
                sb.appendLine("Config: ${configs.joinToString(", ") { it.nameWithoutExtension }}")
            }
        }

        // Node.js 의존성
        if (projectType == "Node.js") {
            val pkg = File(dir, "package.json")
            if (pkg.exists()) {
                val content = pkg.readText()
                // The capture stops at the first closing brace after "dependencies". Every quoted
                // string inside it is listed.
                val deps = Regex(""""dependencies"\s*:\s*\{([^}]+)\}""").find(content)?.groupValues?.get(1)
                if (deps != null) {
                    val depList = Regex(""""([^"]+)"""").findAll(deps).map { it.groupValues[1] }.toList()
                    sb.appendLine("Dependencies: ${depList.joinToString(", ")}")
                }
            }
        }

        // 빌드/실행 정보
        val hasGradlew = File(dir, "gradlew").exists()
        if (hasGradlew) sb.appendLine("Build: ./gradlew available")

        // DB 정보
        val appConfig = dir.walkTopDown().maxDepth(5)
            .filter { it.name.startsWith("application") && (it.extension == "yml" || it.extension == "yaml" || it.extension == "properties") }
            .firstOrNull()
        if (appConfig != null) {
            val configContent = appConfig.readText()
            // This local value hides the constructor's dbUrl. It is taken from the config file.
            val dbUrl = Regex("""url:\s*jdbc:([^\s]+)""").find(configContent)?.groupValues?.get(1)
            if (dbUrl != null) sb.appendLine("DB: jdbc:$dbUrl")
            // Matches only "port: 8080" style. The first match in the file wins.
            val port = Regex("""port:\s*(\d+)""").find(configContent)?.groupValues?.get(1)
            if (port != null) sb.appendLine("Port: $port")
        }

        println("[SCAN] project_schema: ${dir.name} — ${sourceFiles.size} source files")
        // trim drops the trailing blank line added after sections.
        return ToolResult(sb.toString().trim())
    }

}
