/*
 * Writes a Markdown summary of a generated project to soltemex.md in the project root, and reads
 * it back with an integrity check. generate asks buildSummary for the body, which classifies the
 * given files by path and text matching and pulls out entity fields, controller endpoints, the DB
 * URL and a framework label. generate then puts an MD5 hash line in front of the body. read
 * recomputes the MD5 of everything after the first line and compares it with the stored hash. Both
 * sides depend on the hash line being the first line and ending in a single newline.
 */
package io.soltemex.governor

import java.io.File
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.slf4j.LoggerFactory

/**
 * ============================================================
 * ProjectSummaryGenerator -- soltemex.md 자동 생성
 * ============================================================
 *
 * 생성된 프로젝트의 구조 요약을 soltemex.md로 작성한다.
 *
 * Integrity Hash:
 *   md5(soltemex.md 본문) 을 첫 줄에 HTML 주석으로 삽입.
 *   본문이 수정되면 hash 불일치로 감지된다.
 *   형식: <!-- soltemex:hash:d41d8cd98f00b204e9800998ecf8427e -->
 */
object ProjectSummaryGenerator {

    private val log = LoggerFactory.getLogger("ProjectSummary")

    /**
     * 프로젝트 루트에 soltemex.md를 생성한다.
     *
     * @param projectRoot 프로젝트 루트 경로
     * @param files 생성된 파일 목록
     * @param buildSuccess 빌드 성공 여부 (null이면 빌드 정보 생략)
     * @param changeNote 변경 사항 설명 (수정 시)
     */
    fun generate(
        projectRoot: String,
        files: Collection<IntegrityAnalyzer.GeneratedFile>,
        buildSuccess: Boolean? = null,
        changeNote: String? = null
    ) {
        // Any failure is only logged, never thrown, so callers cannot tell whether soltemex.md was
        // written.
        try {
            // The hash covers only the body. The body includes the current minute, so regenerating
            // from the same files still yields a new hash.
            val content = buildSummary(projectRoot, files, buildSuccess, changeNote)
            val hash = md5(content)
            // The hash line is followed by exactly one newline, because read takes the body as
            // everything after the first newline.
            val fullContent = "<!-- soltemex:hash:$hash -->\n$content"

            val summaryFile = File(projectRoot, "soltemex.md")
            // writeText overwrites any existing soltemex.md in UTF-8, the same charset md5 uses
            // for the hash.
            summaryFile.writeText(fullContent)
            log.info("[SOLTEMEX-MD] Generated: {} ({} chars, hash={})", projectRoot, content.length, hash.take(8))
        } catch (e: Exception) {
            // Only the exception message is logged, not the stack trace.
            log.warn("[SOLTEMEX-MD] Failed to generate: {}", e.message)
        }
    }

    /**
     * 기존 soltemex.md를 읽어서 본문을 반환.
     *
     * Integrity 검증:
     * - 본문 md5와 첫 줄 hash 비교 → match/mismatch 판정
     * - hash 줄 없으면 레거시 soltemex.md → false (검증 불가)
     *
     * @return Pair(본문, hash 일치 여부), 파일이 없으면 null
     */
    fun read(projectRoot: String): Pair<String, Boolean>? {
        val file = File(projectRoot, "soltemex.md")
        // A missing file gives null. Read errors are not caught here, unlike in generate.
        if (!file.exists()) return null

        val fullContent = file.readText()

        // hash 줄 파싱
        val hashMatch = Regex("""<!-- soltemex:hash:(\w+) -->""").find(fullContent)
        if (hashMatch == null) {
            // 레거시 soltemex.md (hash 없음) — 검증 불가
            return Pair(fullContent, false)
        }

        val storedHash = hashMatch.groupValues[1]
        // This undoes the layout written by generate. Any edit to the body, including whitespace,
        // changes actualHash.
        val content = fullContent.substringAfter("\n")
        val actualHash = md5(content)

        // md5 produces lowercase hex, so a stored hash that differs only in letter case counts as
        // a mismatch.
        return Pair(content, storedHash == actualHash)
    }

    // ================================================================
    // 내부 구현
    // ================================================================

    private fun buildSummary(
        projectRoot: String,
        files: Collection<IntegrityAnalyzer.GeneratedFile>,
        buildSuccess: Boolean?,
        changeNote: String?
    ): String {
        val sb = StringBuilder()
        val projectName = File(projectRoot).name
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

        // 프레임워크 감지
        val buildGradle = files.firstOrNull { it.path.endsWith("build.gradle.kts") }?.content ?: ""
        // Only the first build.gradle.kts counts. Without one, the label is "Unknown". The base
        // package below is the most frequent package declaration among the .kt files. For example,
        // three files in com.a and one in com.b give com.a. Files without a package form a null
        // group, and if that group wins the result is "".
        val framework = detectFrameworkFromBuild(buildGradle)

        // 패키지 감지 (가장 많이 쓰인 값)
        val basePackage = files.asSequence()
            .filter { it.path.endsWith(".kt") }
            .map { it.content }
            .map { content ->
                Regex("""^package\s+([\w.]+)""", RegexOption.MULTILINE).find(content)?.groupValues?.get(1)
            }
            .groupBy { it }
            .maxByOrNull { it.value.size }
            ?.key ?: ""

        // 엔티티 추출
        val entities = mutableListOf<EntityInfo>()
        val repositories = mutableListOf<String>()
        val services = mutableListOf<String>()
        val controllers = mutableListOf<String>()
        val configs = mutableListOf<String>()
        val dtos = mutableListOf<String>()
        val others = mutableListOf<String>()

        for (file in files) {
            if (!file.path.endsWith(".kt")) continue
            // The class name comes from the file name, not from the declaration. extractEntityInfo
            // later searches for "class <name>" using it, and controller lookup relies on it too.
            val className = File(file.path).nameWithoutExtension
            val content = file.content

            // The first matching branch wins, so the order decides the category. An @Entity class
            // under /dto/ is listed as an entity. Any file whose text mentions JpaRepository, even
            // in an import, is listed as a repository before the service or controller checks run.
            when {
                content.contains("@Entity") -> {
                    entities.add(extractEntityInfo(className, content))
                }
                content.contains("JpaRepository") || content.contains("CrudRepository") -> {
                    repositories.add(className)
                }
                file.path.contains("/service/") && content.contains("@Service") -> {
                    services.add(className)
                }
                file.path.contains("/controller/") && content.contains("@RestController") -> {
                    controllers.add(className)
                }
                file.path.contains("/config/") || content.contains("@Configuration") -> {
                    configs.add(className)
                }
                file.path.contains("/dto/") || className.endsWith("Dto") || className.endsWith("Request") || className.endsWith("Response") -> {
                    dtos.add(className)
                }
                else -> {
                    others.add(className)
                }
            }
        }

        // DB 설정 추출
        val appYml = files.find { it.path.contains("application.yml") || it.path.contains("application.yaml") }?.content
        // The first file whose path contains application.yml or application.yaml is used. With no
        // such file, or no matching URL, the DB line is left out.
        val dbUrl = appYml?.let { extractDbUrl(it) }

        // ── 마크다운 조립 ──

        sb.appendLine("# $projectName")
        sb.appendLine()
        sb.appendLine("- **Framework**: $framework")
        if (basePackage.isNotBlank()) sb.appendLine("- **Package**: $basePackage")
        if (dbUrl != null) sb.appendLine("- **DB**: $dbUrl")
        // The first count includes every file passed in, not just .kt files.
        sb.appendLine("- **Files**: ${files.size}개 (${files.count { it.path.endsWith(".kt") }} .kt)")
        sb.appendLine()

        // Entities
        if (entities.isNotEmpty()) {
            sb.appendLine("## Entities (${entities.size})")
            for (e in entities) {
                sb.appendLine("- **${e.name}**(${e.fields.joinToString(", ")})")
            }
            sb.appendLine()
        }

        // Repositories
        if (repositories.isNotEmpty()) {
            sb.appendLine("## Repositories (${repositories.size}): ${repositories.joinToString(", ")}")
            sb.appendLine()
        }

        // Services
        if (services.isNotEmpty()) {
            sb.appendLine("## Services (${services.size}): ${services.joinToString(", ")}")
            sb.appendLine()
        }

        // Controllers
        if (controllers.isNotEmpty()) {
            sb.appendLine("## Controllers (${controllers.size})")
            for (ctrl in controllers) {
                // The controller file is found again by file name. If two files share a name, the
                // first one is used.
                val ctrlFile = files.find { File(it.path).nameWithoutExtension == ctrl }
                val endpointSummary = if (ctrlFile != null) extractEndpoints(ctrlFile.content) else emptyList()
                if (endpointSummary.isNotEmpty()) {
                    sb.appendLine("- **$ctrl**: ${endpointSummary.joinToString(", ") { (method, path) -> "$method $path" }}")
                } else {
                    sb.appendLine("- **$ctrl**")
                }
            }
            sb.appendLine()
        }

        // DTOs
        if (dtos.isNotEmpty()) {
            sb.appendLine("## DTOs (${dtos.size}): ${dtos.joinToString(", ")}")
            sb.appendLine()
        }

        // Config
        if (configs.isNotEmpty()) {
            sb.appendLine("## Config: ${configs.joinToString(", ")}")
            sb.appendLine()
        }

        // Security (if JWT/Auth detected)
        val hasJwt = files.any { it.content.contains("JwtTokenProvider") || it.content.contains("JwtAuthenticationFilter") }
        if (hasJwt) {
            sb.appendLine("## Security: JWT")
            sb.appendLine()
        }

        // Build status
        if (buildSuccess != null) {
            val icon = if (buildSuccess) "✅ SUCCESS" else "❌ FAIL"
            sb.appendLine("## Build: $icon ($now)")
            sb.appendLine()
        }

        // Change history
        sb.appendLine("## 최근 변경")
        // The note is written as given. Without one, a fixed "자동 생성" entry is written with the
        // same timestamp.
        if (changeNote != null) {
            sb.appendLine("- $now: $changeNote")
        } else {
            sb.appendLine("- $now: 자동 생성")
        }

        return sb.toString()
    }

    private data class EntityInfo(val name: String, val fields: List<String>)

    /**
     * Fields come from the first parenthesised group after the first "class <name>", found by
     * depth counting so nested parentheses in defaults or annotations stay inside. For example,
     * "class User(val id: Long, var name: String?)" gives ["id: Long", "name: String"]. Only the
     * word before any "?" or "<" is kept.
     */
    private fun extractEntityInfo(className: String, content: String): EntityInfo {
        // 주 생성자 파라미터에서 필드 추출
        var fields: List<String> = emptyList()
        val dataClassStart = content.indexOf("class $className")
        if (dataClassStart >= 0) {
            val afterClass = content.substring(dataClassStart)
            val parenStart = afterClass.indexOf('(')
            if (parenStart >= 0) {
                var depth = 0
                var parenEnd = -1
                for (i in parenStart until afterClass.length) {
                    when (afterClass[i]) {
                        '(' -> depth++
                        ')' -> { depth--; if (depth == 0) { parenEnd = i; break } }
                    }
                }
                // If the parentheses never balance, parenEnd stays -1 and the entity is listed
                // with no fields.
                if (parenEnd > parenStart) {
                    val params = afterClass.substring(parenStart + 1, parenEnd)
                    fields = Regex("""(?:val|var)\s+(\w+)\s*:\s*(\w+)""").findAll(params)
                        .map { fm -> "${fm.groupValues[1]}: ${fm.groupValues[2]}" }
                        .toList()
                }
            }
        }
        return EntityInfo(className, fields)
    }

    private fun extractEndpoints(content: String): List<Pair<String, String>> {
        val endpoints = mutableListOf<Pair<String, String>>()
        // @GetMapping("/api/xxx"), @PostMapping("/api/xxx") etc.
        val pattern = Regex("""@(Get|Post|Put|Delete|Patch)Mapping\("([^"]*?)"\)""")
        // @RequestMapping("/api/menus") -> class-level base path
        val classLevel = Regex("""@RequestMapping\("([^"]*?)"\)""").find(content)
        val basePath = classLevel?.groupValues?.get(1) ?: ""

        for (m in pattern.findAll(content)) {
            // The HTTP verb is taken from the annotation name, so GetMapping becomes GET.
            val method = m.groupValues[1].uppercase()
            val path = basePath + m.groupValues[2]
            endpoints.add(method to path)
        }
        return endpoints
    }

    private fun extractDbUrl(appYml: String): String? {
        val urlMatch = Regex("""url:\s*jdbc:\w+://([^\s]+)""").find(appYml)
        return urlMatch?.groupValues?.get(1)
    }

    private fun detectFrameworkFromBuild(buildGradle: String): String {
        val lower = buildGradle.lowercase()
        // The Kotlin check comes first, so a file that mentions both spring-boot and kotlin
        // anywhere, for instance in a plugin id, is labelled Kotlin. spring-boot alone is labelled
        // Java.
        return when {
            lower.contains("spring-boot") && lower.contains("kotlin") -> "Spring Boot + Kotlin + JPA + Gradle"
            lower.contains("spring-boot") -> "Spring Boot + Java + Gradle"
            lower.contains("ktor") -> "Ktor + Kotlin"
            else -> "Unknown"
        }
    }

    /**
     * 문자열의 MD5 해시를 hex 소문자로 반환.
     * soltemex.md 본문 integrity 검증에 사용.
     */
    private fun md5(text: String): String {
        val digest = MessageDigest.getInstance("MD5")
        val bytes = digest.digest(text.toByteArray(Charsets.UTF_8))
        // Each of the 16 digest bytes becomes two lowercase hex digits, and negative bytes format
        // as their unsigned value. The result is 32 characters, which the \w+ pattern in read
        // accepts.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
