/*
 * Runs consistency checks over a batch of generated Kotlin and Java sources in one pass. analyze
 * first removes each file's repeated imports, so the package, brace and Java type-name checks all
 * read the mended text; those three checks only report. After every file has been checked, an
 * optional framework check counts Spring Boot entry points across the mended set. Only the import
 * mend produces an entry in changes; every other finding goes to warnings with autoFixed false.
 */
package io.soltemex.governor

/**
 * IntegrityAnalyzer — consistency checks over a set of generated source files.
 *
 * Each check looks at the files as written; some mend what they find ([Change.autoFixed]) and
 * return the mended text in [Result.files], the others only report ([Result.warnings]).
 */
object IntegrityAnalyzer {

    /** One source file: its path and its full text. */
    data class GeneratedFile(val path: String, val content: String)

    /** One finding: which check, what it found, and whether the file was mended. */
    data class Change(
        val checkName: String,
        val description: String,
        val path: String,
        val autoFixed: Boolean,
    )

    /** The files after mending, the mends made, and what was only reported. */
    data class Result(
        val files: List<GeneratedFile>,
        val changes: List<Change>,
        val warnings: List<Change>,
    )

    /**
     * MULTILINE lets ^ match at any line start, so the first package line is found wherever it
     * sits; the group keeps only the dotted name.
     */
    private val PACKAGE = Regex("""^\s*package\s+([\w.]+)""", RegexOption.MULTILINE)
    /**
     * Used with matches() on one line at a time, so it needs no MULTILINE; an optional alias and a
     * trailing semicolon are allowed.
     */
    private val IMPORT = Regex("""^\s*import\s+[\w.*]+(\s+as\s+\w+)?\s*;?\s*$""")
    private val JAVA_PUBLIC_TYPE = Regex("""^\s*public\s+(?:final\s+|abstract\s+)*(?:class|interface|enum|record)\s+(\w+)""", RegexOption.MULTILINE)
    /**
     * The greedy group takes every folder between the source root and the file name, e.g.
     * app/src/main/kotlin/com/acme/Foo.kt gives com/acme; a file placed directly in the root does
     * not match.
     */
    private val SOURCE_ROOT = Regex("""src/(?:main|test)/(?:kotlin|java)/(.+)/[^/]+$""")

    fun analyze(files: List<GeneratedFile>, framework: ProjectFramework?): Result {
        val changes = mutableListOf<Change>()
        val warnings = mutableListOf<Change>()
        val out = files.map { file ->
            var text = file.content
            val deduped = dropDuplicateImports(text)
            // dropDuplicateImports returns its input unchanged when nothing was dropped, so this
            // test is true only when a line was actually removed.
            if (deduped != text) {
                changes += Change("duplicate_import", "removed repeated import lines in ${file.path}", file.path, true)
                text = deduped
            }
            checkPackage(file.path, text)?.let { warnings += it }
            checkBraces(file.path, text)?.let { warnings += it }
            checkJavaTypeName(file.path, text)?.let { warnings += it }
            GeneratedFile(file.path, text)
        }
        /**
         * Runs on the mended files after all per-file checks, and only when the caller passes a
         * framework.
         */
        if (framework != null) checkEntryPoint(out, framework)?.let { warnings += it }
        return Result(out, changes, warnings)
    }

    /** Keeps the first of identical import lines. */
    private fun dropDuplicateImports(text: String): String {
        val seen = mutableSetOf<String>()
        val lines = text.lines()
        val kept = lines.filter { line ->
            if (!IMPORT.matches(line)) true else seen.add(line.trim().removeSuffix(";").trim())
        }
        // Rejoining with \n also turns any \r\n line ends into \n, but this happens only when a
        // line was dropped.
        return if (kept.size == lines.size) text else kept.joinToString("\n")
    }

    /** The package must name the folders under the source root. */
    private fun checkPackage(path: String, text: String): Change? {
        if (!(path.endsWith(".kt") || path.endsWith(".java"))) return null
        // Backslashes become slashes so Windows paths match; paths outside a src/main or src/test
        // kotlin or java root are not checked.
        val dir = SOURCE_ROOT.find(path.replace('\\', '/'))?.groupValues?.get(1) ?: return null
        val expected = dir.replace('/', '.')
        val declared = PACKAGE.find(text)?.groupValues?.get(1)
        return when {
            declared == null -> Change("package_missing", "$path has no package declaration (expected $expected)", path, false)
            declared != expected -> Change("package_path", "$path declares package $declared but lies in $expected", path, false)
            else -> null
        }
    }

    /** Braces outside strings and comments must balance. */
    private fun checkBraces(path: String, text: String): Change? {
        var depth = 0
        var i = 0
        var inString: Char? = null
        while (i < text.length) {
            val c = text[i]
            val next = text.getOrNull(i + 1)
            when {
                inString != null -> {
                    // A backslash skips the next character, so an escaped quote does not end the
                    // run; double and single quotes both open one.
                    if (c == '\\') i++ else if (c == inString) inString = null
                }
                // Jumps to the newline itself, or to the end; continue skips the i++, so the
                // newline is then read as ordinary code.
                c == '/' && next == '/' -> { i = text.indexOf('\n', i).let { if (it < 0) text.length else it }; continue }
                c == '/' && next == '*' -> { i = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }; continue }
                c == '"' || c == '\'' -> inString = c
                c == '{' -> depth++
                c == '}' -> depth--
            }
            i++
        }
        // Depth is opens minus closes: { { } leaves 1 and reports 1 unclosed brace(s), while } }
        // reports 2 extra closing.
        return if (depth != 0) Change("brace_balance", "$path has ${if (depth > 0) "$depth unclosed" else "${-depth} extra closing"} brace(s)", path, false) else null
    }

    /** A Java file's public type must carry the file's name. */
    private fun checkJavaTypeName(path: String, text: String): Change? {
        if (!path.endsWith(".java")) return null
        // Both kinds of separator are stripped so only the bare name is compared, e.g.
        // src\main\java\Foo.java gives Foo.
        val fileName = path.substringAfterLast('/').substringAfterLast('\\').removeSuffix(".java")
        // Only the first public class, interface, enum or record is compared; a file with no
        // public type passes.
        val typeName = JAVA_PUBLIC_TYPE.find(text)?.groupValues?.get(1) ?: return null
        return if (typeName != fileName) Change("type_name", "$path declares public type $typeName", path, false) else null
    }

    /** A Spring Boot project needs one @SpringBootApplication class among its sources. */
    private fun checkEntryPoint(files: List<GeneratedFile>, framework: ProjectFramework): Change? {
        // Any framework other than SPRING_BOOT_JAVA checks .kt files.
        val ext = if (framework == ProjectFramework.SPRING_BOOT_JAVA) ".java" else ".kt"
        val sources = files.filter { it.path.endsWith(ext) }
        if (sources.isEmpty()) return null
        // Counts files, not classes, whose text contains the annotation anywhere, comments
        // included.
        val entries = sources.count { it.content.contains("@SpringBootApplication") }
        // Zero or one carrier passes. The warning is filed under the path of the first source with
        // the matching extension.
        return if (entries > 1) Change("entry_point", "$entries classes carry @SpringBootApplication", sources.first().path, false) else null
    }
}
