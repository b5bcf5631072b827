/*
 * Resolves a prompt section by trying the section store first, then cutting the section out of a
 * cached whole file. Each file is read once per name and cached even when loading failed, so a
 * broken resource keeps yielding empty text until clearCache.
 */
package io.soltemex.governor

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * GovernorPrompt — named sections of the prompt files (governor, cmd-agent, hlw, dacs, aia ...).
 *
 * A section is looked up by its key in [PromptSectionStore] first; otherwise the whole prompt file
 * is loaded through [PromptResource] and the part under the line `[KEY]`, up to the next such
 * header line, is returned. The prompt texts are resources of the product that a build may not
 * hold: a file that cannot be loaded or has no such section yields "".
 */
object GovernorPrompt {

    /** Whole prompt files by name; a file that failed to load is kept as "". */
    private val files = ConcurrentHashMap<String, String>()

    /** A section header line: `[KEY]` alone on its line. */
    private val HEADER = Regex("""^\[([A-Za-z0-9_.\-]+)]\s*$""")

    /** The text of section [key] of prompt file [file], or "" when there is none. */
    fun loadSection(file: String, key: String): String {
        // A store failure counts the same as an empty entry, so the file fallback runs.
        val stored = try { PromptSectionStore.loadSection(key) } catch (_: Exception) { "" }
        if (stored.isNotEmpty()) return stored
        val text = files.getOrPut(file) {
            try { PromptResource.load(file) } catch (_: Exception) { "" }
        }
        return cutSection(text, key)
    }

    /** The lines after the header `[key]` up to the next header, trimmed; "" if absent. */
    internal fun cutSection(text: String, key: String): String {
        if (text.isEmpty()) return ""
        val out = StringBuilder()
        var inside = false
        for (line in text.lines()) {
            // Trailing spaces are ignored, but a line with a leading space is ordinary text, not a
            // header.
            val header = HEADER.find(line.trimEnd())
            if (header != null) {
                // Any later header ends the section, so only the first block for a key is read and
                // a repeat of that key further down is ignored.
                if (inside) break
                inside = header.groupValues[1] == key
                continue
            }
            if (inside) out.append(line).append('\n')
        }
        return out.toString().trim()
    }

    /**
     * Locale.ENGLISH keeps day names like "Fri" whatever the default locale is.
     */
    private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd (EEE)", Locale.ENGLISH)

    /** A day as the prompts write it, e.g. "2025-03-14 (Fri)". */
    fun formatDate(time: ZonedDateTime): String = time.format(DATE)

    /** Drops loaded files, so changed resources are read again. */
    fun clearCache() {
        files.clear()
        PromptResource.clearCache()
    }
}
