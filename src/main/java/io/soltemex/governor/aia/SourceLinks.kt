package io.soltemex.governor.aia

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * 소스 URL 을 정적으로 받아 **published** + 본문 **excerpt** 를 확보한다.
 *
 * - excerpt 는 **reference 의 수치 클러스터 중심**으로 잡는다 — 첫 일치점이 아니라
 *   "수치가 가장 밀집한 구간" 이 중심.
 * - 정적 불가(PDF·fetch 실패·본문 부족) 면 null.
 */
object SourceLinks {

    data class Page(val published: String?, val text: String)

    private const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0 Safari/537.36"

    private val NUMBER_PATTERN = Regex("\\d[\\d,]*(?:\\.\\d+)?")
    private val DATE_PATTERN = Regex("(19|20)\\d{2}-\\d{2}-\\d{2}")

    /**
     * url 1건 fetch.
     * - 성공 + text >= 300자 → Page(published?, excerpt)
     * - 성공 + text < 300자   → null
     * - HTTP fetch 실패 / .pdf  → null
     */
    fun fetchPage(url: String, reference: String, maxChars: Int = 2000): Page? {
        // PDF 는 Jsoup 포기
        if (url.substringBefore('?').lowercase().endsWith(".pdf")) return null

        val doc = try {
            Jsoup.connect(url)
                .userAgent(USER_AGENT)
                .timeout(12000)
                .maxBodySize(4_000_000)
                .followRedirects(true)
                .get()
        } catch (e: Exception) {
            return null
        }

        val published = extractPublished(doc)
        val text = extractText(doc)
        if (text.length < 300) return null     // 사실상 본문 없음
        val excerpt = excerpt(text, reference, maxChars)
        return Page(published = published, text = excerpt)
    }

    fun extractPublished(doc: Document): String? {
        // 1. 메타 태그
        val metaKeys = listOf(
            "article:published_time", "og:article:published_time",
            "datePublished", "pubdate", "publishdate", "publish-date", "date",
            "dc.date", "dc.date.issued", "dcterms.created", "article.published",
            "sailthru.date", "parsely-pub-date"
        )
        var raw: String? = null
        for (k in metaKeys) {
            val v = doc.selectFirst("meta[property=$k], meta[name=$k], meta[itemprop=$k]")
                ?.attr("content")
                ?.takeIf { it.isNotBlank() }
            // The first non-blank key in list order wins.
            if (v != null) { raw = v; break }
        }
        // 2. JSON-LD
        if (raw == null) {
            for (script in doc.select("script[type=application/ld+json]")) {
                val pub = Regex("\"datePublished\"\\s*:\\s*\"([^\"]+)\"")
                    .find(script.data())?.groupValues?.get(1)
                if (pub != null) { raw = pub; break }
            }
        }
        // 3. <time datetime=...>
        if (raw == null) {
            // With no meta, JSON-LD or time date, the method returns null.
            raw = doc.selectFirst("time[datetime]")?.attr("datetime")?.takeIf { it.isNotBlank() }
                ?: return null
        }

        // ISO YYYY-MM-DD 우선. raw 가 ISO 가 아니면 앞 30자.
        val match = DATE_PATTERN.find(raw)
        // A non-ISO raw value is kept, truncated to 30 characters.
        return match?.value ?: raw.take(30)
    }

    /**
     * to-text 과정에서 테이블·블록 경계를 별도 살린다:
     * - td/th 앞에 구분자 prepend — 셀 간 수치가 공백 합체로 섞이지 않게.
     * - br/p/div 등 블록 경계에 newline marker — 줄 단위 구조 복원.
     * jsoup 의 element.text() 는 HTML 구조를 유실한다 (flatten 특성).
     */
    fun extractText(doc: Document): String {
        val body = doc.body() ?: return ""
        body.select("script,style,noscript,nav,header,footer,aside,form,iframe,svg,button,select").remove()

        for (cell in body.select("td,th")) {
            cell.prepend(" | ")
        }
        for (el in body.select(
            "br,p,div,li,tr,h1,h2,h3,h4,h5,h6,dd,dt,blockquote,pre,section,article,table"
        )) {
            // body.text() collapses real newlines into spaces, so a literal backslash-n marker is
            // inserted and split on below to rebuild the line breaks.
            el.before("\\n")
        }

        // Dropping lines of one character or less removes stray separators left behind by removed
        // elements.
        return body.text()
            .split("\\n")
            .map { it.trim() }
            .filter { it.length > 1 }
            .joinToString("\n")
    }

    /**
     * reference 의 수치 토큰이 가장 많이 모인 구간을 찾아, 그 지점 앞쪽 maxChars/3 부터
     * maxChars 창을 만든다. 창 경계는 가까운 줄바꿈에 맞춘다.
     * 수치 일치가 없으면 reference 의 " — " 뒤 단어 3-gram 첫 일치점을 쓴다.
     */
    fun excerpt(text: String, reference: String, maxChars: Int): String {
        // Short text is returned whole and no cluster search is done.
        if (text.length <= maxChars) return text

        // 본문이 천단위 쉼표로 포매팅된 케이스(`165,039.04`) 까지 커버 — textClean 을 기반으로
        // hits 의 start 는 textClean 좌표계를 쓴다. 창 추출 시 raw 로 되돌린다.
        val textClean = text.replace(",", "")
        // reference 쪽 수치: 쉼표 제거, 끝 '.' 제거, 숫자 2자리 미만 제외.
        val refNums = NUMBER_PATTERN.findAll(reference)
            .map { it.value.replace(",", "").trimEnd('.') }
            .filter { it.replace(".", "").length >= 2 }
            .distinct()
            .toList()

        var bestStart = -1
        if (refNums.isNotEmpty()) {
            // 전역 클러스터 중심 찾기 — 600char 이내에 서로 다른 reference 토큰 수를 최대화
            val hits = refNums.flatMap { n ->
                val pat = Regex("(?<![\\d.])" + Regex.escape(n) + "(?![\\d])")
                pat.findAll(textClean).map { it.range.first to n }.toList()
            }
            if (hits.isNotEmpty()) {
                fun weight(center: Int): Int =
                    hits.filter { (idx, _) -> kotlin.math.abs(idx - center) < 600 }
                        .map { (_, tok) -> tok }
                        .toSet().size
                // Ties go to the earliest hit in refNums order, not the earliest position in the
                // text.
                val best = hits.maxByOrNull { (idx, _) -> weight(idx) }
                bestStart = best?.first ?: -1
            }
            // textClean 좌표를 원본 text 좌표로 환산 (쉼표 단위로 누적)
            if (bestStart >= 0) {
                // Walks the raw text and skips commas until the clean index is reached. For
                // example, in "1,234 x" clean index 4 maps to raw index 5.
                var raw = 0; var clean = 0
                while (clean < bestStart && raw < text.length) {
                    if (text[raw] != ',') clean++
                    raw++
                }
                bestStart = raw
            }
        }

        // fallback: 단어 3-gram 첫 일치점
        if (bestStart < 0) {
            // If " — " is absent, substringAfter returns the whole reference.
            val datePart = reference.substringAfter(" — ")
                .split(Regex("\\s+")).filter { it.length > 1 }
            val grams = datePart.windowed(size = 3, step = 1).map { it.joinToString(" ") }
            val first = grams.mapNotNull { g ->
                val i = text.indexOf(g)
                if (i >= 0) i else null
            }.firstOrNull()
            // With no 3-gram match, the window starts at the beginning of the text.
            bestStart = first ?: 0
        }

        val target = bestStart
        // With the default maxChars of 2000, the window starts 666 characters before the cluster
        // hit.
        val start = (target - maxChars / 3).coerceAtLeast(0)
        val startSnap = run {
            val prev = text.lastIndexOf('\n', start)
            // Moves the start back to the line start only if that line start is fewer than 300
            // characters away.
            if (prev >= 0 && start - prev < 300) prev + 1 else start
        }
        // The end is measured from the snapped start, so the excerpt can run up to 200 characters
        // past maxChars.
        val end = (startSnap + maxChars).coerceAtMost(text.length)
        val endSnap = run {
            val next = text.indexOf('\n', end)
            if (next >= 0 && next - end < 200) next else end
        }
        return text.substring(startSnap, endSnap).trim()
    }
}
