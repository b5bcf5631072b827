package io.soltemex.util

import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

/**
 * 페이지 HTML → 깨끗한 텍스트/마크다운.
 *
 * 본문 영역(main/article 등)만 골라 구조(제목·문단·목록) 보존 + 노이즈 제거.
 *
 * 한계:
 * - 본문을 main/article/#content 등이 감싸는 구조에서 제일 잘 나옴.
 *   본문 spot 결과가 빈약하면 fallback 으로 body 전체 텍스트.
 * - 단순·결정론 — jsoup 만 사용.
 */
object PageText {

    // 정보가 0 인 노이즈 태그/요소
    private const val DROP = "script, style, noscript, template, svg, canvas, iframe, object, " +
        "form, button, input, select, textarea, " +
        "nav, header, footer, aside, [role=navigation], [role=banner], [role=contentinfo], " +
        "[role=complementary], [role=search], [aria-hidden=true], [hidden], " +
        ".mw-editsection, .navbox, .vertical-navbox, .sidebar, .reflist, .references, " +
        ".mw-references-wrap, #toc, .toc, .catlinks, .printfooter, .mw-jump-link, .noprint, " +
        ".metadata, .ambox, .mbox-small, sup.reference, " + // 위키
        ".cookie-banner, .cookie-consent, #cookie-banner, .share, .social-share, " +
        ".advertisement, .ad-container" // 배너·공유·광고 (페이지 사이드 노이즈)

    // 본문 spot 후보 (위키 / main-article / 블로그 / GitHub 등)
    private const val MAIN = "main, article, [role=main], #mw-content-text, .mw-parser-output, " +
        "#content, #main, #main-content, .main-content, .content, " +
        ".post, .post-content, .entry-content, .article-body, " + // 블로그/매체
        "#readme, .markdown-body, .body" // GitHub README / 일반 div-body 페이지

    private val BLOCK = setOf("h1", "h2", "h3", "h4", "h5", "h6", "p", "li", "pre", "blockquote", "table", "dt", "dd", "figcaption")

    /**
     * @param maxTableRows 표 행 절단
     * @param maxLinks     끝에 붙이는 [텍스트](URL) 링크 상한
     */
    fun extract(doc: Document, maxTableRows: Int = 40, maxLinks: Int = 20): String {
        val title = doc.title().trim()
        // Removes noise from the caller's Document in place. This must run before pickMain so
        // candidate text lengths skip noise, and the body-text fallback below also reads the
        // pruned tree.
        doc.select(DROP).remove()
        val root: Element = pickMain(doc)

        val parts = ArrayList<String>()
        render(root, parts, maxTableRows)
        var body = tidy(parts)
        // Under 300 chars, flat body text replaces the render if it is longer, losing heading and
        // list markup.
        if (body.length < 300) {
            // 본문 spot 이 빈약하면 body 전체로 (구조 손실은 있어도 커버리지 우선)
            val bodyText = doc.body()?.text()?.trim().orEmpty()
            if (bodyText.length > body.length) body = bodyText
        }

        val sb = StringBuilder()
        if (title.isNotBlank()) sb.append("# ").append(title).append("\n\n")
        sb.append(body)

        // 본문 안 anchor (제거되지 않은 것)
        val links = ArrayList<String>()
        // Links come from root even when the body fallback was used. Only anchors with text of 4+
        // chars and an http or https target are kept. abs:href is blank when it can't resolve, so
        // the raw href is used instead.
        for (a in root.select("a[href]")) {
            val t = a.text().trim()
            val href = a.attr("abs:href").ifBlank { a.attr("href") }
            if (t.length >= 4 && href.startsWith("http")) {
                links += "- [${t.take(80)}]($href)"
            }
        }
        // Duplicates are dropped before the maxLinks cap.
        val picked = links.distinct().take(maxLinks)
        if (picked.isNotEmpty()) {
            sb.append("\n\n[LINKS]\n").append(picked.joinToString("\n"))
        }
        return sb.toString()
    }

    /** 본문 후보 중 가장 큰 것 + 그 안에 비슷하게 큰 자식(0.7 이상) 있으면 그쪽으로 깊이 (wrapper 회피). */
    private fun pickMain(doc: Document): Element {
        val body = doc.body() ?: return doc
        // Candidates under 200 chars are ignored. With none left, the whole body is used.
        val cands = doc.select(MAIN).filter { it.text().length >= 200 }
        var best = cands.maxByOrNull { it.text().length } ?: return body
        // 가장 큰 후보 안에서 더 작지만 의미 있게 큰 자식이 있으면 그쪽이 더 정확한 본문일 가능성
        while (true) {
            val text = best.text().length
            // select searches all descendants. The smallest one still holding 70% of the current
            // text wins. Example: best has 1000 chars, descendants have 800 and 720, so 720 is
            // picked and the next threshold is 504. This ends because each step goes strictly
            // deeper.
            val deeper = best.select(MAIN).filter { it !== best && it.text().length >= text * 0.7 }
            val smaller = deeper.minByOrNull { it.text().length } ?: break
            best = smaller
        }
        return best
    }

    private fun render(el: Element, out: MutableList<String>, maxTableRows: Int) {
        for (child in el.childNodes()) {
            if (child is TextNode) {
                val t = child.text().trim()
                // Loose text under 40 chars, such as labels and separators, is dropped.
                if (t.length >= 40) out += t
                continue
            }
            if (child !is Element) continue
            val tag = child.tagName()
            // Only non-block elements are walked into. A block takes its whole text, so blocks
            // nested inside it are flattened.
            if (tag !in BLOCK) {
                render(child, out, maxTableRows)  // wrapper — 그 안 처리
                continue
            }
            when (tag) {
                "h1", "h2", "h3", "h4", "h5", "h6" -> {
                    val t = child.text().trim()
                    if (t.isNotEmpty()) {
                        out += ""
                        // tag[1] is the heading digit, so h3 gives "###".
                        out += "#".repeat(tag[1].digitToInt()) + " " + t
                    }
                }
                "li" -> {
                    val t = child.text().trim()
                    if (t.isNotEmpty()) out += "- $t"
                }
                "pre" -> {
                    val t = child.wholeText().trimEnd()
                    if (t.isNotBlank()) out += t
                }
                "table" -> {
                    val md = table(child, maxTableRows)
                    if (md.isNotEmpty()) { out += ""; out += md; out += "" }
                }
                "blockquote" -> {
                    val t = child.text().trim()
                    if (t.isNotEmpty()) out += "> $t"
                }
                else -> {  // p, dt, dd, figcaption
                    val t = child.text().trim()
                    if (t.isNotEmpty()) out += t
                }
            }
        }
    }

    private fun table(t: Element, maxRows: Int): String {
        val rows = ArrayList<String>()
        // The row cap applies before empty rows are skipped, so fewer rows can be output. select
        // also picks up rows of nested tables.
        for (tr in t.select("tr").take(maxRows)) {
            // Pipes are escaped so they don't split columns.
            val cells = tr.select("th, td").map { it.text().trim().replace("|", "\\|") }
            if (cells.all { it.isEmpty() }) continue
            rows += "| " + cells.joinToString(" | ") + " |"
        }
        return rows.joinToString("\n")
    }

    private fun tidy(lines: List<String>): String {
        val out = ArrayList<String>()
        for (ln in lines) {
            if (ln.isBlank()) {
                // Runs of blanks collapse to one, and a leading blank is never added.
                if (out.isNotEmpty() && out.last().isNotBlank()) out += ""
            } else {
                if (out.isNotEmpty() && out.last() == ln) continue  // 인접 중복 줄 제거
                out += ln
            }
        }
        return out.joinToString("\n").trim()
    }
}
