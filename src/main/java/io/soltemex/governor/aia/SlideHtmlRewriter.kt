package io.soltemex.governor.aia

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.jsoup.nodes.Element

internal object SlideHtmlRewriter {

    /** 아이콘 이름 → SVG 본문. 리소스 /aiad-icons.json의 icons에서 읽고, 읽지 못하면 빈 맵. */
    private val iconMapLazy: Map<String, String> by lazy {
        try {
            // A missing resource throws here, and the exception is caught below, as are parse and
            // cast errors. The map is then empty, and getIconNames returns an empty string.
            val text = SlideHtmlRewriter::class.java.getResourceAsStream("/aiad-icons.json")!!
                .bufferedReader().readText()
            ((Json.parseToJsonElement(text) as JsonObject)["icons"]!! as JsonObject)
                .mapValues { (it.value as JsonPrimitive).content }
        } catch (e: Throwable) {
            println("[AIA-ICON] 아이콘 자료를 못 읽음: ${e.message}"); emptyMap()
        }
    }

    /**
     * 홑따옴표 속성에 담긴 JSON(`data-diagram='…'` / `data-chart='…'`, `[` 또는 `{`로 시작)을
     * 문자열/이스케이프를 고려해 괄호 짝을 맞춰 스캔한다. 짝이 맞고 바로 뒤가 홑따옴표면
     * `&`/`"`를 이스케이프해 겹따옴표 속성 `data-…="{json}"`으로 바꾸고, 아니면 그대로 둔다.
     */
    fun rewriteDiagramDataAttributes(html: String): String {
        // The lookahead does not consume the bracket, so the match ends at the opening single
        // quote and the scan starts right after it.
        val openDet = Regex("data-(diagram|chart)\\s*=\\s*'(?=\\s*[\\[{])")
        val sb = StringBuilder()
        var last = 0
        var m: MatchResult? = openDet.find(html, last)
        while (m != null) {
            var i = m.range.last + 1
            var depth = 0
            var inStr = false
            var esc = false
            var close = -1
            // Only double quotes open JSON strings, and a backslash escapes only inside them.
            // Brackets and braces share one depth counter, and the scan stops at the bracket that
            // brings depth back to 0.
            scan@ while (i < html.length) {
                val c = html[i]
                if (inStr) {
                    if (esc) esc = false
                    else if (c == '\\') esc = true
                    else if (c == '"') inStr = false
                } else {
                    when (c) {
                        '"' -> inStr = true
                        '{', '[' -> depth++
                        '}', ']' -> { depth--; if (depth == 0) { close = i; break@scan } }
                    }
                }
                i++
            }
            // The rewrite happens only if the closing bracket is followed immediately by the
            // single quote that ends the attribute. Otherwise the text is left as it is.
            if (close >= 0 && html.getOrNull(close + 1) == '\'') {
                val json = html.substring(m.range.last + 1, close + 1)
                // '&' is escaped first so the '&quot;' added next is not escaped again. For
                // example {"a":"b&c"} becomes {&quot;a&quot;:&quot;b&amp;c&quot;}.
                val safe = json.replace("&", "&amp;").replace("\"", "&quot;")
                sb.append(html, last, m.range.first).append("data-").append(m.groupValues[1]).append("=\"").append(safe).append('"')
                // Skips the closing bracket and the single quote after it.
                last = close + 2
                m = openDet.find(html, last)
            } else {
                // Copying up to the end of the match and advancing past it keeps the next search
                // from finding the same opening again.
                sb.append(html, last, m.range.last + 1)
                last = m.range.last + 1
                m = openDet.find(html, last)
            }
        }
        return if (last == 0) html else sb.append(html, last, html.length).toString()
    }

    /**
     * .slide 섹션 여는 태그의 인라인 style에서 display/position/visibility/opacity/크기/위치/z-index/--aiad-*
     * 선언을 제거한다. 남는 선언이 없으면 style 속성째 뺀다.
     */
    fun stripSlideBackgroundStyles(html: String): String {
        // The leading '(?:^|;)' removes each dropped declaration together with the ';' before it.
        // For example "color:red;width:10px;margin:0" becomes "color:red;margin:0".
        val drop = Regex("""(?:^|;)\s*(?:display|position|visibility|opacity|width|height|min-height|max-height|inset|top|left|right|bottom|z-index|--aiad-(?:bg|surface|text|text-secondary|accent|accent-alt|border|on-accent))\s*:[^;]*""",
            RegexOption.IGNORE_CASE)
        // '\b' treats '-' as a boundary, so a class such as so-title-slide also matches 'slide'.
        return Regex("""<section\b[^>]*\bclass="[^"]*\bslide\b[^"]*"[^>]*>""").replace(html) { sec ->
            Regex("""(\sstyle=")([^"]*)(")""").replace(sec.value) { st ->
                val cleaned = drop.replace(st.groupValues[2], "").trim().trimStart(';').trim()
                // An empty result removes the leading space and the whole style attribute.
                if (cleaned.isEmpty()) "" else st.groupValues[1] + cleaned + st.groupValues[3]
            }
        }
    }

    /** 아이콘 이름 → SVG 본문 맵. */
    fun getIcons(): Map<String, String> = iconMapLazy

    /** 사용 가능한 아이콘 이름 목록(정렬, 쉼표 구분). */
    fun getIconNames(): String = getIcons().keys.sorted().joinToString(", ")

    /** `<span data-icon="NAME">…</span>` → 인라인 SVG로 치환(없는 이름은 sparkles, 그것도 없으면 그대로). */
    fun replaceIconSpans(html: String): String {
        if (!html.contains("data-icon=")) return html
        // The match ends at the first '</span>'. Everything between the tags is replaced, and
        // names may contain only lowercase letters, digits and '-'.
        val re = Regex("""(<span\b[^>]*\bdata-icon="([a-z0-9-]+)"[^>]*>)[\s\S]*?</span>""")
        return re.replace(html) { m ->
            val svg = getIcons()[m.groupValues[2]] ?: getIcons()["sparkles"] ?: return@replace m.value
            m.groupValues[1] +
                "<svg viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"2\" " +
                "stroke-linecap=\"round\" stroke-linejoin=\"round\" aria-hidden=\"true\">$svg</svg></span>"
        }
    }

    /**
     * 마무리 슬라이드(so-closing-slide) 안의 .sl-media figure를 모두 거둔다.
     */
    fun stripClosingSlideImages(html: String): String {
        if (!html.contains("so-closing-slide")) return html
        var removed = 0
        val rewritten = Regex("""<section\b[^>]*\bso-closing-slide\b[^>]*>[\s\S]*?</section>""").replace(html) { sec ->
            Regex("""<figure\b[^>]*\bsl-media\b[^>]*>[\s\S]*?</figure>""").replace(sec.value) {
                removed++
                ""
            }
        }
        if (removed > 0) println("[AIA-SLIDE-IMAGE] 마무리 장 그림 자리 ${removed}개 걷음(기본 끔)")
        return rewritten
    }

    /**
     * style/data-bg 속성 값 안의 `<`, `>`를 %3C/%3E로 퍼센트 인코딩한다.
     */
    fun escapeUrlInStyles(html: String): String {
        // The "url(" check only gates the pass. After it, every style or data-bg value containing
        // '<' or '>' is encoded.
        if (!html.contains("url(")) return html
        val attr = Regex("""(\s(?:style|data-bg)=")([^"]*)(")""")
        return attr.replace(html) { m ->
            val v = m.groupValues[2]
            if (v.contains('<') || v.contains('>'))
                m.groupValues[1] + v.replace("<", "%3C").replace(">", "%3E") + m.groupValues[3]
            else m.value
        }
    }

    /**
     * term을 repl로 치환한다. adjustParticle이고 두 말의 끝 글자가 다르며 한글이 아니거나
     * 받침 유무가 다르면, 바로 뒤에 글자가 붙은 자리(조사 등)는 원문을 남기고 나머지만 치환한다.
     */
    fun replaceTerm(text: String, term: String, repl: String, adjustParticle: Boolean): String {
        // An empty term returns text unchanged instead of inserting repl between every character.
        if (term.isEmpty() || term !in text) return text
        val last = term.last()
        // An empty replacement has no last letter to compare, so every occurrence is deleted.
        val rlast = repl.lastOrNull() ?: return text.replace(term, repl)
        val particleBreaksLength = adjustParticle && last != rlast &&
            (!isHangul(last) || !isHangul(rlast) ||
                (((last.code - 0xAC00) % 28) == 0) != (((rlast.code - 0xAC00) % 28) == 0))
        if (!particleBreaksLength) return text.replace(term, repl) // 조사 불필요 → 즉시 전역 치환
        val sb = StringBuilder(); var i = 0
        while (true) {
            val idx = text.indexOf(term, i)
            if (idx < 0) { sb.append(text, i, text.length); break }
            val end = idx + term.length
            sb.append(text, i, idx)
            // An occurrence followed directly by a letter, such as an attached particle or a
            // longer word, keeps the original term; only free-standing occurrences are replaced.
            sb.append(if (end < text.length && text[end].isLetter()) term else repl)
            i = end
        }
        return sb.toString()
    }

    private fun isHangul(c: Char) = c.code in 0xAC00..0xD7A3

    /** 요청에 없던 이메일 주소를 섹션 본문에서 제거한다. 요청 글(keepAddress)에 든
     *  주소는 남긴다. 자식 요소가 있으면 text-node 단위로만 지운다. */
    fun removeEmailAddresses(html: String, keepAddress: String): String {
        val emailRe = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")
        if (!emailRe.containsMatchIn(html)) return html
        val doc = org.jsoup.Jsoup.parse(html)
        doc.outputSettings().prettyPrint(false) // 원문 보존 — 들여쓰기 재정렬 금지
        var removed = 0
        // The list is copied first because elements are removed during the loop.
        for (el in doc.select("section p, section span, section li, section a, section div").toList()) {
            if (el.parent() == null) continue // 이미 떨어져 나간 요소는 건너뛴다
            // ownText holds only direct text; an address inside a child is handled when that child
            // is visited.
            val emails = emailRe.findAll(el.ownText())
                .map { it.value }
                .filter { found -> !keepAddress.contains(found, ignoreCase = true) }
                .toList()
            if (emails.isEmpty()) continue
            removed++
            if (el.children().isEmpty()) { el.remove(); continue } // 자식 요소가 없으면 요소째 거둔다
            for (tn in el.textNodes()) {
                var text = tn.wholeText
                for (email in emails) text = text.replace(email, "")
                tn.text(text)
            }
        }
        if (removed == 0) return html
        println("[AIA-SLIDE] 요청에 없는 이메일 주소 ${removed}곳 걷음")
        // Jsoup.parse wraps a fragment in html/head/body, so the output is a full document.
        return doc.outerHtml()
    }

    /**
     * 페이지 테마의 `--aiad-bg`와 명암비가 3 미만인 인라인 color 선언을 섹션 안 요소에서
     * 지워 테마 글자색을 따르게 한다. data-bg가 있는 섹션은 건너뛴다.
     */
    fun applyThemeTextColors(html: String): String {
        // `--aiad-bg: #rrggbb` 선언마다 그것을 감싼 규칙의 선택자와 색을 모은다.
        val blocks = buildList<Pair<String, String>> {
            var k = html.indexOf("--aiad-bg:")
            while (k >= 0) {
                // '\G' pins the match to position k, so only the occurrence found by indexOf is
                // read.
                Regex("""\G--aiad-bg:\s*(#[0-9A-Fa-f]{6})""").find(html, k)?.let { bg ->
                    val open = html.lastIndexOf('{', k)
                    val prev = html.lastIndexOf('}', k)
                    // The declaration counts only when it is inside a rule block, meaning the
                    // nearest '{' comes after the nearest '}'.
                    if (open >= 0 && prev < open) {
                        // The selector is the text between the previous '}' (or the start) and
                        // '{'.
                        val prevClose = html.lastIndexOf('}', open)
                        add(html.substring(prevClose + 1, open) to bg.groupValues[1])
                    }
                }
                // 10 is the length of "--aiad-bg:".
                k = html.indexOf("--aiad-bg:", k + 10)
            }
        }
        val theme = Regex("""<html\b[^>]*\bdata-theme="([^"]+)"""").find(html)?.groupValues?.get(1)
        // The theme named on <html> takes priority, then a non-dark :root block, then the first
        // block found.
        val page = (theme?.let { t -> blocks.firstOrNull { it.first.contains("[data-theme=\"$t\"]") } }
            ?: blocks.firstOrNull { it.first.contains(":root") && !it.first.contains("data-theme=\"dark\"") }
            ?: blocks.firstOrNull()) ?: return html
        val pageLum = parseLuminance(page.second) ?: return html
        var n = 0
        val out = Regex("""<section\b[^>]*>[\s\S]*?</section>""").replace(html) { sec ->
            if (Regex("""^<section\b[^>]*\bdata-bg=""").containsMatchIn(sec.value)) return@replace sec.value // 배경 그림 장은 건너뛴다
            Regex("""(<(?!section\b)[a-z0-9]+\b[^>]*\sstyle=")([^"]*)(")""").replace(sec.value) { tag ->
                val style = tag.groupValues[2]
                // Requiring ^ or ';' before 'color' keeps background-color and border-color from
                // matching.
                val color = Regex("""(?:^|;)\s*color\s*:\s*(#[0-9A-Fa-f]{6}\b|#[0-9A-Fa-f]{3}\b|rgba?\(\s*(\d+)\s*,\s*(\d+)\s*,\s*(\d+)[^)]*\))\s*;?""").find(style)
                    ?: return@replace tag.value
                val hex = color.groupValues[1]
                val hexNorm = when {
                    // Expands shorthand: #abc becomes #aabbcc.
                    hex.startsWith("#") && hex.length == 4 -> "#" + hex.drop(1).map { "$it$it" }.joinToString("")
                    hex.startsWith("#") -> hex
                    else -> buildHexColor(color.groupValues[2], color.groupValues[3], color.groupValues[4])
                }
                val lum = parseLuminance(hexNorm) ?: return@replace tag.value
                val bright = maxOf(pageLum, lum); val dark = minOf(pageLum, lum)
                // This is the WCAG contrast ratio. A black page (0.0) with #333333 (about 0.033)
                // gives 0.083/0.05 ≈ 1.66, so the color is dropped. A white page with #777777
                // (about 0.185) gives ≈ 4.48, so it is kept.
                if ((bright + 0.05) / (dark + 0.05) >= 3.0) return@replace tag.value // 명암비 충분 → 보존
                n++
                val rest = style.replaceRange(color.range, ";").toString().trim().trim(';')
                tag.groupValues[1] + rest + tag.groupValues[3]
            }
        }
        if (n > 0) println("[AIA-SLIDE] 바탕과 명암비 3 미만인 직접 글자색 ${n}곳을 테마 글자색으로")
        return out
    }

    /**
     * 그림 장(so-image-slide)에서 data: URI 그림을 든 .sl-media figure를 거두고, 그 그림을
     * section의 background-image와 data-bg로 옮긴다. 이미 data-bg가 있는 장은 그대로 둔다.
     */
    fun moveImagesToBackground(html: String): String {
        if (!html.contains("so-image-slide")) return html
        var n = 0
        val out = Regex("""<section\b[^>]*\bso-image-slide\b[^>]*>[\s\S]*?</section>""").replace(html) { sec ->
            if (Regex("""^<section\b[^>]*\bdata-bg=""").containsMatchIn(sec.value)) return@replace sec.value
            val fig = Regex("""<figure\b[^>]*\bsl-media\b[^>]*>\s*<img\b[^>]*\bsrc="(data:[^"]+)"[^>]*>\s*</figure>""")
                .find(sec.value) ?: return@replace sec.value
            val dataUri = fig.groupValues[1]
            n++
            val openTag = sec.value.substring(0, sec.value.indexOf('>') + 1)
            val st = Regex("""\sstyle="([^"]*)"""").find(openTag)
            val newTag = if (st != null) {
                val merged = st.groupValues[1].trim().trimEnd(';')
                openTag.replace(st.value, """ style="${if (merged.isBlank()) "" else "$merged; "}background-image:url($dataUri)"""").removeSuffix(">") + " data-bg=\"$dataUri\">"
            } else {
                openTag.removeSuffix(">") + """ data-bg="$dataUri" style="background-image:url($dataUri)">"""
            }
            // Every identical copy of the figure in the section is removed.
            newTag + sec.value.substring(openTag.length).replace(fig.value, "")
        }
        if (n > 0) println("[AIA-SLIDE-IMAGE] 그림 장 ${n}장의 그림을 장 배경으로")
        return out
    }

    /** 섹션 안의 외부(http/https) 주소 배경 그림 선언과 <img>를 제거한다. */
    fun stripExternalImages(html: String): String {
        var n = 0
        val out = Regex("""<section\b[^>]*>[\s\S]*?</section>""").replace(html) { sec ->
            val noBg = Regex("""background(?:-image)?\s*:\s*url\(\s*['"]?https?://[^)]*\)\s*;?""",
                RegexOption.IGNORE_CASE).replace(sec.value) { n++; "" }
            Regex("""<img\b[^>]*\bsrc="https?://[^"]*"[^>]*>""",
                RegexOption.IGNORE_CASE).replace(noBg) { n++; "" }
        }
        if (n > 0) println("[AIA-SLIDE] 외부 주소 그림 ${n}개 걷어냄")
        return out
    }

    /**
     * 목록·카드·통계가 든 그림 장(so-image-slide)의 모양을 맞춘다: 본문 없는 배경 그림 조각을
     * 장 배경(data-bg)으로 옮기고, 본문을 든 .sl-overlay를 풀고, 남은 오버레이와 빈 조각을 치운 뒤,
     * 본문을 한 .sl-text 단으로 모아 글자색·그림자·배경 style 선언을 걷는다.
     */
    fun fixImageSlideLayout(html: String): String {
        val doc = org.jsoup.Jsoup.parse(html)
        var fixed = 0
        for (sec in doc.select("section.so-image-slide")) {
            if (sec.select("ul li, .card-grid, .stat-grid, ol li").isEmpty()) continue
            // 본문 없이 background-image만 든 조각은 장 배경으로 옮기고 치운다.
            sec.children().firstOrNull { it.attr("style").contains("background-image") && it.select("h1, h2, h3, p, li").isEmpty() }?.let { bgWrap ->
                val url = Regex("background-image\\s*:\\s*url\\(\\s*['\"]?([^'\")]+)").find(bgWrap.attr("style"))?.groupValues?.get(1)
                if (url != null && !sec.hasAttr("data-bg")) {
                    // data-bg is set to the marker "1", not to the URL.
                    sec.attr("data-bg", "1")
                    val st = sec.attr("style").trim().trimEnd(';')
                    sec.attr("style", "${if (st.isEmpty()) "" else "$st;"}background-image:url('$url');background-size:cover;background-position:center")
                }
                // The piece is removed even when the section already had data-bg and keeps its own
                // background.
                bgWrap.remove()
            }
            // 본문을 든 .sl-overlay는 풀어서 자식을 그 자리에 둔다.
            for (ov in sec.children().filter { it.hasClass("sl-overlay") && it.select("h1, h2, h3, p, li").isNotEmpty() }.toList()) {
                // Inserting each child before the overlay keeps the children's order.
                for (c in ov.children().toList()) ov.before(c)
                ov.remove()
            }
            val imageSlide = sec
            // 남은 .sl-overlay와 본문·그림이 없는 빈 조각(figure 제외)은 치운다.
            for (c in imageSlide.children().filter { it.hasClass("sl-overlay") || (it.select("h1, h2, h3, p, li, img").isEmpty() && it.text().isBlank()
                    && !it.tagName().equals("figure", ignoreCase = true)) }.toList()) c.remove()

            // 본문 요소를 한 .sl-text 단으로 모은다(figure·.sl-deck-art는 제외).
            val body = imageSlide.children().filter { !it.tagName().equals("figure", ignoreCase = true) && !it.hasClass("sl-deck-art") }
            if (body.isEmpty()) continue
            val textHost: Element = if (body.size == 1 && body[0].hasClass("sl-text")) {
                body[0]
            } else {
                // .sl-text로 감싸되, 본문을 든 div(.card-grid/.stat-grid 제외)는 풀어 자식만 옮긴다.
                val wrap = org.jsoup.nodes.Element("div").addClass("sl-text")
                // The wrapper takes the position of the first body element.
                body.first().before(wrap)
                for (el in body) {
                    if (el.tagName() == "div" && el.select("> h2, > ul, > p, > div").isNotEmpty() &&
                        !el.hasClass("card-grid") && !el.hasClass("stat-grid")) {
                        for (c in el.children().toList()) wrap.appendChild(c)
                        el.remove()
                    } else wrap.appendChild(el)
                }
                wrap
            }
            // 본문 조각의 style에서 color·text-shadow·background 선언을 거둔다.
            for (el in textHost.select("h1, h2, h3, p, li, span, strong, ul, ol, div")) {
                val st = el.attr("style"); if (st.isEmpty()) continue
                val kept = st.split(';').filter { d ->
                    val p = d.substringBefore(':').trim().lowercase()
                    p.isNotEmpty() && p != "color" && p != "text-shadow" && !p.startsWith("background")
                }.joinToString(";")
                if (kept.isBlank()) el.removeAttr("style") else el.attr("style", kept)
            }
            // 장 바로 아래 .sl-text의 style은 통째로 지운다.
            for (el in imageSlide.select("> div.sl-text")) el.removeAttr("style")

            fixed++
        }
        if (fixed == 0) return html
        println("[AIA-SLIDE] 그림 장 ${fixed}장 모양 맞춤(배경 그림·글 판)")
        return doc.outerHtml()
    }

    /** 목록 항목 맨 앞에서 글머리 기호만 든 span/i/b 요소를 걷는다.
     *  li 직속 텍스트 노드는 건드리지 않는다. */
    fun removeBulletMarkers(html: String): String {
        val doc = org.jsoup.Jsoup.parse(html)
        var removed = 0
        val bullets = setOf("•", "·", "◦", "▪", "●", "-", "–")
        for (li in doc.select("section ul li")) {
            val first = li.children().firstOrNull() ?: continue
            if (first.tagName() !in setOf("span", "i", "b")) continue
            // Only the first child element is checked; text before it in the li is not looked at.
            if (first.text().trim() in bullets) { first.remove(); removed++ }
        }
        if (removed == 0) return html
        println("[AIA-SLIDE] 겹친 목록 점 ${removed}개 걷어냄")
        return doc.outerHtml()
    }

    /** data-bg가 있는 표지·구역 구분·마무리 장을 정리한다:
     *  (1) 내용 없는 전체 면 absolute 배경 덮개 div를 걷고, (2) div style의 배경·그림자·
     *      backdrop-filter 선언을 거두고, (3) h1·h2·p·span의 글자색 선언을 지운다.
     *  이어 data-variant 별칭을 정식 배치 이름으로 바꾼다. */
    fun normalizeTitleSlides(html: String): String {
        val doc = org.jsoup.Jsoup.parse(html)
        var fixed = 0
        for (sec in doc.select("section.so-title-slide[data-bg], section.so-section-divider[data-bg], section.so-closing-slide[data-bg]")) {
            // (1) 전체 면 색 덧씌움을 걷는다(내용이 없는 absolute 채움 + 배경).
            for (ov in sec.children().filter { c ->
                    val st = c.attr("style").lowercase().replace(" ", "")
                    c.text().isBlank() && c.select("img").isEmpty() &&
                        st.contains("position:absolute") && (st.contains("inset:0") || st.contains("top:0")) &&
                        st.contains("background")
                }.toList()) { ov.remove(); fixed++ }
            // (2) div style에서 배경·그림자·backdrop-filter 선언만 거둔다.
            for (el in sec.select("div")) {
                // A style holding only backdrop-filter is skipped, because this check looks just
                // for background or box-shadow.
                val st = el.attr("style"); if (!st.contains("background") && !st.contains("box-shadow")) continue
                val kept = st.split(';').filter { d ->
                    val p = d.substringBefore(':').trim().lowercase()
                    p.isNotEmpty() && !p.startsWith("background") && p != "box-shadow" && p != "backdrop-filter"
                }
                // A changed count of non-blank declarations means something was dropped.
                if (kept.size != st.split(';').count { it.isNotBlank() }) {
                    fixed++
                    if (kept.isEmpty()) el.removeAttr("style") else el.attr("style", kept.joinToString(";"))
                }
            }
            // (3) 인라인 글자색 선언을 지운다.
            for (el in sec.select("h1, h2, p, span")) {
                val st = el.attr("style")
                if (!st.contains("color")) continue
                val kept = st.split(';').filter { !it.trim().startsWith("color") }
                if (kept.size < st.split(';').size) fixed++
                el.attr("style", kept.joinToString(";"))
            }
        }
        // 별칭으로 들어온 배치 이름(data-variant)을 정식 이름으로 바꾼다.
        val variantAlias = mapOf(
            "split-media-right" to "split-media", "media-right" to "split-media", "image-right" to "split-media",
            "media-left" to "split-media-left", "image-left" to "split-media-left", "split-media-l" to "split-media-left"
        )
        var variantFixes = 0
        for (sec in doc.select("section[data-variant]")) {
            val v = sec.attr("data-variant")
            variantAlias[v]?.let { sec.attr("data-variant", it); variantFixes++ }
        }
        if (fixed + variantFixes == 0) return html
        println("[AIA-SLIDE] 표지 밝은 덮개 ${fixed}개 걷음, 배치 이름 ${variantFixes}개 맞춤")
        return doc.outerHtml()
    }

    /** 섹션 본문에 새어 나온 내부 출처 표기를 걷어낸다: 대괄호 출처 태그, hex 식별자와
     *  ref-N 번호, .sa-source 안의 출처 종류·URL 조각. */
    fun cleanSourceCitations(html: String): String {
        // 8자리 이상의 소문자 hex 런(앞의 출처 종류 단어, 뒤의 말줄임 포함).
        // 영숫자에 붙은 런은 건드리지 않는다.
        val hexRegex = Regex("""(?:\b(?:Academic|Web|Wiki|Source|Ref|News|Paper)\s+)?(?<![0-9A-Za-z])[0-9a-f]{8,}(?:\.{3}|…)?(?![0-9A-Za-z])""")
        val doc = org.jsoup.Jsoup.parse(html)
        var edits = 0
        // [WEB], [LLM], [ref-…] 같은 대괄호 출처 태그(앞 공백 포함).
        val bracketTag = Regex("""\s*\[(?:ref-[A-Za-z0-9_-]+|WEB|LLM|WIKI|ACADEMIC|MEMORY|NEWS)\]""")
        // 영숫자에 붙지 않은 ref-N, ref-xN 형태의 출처 번호.
        val refId = Regex("""(?<![0-9A-Za-z])ref-[a-z]?\d+(?![0-9A-Za-z])""")
        // (1) 텍스트 노드에서 대괄호 출처 태그를 지운다.
        for (sec in doc.select("section")) {
            for (el in sec.select("*")) {
                for (tn in el.textNodes()) {
                    val text = tn.wholeText
                    if (bracketTag.containsMatchIn(text)) {
                        tn.text(bracketTag.replace(text, "")); edits++
                    }
                }
            }
        }
        // (2) 말단 요소에서 hex 식별자·ref 번호를 지우고 남는 구분자를 정리한다.
        for (sec in doc.select("section")) {
            for (el in sec.select("span, p, small, em, cite, div")) {
                if (el.children().isNotEmpty()) continue // 말단 요소만 — 컨테이너는 자식이 처리
                val text = el.text()
                if (!hexRegex.containsMatchIn(text) && !refId.containsMatchIn(text)) continue
                // For example "Source: Web 1a2b3c4d / ref-3" loses the hex run and ref-3, then its
                // trailing " / ". Only "Source:" is left, so the element is removed.
                val cleaned = text.replace(hexRegex, "").replace(refId, "")
                    .replace(Regex("""\s*/\s*(?:/\s*)+"""), " / ") // 연속된 '/' 구분자를 하나로
                    .replace(Regex("""(?:\s*[/,·]\s*)+$"""), "") // 끝에 매달린 구분자
                    .replace(Regex("""(:)\s*(?:[/,·]\s*)+"""), "$1 ") // 콜론 뒤에 매달린 구분자
                    .trim()
                // The punctuation-trimmed text is what gets written back; the colon test uses the
                // untrimmed text.
                val empty = cleaned.trim('·', '-', '(', ')', ',', ':').trim()
                edits++
                // 남은 내용이 있으면 글로 두고, 비었거나 ':'로 끝나는 라벨만 남으면 요소째 거둔다.
                if (empty.isNotEmpty() && !cleaned.endsWith(":")) el.text(empty) else el.remove()
            }
        }
        // (3) .sa-source에서 출처 종류 단어·URL·openalex 식별자가 든 조각을 빼고 앞 라벨은 지킨다.
        val sourceMarker = Regex("""(?<![A-Za-z])(?:WEB|WIKI|ACADEMIC|LLM|MEMORY|NEWS|KNOWLEDGE|SESSION)(?![A-Za-z])|https?:|openalex|\bW\d{6,}\b""")
        for (src in doc.select("section .sa-source")) {
            val text = src.text()
            if (!sourceMarker.containsMatchIn(text)) continue
            // The label is up to 12 characters before an ASCII or full-width colon.
            val label = Regex("""^[^:：]{1,12}[:：]\s*""").find(text)?.value ?: ""
            val rest = text.removePrefix(label).split(" / ").map { it.trim() }
                .filter { it.isNotEmpty() && !sourceMarker.containsMatchIn(it) }
            edits++
            if (rest.isEmpty()) src.remove() else src.text(label + rest.joinToString(" / "))
        }

        if (edits == 0) return html
        println("[AIA-SLIDE] 내부 출처 번호 ${edits}곳 지움")
        return doc.outerHtml()
    }

    /** sRGB 성분(0..1)을 선형값으로 바꾼다. */
    private fun srgbToLinear(c: Double) = if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)

    /** `#rrggbb`의 상대 휘도. 형식이 맞지 않으면 null. */
    private fun parseLuminance(hex: String): Double? {
        val h = hex.removePrefix("#")
        if (h.length != 6) return null
        val r = h.substring(0, 2).toIntOrNull(16) ?: return null
        val g = h.substring(2, 4).toIntOrNull(16) ?: return null
        val b = h.substring(4, 6).toIntOrNull(16) ?: return null
        // #ffffff gives 1.0 and #000000 gives 0.0.
        return 0.2126 * srgbToLinear(r / 255.0) + 0.7152 * srgbToLinear(g / 255.0) + 0.0722 * srgbToLinear(b / 255.0)
    }

    private fun buildHexColor(r: String, g: String, b: String): String =
        "#" + listOf(r, g, b).joinToString("") { "%02X".format(it.trim().toDouble().toInt().coerceIn(0, 255)) }
}
