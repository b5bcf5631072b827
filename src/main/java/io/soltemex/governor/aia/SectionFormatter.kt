package io.soltemex.governor.aia

/**
 * Section formatter (각 섹션 포매터)
 */
object SectionFormatter {
    fun formatSection(section: Map.Entry<String, List<SectionRunner.Fact>>): CharSequence {
        val key = section.key
        val entries = section.value

        val sb = StringBuilder()
        sb.append("## ").append(key).append("\n")

        // Entry list (entries 돌면서 EntryLineFormatter 돌림)
        val entryStrings = entries.map(EntryLineFormatter::formatLine)

        // There is no trailing newline. An empty entry list gives only the "## key" heading line.
        sb.append(entryStrings.joinToString(separator = "\n"))

        return sb
    }
}
