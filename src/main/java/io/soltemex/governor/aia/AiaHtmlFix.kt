/*
 * Repairs model-written slide HTML through separate String-to-String passes that share no mutable
 * state, so each can be called on its own. Some passes use regular expressions on the raw text:
 * requoting JSON attributes, stripping section styles, inlining icons, contrast checks and moving
 * images into backgrounds. Others parse the whole document with Jsoup, edit nodes inside section
 * elements and serialize with outerHtml; these return the original string whenever their change
 * counter stays at zero, because a round trip through Jsoup can reformat untouched markup. ICONS
 * is built lazily on first use and also feeds iconNames for prompts. Most passes print a change
 * count to standard output.
 */
package io.soltemex.governor.aia

import java.util.Locale
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

/**
 * Small surgical repairs for the model-emitted slide HTML. Each pass leaves
 * the input untouched when it finds nothing to repair.
 */
object AiaHtmlFix {

    /**
     * Rewrites single-quoted `data-diagram` / `data-chart` JSON attributes as
     * double-quoted ones, escaping `&` and `"` inside the JSON. Attributes whose
     * JSON does not close right before the quote are left as they are.
     */
    fun requoteJsonAttrs(html: String): String {
        // The lookahead only matches when the first non-space character after the single quote is
        // `[` or `{`, and the match ends right after the quote, so m.range.last + 1 is where the
        // JSON begins.
        val start = Regex("data-(diagram|chart)\\s*=\\s*'(?=\\s*[\\[{])")
        val sb = StringBuilder()
        var pos = 0
        while (true) {
            val m = start.find(html, pos) ?: break
            // Scanner state: depth counts open brackets outside JSON strings, inStr and esc follow
            // string literals so brackets inside strings do not count, and end becomes the index
            // of the bracket that brings depth back to 0.
            var i = m.range.last + 1
            var depth = 0
            var inStr = false
            var esc = false
            var end = -1
            while (i < html.length) {
                val c = html[i]
                when {
                    // Inside a string a backslash sets esc, so an escaped quote such as \" does
                    // not end the string.
                    inStr -> when {
                        esc -> esc = false
                        c == '\\' -> esc = true
                        c == '"' -> inStr = false
                    }
                    c == '"' -> inStr = true
                    c == '{' || c == '[' -> depth++
                    c == '}' || c == ']' -> { if (--depth == 0) { end = i; break } }
                }
                i++
            }
            // If no balancing bracket is found, or the character after it is not the closing
            // single quote, the text is copied through the opening quote and scanning resumes
            // there. For example, data-chart='{"a":1} x' stays unchanged because a space follows
            // the `}`.
            if (end < 0 || html.getOrNull(end + 1) != '\'') {
                sb.append(html, pos, m.range.last + 1)
                pos = m.range.last + 1
                continue
            }
            // The captured JSON runs from the first character after the quote through the
            // balancing bracket, including any leading whitespace.
            val json = html.substring(m.range.last + 1, end + 1)
            // `&` is escaped before `"` so the new &quot; entities are not escaped a second time.
            // For example, data-chart='{"a":"x&y"}' becomes
            // data-chart="{&quot;a&quot;:&quot;x&amp;y&quot;}". Any spaces around `=` are dropped.
            sb.append(html, pos, m.range.first).append("data-").append(m.groupValues[1]).append("=\"")
                .append(json.replace("&", "&amp;").replace("\"", "&quot;")).append('"')
            // end + 2 skips past both the balancing bracket and the closing single quote.
            pos = end + 2
        }
        // pos is still 0 only when the start pattern never matched, so the original string is
        // returned as is.
        return if (pos == 0) html else sb.append(html, pos, html.length).toString()
    }

    /**
     * Removes layout, visibility and theme-variable declarations from the
     * `style` attribute of slide sections; other declarations stay.
     */
    fun dropSlideLayoutStyles(html: String): String {
        // Each match starts at the text start or at a preceding `;` and runs up to the next `;`,
        // so removing it also removes that separator. For example,
        // "width:10px;color:red;height:5px" loses "width:10px" and ";height:5px" and trims to
        // "color:red".
        val decl = Regex("(?:^|;)\\s*(?:display|position|visibility|opacity|width|height|min-height|max-height|inset|top|left|right|bottom|z-index|--aiad-(?:bg|surface|text|text-secondary|accent|accent-alt|border|on-accent))\\s*:[^;]*", RegexOption.IGNORE_CASE)
        // The class test uses word boundaries, so hyphenated class tokens that contain slide as a
        // hyphen-separated part also match, not only the bare `slide` class.
        return Regex("<section\\b[^>]*\\bclass=\"[^\"]*\\bslide\\b[^\"]*\"[^>]*>").replace(html) { m ->
            val tag = m.value
            // Only the first double-quoted style attribute of the opening tag is examined.
            val q = tag.indexOf("style=\"")
            if (q < 0) return@replace tag
            val s = q + "style=\"".length
            val e = tag.indexOf('"', s)
            if (e < 0) return@replace tag
            // Both sides are compared after the same trim, so the tag text is left byte-for-byte
            // unchanged when no declaration was removed, even if the original had stray whitespace
            // or semicolons.
            val stripped = tag.substring(s, e).replace(decl, "").trim().trim(';')
            if (stripped == tag.substring(s, e).trim().trim(';')) tag
            else tag.substring(0, s) + stripped + tag.substring(e)
        }
    }

    /** Icon key to the SVG shapes drawn inside a 20×20 view box. */
    val ICONS: Map<String, String> by lazy {
        // All keys are lowercase letters, digits and hyphens, which is the only key form the
        // renderIcons pattern captures. The shapes use single-quoted attributes, so they fit
        // inside the double-quoted svg wrapper that renderIcons builds.
        mapOf(
            "target" to "<circle cx='10' cy='10' r='8'/><circle cx='10' cy='10' r='4'/><circle cx='10' cy='10' r='0'/>",
            "zap" to "<path d='M14 3 4 12h5l-1 5 9-9h-5z'/>",
            "check" to "<path d='M4 10.5 8 14 16 5'/><path d='M0 0'/>",
            "warn" to "<path d='M10 2.5 1.5 17h17Z'/><path d='M10 7.5v6'/><circle cx='10' cy='16' r='0.3'/>",
            "lock" to "<rect x='4.5' y='9.5' width='11' height='8' rx='1.8'/><path d='M7 9.5V6.5a3 3 0 0 1 6 0v3'/>",
            "users" to "<circle cx='7.5' cy='7' r='3'/><path d='M1.5 16.5v-1.2A3 3 0 0 1 4.5 12h10a3 3 0 0 1 3 3v1.2'/><circle cx='7.5' cy='7' r='0'/><circle cx='14.5' cy='7' r='2.4'/><path d='M17.5 15a2.4 2.4 0 0 1 2.4 2.4v1.1'/>",
            "trend-up" to "<path d='M2 13 7 8l3 3 7-7'/><path d='M13 4h5v5'/><path d='M2 0'/><circle cx='-5' cy='-5' r='0'/>",
            "down" to "<path d='m7 12.5 3 3 3-3'/><path d='M10 2.5v13'/>",
            "search" to "<circle cx='8.5' cy='8.5' r='5.5'/><path d='m13 13 4 4'/>",
            "bolt" to "<path d='M11.5 2 4 11h5l-1.5 7L18 8h-5z'/>",
            "star" to "<path d='m10 2.5 2.1 4.3 4.7.7-3.4 3.3.8 4.7L10 13.5l-4.2 2.2.8-4.7L3.2 7.5l4.7-.7z'/>",
            "shield" to "<path d='M10 2 3 5.5V11c0 4 3 7 7 8 4-1 7-4 7-8V5.5Z'/><path d='M0 0'/>",
            "doc" to "<path d='M5 2.5h6.5L15 6v10.5H5z'/><path d='M11.5 2.5V6H15'/><path d='M7.5 10h5M7.5 13h5'/>",
            "bar-chart" to "<path d='M2 16.5h16'/><path d='M5 16.5V10M10 16.5V5M15 16.5v-7'/>",
            "refresh" to "<path d='M16.5 10a6.5 6.5 0 1 1-1.9-4.6'/><path d='M17.5 3.5V6h-2.5'/>",
            "branch" to "<circle cx='5' cy='4' r='2'/><circle cx='15' cy='10' r='2'/><circle cx='5' cy='16' r='2'/><path d='M5 6v8M6.6 6.9 13.4 9M6.6 15.1 13.4 11'/>",
            "sparkle" to "<path d='M10 2v3M10 15v3M2 10h3M15 10h3M4.5 4.5l2.1 2.1M13.4 13.4l2.1 2.1M15.5 4.5l-2.1 2.1M6.6 13.4l-2.1 2.1'/>",
            "edit" to "<path d='M13.5 2.5 17.5 6.5 7 17H3v-4Z'/><path d='m11.5 4.5 4 4'/>",
            "location" to "<path d='M10 2a6 6 0 0 0-6 6c0 4 6 10 6 10s6-6 6-10a6 6 0 0 0-6-6'/><circle cx='10' cy='8' r='2'/>",
            "idea" to "<path d='M7.5 14.5h5M8.5 17h3'/><path d='M10 2.5a5 5 0 0 1 3 9c-1 1-1.5 2-1.5 3h-3c0-1-.5-2-1.5-3a5 5 0 0 1 3-9'/>",
            "link" to "<path d='M8.5 11.5a2.9 2.9 0 0 0 4.4.4l1.5-1.5a2.9 2.9 0 0 0-4.1-4.1l-.9.9'/><path d='M11.5 8.5a2.9 2.9 0 0 0-4.4-.4l-1.5 1.5a2.9 2.9 0 0 0 4.1 4.1l.9-.9'/>",
            "picture" to "<rect x='3' y='3' width='14' height='14' rx='2'/><circle cx='7.4' cy='7.4' r='1.3'/><path d='m17 13-4-4-7.5 7.5'/>",
            "video" to "<rect x='2' y='5' width='11' height='10' rx='2'/><path d='m13 8.5 5-3v9l-5-3'/><path d='M7.5 8.5 11 10.5 7.5 12.5z'/>",
            "sound" to "<path d='M7.5 7.5 11 4.5v11L7.5 12.5'/><path d='M3 7.5h4.5v5H3z'/><path d='M14.5 7.5a3.5 3.5 0 0 1 0 5'/>",
            "headphones" to "<path d='M4 12.5v-2a6 6 0 0 1 12 0v2'/><rect x='3.5' y='12.5' width='3.5' height='5' rx='1.3'/><rect x='13' y='12.5' width='3.5' height='5' rx='1.3'/>",
            "book" to "<path d='M3 4.5h5.5A2.5 2.5 0 0 1 11 7v8.5a2 2 0 0 0-2-2H3Z'/><path d='M17 4.5h-5.5A2.5 2.5 0 0 0 9 7v8.5a2 2 0 0 1 2-2h6Z'/>",
            "newspaper" to "<rect x='2.5' y='3.5' width='13' height='13' rx='1.5'/><path d='M6 7.5h2.8M6 11.5h2.8M11.8 7.5h2.8M11.8 11.5h2.8'/>",
            "doc-text" to "<path d='M4 2.5h7l5 5v10H4z'/><path d='M11 2.5v5h5'/><path d='M7 10h6M7 13h6M7 16h4'/>",
            "blog" to "<rect x='2.5' y='2.5' width='15' height='15' rx='2'/><path d='M7 13.5 13.5 7M5.5 15l1.3-3.3L11.5 6a1.3 1.3 0 0 1 2 2l-4.7 4.7Z'/>",
            "pdf" to "<path d='M5 2.5h6.5L15 6v11.5H5z'/><path d='M11.5 2.5V6H15'/><path d='M7.5 12h5M7.5 14.5h5'/>",
            "world" to "<circle cx='10' cy='10' r='7.5'/><path d='M2.5 10h15'/><path d='M10 2.5a11.6 11.6 0 0 1 0 15M10 2.5a11.6 11.6 0 0 0 0 15'/>",
            "graduate" to "<path d='M2 7.5 10 3.5l8 4-8 4z'/><path d='M5.5 9v4c2.4 1.8 6.6 1.8 9 0V9'/><path d='M18 7.5V13'/>",
            "people" to "<circle cx='8' cy='7.4' r='3.2'/><path d='M1.8 17v-1.6A4.6 4.6 0 0 1 6.4 10.8h3.2a4.6 4.6 0 0 1 4.6 4.6V17'/><circle cx='8' cy='7.4' r='0'/><circle cx='13.6' cy='6.2' r='2.6'/><path d='M11.7 9c2.2.3 4 2.1 4 4.4V16.5a1.5 1.5 0 0 1-1.5 1.5'/>",
            "science" to "<path d='M8 2.5h4M9 2.5v5l-3.8 6.6a2 2 0 0 0 1.7 3h5.2a2 2 0 0 0 1.7-3L11 7.5v-5'/><path d='M6.5 12h7'/>",
            "user" to "<circle cx='10' cy='7' r='3.5'/><path d='M3 17.5c0-3.5 3.1-6 7-6s7 2.5 7 6'/>",
            "building" to "<path d='M3.5 16.5V4.5a1.5 1.5 0 0 1 1.5-1.5h7A1.5 1.5 0 0 1 13.5 4.5v12M13.5 9h3a1 1 0 0 1 1 1v6.5'/><path d='M6.5 5.5h2v1.8h-2zM6.5 8.8h2V10.6h-2zM6.5 12.1h2v1.8h-2zM10.5 5.5h2v1.8h-2zM10.5 8.8h2V10.6h-2z'/>",
            "restaurant" to "<path d='M6 2.5v5a2 2 0 0 0 4 0v6m-1-11v11M13.5 2.5v4a2 2 0 0 0 2.5 2V17M13.5 2.5a2 2 0 0 1 2.5 2v3M16 7.5V17'/>",
            "hospital" to "<path d='M3 16.5V4.5a1.5 1.5 0 0 1 1.5-1.5h11A1.5 1.5 0 0 1 17 4.5v12H3'/><path d='M7.5 16.5v-3h5v3M10 8v4M8 10h4'/>",
            "bank" to "<path d='M10 2.5 17.5 6.5v2h-15v-2z'/><path d='M5 8.5v5M10 8.5v5M15 8.5v5M4 15.5h12M3.5 17.5h13'/>",
            "factory" to "<path d='M3 16.5V9.5L7 7v2.5L11 7v2.5L15 7v9H3'/><path d='M5 16.5v-3h2v3M8.5 16.5v-3h2v3M12 16.5v-3h2v3'/>",
            "store" to "<path d='M3 9h14v8H3z'/><path d='M3 9l1.5-6h11L17 9'/><path d='M3 9h14a2 2 0 0 1-4 0M7 9a2 2 0 0 1-4 0'/>",
            "community" to "<circle cx='10' cy='5.6' r='2.4'/><path d='M5.6 14.5c0-2 1.9-3.4 4.4-3.4s4.4 1.4 4.4 3.4'/><path d='M10 2.5v1.6M10 10v1M7.1 4.2l1.1 1.5M11.8 8.5l1.1 1.5M4.1 8.5l1.5.6M14.4 8.5l-1.5.6M6.2 11.6l.7 1.4M13.8 11.6l-.7 1.4M1.7 16.5h16.6'/>",
            "phone" to "<rect x='6' y='2.5' width='8' height='15' rx='2'/><path d='M9 4v.6h2V4M10 11v2M10 14a.4.4 0 1 0 0 .8.4.4 0 0 0 0-.8'/>",
            "email" to "<rect x='2' y='4.5' width='16' height='11' rx='2'/><path d='m3.2 5.8 6.8 5.5 6.8-5.5'/><path d='M2.6 4.8 10 10.4l7.4-5.6'/>",
            "network" to "<circle cx='10' cy='4.4' r='2.2'/><circle cx='4' cy='15.6' r='2.2'/><circle cx='16' cy='15.6' r='2.2'/><path d='M8.7 6 5.3 13.5M11.3 6l3.4 7.5M6.2 15.6h7.6'/>",
        )
    }

    /** The icon keys a generation prompt may reference, sorted and comma-separated. */
    fun iconNames(): String = ICONS.keys.sorted().joinToString(", ")

    /**
     * Fills each `<span data-icon="key">…</span>` with an inline SVG for the key.
     * Spans with an unknown key are left as they are.
     */
    fun renderIcons(html: String): String {
        // Quick exit that avoids running the regex on documents without icons.
        if (!html.contains("data-icon=")) return html
        // Group 1 is the opening span tag and group 2 is the key. The lazy body stops at the first
        // following </span>, and everything between is replaced.
        val re = Regex("""(<span\b[^>]*\bdata-icon="([a-z0-9-]+)"[^>]*>)[\s\S]*?</span>""")
        return re.replace(html) { m ->
            val opening = m.groupValues[1]
            // The output keeps the original opening tag and nests the svg in an inner so-icon
            // span, so it ends with two closing span tags.
            val shapes = ICONS[m.groupValues[2]] ?: return@replace m.value
            "$opening<span class=\"so-icon\"><svg viewBox=\"0 0 20 20\" fill=\"none\" xmlns=\"http://www.w3.org/2000/svg\" role=\"img\">$shapes</svg></span></span>"
        }
    }

    /**
     * Replaces images and SVGs the model put into the closing slide's media
     * figure with an empty placeholder, and reports how many were dropped.
     */
    fun dropClosingMedia(html: String): String {
        // Quick exit; the section pattern below only matches the first </section> after each
        // closing-slide opening tag.
        if (!html.contains("so-closing-slide")) return html
        var n = 0
        val out = Regex("<section\\b[^>]*\\bso-closing-slide\\b[^>]*>[\\s\\S]*?</section>").replace(html) { m ->
            m.value.replace(Regex("<figure\\b[^>]*\\bso-closing-media\\b[^>]*>[\\s\\S]*?</figure>")) { fig ->
                if (!fig.value.contains("<img") && !fig.value.contains("<svg")) return@replace fig.value
                // Only figures that contain an img or svg are counted and rebuilt. The aria-label
                // is taken from the first one found anywhere in the figure, whether on the figure
                // itself or on a child; a missing label yields an empty one, and quotes in it are
                // escaped.
                n++
                val alt = Regex("""aria-label="([^"]*)"""").find(fig.value)?.groupValues?.get(1).orEmpty()
                "<figure class=\"so-closing-media\"><span class=\"so-closing-art\" role=\"img\" aria-label=\"${alt.replace("\"", "&quot;")}\"></span></figure>"
            }
        }
        // Logs the number of rebuilt figures only when at least one changed.
        if (n > 0) println("[AIA-SLIDE-IMAGE] 마무리 장 그림 자리 ${n}개 걷음(기본 끔)")
        return out
    }

    /**
     * Escapes `>` that appears inside parentheses (e.g. within `url(...)` or a
     * gradient) in `style` and `data-bg` attribute values, so that parsers which
     * stop at a bare `>` keep the tag intact. Values outside parentheses are
     * not changed.
     */
    fun escapeAnglesInAttrs(html: String): String {
        // Quick exit: a document whose attributes contain parentheses but no `url(` anywhere is
        // returned unchanged.
        if (!html.contains("url(")) return html
        // Only style or data-bg attributes that are preceded by whitespace and double-quoted are
        // matched. Because the value cannot contain `"`, depth starts again at 0 for each
        // attribute.
        return Regex("""(\s(?:style|data-bg)=")([^"]*)(")""").replace(html) { m ->
            var depth = 0
            // Depth is tracked per attribute value and is not clamped, so a stray `)` leaves later
            // parentheses at depth 0. For example, `url(a>b)` becomes `url(a&gt;b)`.
            val v = m.groupValues[2].map { c ->
                when (c) {
                    '(' -> { depth++; c }
                    ')' -> { depth--; c }
                    '>' -> if (depth > 0) "&gt;" else ">"
                    else -> "$c"
                }
            }.joinToString("")
            // Prefix, rewritten value and closing quote are joined back, so everything outside the
            // value is unchanged.
            m.groupValues[1] + v + m.groupValues[3]
        }
    }

    /**
     * The range of precomposed Hangul syllables in Unicode.
     */
    private fun isHangul(c: Char) = c in '\uAC00'..'\uD7A3'

    /**
     * Replaces `from` with `to` in `text`. When `spaced` is set and the last
     * characters of `from` and `to` differ in whether they end in a final
     * consonant (batchim), occurrences directly followed by a letter are kept
     * as `from`, so an attached particle does not end up mismatched.
     */
    fun replaceKeepingWordEnds(text: String, from: String, to: String, spaced: Boolean): String {
        // Guards against an empty search string and skips all work when there is nothing to
        // replace.
        if (from.isEmpty() || !text.contains(from)) return text
        val fl = from.last()
        // An empty replacement has no last character to compare, so a plain replacement is used.
        val tl = to.lastOrNull() ?: return text.replace(from, to)
        // In a precomposed syllable, (code - 0xAC00) % 28 == 0 means it has no final consonant.
        // For example, 가 (U+AC00) gives 0, while 각 (U+AC01) gives 1. If either character is not
        // Hangul and they differ, the replacement is treated as unsafe.
        val safe = !spaced || fl == tl ||
            (isHangul(fl) && isHangul(tl) && (((fl.code - 0xAC00) % 28) == 0) == (((tl.code - 0xAC00) % 28) == 0))
        if (safe) return text.replace(from, to)
        // Final-consonant mismatch: replace one occurrence at a time, keeping those glued to a following letter.
        val sb = StringBuilder(); var i = 0
        while (true) {
            // With from "사과" and to "귤" (a final-consonant mismatch), "사과를" keeps "사과" because 를
            // is a letter, while "사과 " becomes "귤 ".
            val j = text.indexOf(from, i)
            if (j < 0) { sb.append(text, i, text.length); break }
            val end = j + from.length
            sb.append(text, i, j).append(if (end < text.length && text[end].isLetter()) from else to)
            // The search continues after the replaced span, so occurrences never overlap.
            i = end
        }
        return sb.toString()
    }

    /**
     * Drops e-mail addresses in slide text that do not appear in the user's
     * request. Elements without child elements are removed entirely; otherwise
     * only the addresses are cut from their text nodes.
     */
    fun dropUngivenEmails(html: String, request: String): String {
        // Any address-shaped token with a dot and a 2+ letter ending counts.
        val emailRe = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")
        // Quick exit before the cost of a Jsoup parse.
        if (!emailRe.containsMatchIn(html)) return html
        val doc = Jsoup.parse(html)
        // Disabling pretty-print keeps serialized whitespace closer to the input.
        doc.outputSettings().prettyPrint(false)
        var n = 0
        // The selectors overlap, so nested matches are visited separately. toList takes a
        // snapshot, so removing elements during the loop does not disturb the iteration.
        doc.select("section p, section span, section li, section a, section div").toList().forEach { el ->
            if (el.parent() == null) return@forEach
            // Only direct text is checked; an address inside a child element is handled when that
            // child is visited. An address is kept if it appears anywhere in the request as a
            // substring.
            val own = el.ownText()
            val addrs = emailRe.findAll(own).map { it.value }.filter { !request.contains(it) }.toList()
            if (addrs.isEmpty()) return@forEach
            n++
            if (el.children().isEmpty()) el.remove()
            else el.textNodes().forEach { tn ->
                var text = tn.wholeText
                // Every occurrence of each dropped address is cut from every direct text node of
                // the element.
                addrs.forEach { text = text.replace(it, "") }
                tn.text(text)
            }
        }
        // Nothing changed, so the unparsed original is returned.
        if (n == 0) return html
        println("[AIA-SLIDE] 요청에 없는 이메일 주소 ${n}곳 걷음")
        return doc.outerHtml()
    }

    /**
     * Finds the rendered theme's `--aiad-bg` colour and removes inline text
     * colours inside slides whose contrast ratio against it is below 3, so the
     * theme's text colour applies instead.
     */
    fun dropIllegibleInlineColors(html: String): String {
        // The theme name comes from data-theme on the html tag and is null when that attribute is
        // absent.
        val rendered = Regex("""<html\b[^>]*\bdata-theme="([^"]+)"""").find(html)?.groupValues?.get(1)
        // (selector text, background hex) for every block declaring --aiad-bg.
        val owners = buildList {
            // Walks each `--aiad-bg:` occurrence. \G pins the regex to that position, so only a
            // literal six-digit hex colour there counts; other value forms are skipped.
            var from = 0
            while (true) {
                val i = html.indexOf("--aiad-bg:", from)
                if (i < 0) break
                val hex = Regex("""\G--aiad-bg:\s*(#[0-9A-Fa-f]{6})""").find(html, i)?.groupValues?.get(1)
                // The declaration counts only if the nearest `{` before it has no `}` after it,
                // meaning the block is still open. Its selector is the text after the previous
                // `}`, or from the start of the document when there is none, because -1 + 1 = 0.
                val brace = html.lastIndexOf('{', i)
                if (hex != null && brace >= 0 && html.lastIndexOf('}', i) < brace)
                    add(html.substring(html.lastIndexOf('}', brace) + 1, brace) to hex)
                // 10 is the length of "--aiad-bg:".
                from = i + 10
            }
        }
        // Prefer the block for the rendered theme, then a non-dark :root block, then the first one.
        val bgHex = rendered?.let { theme -> owners.firstOrNull { it.first.contains("[data-theme=\"$theme\"]") }?.second }
            ?: owners.firstOrNull { it.first.contains(":root") && !it.first.contains("data-theme=\"dark\"") }?.second
            ?: owners.firstOrNull()?.second
            ?: return html
        // If no background colour was found or it cannot be parsed, the document is returned
        // unchanged.
        val bgLum = luminance(bgHex) ?: return html
        var n = 0
        // The check runs on each section up to its first </section>. The lookbehind skips names
        // such as background-color or border-color, and only #rrggbb and rgb() values are tested.
        val out = Regex("<section\\b[^>]*>[\\s\\S]*?</section>").replace(html) { m ->
            val colorRe = Regex("""(?<![-\w])color\s*:\s*(?:(#[0-9A-Fa-f]{6})|rgb\(\s*(\d{1,3})\s*,\s*(\d{1,3})\s*,\s*(\d{1,3})\s*\))\s*;?""")
            colorRe.replace(m.value) { c ->
                val hex = c.groupValues[1].ifEmpty { rgbHex(c.groupValues[2], c.groupValues[3], c.groupValues[4]) }
                // An unparseable colour keeps its match. rgbHex clamps each channel, so
                // rgb(300,0,0) is tested as #ff0000.
                val fg = luminance(hex) ?: return@replace c.value
                // This is the WCAG contrast ratio. On a white background (luminance 1.0), #777777
                // (about 0.184) gives about 4.5 and is kept, while #cccccc (about 0.604) gives
                // about 1.6 and is removed.
                val ratio = (maxOf(bgLum, fg) + 0.05) / (minOf(bgLum, fg) + 0.05)
                // The removed match includes its trailing semicolon, so no empty declaration is
                // left behind.
                if (ratio >= 3) c.value else { n++; "" }
            }
        }
        if (n > 0) println("[AIA-SLIDE] 바탕과 명암비 3 미만인 직접 글자색 ${n}곳을 테마 글자색으로")
        return out
    }

    /**
     * Moves the first image of each image slide without a background into the
     * slide's own background.
     */
    fun mediaToImageSlideBackground(html: String): String {
        // Quick exit; each image section below is matched only up to its first </section>.
        if (!html.contains("so-image-slide")) return html
        var n = 0
        val out = Regex("<section\\b[^>]*\\bso-image-slide\\b[^>]*>[\\s\\S]*?</section>").replace(html) { m ->
            val sec = m.value
            // The section's own opening tag; the later edits rewrite only this tag and the first
            // image.
            val open = Regex("^<section\\b[^>]*>").find(sec)?.value ?: return@replace sec
            // The data-bg test looks at the whole opening tag text, so a section that already has
            // a background is skipped.
            if (open.contains("data-bg")) return@replace sec
            // Takes the first img with a double-quoted src anywhere in the section, including
            // inside a figure. n counts changed sections.
            val img = Regex("""<img\b[^>]*\bsrc="([^"]+)"[^>]*>""").find(sec) ?: return@replace sec
            n++
            val bg = "background-image:url('${img.groupValues[1]}');background-size:cover;background-position:center"
            // The lookbehind prevents data-style or similar names from being taken for style.
            val style = Regex("""(?<![-\w])style="([^"]*)"""").find(open)
            val tag = if (style == null) {
                // dropLast(1) removes the tag's `>`. For example, <section class="so-image-slide">
                // gains a style attribute holding the background declarations and data-bg="1".
                open.dropLast(1) + " style=\"$bg\" data-bg=\"1\">"
            } else {
                // Existing declarations come first, followed by the background declarations,
                // joined with a single `;`.
                val st = style.groupValues[1].trim().trimEnd(';')
                open.replaceRange(style.range, "style=\"" + (if (st.isEmpty()) "" else "$st;") + bg + "\"").dropLast(1) + " data-bg=\"1\">"
            }
            // replaceFirst with a plain string removes the first literal copy of that img tag,
            // which is the one found above; a figure that held it stays in place, now without the
            // image.
            tag + sec.substring(open.length).replaceFirst(img.value, "")
        }
        if (n > 0) println("[AIA-SLIDE-IMAGE] 그림 장 ${n}장의 그림을 장 배경으로")
        return out
    }

    /** Removes images loaded from external addresses inside slides. */
    fun dropExternalImages(html: String): String {
        // n is shared by the nested lambdas and counts every removed image across all sections.
        var n = 0
        // Case-insensitively matches src values starting with http:, https: or protocol-relative
        // //; relative and data sources stay, as do images outside sections.
        val out = Regex("<section\\b[^>]*>[\\s\\S]*?</section>").replace(html) { m ->
            m.value.replace(Regex("""<img\b[^>]*\bsrc="(?:https?:)?//[^"]*"[^>]*>""", RegexOption.IGNORE_CASE)) { n++; "" }
        }
        if (n > 0) println("[AIA-SLIDE] 외부 주소 그림 ${n}개 걷어냄")
        return out
    }

    /**
     * Reshapes image slides that carry lists or grids: a background-image div
     * becomes the section background, overlays are unwrapped, empty leftovers
     * are removed and the remaining content is gathered into one `.sl-text`
     * panel with colour and background declarations stripped.
     */
    fun normalizeImageSlides(html: String): String {
        // The document is parsed even when nothing will change; the n == 0 check below then
        // returns the original text.
        val doc = Jsoup.parse(html)
        var n = 0
        // The selection is made before the loop, so changes to one section do not affect which
        // sections are visited.
        for (sec in doc.select("section.so-image-slide")) {
            // Only sections that contain list items or card or stat grids are reshaped.
            if (sec.select("ul li, .card-grid, .stat-grid, ol li").isEmpty()) continue
            // The background div must be a direct child with an inline background-image and no
            // headings, paragraphs or list items.
            val bgDiv = sec.children().toList().firstOrNull {
                it.attr("style").contains("background-image") && it.select("h1, h2, h3, p, li").isEmpty()
            }
            if (bgDiv != null) {
                // The URL capture stops at a quote or `)`.
                val url = Regex("background-image\\s*:\\s*url\\(\\s*['\"]?([^'\")]+)").find(bgDiv.attr("style"))?.groupValues?.get(1)
                // The section only adopts the URL when it has no data-bg yet; the div is removed
                // either way.
                if (url != null && !sec.hasAttr("data-bg")) {
                    sec.attr("data-bg", "1")
                    val st = sec.attr("style").trim().trimEnd(';')
                    sec.attr("style", (if (st.isEmpty()) "" else "$st;") + "background-image:url('$url');background-size:cover;background-position:center")
                }
                // Removed even when no URL was found or the section already had a background.
                bgDiv.remove()
            }
            // Overlays with content are unwrapped by moving each child before the overlay, keeping
            // their order.
            sec.children().toList().filter { it.hasClass("sl-overlay") && it.select("h1, h2, h3, p, li").isNotEmpty() }.forEach { ov ->
                ov.children().toList().forEach { ov.before(it) }
                // Each overlay is removed once its children have been moved out.
                ov.remove()
            }
            // After unwrapping, empty overlays and any child with blank text and no heading,
            // paragraph, list item or image are removed; figures are always kept.
            sec.children().toList().filter {
                it.hasClass("sl-overlay") ||
                    (it.select("h1, h2, h3, p, li, img").isEmpty() && it.text().isBlank() && !it.tagName().equals("figure", ignoreCase = true))
            }.forEach { it.remove() }
            // Figures and sl-deck-art children stay outside the text panel.
            val content = sec.children().toList().filter { !it.tagName().equals("figure", ignoreCase = true) && !it.hasClass("sl-deck-art") }
            // A section with nothing left to gather is skipped and is not counted.
            if (content.isEmpty()) continue
            // A lone existing sl-text child is reused as the panel instead of being wrapped again.
            val panel = if (content.size == 1 && content[0].hasClass("sl-text")) {
                content[0]
            } else {
                // The new panel is inserted before the first content element, so it takes that
                // element's place in the section.
                val d = Element("div").addClass("sl-text")
                content.first().before(d)
                // Wrapper divs whose direct children include h2, ul, p or div are flattened into
                // the panel, unless they are grids. For example, <div><h2>T</h2><ul>…</ul></div>
                // contributes its h2 and ul directly.
                content.forEach { el ->
                    if (el.tagName() == "div" && el.select("> h2, > ul, > p, > div").isNotEmpty() &&
                        !el.hasClass("card-grid") && !el.hasClass("stat-grid")
                    ) {
                        el.children().toList().forEach { d.appendChild(it) }
                        el.remove()
                    } else {
                        d.appendChild(el)
                    }
                }
                d
            }
            // Strips inline colour, shadow and background from text-bearing elements in the panel,
            // keeping their other declarations.
            panel.select("h1, h2, h3, p, li, span, strong, ul, ol, div").forEach { e ->
                val st = e.attr("style")
                if (st.isNotEmpty()) {
                    // Splits the style on semicolons and drops color, text-shadow and any
                    // background* declaration. For example, "color:#fff; font-size:20px;
                    // background:#000" becomes " font-size:20px".
                    val cleaned = st.split(';').filter { d ->
                        val k = d.substringBefore(':').trim().lowercase(Locale.ROOT)
                        k.isNotEmpty() && k != "color" && k != "text-shadow" && !k.startsWith("background")
                    }.joinToString(";")
                    // An element left with no declarations loses its style attribute entirely.
                    if (cleaned.isBlank()) e.removeAttr("style") else e.attr("style", cleaned)
                }
            }
            // Any direct sl-text panel of the section loses all of its inline style.
            sec.select("> div.sl-text").forEach { it.removeAttr("style") }
            // n counts reshaped sections, whether or not any attribute actually changed.
            n++
        }
        if (n == 0) return html
        println("[AIA-SLIDE] 그림 장 ${n}장 모양 맞춤(배경 그림·글 판)")
        return doc.outerHtml()
    }

    /** Removes bullet glyphs the model wrote into list items that already show one. */
    fun dropDuplicateBullets(html: String): String {
        // The whole document is parsed; the original text is returned when no glyph is removed.
        val doc = Jsoup.parse(html)
        var n = 0
        // Only items of unordered lists inside sections are checked.
        doc.select("section ul li").forEach { li ->
            val first = li.children().firstOrNull() ?: return@forEach
            // Only the first child element is checked, and only if it is a span, i or b whose
            // trimmed text is exactly one of the listed glyphs: bullet, middle dot, white bullet,
            // small square, black circle, hyphen or en dash.
            if (setOf("span", "i", "b").contains(first.tagName()) &&
                setOf("\u2022", "\u00b7", "\u25e6", "\u25aa", "\u25cf", "-", "\u2013").contains(first.text().trim())
            ) {
                first.remove()
                n++
            }
        }
        if (n == 0) return html
        println("[AIA-SLIDE] 겹친 목록 점 ${n}개 걷어냄")
        return doc.outerHtml()
    }

    /**
     * On title, divider and closing slides with a background image, removes
     * covering overlays, background and shadow declarations of divs and inline
     * text colours; also maps variant aliases to their canonical names.
     */
    fun normalizeCoverAndVariants(html: String): String {
        // The whole document is parsed; a counts cover edits and b counts variant renames.
        val doc = Jsoup.parse(html)
        var a = 0
        var b = 0
        // Only title, divider and closing sections that carry data-bg are processed.
        doc.select("section.so-title-slide[data-bg], section.so-section-divider[data-bg], section.so-closing-slide[data-bg]").forEach { sec ->
            sec.children().toList().filter { el ->
                val st = el.attr("style").lowercase(Locale.ROOT).replace(" ", "")
                el.text().isBlank() && el.select("img").isEmpty() && st.contains("position:absolute") &&
                    (st.contains("inset:0") || st.contains("top:0")) && st.contains("background")
            }.forEach {
                it.remove()
                a++
            }
            // Every div descendant is checked, with a case-sensitive quick test before splitting.
            sec.select("div").forEach { d ->
                val st = d.attr("style")
                if (!st.contains("background") && !st.contains("box-shadow")) return@forEach
                // For example, "background:#fff;padding:8px;box-shadow:0 0 4px" keeps only
                // "padding:8px", so 1 of 3 declarations remain and the style is rewritten.
                val kept = st.split(';').filter { decl ->
                    val k = decl.substringBefore(':').trim().lowercase(Locale.ROOT)
                    k.isNotEmpty() && !k.startsWith("background") && k != "box-shadow" && k != "backdrop-filter"
                }
                // The style is rewritten only when some declaration was dropped; declarations are
                // compared by count, ignoring blank pieces.
                if (kept.size != st.split(';').count { it.isNotBlank() }) {
                    a++
                    if (kept.isEmpty()) d.removeAttr("style") else d.attr("style", kept.joinToString(";"))
                }
            }
            // Headings h1 and h2, paragraphs and spans lose every declaration whose trimmed text
            // starts with "color".
            sec.select("h1, h2, p, span").forEach { e ->
                val st = e.attr("style")
                if (st.contains("color")) {
                    // For example, "color:#fff;font-weight:700" becomes "font-weight:700".
                    val kept = st.split(';').filter { !it.trim().startsWith("color") }.joinToString(";")
                    if (kept != st) {
                        e.attr("style", kept)
                        a++
                    }
                }
            }
        }
        // Canonical names never appear as keys, so running this pass a second time changes
        // nothing.
        val alias = mapOf(
            "split-media-right" to "split-media",
            "media-right" to "split-media",
            "image-right" to "split-media",
            "media-left" to "split-media-left",
            "image-left" to "split-media-left",
            "split-media-l" to "split-media-left",
        )
        // Only exact, case-sensitive variant values are renamed.
        doc.select("section[data-variant]").forEach { sec ->
            alias[sec.attr("data-variant")]?.let {
                sec.attr("data-variant", it)
                b++
            }
        }
        // The original text is returned when no cover edit or variant rename was made.
        if (a + b == 0) return html
        println("[AIA-SLIDE] 표지 밝은 덮개 ${a}개 걷음, 배치 이름 ${b}개 맞춤")
        return doc.outerHtml()
    }

    /**
     * Removes internal source tags, hex source ids and `ref-` numbers from slide
     * text, and channel names or links from `.sa-source` lines. Elements left
     * empty are removed.
     */
    fun dropInternalSourceIds(html: String): String {
        // Matches a run of 8 or more lowercase hex characters that does not touch other letters or
        // digits, with an optional trailing ellipsis and an optional label word in front, such as
        // "Web 3fa9c1d2e4…".
        val idRe = Regex("(?:\\b(?:Academic|Web|Wiki|Source|Ref|News|Paper)\\s+)?(?<![0-9A-Za-z])[0-9a-f]{8,}(?:\\.{3}|\u2026)?(?![0-9A-Za-z])")
        val doc = Jsoup.parse(html)
        var n = 0
        // Bracketed channel tags or ref-ids, together with any leading whitespace.
        val tagRe = Regex("\\s*\\[(?:ref-[A-Za-z0-9_-]+|WEB|LLM|WIKI|ACADEMIC|MEMORY|NEWS)\\]")
        // A bare reference such as ref-12 or ref-a3.
        val bareRefRe = Regex("(?<![0-9A-Za-z])ref-[a-z]?\\d+(?![0-9A-Za-z])")
        // First pass: cleans bracketed tags out of every text node under every section; n counts
        // the text nodes changed.
        doc.select("section").forEach { sec ->
            sec.select("*").forEach { el ->
                el.textNodes().forEach { tn ->
                    val t = tn.wholeText
                    if (tagRe.containsMatchIn(t)) {
                        tn.text(tagRe.replace(t, ""))
                        n++
                    }
                }
            }
        }
        // Second pass: only leaf span, p, small, em, cite and div elements are checked for ids.
        doc.select("section").forEach { sec ->
            sec.select("span, p, small, em, cite, div").forEach { e ->
                if (e.children().isNotEmpty()) return@forEach
                val t = e.text()
                if (!idRe.containsMatchIn(t) && !bareRefRe.containsMatchIn(t)) return@forEach
                // For example, "Data: A / 3fa9c1d2e4 / B" becomes "Data: A /  / B", then the
                // doubled slash collapses to "Data: A / B". "Source: Web 3fa9c1d2e4 / ref-12" is
                // reduced to "Source:", and that element is removed.
                val stripped = bareRefRe.replace(idRe.replace(t, ""), "")
                val joined = Regex("\\s*/\\s*(?:/\\s*)+").replace(stripped, " / ")
                val trailing = Regex("(?:\\s*[/,\u00b7]\\s*)+$").replace(joined, "")
                val cut = Regex("(:)\\s*(?:[/,\u00b7]\\s*)+").replace(trailing, "\$1 ").trim()
                // Separator punctuation is trimmed from both ends. The element is removed when
                // nothing remains or when only a label ending in a colon is left.
                val rest = cut.trim('\u00b7', '-', '(', ')', ',', ':').trim()
                // n counts every element that matched, even if its visible text ends up the same.
                n++
                if (rest.isNotEmpty() && !cut.endsWith(":")) e.text(rest) else e.remove()
            }
        }
        // Matches channel names, http or https schemes, openalex, or a W followed by six or more
        // digits.
        val channelRe = Regex("(?<![A-Za-z])(?:WEB|WIKI|ACADEMIC|LLM|MEMORY|NEWS|KNOWLEDGE|SESSION)(?![A-Za-z])|https?:|openalex|\\bW\\d{6,}\\b")
        doc.select("section .sa-source").forEach { e ->
            val t = e.text()
            if (channelRe.containsMatchIn(t)) {
                // A leading label of up to 12 characters ending in an ASCII or full-width colon is
                // kept.
                val label = Regex("^[^:\uff1a]{1,12}[:\uff1a]\\s*").find(t)?.value ?: ""
                // The rest is split on " / ", and every part that matches a channel is dropped.
                // For example, "Source: WEB / Smith 2020" becomes "Source: Smith 2020".
                val kept = t.removePrefix(label).split(" / ").map { it.trim() }
                    .filter { it.isNotEmpty() && !channelRe.containsMatchIn(it) }
                n++
                if (kept.isEmpty()) e.remove() else e.text(label + kept.joinToString(" / "))
            }
        }
        // The original text is returned when none of the three passes changed anything.
        if (n == 0) return html
        println("[AIA-SLIDE] 내부 출처 번호 ${n}곳 지움")
        return doc.outerHtml()
    }

    /**
     * The sRGB transfer function that turns a 0..1 channel into linear light.
     */
    private fun linearize(x: Double): Double =
        if (x <= 0.03928) x / 12.92 else Math.pow((x + 0.055) / 1.055, 2.4)

    /** Relative luminance of a `#rrggbb` colour, or null when it cannot be parsed. */
    private fun luminance(hex: String): Double? {
        // Returns null for anything other than six characters after an optional `#`, or when a
        // pair is not hex. #ffffff gives 1.0 and #000000 gives 0.0.
        val h = hex.removePrefix("#")
        if (h.length != 6) return null
        val c = (0..2).map { (h.substring(it * 2, it * 2 + 2).toIntOrNull(16) ?: return null) / 255.0 }
        return 0.2126 * linearize(c[0]) + 0.7152 * linearize(c[1]) + 0.0722 * linearize(c[2])
    }

    /**
     * Channels that are not numbers become 0 and values above 255 are clamped. For example,
     * rgb(12,300,7) becomes #0cff07.
     */
    private fun rgbHex(r: String, g: String, b: String): String =
        "#" + listOf(r, g, b).joinToString("") { (it.toIntOrNull() ?: 0).coerceIn(0, 255).toString(16).padStart(2, '0') }
}
