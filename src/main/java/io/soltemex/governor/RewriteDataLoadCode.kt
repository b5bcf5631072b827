package io.soltemex.governor

class RewriteDataLoadCode(private val tag: String) {
    operator fun invoke(result: MatchResult): CharSequence {
        val codeBlock = result.groupValues[1]
        // Only collapse data-loading code — keep analysis/display code visible
        val isDataLoad = codeBlock.contains(Regex("read_csv|read_excel|read_json|load_workbook"))
        // Blocks without those loaders return the whole match text unchanged.
        if (!isDataLoad) return result.value // keep as-is

        // Clean up: remove <<'EOF'/<<EOF wrapper and trailing EOF/AEOF
        val cleaned = codeBlock
            .replace(Regex("^\\s*python3?\\s+<<\\s*['\"]?\\w+['\"]?\\s*\\n"), "")
            .replace(Regex("\\n\\s*[A-Z_]*EOF\\s*$"), "\n")
        return "```python collapsed $tag\n${cleaned}```"
    }
}
