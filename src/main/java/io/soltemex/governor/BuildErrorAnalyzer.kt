package io.soltemex.governor

/**
 * 빌드 에러 분석기 (Error-Targeted Debugging)
 *
 * 빌드 출력을 정적 분석하여:
 * A. 에러 카테고리 분류 (정규식 패턴, LLM 불필요)
 * B. 에러 위치 파싱 (파일명 + 라인 번호 + 관련 심볼)
 * C. Root-cause 파일 추적 (에러 메시지의 클래스/심볼 → 선언 파일 매핑)
 * D. 에러 메시지 정제
 */
object BuildErrorAnalyzer {

    // ═══════════════════════════════════════════════════════════════════════
    // A. 에러 카테고리 분류 (Rule 기반, LLM 불필요)
    // ═══════════════════════════════════════════════════════════════════════

    // 데이터 중심 매핑 테이블 — 새 패턴 추가 시 여기에만 한 줄 추가
    private val categoryPatterns: List<Pair<Regex, BuildErrorCategory>> = listOf(
        // ── COMPILE_UNRESOLVED: "이 심볼이 어디 있지?" ──
        // Kotlin/Java
        Regex("(?i)unresolved\\s+reference") to BuildErrorCategory.COMPILE_UNRESOLVED,
        Regex("(?i)cannot\\s+find\\s+symbol") to BuildErrorCategory.COMPILE_UNRESOLVED,
        Regex("(?i)not\\s+found[:\\s]") to BuildErrorCategory.COMPILE_UNRESOLVED,
        // Java 컴파일러 (Gradle/Maven 공통)
        Regex("(?i)error:\\s*cannot\\s+access") to BuildErrorCategory.COMPILE_UNRESOLVED,
        Regex("(?i)does\\s+not\\s+have\\s+a\\s+member") to BuildErrorCategory.COMPILE_UNRESOLVED,
        // TypeScript (tsc / vue-tsc / svelte-check / next build)
        Regex("TS2304") to BuildErrorCategory.COMPILE_UNRESOLVED,   // Cannot find name
        Regex("TS2305") to BuildErrorCategory.COMPILE_UNRESOLVED,   // Module has no exported member
        Regex("TS2307") to BuildErrorCategory.COMPILE_UNRESOLVED,   // Cannot find module (incl. .vue)
        Regex("TS2339") to BuildErrorCategory.COMPILE_UNRESOLVED,   // Property does not exist
        Regex("TS2552") to BuildErrorCategory.COMPILE_UNRESOLVED,   // Cannot find name did you mean
        Regex("TS2694") to BuildErrorCategory.COMPILE_UNRESOLVED,   // Namespace has no exported member
        // PHP (Class/Interface/Trait not found)
        Regex("(?i)Class\\s+[\"']?\\w+[\"']?\\s+not\\s+found") to BuildErrorCategory.COMPILE_UNRESOLVED,
        Regex("(?i)Interface\\s+[\"']?\\w+[\"']?\\s+not\\s+found") to BuildErrorCategory.COMPILE_UNRESOLVED,
        Regex("(?i)Trait\\s+[\"']?\\w+[\"']?\\s+not\\s+found") to BuildErrorCategory.COMPILE_UNRESOLVED,
        Regex("undefined:\\s+\\w+") to BuildErrorCategory.COMPILE_UNRESOLVED, // Go: undefined: SomeType
        // ── Go 추가 패턴 — 미사용 import, 미사용 변수, cross-package 참조 ──
        Regex("(?i)imported\\s+and\\s+not\\s+used") to BuildErrorCategory.COMPILE_UNRESOLVED,
        Regex("(?i)declared\\s+(?:and|but)\\s+not\\s+used") to BuildErrorCategory.COMPILE_UNRESOLVED,
        Regex("(?i)cannot\\s+refer\\s+to\\s+unexported") to BuildErrorCategory.COMPILE_UNRESOLVED,

        // ── COMPILE_TYPE_MISMATCH: "타입이 안 맞아" ──
        Regex("(?i)type\\s+mismatch") to BuildErrorCategory.COMPILE_TYPE_MISMATCH,
        Regex("(?i)incompatible\\s+types") to BuildErrorCategory.COMPILE_TYPE_MISMATCH,
        Regex("(?i)required:\\s*\\w+.*found:\\s*\\w+") to BuildErrorCategory.COMPILE_TYPE_MISMATCH,
        // TypeScript
        Regex("(?i)is\\s+not\\s+assignable\\s+to\\s+type") to BuildErrorCategory.COMPILE_TYPE_MISMATCH,
        Regex("TS2322") to BuildErrorCategory.COMPILE_TYPE_MISMATCH,  // Type not assignable
        Regex("TS2345") to BuildErrorCategory.COMPILE_TYPE_MISMATCH,  // Argument not assignable
        Regex("TS2741") to BuildErrorCategory.COMPILE_TYPE_MISMATCH,  // Missing property
        Regex("TS2739") to BuildErrorCategory.COMPILE_TYPE_MISMATCH,  // Missing properties
        Regex("TS2769") to BuildErrorCategory.COMPILE_TYPE_MISMATCH,  // No overload matches

        // ── COMPILE_SYNTAX: "문법이 틀려" ──
        Regex("(?i)unexpected\\s+token") to BuildErrorCategory.COMPILE_SYNTAX,
        Regex("(?i)expecting\\s+['\"]?[)}\\]>]") to BuildErrorCategory.COMPILE_SYNTAX,
        Regex("(?i)syntax\\s+error") to BuildErrorCategory.COMPILE_SYNTAX,
        // TypeScript / JavaScript
        Regex("TS1005") to BuildErrorCategory.COMPILE_SYNTAX,  // ';' expected
        Regex("TS1003") to BuildErrorCategory.COMPILE_SYNTAX,  // Identifier expected
        Regex("TS1128") to BuildErrorCategory.COMPILE_SYNTAX,  // Declaration expected
        // PHP
        Regex("(?i)Parse\\s+error:\\s+syntax\\s+error") to BuildErrorCategory.COMPILE_SYNTAX,
        // Go
        Regex("(?i)Fatal\\s+error:") to BuildErrorCategory.COMPILE_SYNTAX,
        // ── DEPENDENCY: 의존성 해석 실패 ──
        // Kotlin/Java (Gradle/Maven)
        Regex("(?i)cannot\\s+resolve\\s+dependency") to BuildErrorCategory.DEPENDENCY,
        Regex("(?i)artifact\\s+.*\\s+not\\s+found") to BuildErrorCategory.DEPENDENCY,
        Regex("(?i)could\\s+not\\s+resolve") to BuildErrorCategory.DEPENDENCY,
        Regex("(?i)module\\s+not\\s+found") to BuildErrorCategory.DEPENDENCY,
        Regex("(?i)no\\s+matching\\s+version") to BuildErrorCategory.DEPENDENCY,
        // TypeScript / Node.js (npm / yarn / pnpm)
        Regex("(?i)ERR!\\s+code\\s+E404") to BuildErrorCategory.DEPENDENCY,
        Regex("(?i)ERR!\\s+code\\s+ERESOLVE") to BuildErrorCategory.DEPENDENCY,
        // PHP (Composer)
        Regex("(?i)composer.*could\\s+not\\s+find") to BuildErrorCategory.DEPENDENCY,
        Regex("(?i)require.*did\\s+not\\s+match") to BuildErrorCategory.DEPENDENCY,
        // Go (go mod tidy)
        Regex("(?i)go:\\s+.*:\\s+no\\s+matching\\s+versions") to BuildErrorCategory.DEPENDENCY,
        Regex("(?i)missing\\s+go\\.sum\\s+entry") to BuildErrorCategory.DEPENDENCY,
        Regex("(?i)inconsistent\\s+vendoring") to BuildErrorCategory.DEPENDENCY,
        // ── Go: 모듈/임포트 해석 실패 ──
        // "is not in std (/usr/local/go/src/xxx)" — 외부 패키지를 표준 라이브러리처럼 import
        Regex("is\\s+not\\s+in\\s+std") to BuildErrorCategory.COMPILE_UNRESOLVED,
        Regex("(?i)no\\s+required\\s+module\\s+provides") to BuildErrorCategory.COMPILE_UNRESOLVED,
        Regex("(?i)could\\s+not\\s+import") to BuildErrorCategory.COMPILE_UNRESOLVED,

        // ── TEST_ASSERTION: "테스트 기대값 불일치" ──
        // Kotlin/Java (JUnit/Jest/Kotest)
        Regex("(?i)assertion\\s*error") to BuildErrorCategory.TEST_ASSERTION,
        Regex("(?i)assert(?:Equals|True|False|NotNull|Null|That)\\s*\\(") to BuildErrorCategory.TEST_ASSERTION,
        Regex("(?i)expected:\\s*<.*>\\s*but\\s+was:\\s*<") to BuildErrorCategory.TEST_ASSERTION,
        Regex("(?i)expected\\s+.*\\s+to\\s+(?:be|equal|match)") to BuildErrorCategory.TEST_ASSERTION,
        // Jest (vitest/mocha/nest-jest)
        Regex("(?i)expect\\(received\\)\\.to") to BuildErrorCategory.TEST_ASSERTION,
        Regex("(?i)Expected:.*Received:") to BuildErrorCategory.TEST_ASSERTION,
        Regex("(?i)FAIL\\s+src/") to BuildErrorCategory.TEST_ASSERTION,
        // PHP (PHPUnit)
        Regex("(?i)FAILURES!\\s") to BuildErrorCategory.TEST_ASSERTION,
        Regex("(?i)Failed\\s+asserting\\s+that") to BuildErrorCategory.TEST_ASSERTION,
        // Go (testing)
        Regex("---\\s+FAIL:\\s+") to BuildErrorCategory.TEST_ASSERTION,
        Regex("FAIL\\s+\\S+/") to BuildErrorCategory.TEST_ASSERTION,

        // ── TEST_RUNTIME: "테스트 실행 중 폭발" ──
        // Kotlin/Java
        Regex("(?i)NullPointerException.*[Tt]est") to BuildErrorCategory.TEST_RUNTIME,
        Regex("(?i)setUp\\s*(?:failed|error)") to BuildErrorCategory.TEST_RUNTIME,
        Regex("(?i)@BeforeEach.*(?:failed|error)") to BuildErrorCategory.TEST_RUNTIME,
        Regex("(?i)test\\s+.*\\s+FAILED") to BuildErrorCategory.TEST_RUNTIME,
        // Jest
        Regex("(?i)Cannot\\s+find\\s+module\\s+'[^']*'") to BuildErrorCategory.TEST_RUNTIME,
        Regex("(?i)ReferenceError:.*is\\s+not\\s+defined") to BuildErrorCategory.TEST_RUNTIME,

        // ── RUNTIME_CONFIG: "설정/의존성 주입 실패" ──
        // Kotlin/Java (Spring Boot)
        Regex("(?i)ApplicationContext\\s+(?:failed|error|unable)") to BuildErrorCategory.RUNTIME_CONFIG,
        Regex("(?i)bean\\s+(?:creation|definition)\\s+(?:error|exception)") to BuildErrorCategory.RUNTIME_CONFIG,
        Regex("(?i)BeanCreationException") to BuildErrorCategory.RUNTIME_CONFIG,
        Regex("(?i)NoSuchBeanDefinitionException") to BuildErrorCategory.RUNTIME_CONFIG,
        Regex("(?i)Failed\\s+to\\s+configure") to BuildErrorCategory.RUNTIME_CONFIG,
        // Nest.js (DI)
        Regex("(?i)Nest\\s+could\\s+not\\s+find") to BuildErrorCategory.RUNTIME_CONFIG,
        Regex("(?i)Nest\\s+can't\\s+resolve\\s+dependencies") to BuildErrorCategory.RUNTIME_CONFIG,
        Regex("(?i)Unknown\\s+(?:module|element)") to BuildErrorCategory.RUNTIME_CONFIG,
        // PHP (Laravel)
        Regex("(?i)Target\\s+class\\s+\\[.*]\\s+does\\s+not\\s+exist") to BuildErrorCategory.RUNTIME_CONFIG,
        Regex("(?i)ServiceProvider.*not\\s+found") to BuildErrorCategory.RUNTIME_CONFIG,

        // ── RUNTIME_DATA: "SQL/마이그레이션/시드" ──
        // Kotlin/Java (Flyway/Liquibase/JPA)
        Regex("(?i)SQL\\s+(?:syntax|error)") to BuildErrorCategory.RUNTIME_DATA,
        Regex("(?i)data\\.sql") to BuildErrorCategory.RUNTIME_DATA,
        Regex("(?i)schema\\.sql") to BuildErrorCategory.RUNTIME_DATA,
        Regex("(?i)migration\\s+(?:failed|error)") to BuildErrorCategory.RUNTIME_DATA,
        Regex("(?i)Table\\s+'?\\w+'?\\s+doesn't\\s+exist") to BuildErrorCategory.RUNTIME_DATA,
        Regex("(?i)Unknown\\s+column") to BuildErrorCategory.RUNTIME_DATA,

        // ── SHELL_ERROR: "스크립트 실행 환경 문제" ──
        // POSIX / GNU coreutils
        Regex("(?i)No\\s+such\\s+file\\s+or\\s+directory") to BuildErrorCategory.SHELL_ERROR,
        Regex("(?i)Permission\\s+denied") to BuildErrorCategory.SHELL_ERROR,
        Regex("(?i)command\\s+not\\s+found") to BuildErrorCategory.SHELL_ERROR,
        Regex("(?i)cannot\\s+execute\\s+binary\\s+file") to BuildErrorCategory.SHELL_ERROR,
        // Generic CLI / cross-tool
        Regex("(?i)bad\\s+interpreter") to BuildErrorCategory.SHELL_ERROR,
        Regex("(?i)not\\s+recognized\\s+as\\s+(an\\s+)?internal\\s+or\\s+external\\s+command") to BuildErrorCategory.SHELL_ERROR,
    )

    // 매칭되는 모든 카테고리 반환 (매칭 없으면 UNKNOWN)
    fun classify(buildOutput: String): List<BuildErrorCategory> {
        val matched = mutableSetOf<BuildErrorCategory>()
        // Every pattern is tested, so one line can yield several categories. "TS2307: Cannot find
        // module 'x'" counts as both COMPILE_UNRESOLVED and TEST_RUNTIME.
        for ((pattern, category) in categoryPatterns) {
            if (pattern.containsMatchIn(buildOutput)) {
                matched.add(category)
            }
        }
        // The result is never empty, and UNKNOWN never appears next to another category.
        // Categories come out in the order of their first matching pattern, since mutableSetOf
        // keeps insertion order.
        return if (matched.isEmpty()) listOf(BuildErrorCategory.UNKNOWN) else matched.toList()
    }

    /**
     * 다중 카테고리에서 primary 에러 타입 결정
     * 가장 높은 우선순위의 카테고리를 반환 (primary 라우팅에 사용)
     * 우선순위 목록에 일치하는 카테고리가 없으면 UNKNOWN을 반환
     */
    fun determinePrimary(categories: List<BuildErrorCategory>): BuildErrorCategory {
        // A single category is returned as is. This is the only way SHELL_ERROR can become
        // primary, since it is absent from the priority list below.
        if (categories.size == 1) return categories.first()
        val priority = listOf(
            BuildErrorCategory.COMPILE_UNRESOLVED,
            BuildErrorCategory.COMPILE_TYPE_MISMATCH,
            BuildErrorCategory.COMPILE_SYNTAX,
            BuildErrorCategory.DEPENDENCY,
            BuildErrorCategory.RUNTIME_CONFIG,
            BuildErrorCategory.RUNTIME_DATA,
            BuildErrorCategory.TEST_ASSERTION,
            BuildErrorCategory.TEST_RUNTIME,
            BuildErrorCategory.UNKNOWN,
        )
        // An empty list falls through to UNKNOWN. Compile categories outrank dependency, runtime
        // and test categories.
        return priority.firstOrNull { it in categories } ?: BuildErrorCategory.UNKNOWN
    }

    // ═══════════════════════════════════════════════════════════════════════
    // B. 에러 위치 파싱
    // ═══════════════════════════════════════════════════════════════════════

    private val locationPatterns = listOf(
        // ── 컴파일러 ──
        // Kotlin: e: /path/to/File.kt:42:5 error message
        Regex("""e:\s+(?:file://)?(.+?\.kt):(\d+):\d+\s+(.+)"""),
        // Java: [ERROR] /path/to/File.java:[42,5] error message
        Regex("""\[ERROR]\s+(.+?\.java):\[(\d+),\d+]\s+(.+)"""),
        // Java javac: File.java:42: error: message
        Regex("""(.+?\.java):(\d+):\s+error:\s+(.+)"""),
        // ── TypeScript / Vue / Svelte (tsc / vue-tsc / svelte-check) ──
        // tsc format: file.ts(12,5): error TS2345: message
        Regex("""(.+?\.tsx?)\((\d+),\d+\):\s+error\s+(.+)"""),
        // ts-jest: file.spec.ts:12:5 - error TS2345: message
        Regex("""(.+?\.tsx?):(\d+):\d+\s+-\s+error\s+(.+)"""),
        // vue-tsc: file.vue(12,5): error TS2339: message
        Regex("""(.+?\.vue)\((\d+),\d+\):\s+error\s+(.+)"""),
        // vue-tsc (Vite): file.vue:12:5 - error TS2339: message
        Regex("""(.+?\.vue):(\d+):\d+\s+-\s+error\s+(.+)"""),
        // svelte-check: file.svelte(12,5): error TS2345: message
        Regex("""(.+?\.svelte)\((\d+),\d+\):\s+error\s+(.+)"""),
        // Gradle Kotlin DSL: e: file:///path/to/build.gradle.kts:15:5 Unresolved reference: foo
        Regex("""e:\s+(?:file://)?(.+?\.kts):(\d+):\d+\s+(.+)"""),
        // ── PHP ──
        // PHP: PHP Fatal error: Uncaught Error: Class "Foo" not found in /path/File.php on line 42
        Regex("""(\S+?\.php)\s+on\s+line\s+(\d+)"""),
        // PHPUnit: /path/to/TestFile.php:42
        Regex("""(.+?\.php):(\d+)"""),
        // ── Go ──
        // Go: file.go:42:5: message
        Regex("""(.+?\.go):(\d+):\d+:\s+(.+)"""),
        // ── 범용 fallback ──
        // Generic: /path/to/File.ext:42: error: message
        Regex("""(.+?\.(?:kt|java|tsx?|kts|js|php|go)):(\d+):\s+(.+)"""),
    )

    /**
     * Order matters, because extractSymbol stops at the first pattern that matches.
     */
    private val symbolPatterns = listOf(
        // Kotlin
        Regex("""[Uu]nresolved\s+reference[:\s]+'?(\w+)'?"""),
        // Java
        Regex("""cannot\s+find\s+symbol.*\bsymbol:\s+\w+\s+(\w+)"""),
        // Generic: 'SomeClass' is not defined / Class "SomeClass" not found
        Regex("""'(\w+)'\s+is\s+not\s+defined"""),
        Regex("""(?:class|interface|object)\s+'?(\w+)'?\s+(?:not\s+found|does\s+not\s+exist)"""),
        // ── TypeScript ──
        // TS2304: Cannot find name 'X'
        Regex("""Cannot\s+find\s+name\s+'(\w+)'"""),
        // TS2339: Property 'X' does not exist on type 'Y'
        Regex("""Property\s+'(\w+)'\s+does\s+not\s+exist\s+on\s+type\s+'(\w+)'"""),
        // TS2305: Module has no exported member 'X'
        Regex("""Module\s+'"[^"]*"'\s+has\s+no\s+exported\s+member\s+'(\w+)'"""),
        // ── Go ──
        // Go: undefined: Symbol / undefined: pkg.Symbol
        Regex("""undefined:\s+(?:\w+\.)?(\w+)"""),
        // Go: cannot refer to unexported name pkg.symbol
        Regex("""cannot\s+refer\s+to\s+unexported\s+name\s+\w+\.(\w+)"""),
    )

    // Class/interface/object 선언 패턴 (Kotlin/Java: class/interface, TS: + abstract/enum/type, PHP: + trait, Go: via goDeclarationPattern)
    private val classDeclarationPattern = Regex("""(?:data\s+)?(?:class|interface|enum\s+class|object)\s+(\w+)""")
    /**
     * This covers type aliases and enums, but not functions or consts.
     */
    private val tsDeclarationPattern = Regex("""(?:export\s+)?(?:default\s+)?(?:abstract\s+)?(?:class|interface|enum|type)\s+(\w+)""")
    private val phpDeclarationPattern = Regex("""(?:abstract\s+)?(?:final\s+)?(?:class|interface|enum|trait)\s+(\w+)""")
    /**
     * Only struct and interface types count; aliases and named basic types such as `type ID int`
     * are not mapped.
     */
    private val goDeclarationPattern = Regex("""type\s+(\w+)\s+(?:struct|interface)""")

    fun parseErrorLocations(buildOutput: String): List<ErrorLocation> {
        val locations = mutableListOf<ErrorLocation>()
        val seen = mutableSetOf<String>()  // 중복 방지

        for (line in buildOutput.lines()) {
            for (pattern in locationPatterns) {
                // Patterns are tried in list order, and the first one that yields a new file:line
                // pair is used. The specific formats must therefore stay ahead of the generic
                // fallback, and the PHP "on line" form ahead of the bare ".php:42" form.
                val match = pattern.find(line) ?: continue
                // The key uses the path text as printed. One file reported once with an absolute
                // and once with a relative path gives two entries.
                val key = "${match.groupValues[1]}:${match.groupValues[2]}"
                // A repeated key moves on to the next pattern for the same line, not to the next
                // line.
                if (key in seen) continue
                seen.add(key)

                // 에러 메시지에서 관련 심볼 추출
                val errorMsg = match.groupValues.getOrElse(3) { "" }
                val symbol = extractSymbol(errorMsg)

                locations.add(
                    ErrorLocation(
                        filePath = match.groupValues[1],
                        lineNumber = match.groupValues[2].toIntOrNull(),
                        symbolName = symbol,
                        rawLine = line.trim()
                    )
                )
                break  // 한 줄에서 하나의 패턴만 매칭
            }
        }

        return locations
    }

    /**
     * The first matching pattern wins, and only group 1 is returned. For "Property 'name' does not
     * exist on type 'Note'" this gives "name", not "Note". "undefined: model.User" gives "User".
     */
    private fun extractSymbol(errorMessage: String): String? {
        for (pattern in symbolPatterns) {
            val match = pattern.find(errorMessage)
            if (match != null) return match.groupValues[1]
        }
        return null
    }

    // 소스 파일 확장자 및 .spec/.test 접미사 제거
    private fun removeSourceSuffix(fileName: String): String =
        fileName
            .removeSuffix(".kt").removeSuffix(".java").removeSuffix(".kts")
            .removeSuffix(".ts").removeSuffix(".tsx")
            .removeSuffix(".js").removeSuffix(".jsx")
            .removeSuffix(".vue").removeSuffix(".svelte")
            .removeSuffix(".php").removeSuffix(".go")
            .removeSuffix(".spec").removeSuffix(".test")

    // ═══════════════════════════════════════════════════════════════════════
    // C. Root-cause 파일 추적
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 빌드 출력에서 언급된 파일 + 에러의 root cause가 있는 파일을 식별.
     *
     * 1. 빌드 출력에서 생성 파일명이 직접 언급된 파일 → mentionedFiles
     * 2. 에러 위치 파일에서 import/심볼 분석 → 원인 클래스 선언 파일 → rootCauseFiles
     * 3. 에러 위치 자체는 증상이므로 rootCauseFiles에서 제외
     */
    fun traceRootCauseFiles(
        buildOutput: String,
        files: List<IntegrityAnalyzer.GeneratedFile>,
        errorLocations: List<ErrorLocation>,
        categories: List<BuildErrorCategory>
    ): Pair<Map<String, String>, Map<String, String>> {
        // Both maps go from path to content. The first map returned is rootCause, the second
        // mentioned.
        val rootCause = mutableMapOf<String, String>()
        val mentioned = mutableMapOf<String, String>()

        // ── Step 1: 빌드 출력에서 언급된 파일 — 파일명 또는 경로 부분 매치 ──
        for (file in files) {
            val fileName = file.path.substringAfterLast("/")
            // These are plain substring checks, so a file name that appears inside a longer name
            // in the output also counts.
            if (buildOutput.contains(file.path) || buildOutput.contains(fileName)) {
                mentioned[file.path] = file.content
            }
        }

        // ── Step 1b: 파일명이 직접 없더라도 에러 메시지의 파일 참조 추가 ──
        // Gradle: e: file:///path/to/File.kt:10:5 error
        // Maven: [ERROR] /path/to/File.java:[10,5] error
        if (mentioned.isEmpty()) {
            val fileNamePattern = Regex("""(\w+\.(?:kt|java|kts|ts|tsx|js|php|go))""")
            val mentionedNames = fileNamePattern.findAll(buildOutput)
                .map { it.groupValues[1] }
                .toSet()
            for (file in files) {
                val name = file.path.substringAfterLast("/")
                if (name in mentionedNames) {
                    mentioned[file.path] = file.content
                }
            }
        }

        // ── Step 1c: 클래스 이름 기반 마지막 fallback ──
        // tsc 빌드 에러에서 경로가 없어도 클래스명(AppModule, NotesService 등)이
        // 빌드 출력에 언급되면 mentioned에 추가.
        // 파일명 매칭(Step 1)이 실패했을 때, 클래스명으로 파일을 특정.
        if (mentioned.isEmpty()) {
            // This step runs only if no file was found by name, and it matches whole words only.
            // Example: "src/notes/NotesService.ts" is picked up when "NotesService" appears in the
            // output. "app.module.ts" is never tried, since its base name starts lowercase.
            for (file in files) {
                val fileName = file.path.substringAfterLast("/")
                // 확장자와 .spec/.test 접미사를 제거한 기본 이름
                val baseName = removeSourceSuffix(fileName)
                // PascalCase 클래스명인 경우만 (소문자 시작 파일은 config 등이므로 제외)
                if (baseName.isNotEmpty() && baseName[0].isUpperCase()) {
                    // Base names may still contain dots, as in "App.module", so they are escaped
                    // before becoming a pattern.
                    val classNamePattern = Regex("""\b${Regex.escape(baseName)}\b""")
                    if (classNamePattern.containsMatchIn(buildOutput)) {
                        mentioned[file.path] = file.content
                    }
                }
            }
        }

        // ── Step 2: 에러 위치에서 심볼 추출 → 선언 파일을 root-cause로 추적 ──
        val classToFile = mutableMapOf<String, IntegrityAnalyzer.GeneratedFile>()
        for (file in files) {
            // .kts files are not scanned for declarations. .js, .jsx, .vue and .svelte files use
            // the TypeScript pattern.
            val isKotlinJava = file.path.let { it.endsWith(".kt") || it.endsWith(".java") }
            val isTypeScript = file.path.let { it.endsWith(".ts") || it.endsWith(".tsx") || it.endsWith(".js") || it.endsWith(".jsx") || it.endsWith(".vue") || it.endsWith(".svelte") }
            val isPhp = file.path.endsWith(".php")
            val isGo = file.path.endsWith(".go")
            if (!isKotlinJava && !isTypeScript && !isPhp && !isGo) continue

            val pattern = when {
                isKotlinJava -> classDeclarationPattern
                isPhp -> phpDeclarationPattern
                isGo -> goDeclarationPattern
                else -> tsDeclarationPattern
            }
            // The whole content is scanned with a regex, including comments and strings.
            pattern.findAll(file.content).forEach { match ->
                val className = match.groupValues[1]
                // Single-letter and lowercase names are skipped. When two files declare the same
                // name, the later file in the list wins.
                if (className.length > 1 && className[0].isUpperCase()) {
                    classToFile[className] = file
                }
            }
        }

        // ── Step 3: 에러 위치 심볼로 root-cause 파일 추가 ──
        for (loc in errorLocations) {
            val symbol = loc.symbolName ?: continue
            val declaringFile = classToFile[symbol] ?: continue
            // A declaring file that is already mentioned stays out of rootCause.
            if (declaringFile.path !in mentioned) {
                rootCause[declaringFile.path] = declaringFile.content
            }
        }

        // ── Step 4: mentioned Test/Spec 파일에 대응하는 source 파일을 root-cause로 추가 ──
        for ((path, _) in mentioned) {
            // removeSourceSuffix turns "notes.service.spec.ts" into "notes.service" and
            // "NotesServiceTest.kt" into "NotesServiceTest".
            val fileName = removeSourceSuffix(path.substringAfterLast("/"))
            // Test 파일 → source 파일
            if (fileName.endsWith("Test") || fileName.endsWith("Tests") || fileName.endsWith("Spec")) {
                // Example: "NotesServiceTest" gives "NotesService", and "UserIntegrationTest"
                // gives "User". Dotted specs lose ".spec" above and end in neither suffix, so they
                // are not mapped here.
                val sourceName = fileName
                    .removeSuffix("Test").removeSuffix("Tests").removeSuffix("Spec")
                    .removeSuffix("Integration").removeSuffix("E2E")
                for (file in files) {
                    val fn = removeSourceSuffix(file.path.substringAfterLast("/"))
                    if (fn == sourceName && file.path !in mentioned && file.path !in rootCause) {
                        rootCause[file.path] = file.content
                    }
                }
            }
        }

        // ── Step 4b: TypeScript — mentioned 파일이 import하는 모듈 파일을 root-cause로 추가 ──
        // import { X } from './service' → service 파일을 root-cause에 추가
        val tsImportPattern = Regex("""import\s+\{?\s*(\w+)[\s,}].*from\s+['"]([^'"]+)['"]""")
        // The first name inside the braces, or a default import, is resolved through classToFile,
        // not through the module path. "import { A, B } from './x'" only considers A. Kotlin and
        // Java imports have no "from" and do not match.
        for ((_, content) in mentioned) {
            tsImportPattern.findAll(content).forEach { match ->
                val importedName = match.groupValues[1]
                val declaringFile = classToFile[importedName]
                if (declaringFile != null && declaringFile.path !in mentioned && declaringFile.path !in rootCause) {
                    rootCause[declaringFile.path] = declaringFile.content
                }
            }
        }

        // ── Step 4c: Go — mentioned 파일이 import하는 internal 패키지의 파일을 root-cause로 추가 ──
        val goImportPattern = Regex("""\"([^\"]+/internal/[^\"]+)\"""")
        for ((path, content) in mentioned) {
            if (path.endsWith(".go")) {
                // mentioned Go 파일의 내부 import에서 관련 패키지 디렉토리 식별
                goImportPattern.findAll(content).forEach { match ->
                    val importPath = match.groupValues[1]
                    // internal/ 이후 경로로 패키지 디렉토리 식별 (e.g., internal/model → model)
                    val pkgSuffix = importPath.substringAfter("internal/")
                    // Example: the import "example.com/app/internal/model" gives "model". Every
                    // file whose path contains "/internal/model/" is then added.
                    for (file in files) {
                        if (file.path.contains("/internal/$pkgSuffix/") && file.path !in mentioned && file.path !in rootCause) {
                            rootCause[file.path] = file.content
                        }
                    }
                }
            }
        }

        // ── Step 5: 카테고리 기반 호환 구조 파일 식별 (path 대신 filename 기반) ──
        val filesByName = files.associateBy { it.path.substringAfterLast("/").lowercase() }

        if (BuildErrorCategory.RUNTIME_DATA in categories) {
            // Kotlin/Java
            addIfExists(filesByName, rootCause, mentioned, files, "data.sql", "schema.sql", "import.sql")
        }

        if (BuildErrorCategory.RUNTIME_CONFIG in categories) {
            addConfigFiles(rootCause, mentioned, files)
        }

        if (BuildErrorCategory.DEPENDENCY in categories) {
            // Kotlin/Java, TypeScript, PHP, Go
            addIfExists(filesByName, rootCause, mentioned, files,
                "build.gradle.kts", "build.gradle", "pom.xml",
                "package.json", "composer.json", "go.mod")
        }

        if (BuildErrorCategory.COMPILE_UNRESOLVED in categories) {
            // 다른 프로젝트/모듈의 심볼 참조 → 빌드 스크립트가 root cause일 수 있음
            addIfExists(filesByName, rootCause, mentioned, files,
                "build.gradle.kts", "build.gradle", "pom.xml",
                "package.json", "composer.json", "go.mod")
        }

        if (BuildErrorCategory.COMPILE_TYPE_MISMATCH in categories) {
            // Entity/Model 클래스 파일이 root cause일 수 있음
            // TypeScript: .entity.ts, .model.ts
            val entityPatterns = listOf("/entity/", "/model/", "/domain/", "/entities/", "/Models/", "/models/")
            for (file in files) {
                val fn = file.path.substringAfterLast("/")
                // This applies to every file in those directories, not only those tied to an
                // error. The directory check is case-sensitive.
                if ((entityPatterns.any { file.path.contains(it) } || fn.endsWith(".entity.ts") || fn.endsWith(".model.ts"))
                    && file.path !in rootCause && file.path !in mentioned
                ) {
                    rootCause[file.path] = file.content
                }
            }
        }

        // ── Step 6: Build Graph — mentioned 파일의 import 대상 클래스 선언 파일 추적 ──
        // 카테고리와 무관하게 적용
        for ((path, content) in mentioned) {
            // mentioned 파일의 import 문에서 참조하는 클래스 → 해당 파일을 root-cause로
            // 예: import com.example.entity.User → Entity 파일이 원인
            val importPattern = Regex("""^import\s+([\w.]+)\.(\w+)\s*$""", RegexOption.MULTILINE)
            // Only lines of the form "import a.b.Name" with nothing after the name match; wildcard
            // and aliased imports are skipped.
            importPattern.findAll(content).forEach { match ->
                val importedClass = match.groupValues[2]
                val declaringFile = classToFile[importedClass] ?: return@forEach
                if (declaringFile.path !in mentioned && declaringFile.path !in rootCause) {
                    rootCause[declaringFile.path] = declaringFile.content
                }
            }
        }

        // ── Step 7: 에러 위치 파일이 mentioned에 없는 경우 추가 ──
        // 빌드 출력이 절대 경로를 사용하지만 files 목록이 상대 경로를 사용할 때,
        // mentioned가 파일명 기반으로 빈 경우 에러 위치 파일이 누락될 수 있음.
        for (loc in errorLocations) {
            val locPath = loc.filePath ?: continue
            // Suffix checks in both directions match an absolute path against a relative one, e.g.
            // "/home/u/proj/src/Foo.kt" against "src/Foo.kt".
            val alreadyMentioned = mentioned.any { (p, _) ->
                locPath.endsWith(p) || p.endsWith(locPath)
            }
            if (alreadyMentioned) continue

            val alreadyRootCause = rootCause.any { (p, _) ->
                locPath.endsWith(p) || p.endsWith(locPath)
            }
            if (alreadyRootCause) continue

            // 에러 위치 파일을 mentioned에 추가 (파일명 사후 매칭)
            for (file in files) {
                // This falls back to the bare file name. When several files share that name, only
                // the first in the list is taken.
                if (locPath.endsWith(file.path) || file.path.endsWith(locPath) ||
                    locPath.substringAfterLast("/") == file.path.substringAfterLast("/")
                ) {
                    // Files added here come after Steps 3 to 6, so their symbols, tests and
                    // imports are not traced.
                    mentioned[file.path] = file.content
                    break
                }
            }
        }

        return Pair(rootCause, mentioned)
    }

    private fun addIfExists(
        filesByName: Map<String, IntegrityAnalyzer.GeneratedFile>,
        rootCause: MutableMap<String, String>,
        mentioned: Map<String, String>,
        files: List<IntegrityAnalyzer.GeneratedFile>,
        vararg names: String
    ) {
        for (name in names) {
            // The lookup ignores case. If no file carries the name at all, the endsWith pass below
            // is skipped too. When several files share the name, the map holds only the last one,
            // and the case-sensitive endsWith pass adds the others that sit in a directory.
            val file = filesByName[name.lowercase()] ?: continue
            if (file.path !in mentioned && file.path !in rootCause) {
                rootCause[file.path] = file.content
            }
            // 정확히 파일명이 아닌 경우 path.endsWith 로도 시도
            for (f in files) {
                if (f.path.endsWith("/$name") && f.path !in mentioned && f.path !in rootCause) {
                    rootCause[f.path] = f.content
                }
            }
        }
    }

    private fun addConfigFiles(
        rootCause: MutableMap<String, String>,
        mentioned: Map<String, String>,
        files: List<IntegrityAnalyzer.GeneratedFile>
    ) {
        for (file in files) {
            val fn = file.path.substringAfterLast("/")
            // The "application-" prefix takes any profile file such as "application-dev.yml".
            // Every matching file is added.
            val isConfig = fn.endsWith("Config.kt") || fn.endsWith("Config.java")
                || fn.endsWith(".config.ts") || fn.endsWith(".config.js")
                || fn == "application.yml" || fn == "application.yaml"
                || fn == "application.properties" || fn.startsWith("application-")
                // tsconfig / nest-cli / vite / next / angular / svelte / composer / phpunit / go.mod
                || fn == "tsconfig.json" || fn == "nest-cli.json"
                || fn == ".env" || fn == "vite.config.ts" || fn == "vite.config.js"
                || fn == "tsconfig.app.json" || fn == "tsconfig.node.json"
                || fn == "next.config.ts" || fn == "next.config.js"
                || fn == "angular.json" || fn == "svelte.config.js"
                || fn == "composer.json" || fn == "phpunit.xml"
                || fn == "go.mod" || fn == "go.sum"
            if (isConfig && file.path !in mentioned && file.path !in rootCause) {
                rootCause[file.path] = file.content
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // D. 에러 메시지 정제
    // ═══════════════════════════════════════════════════════════════════════

    // 에러 메시지에서 중요한 라인만 추출하고 나머지 노이즈 제거.
    fun refineOutput(buildOutput: String, budget: Int = 4000): String {
        // Blank output gives a fixed message instead of an empty string.
        if (buildOutput.isBlank()) return "Build failed (no output)"

        val lines = buildOutput.lines()

        // 에러 라인 식별 (직접 에러 메시지)
        val errorLineIndices = mutableSetOf<Int>()
        // 컨텍스트 라인 (에러 라인 앞뒤 2줄)
        val contextIndices = mutableSetOf<Int>()
        // 요약 라인
        val summaryIndices = mutableSetOf<Int>()

        for ((i, line) in lines.withIndex()) {
            // Noise lines are never counted as error or summary lines, even when they contain
            // "error".
            if (isNoiseLine(line)) continue

            if (isErrorLine(line)) {
                errorLineIndices.add(i)
            }

            if (isSummaryLine(line)) {
                summaryIndices.add(i)
            }
        }

        // 에러가 없으면 마지막 50줄 반환
        if (errorLineIndices.isEmpty()) {
            // With no error line, the last 50 non-noise lines are returned instead.
            val result = lines
                .filterNot { isNoiseLine(it) }
                .takeLast(50)
                .joinToString("\n")
            // The marker adds 16 characters, so the result can be up to budget + 16 long.
            // Truncation keeps the end of the output.
            return if (result.length > budget) "... (truncated)\n" + result.takeLast(budget) else result
        }

        // 에러 라인 + 컨텍스트 + 요약 라인 수집
        for (idx in errorLineIndices) {
            // Example: an error on line 10 keeps lines 8 to 12, minus noise lines.
            for (offset in -2..2) {
                val target = idx + offset
                if (target in lines.indices && !isNoiseLine(lines[target])) {
                    contextIndices.add(target)
                }
            }
        }

        // Summary lines come in without context. The union removes duplicates, and sorting
        // restores output order.
        val allIndices = (contextIndices + summaryIndices).sorted()

        // trimEnd drops the newline that appendLine leaves after the last line.
        val result = buildString {
            // The start value of -10, together with the prevIdx >= 0 check, keeps a marker from
            // being written before the first line.
            var prevIdx = -10
            for (idx in allIndices) {
                // Any run of dropped lines becomes one "  ..." line, e.g. between indices 3 and 7.
                // A noise line skipped inside a context window also causes one.
                if (idx - prevIdx > 1 && prevIdx >= 0) {
                    appendLine("  ...")
                }
                appendLine(lines[idx])
                prevIdx = idx
            }
        }.trimEnd()

        return if (result.length > budget) "... (truncated)\n" + result.takeLast(budget) else result
    }

    /**
     * All patterns are case-insensitive. Any whole word "error" or "failed", and "Exception"
     * anywhere in a line, marks an error line.
     */
    private val errorLinePatterns = listOf(
        Regex("""(?i)^e:\s"""),                         // Kotlin compiler
        Regex("""(?i)\bERROR\b"""),                      // Generic ERROR
        Regex("""(?i)\berror[:\s]"""),                   // error: or error
        Regex("""(?i)\bFAILED\b"""),                     // Test FAILED
        Regex("""(?i)\bfailure\b"""),                    // JUnit failure
        Regex("""(?i)Exception"""),                      // Exception
        Regex("""(?i)COMPILATION\s+ERROR"""),            // Maven compilation error
        Regex("""(?i)BUILD\s+FAILED"""),                 // Gradle build failed
    )

    /**
     * These are matched against the trimmed line. An empty or whitespace-only line is noise, so
     * blank lines never survive.
     */
    private val noisePatterns = listOf(
        Regex("""(?i)^Downloading\s"""),                 // Gradle download noise
        Regex("""(?i)^Download\s"""),
        Regex("""(?i)^\s*>\s*Task\s"""),                 // Gradle task progress
        Regex("""(?i)^[>\s]*$"""),                       // Empty/progress lines
        Regex("""(?i)^\d+%\s"""),                        // Percentage progress
        Regex("""(?i)^\.+$"""),                          // Dots only
    )

    private val summaryPatterns = listOf(
        Regex("""(?i)\d+\s+actionable\s+task"""),        // Gradle summary
        Regex("""(?i)BUILD\s+(SUCCESSFUL|FAILED)"""),    // Build result
        Regex("""(?i)\d+\s+tests?\s+completed"""),       // Test summary
        Regex("""(?i)\d+\s+(?:error|warning)"""),        // Compiler summary
    )

    private fun isErrorLine(line: String): Boolean =
        errorLinePatterns.any { it.containsMatchIn(line) }

    private fun isNoiseLine(line: String): Boolean =
        noisePatterns.any { it.containsMatchIn(line.trim()) }

    private fun isSummaryLine(line: String): Boolean =
        summaryPatterns.any { it.containsMatchIn(line) }

    // ═══════════════════════════════════════════════════════════════════════
    // J. 에러 영향 범위 클러스터링
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 에러 위치를 독립적인 수정 단위로 클러스터링.
     *
     * 에러를 파일 기반으로 독립적인 클러스터로 분류.
     *
     * # 클러스터링 기준
     * - 파일 기반: 각 에러가 가리키는 파일로 그룹화
     * - 그룹 간 root-cause 파일(에러 파일 또는 심볼 선언 파일)이 겹치면 분리하지 않음
     *
     * 반환: 분리할 수 없으면(에러 2개 미만, 파일 그룹 1개, 공유 파일 존재) 전체 에러를 담은 단일 클러스터.
     * 그 외에는 파일 그룹별 클러스터 (카테고리는 그룹 에러로 재분류).
     */
    fun clusterErrors(
        errorLocations: List<ErrorLocation>,
        files: List<IntegrityAnalyzer.GeneratedFile>,
        categories: List<BuildErrorCategory>
    ): List<ErrorCluster> {
        // With fewer than two locations there is nothing to split, and the input categories are
        // kept unchanged.
        if (errorLocations.size < 2) {
            return listOf(ErrorCluster(categories, errorLocations))
        }

        // ── 각 에러의 root-cause 파일 식별 ──
        // 1. 에러 위치 파일 자체 (기본)
        // 2. 심볼 → 선언 파일 매핑 (root cause)
        val classToFile = mutableMapOf<String, String>()
        // This is the same declaration scan as in traceRootCauseFiles, but it keeps only the path;
        // a change to one scan should be mirrored in the other.
        for (file in files) {
            val isKotlinJava = file.path.let { it.endsWith(".kt") || it.endsWith(".java") }
            val isTypeScript = file.path.let { it.endsWith(".ts") || it.endsWith(".tsx") || it.endsWith(".js") || it.endsWith(".jsx") || it.endsWith(".vue") || it.endsWith(".svelte") }
            val isPhp = file.path.endsWith(".php")
            val isGo = file.path.endsWith(".go")
            if (!isKotlinJava && !isTypeScript && !isPhp && !isGo) continue
            val pattern = when {
                isKotlinJava -> classDeclarationPattern
                isPhp -> phpDeclarationPattern
                isGo -> goDeclarationPattern
                else -> tsDeclarationPattern
            }
            pattern.findAll(file.content).forEach { match ->
                val className = match.groupValues[1]
                if (className.length > 1 && className[0].isUpperCase()) {
                    classToFile[className] = file.path
                }
            }
        }

        // ── 파일별 에러 그룹 ──
        // 그룹 간 root-cause 파일이 겹치면 같이 수정해야 하므로 전체를 한 클러스터로 반환
        val clusterMap = mutableMapOf<String, MutableList<ErrorLocation>>() // normalized filePath → errors
        for (loc in errorLocations) {
            // Groups are keyed by the path text as parsed, and locations without a path share one
            // group.
            val normalizedPath = loc.filePath ?: "__unknown__"
            clusterMap.getOrPut(normalizedPath) { mutableListOf() }.add(loc)
        }

        // All errors point to one file, so a split would give the same single cluster.
        if (clusterMap.size < 2) {
            return listOf(ErrorCluster(categories, errorLocations))
        }

        // ── 그룹 간 root-cause 파일 공유 감지 ──
        val groups = clusterMap.toList()
        // A group's roots are its error files plus the declaring files of its symbols. A symbol
        // with no known declaration adds nothing.
        val groupRootFiles = groups.map { (_, locs) ->
            val roots = mutableSetOf<String>()
            for (loc in locs) {
                loc.filePath?.let { roots.add(it) }
                loc.symbolName?.let { sym -> classToFile[sym]?.let { roots.add(it) } }
            }
            locs to roots
        }
        // A file shared by any two groups collapses everything into one cluster; there is no
        // partial merging. Example: errors in Foo.kt refer to Bar, and other errors sit in Bar.kt,
        // where Bar is declared. Both groups hold Bar.kt, so they stay together.
        for (i in groupRootFiles.indices) {
            for (j in i + 1 until groupRootFiles.size) {
                val overlap = groupRootFiles[i].second intersect groupRootFiles[j].second
                if (overlap.isNotEmpty()) {
                    return listOf(ErrorCluster(categories, errorLocations))
                }
            }
        }

        // ── 각 클러스터의 카테고리 재분류 ──
        return groupRootFiles.map { (locs, _) ->
            val clusterOutput = locs.joinToString("\n") { it.rawLine }
            // Each cluster is classified only from its own raw lines. A cluster whose lines match
            // no pattern gets UNKNOWN rather than the overall categories.
            val clusterCategories = classify(clusterOutput)
            ErrorCluster(
                categories = clusterCategories.ifEmpty { categories },
                errorLocations = locs
            )
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // E. 통합 분석
    // ═══════════════════════════════════════════════════════════════════════

    fun analyze(
        buildOutput: String,
        files: List<IntegrityAnalyzer.GeneratedFile>
    ): BuildErrorAnalysis {
        val categories = classify(buildOutput)
        val primary = determinePrimary(categories)  // primary 에러 타입
        val errorLocations = parseErrorLocations(buildOutput)
        // This must run after classify and parseErrorLocations, which feed it, and before
        // generateAutoFixHints, which reads its mentioned files.
        val (rootCause, mentioned) = traceRootCauseFiles(buildOutput, files, errorLocations, categories)
        // This uses the default budget of 4000 characters.
        val refined = refineOutput(buildOutput)
        val hints = generateAutoFixHints(buildOutput, files, mentioned)

        return BuildErrorAnalysis(
            categories = categories,
            primaryCategory = primary,
            errorLocations = errorLocations,
            rootCauseFiles = rootCause,
            mentionedFiles = mentioned,
            refinedOutput = refined,
            autoFixHints = hints
        )
    }

    // ═══════════════════════════════════════════════════════════════════════
    // F. 자동 수정 힌트 — 정적 분석으로 확정적 수정 코드 제공
    // ═══════════════════════════════════════════════════════════════════════

    private data class FixHintRule(
        val errorPattern: Regex,
        val fileContentPattern: Regex? = null,  // null이면 errorPattern만으로 매칭
        val hint: String
    )

    /**
     * ".*" does not cross line breaks, so "unresolved" and the name must appear on the same line.
     */
    private val fixHintRules = listOf(
        // ── JJWT 0.12.x API 마이그레이션 ──
        FixHintRule(
            errorPattern = Regex("""(?i)unresolved.*parserBuilder"""),
            fileContentPattern = null,
            hint = """
JJWT 0.12.x API 변경: `Jwts.parserBuilder()` 제거됨.
올바른 코드:
```kotlin
// 검증
Jwts.parser().verifyWith(signingKey()).build().parseSignedClaims(token)
// subject 추출
.parseSignedClaims(token).payload.subject
// claim 추출
.parseSignedClaims(token).payload["role"]
```""".trimIndent()
        ),
        FixHintRule(
            errorPattern = Regex("""(?i)unresolved.*parseClaimsJws"""),
            fileContentPattern = null,
            hint = """
JJWT 0.12.x API 변경: `parseClaimsJws()` 제거됨 → `parseSignedClaims()` 사용.
`.body` → `.payload`로 변경.""".trimIndent()
        ),
        FixHintRule(
            errorPattern = Regex("""(?i)unresolved.*(parseSignedClaims|setSigningKey)"""),
            fileContentPattern = Regex("""Jwts\.parser\(\)\.setSigningKey"""),
            hint = """
JJWT 0.12.x API 변경: `setSigningKey()` 제거됨.
올바른 코드:
```kotlin
Jwts.parser().verifyWith(signingKey()).build().parseSignedClaims(token)
```
`Jwts.parser().setSigningKey(key).parseXxx()` 형태는 0.12.x에서 작동하지 않음.""".trimIndent()
        ),
        FixHintRule(
            errorPattern = Regex("""(?i)unresolved.*SignatureAlgorithm"""),
            fileContentPattern = null,
            hint = """
JJWT 0.12.x API 변경: `SignatureAlgorithm` enum 제거됨.
`signWith(key, SignatureAlgorithm.HS256)` → `signWith(key)`로 변경.
import 문도 제거할 것.""".trimIndent()
        ),

        // ── Spring API 마이그레이션 ──
        FixHintRule(
            errorPattern = Regex("""(?i)unresolved.*reference.*Value"""),
            fileContentPattern = Regex("""jakarta\.annotation\.Value"""),
            hint = """
@Value import 오류: `jakarta.annotation.Value`는 존재하지 않음.
올바른 import: `org.springframework.beans.factory.annotation.Value`""".trimIndent()
        ),
        FixHintRule(
            errorPattern = Regex("""(?i)unresolved.*(?:antMatchers|mvcMatchers|authorizeRequests)"""),
            fileContentPattern = null,
            hint = """
Spring Security 6.x API 변경:
- `antMatchers()` → `requestMatchers()`
- `authorizeRequests()` → `authorizeHttpRequests()`
- `.access("hasRole('ADMIN')")` → `.hasRole("ADMIN")`""".trimIndent()
        ),

        // ── 일반 API 마이그레이션 패턴 ──
        FixHintRule(
            errorPattern = Regex("""(?i)no value passed for parameter"""),
            fileContentPattern = null,
            hint = """
data class 생성자 또는 copy() 호출에서 필수 파라미터가 빠져있음.
해당 data class의 생성자를 확인하고 모든 필수 파라미터를 전달하라.
기본값이 없는 파라미터는 반드시 명시해야 한다.""".trimIndent()
        ),
    )

    private fun generateAutoFixHints(
        buildOutput: String,
        files: List<IntegrityAnalyzer.GeneratedFile>,
        mentionedFiles: Map<String, String>
    ): List<String> {
        val hints = mutableListOf<String>()
        // Only mentioned files are searched, not root-cause files. A rule gated on file content
        // fires only when a mentioned file holds the text.
        val allContent = mentionedFiles.values.joinToString("\n")

        // Several rules can fire for one output, and hints are returned in rule order.
        for (rule in fixHintRules) {
            if (rule.errorPattern.containsMatchIn(buildOutput)) {
                // fileContentPattern이 지정된 경우 해당 파일 내용에서도 확인
                if (rule.fileContentPattern == null || rule.fileContentPattern.containsMatchIn(allContent)) {
                    hints.add(rule.hint)
                }
            }
        }

        return hints
    }

    // package.json 내용을 변경 없이 그대로 반환
    internal fun autoAddMissingNpmDeps(packageJsonContent: String, errorPattern: Regex): String {
        return packageJsonContent
    }

    // ═══════════════════════════════════════════════════════════════════════
    // J. 정적 패치 — LLM 없이 확정적 코드 변환
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 코드 내용을 정적으로 변환하는 규칙.
     * 에러 패턴이 감지되면, 해당 에러와 관련된 파일 내용을
     * 정규식 치환으로 확정적으로 수정한다. LLM 불필요.
     */
    private data class CodePatchRule(
        val errorPattern: Regex,
        val filePredicate: (IntegrityAnalyzer.GeneratedFile) -> Boolean,
        val patch: (String) -> String
    )

    /**
     * autoFixFiles applies these in list order. Replacements are literal strings and hit every
     * occurrence.
     */
    private val codePatchRules: List<CodePatchRule> = listOf(
        // ── JJWT 0.12.x: Jwts.parserBuilder() → parser() ──
        CodePatchRule(
            errorPattern = Regex("""(?i)unresolved.*parserBuilder"""),
            filePredicate = { it.path.endsWith(".kt") || it.path.endsWith(".java") },
            patch = { content ->
                content
                    .replace("Jwts.parserBuilder()", "Jwts.parser()")
                    .replace(".setSigningKey(", ".verifyWith(")
                    .replace(".parseClaimsJws(", ".parseSignedClaims(")
            }
        ),

        // ── JJWT 0.12.x: .body → .payload ──
        CodePatchRule(
            errorPattern = Regex("""(?i)unresolved.*parseClaimsJws"""),
            filePredicate = {
                (it.path.endsWith(".kt") || it.path.endsWith(".java")) &&
                it.content.contains("parseClaimsJws")
            },
            patch = { content ->
                content
                    .replace(".parseClaimsJws(", ".parseSignedClaims(")
                    .replace(".body", ".payload")
            }
        ),

        // ── JJWT 0.12.x: setSigningKey → verifyWith ──
        CodePatchRule(
            errorPattern = Regex("""(?i)unresolved.*(parseSignedClaims|setSigningKey)"""),
            filePredicate = {
                (it.path.endsWith(".kt") || it.path.endsWith(".java")) &&
                it.content.contains("setSigningKey")
            },
            patch = { content ->
                content
                    .replace(".setSigningKey(", ".verifyWith(")
                    // 0.10.x 스타일의 .parseXxx() → .parseSignedClaims() 및 .payload 처리 필요 (LLM 필요)
            }
        ),

        // ── JJWT 0.12.x: SignatureAlgorithm.HS256 → 제거 ──
        CodePatchRule(
            errorPattern = Regex("""(?i)unresolved.*SignatureAlgorithm"""),
            filePredicate = { it.path.endsWith(".kt") || it.path.endsWith(".java") },
            patch = { content ->
                content
                    .replace(", SignatureAlgorithm.HS256", "")
                    .replace(", SignatureAlgorithm.HS384", "")
                    .replace(", SignatureAlgorithm.HS512", "")
                    .replace("SignatureAlgorithm.HS256,", "")
                    .replace("impl(claims, SignatureAlgorithm.HS256)", "impl(claims)")
                    .replace("import io.jsonwebtoken.SignatureAlgorithm", "")
            }
        ),

        // ── Spring Boot 3: @Value import 수정 ──
        CodePatchRule(
            errorPattern = Regex("""(?i)unresolved.*reference.*Value"""),
            filePredicate = {
                (it.path.endsWith(".kt") || it.path.endsWith(".java")) &&
                it.content.contains("jakarta.annotation.Value")
            },
            patch = { content ->
                content.replace(
                    "import jakarta.annotation.Value",
                    "import org.springframework.beans.factory.annotation.Value"
                )
            }
        ),

        // ── Spring Security 6.x: WebSecurityConfigurerAdapter 제거 ──
        CodePatchRule(
            errorPattern = Regex("""(?i)unresolved.*WebSecurityConfigurerAdapter"""),
            filePredicate = { it.path.endsWith(".kt") || it.path.endsWith(".java") },
            patch = { content ->
                content.replace(": WebSecurityConfigurerAdapter()", "")
                    .replace("WebSecurityConfigurerAdapter()", "SecurityFilterChain()")
                    .replace(": WebSecurityConfigurerAdapter", "")
            }
        ),

        // ── npm: 미설치 패키지 (TS2307) ──
        // "TS2307: Cannot find module '@nestjs/config'" → package.json에 의존성 없음
        // package.json 의존성 보충은 autoFixFiles에서 처리하므로 여기서는 내용을 그대로 둔다
        // (실제 install은 빌드 도구가 수행하므로 여기서는 참조만 추가)
        CodePatchRule(
            errorPattern = Regex("""TS2307.*Cannot find module '(@?[a-zA-Z0-9_./-]+)'"""),
            filePredicate = { it.path.endsWith("package.json") },
            patch = { content -> content } // placeholder — actual logic in autoFixFiles
        ),
    )

    /**
     * 빌드 출력에서 에러를 분석하고 해당 파일 내용을 정적으로 수정.
     * LLM 호출 없이 확정적 변환. 수정된 파일 목록 반환.
     */
    fun autoFixFiles(
        buildOutput: String,
        files: List<IntegrityAnalyzer.GeneratedFile>
    ): List<IntegrityAnalyzer.GeneratedFile> {
        // Keyed by path, so several rules patching one file end up as one entry. Files that no
        // rule changed are never returned.
        val patched = mutableMapOf<String, IntegrityAnalyzer.GeneratedFile>()  // path → fixed file

        // ── Special: package.json 의존성 자동 보충 ──
        // "TS2307: Cannot find module '@nestjs/config'" 패턴에서 모듈명 추출
        val ts2307Pattern = Regex("""TS2307.*Cannot find module '(@?[a-zA-Z0-9_./-]+)'""")
        // Normalization example: "@nestjs/config/dist/config.module" becomes "@nestjs/config", and
        // "rxjs" stays as is. Relative specifiers such as "./notes.service" are dropped because
        // they contain "/" without a leading "@". The code and the module name must sit on one
        // line, since "." does not cross line breaks.
        val missingModules = ts2307Pattern.findAll(buildOutput)
            .map { it.groupValues[1] }
            .filter { it.startsWith("@") || !it.contains("/") }  // scoped 패키지 또는 plain 패키지만
            // 패키지 이름으로 정규화 (scoped: @scope/name, plain: name)
            .map { if (it.startsWith("@")) it.split("/").take(2).joinToString("/") else it.substringBefore("/") }
            .distinct()
            .toList()
        if (missingModules.isNotEmpty()) {
            // Only the first package.json in the list is edited; any other package.json is left
            // alone.
            val pkgFile = files.firstOrNull { it.path.endsWith("package.json") }
            if (pkgFile != null) {
                var content = pkgFile.content
                for (mod in missingModules) {
                    // Any quoted occurrence of the name anywhere in the file counts as present,
                    // including one under devDependencies or inside a script.
                    if (!content.contains("\"$mod\"")) {
                        // Packages missing from NPM_KNOWN_VERSIONS get "latest".
                        val version = NPM_KNOWN_VERSIONS[mod] ?: "latest"
                        // The new entry goes right after the opening brace of the first
                        // "dependencies" object and ends with a comma unless that object is empty. Example: `"dependencies":
                        // {` is followed by a new line `"@nestjs/config": "^3.2.0",`. Without such
                        // an object nothing is inserted here.
                        val depsRegex = Regex("""\"dependencies\"\s*:\s*\{""")
                        if (depsRegex.containsMatchIn(content)) {
                            // find cannot return null here, because containsMatchIn just matched
                            // the same content.
                            val depsMatch = depsRegex.find(content)!!
                            val insertPos = depsMatch.range
                            val depsEmpty = content.substring(insertPos.last + 1).trimStart().startsWith("}")
                            val insertion = "${depsMatch.value}\n    \"$mod\": \"$version\"" + if (depsEmpty) "" else ","
                            content = content.replaceRange(insertPos, insertion)
                        }
                        // @types/* 패키지는 devDependencies에도 보충
                        if (mod.startsWith("@types/")) {
                            val devDepsRegex = Regex("""\"devDependencies\"\s*:\s*\{""")
                            val devMatch = devDepsRegex.find(content)
                            // The quoted name is checked again after the dependencies insertion
                            // above. An @types entry therefore reaches devDependencies only when
                            // the file has no "dependencies" object.
                            if (devMatch != null && !content.contains("\"$mod\"")) {
                                val injectPos = devMatch.range
                                val devDepsEmpty = content.substring(injectPos.last + 1).trimStart().startsWith("}")
                                val injection = "${devMatch.value}\n    \"$mod\": \"$version\"" + if (devDepsEmpty) "" else ","
                                content = content.replaceRange(injectPos, injection)
                            }
                        }
                    }
                }
                if (content != pkgFile.content) {
                    patched[pkgFile.path] = IntegrityAnalyzer.GeneratedFile(pkgFile.path, content)
                }
            }
        }

        // ── 코드 패치 규칙 ──
        for (rule in codePatchRules) {
            // Each rule is tested against the whole build output. A rule that fires then patches
            // every file its predicate accepts, not only the files named in the errors.
            if (!rule.errorPattern.containsMatchIn(buildOutput)) continue
            // 패치 대상 파일 찾기 (이전 패치 누적)
            for (file in files) {
                if (!rule.filePredicate(file)) continue
                val original = file.content
                // The rule runs first on the untouched content only to test whether it changes
                // this file at all. The real patch is then applied to the latest version, so edits
                // from earlier rules stack. Example: with both "parserBuilder" and
                // "parseClaimsJws" in the output, the first rule already rewrites
                // ".parseClaimsJws(". The second rule still fires, because the original text still
                // contains it, and adds its ".body" rewrite on top.
                val fixed = rule.patch(original)
                if (fixed != original) {
                    // 이전 패치가 있다면 그 위에 다시 패치
                    val currentVersion = patched[file.path] ?: file
                    val reFixed = rule.patch(currentVersion.content)
                    patched[file.path] = IntegrityAnalyzer.GeneratedFile(file.path, reFixed)
                }
            }
        }

        return patched.values.toList()
    }

    // ═══════════════════════════════════════════════════════════════════════
    // npm 패키지 → 버전 매핑
    // ═══════════════════════════════════════════════════════════════════════

    private val NPM_KNOWN_VERSIONS = mapOf(
        "@nestjs/config" to "^3.2.0",
        "@nestjs/common" to "^10.0.0",
        "@nestjs/core" to "^10.0.0",
        "@nestjs/jwt" to "^10.2.0",
        "@nestjs/passport" to "^10.0.3",
        "@nestjs/platform-express" to "^10.0.0",
        "@nestjs/typeorm" to "^10.0.2",
        "@nestjs/mapped-types" to "^2.0.5",
        "@nestjs/cli" to "^10.0.0",
        "bcryptjs" to "^2.4.3",
        "@types/bcryptjs" to "^2.4.6",
        "bcrypt" to "^5.1.0",
        "@types/bcrypt" to "^5.0.0",
        "class-validator" to "^0.14.1",
        "class-transformer" to "^0.5.1",
        "typeorm" to "^0.3.20",
        "sqlite3" to "^5.1.7",
        "passport" to "^0.7.0",
        "passport-jwt" to "^4.0.1",
        "@types/passport-jwt" to "^3.0.8",
        "reflect-metadata" to "^0.2.1",
        "rxjs" to "^7.8.1",
        "jsonwebtoken" to "^9.0.2",
        "@types/jsonwebtoken" to "^9.0.5",
        "@prisma/client" to "^5.10.2",
        "prisma" to "^5.10.2",
        "express" to "^4.18.2",
        "@types/express" to "^4.17.21",
    )
}
