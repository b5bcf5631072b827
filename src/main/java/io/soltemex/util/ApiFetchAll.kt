package io.soltemex.util

import io.soltemex.governor.ApiAuthSupport
import io.soltemex.governor.ServiceProfile
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Fetches a complete collection from a JSON list API, page by page, and saves it to disk
 * as one JSON array (up to [MAX_PAGES] pages or [MAX_ITEMS] items).
 *
 * Auth is reused from `ApiAuthSupport` (the ServiceProfile pipeline). Pagination is detected generically:
 *   Link header → body next link → offset walk → page walk.
 */
object ApiFetchAll {

    private val LIST_KEYS = listOf("items", "data", "results", "content", "records", "issues", "values", "list", "entries", "rows", "projects", "users", "time_entries")
    private val TOTAL_KEYS = listOf("total_count", "totalCount", "totalElements", "total_results", "totalResults", "total", "count")
    private const val MAX_PAGES = 300
    private const val MAX_ITEMS = 30000

    private val client: HttpClient by lazy {
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NORMAL).build()
    }

    /**
     * Fetch [urlIn] until the full dataset is collected, save it as a JSON array
     * to [out], and return a summary: the fields of the data, how much was
     * fetched compared with the reported total, and any notes for the URL.
     */
    fun run(urlIn: String, extraHeaders: Map<String, String>, profiles: Collection<ServiceProfile>, out: File): String {

        val profileAuth = withAuth(safeUrl(urlIn), profiles)
        val baseUrl = profileAuth.first
        val headers = profileAuth.second + extraHeaders   // extra headers override / extend the profile's

        val all = mutableListOf<JsonElement>()
        val seenPageSigs = HashSet<String>()           // JSON text of every item collected so far
        var total: Long? = null

        var pagerSnippet = ""
        var url: String? = baseUrl
        var detectedScheme: String? = null
        var pageNo = 0L
        var pages = 0

        // Both limits are checked only before each request, so the saved count can exceed
        // MAX_ITEMS by up to one page.
        while (url != null && pages < MAX_PAGES && all.size < MAX_ITEMS) {
            val page = try {
                get(url, headers)
            } catch (e: Exception) {
                // A failure on the first page is rethrown to the caller. Later failures keep the
                // items collected so far and add a note to the summary.
                if (pages == 0) throw e
                pagerSnippet = " Page ${pages + 1} failed (${e.javaClass.simpleName}: ${e.message})."
                break
            }
            pages++
            if (page.status !in 200..299) {
                val reauth = if (page.status == 401 || page.status == 403)
                    (if (extraHeaders.keys.none { it.equals("Authorization", true) })
                        " If this connection logs in with an id and password, log in first (as you do with curl) and pass the token: \"\$SOLTEMEX_FETCH_ALL\" \"<URL>\" -o items.json -H \"Authorization: Bearer <token>\"."
                    else "") else ""
                // Rate limits (429), 5xx server errors and other statuses are not told apart.
                return if (pages == 1)
                    "ERROR: HTTP ${page.status} from $urlIn" + (if (page.status == 401 || page.status == 403) " — authentication was rejected (no data was fetched; this is not evidence that the data is empty).$reauth" else "")
                else { pagerSnippet = " Page $pages failed (HTTP ${page.status}); the data may be incomplete."; break }  // keep what we already have from earlier pages
            }
            // The total comes from the first page that reports one and is never updated
            // afterwards.
            if (page.total != null && total == null) total = page.total
            // page-signature termination: if this page's items are all already seen, the server is looping the last page
            val newItems = page.items.filter { seenPageSigs.add(it.toString()) }
            all += newItems
            if (page.items.isEmpty()) break
            // Every item on this page was already collected, which happens when a server keeps
            // returning its last page for any offset or page number.
            if (newItems.isEmpty()) break         // all of this page was a duplicate → end of data
            if (total != null && all.size.toLong() >= total) break

            val nextUrl = when {
                page.next != null -> page.next
                else -> {
                    val sch = detectedScheme ?: detectScheme(url!!, page.body).also { detectedScheme = it }
                    when (sch) {
                        "offset" -> setParam(url!!, "offset", ((param(url, "offset")?.toLongOrNull() ?: 0L) + page.items.size).toString())
                        "page"   -> { pageNo = if (pageNo == 0L) ((param(url, "page")?.toLongOrNull() ?: firstPageNumber(page.body)) + 1) else pageNo + 1; setParam(url, "page", pageNo.toString()) }
                        else     -> null  // single-shot: the loop ends after this page
                    }
                }
            }
            url = nextUrl?.let { sameOrigin(it, baseUrl) }  // never let a "next" text hijack the host
                ?.takeIf { it != url }        // stop if the server doesn't advance
        }

        // --- write the full dataset to disk ---
        out.parentFile?.mkdirs()
        out.writeText(kotlinx.serialization.json.JsonArray(all).toString())

        // --- structure report: schema, value distribution, completeness ---
        val first = all.firstOrNull() as? JsonObject
        // Field names come from the first item only, capped at 25.
        val keys = first?.keys?.take(25)?.joinToString(", ") ?: "-"
        // With no reported total the result counts as incomplete, but the warning is shown only
        // when a total is known.
        val complete = total != null && all.size.toLong() >= total
        return buildString {
            // notes for this URL come first
            ApiConventions.notesFor(urlIn).forEach { append("NOTE: $it\n") }
            append("Fetched ${all.size} items")
            if (total != null) append(" (the API reports total $total)")
            append(" in $pages page(s) → ${out.path} (a JSON array). Fields: $keys.")
            if (!complete && total != null)
                append(" WARNING: incomplete — fetched ${all.size} of $total; say so if you use it.")
            if (all.isEmpty()) append(" The list is empty for this URL and filters.")
            val spread = statusSpread(all)
            if (spread != null) append(" $spread")
            // name annotations for the first 500 items, if any
            val sample = io.soltemex.util.KoreanNameReading.annotate(kotlinx.serialization.json.JsonArray(all.take(500)).toString())
            if (sample != null) append(" ").append(sample)
            append(pagerSnippet)
        }
    }

    /** Status/state values may be nested objects: use their name. */
    private fun statusValue(obj: JsonObject, key: String): String? = when (val v = obj[key]) {
        is JsonPrimitive -> v.contentOrNull
        is JsonObject -> (v["name"] as? JsonPrimitive)?.contentOrNull
        else -> null
    }

    /**
     * Summarize the status/state distribution of what was fetched, with a reminder that many APIs
     * return only some states by default (for example only open items).
     */
    private fun statusSpread(items: List<JsonElement>): String? {
        // The key is chosen from the first 20 items, and "status" is preferred over "state".
        val key = listOf("status", "state").firstOrNull { k -> items.take(20).any { (it as? JsonObject)?.let { o -> statusValue(o, k) != null } == true } } ?: return null
        val counts = items.mapNotNull { (it as? JsonObject)?.let { o -> statusValue(o, key) } }.groupingBy { it }.eachCount()
        return "Values of '$key' in what was fetched: " + counts.entries.sortedByDescending { it.value }.take(10).joinToString(", ") { "${it.key} ${it.value}" } +
            ". Many APIs return only some states by default (for example only open items) — if the question needs other states, add the API's status/state parameter (e.g. status_id=* or state=all) and fetch again; never conclude that items in other states do not exist from this list."
    }

    /** Make a URL safe to pass to java.net.http: percent-encode non-ASCII and unsafe ASCII (keep structural chars). */
    internal fun safeUrl(url: String): String {
        val sb = StringBuilder()
        for (ch in url) {
            // '%' is not encoded, so sequences that are already percent-encoded pass through
            // unchanged. Structural characters such as ?, &, # and / are kept.
            if (ch.code >= 128 || ch in " \"<>[]{}|\\^`") {
                // Each UTF-8 byte becomes its own escape, so "é" becomes %C3%A9. Masking with 0xFF
                // keeps the value in 0..255 for the two-digit hex.
                for (b in ch.toString().toByteArray(Charsets.UTF_8)) sb.append('%').append("%02X".format(b.toInt() and 0xFF))
            } else sb.append(ch)
        }
        return sb.toString()
    }

    /** Keep a "next" URL on the same host as the first page; otherwise graft its path/query onto the first page's origin. */
    private fun sameOrigin(next: String, first: String): String = runCatching {
        val n = URI.create(next); val f = URI.create(first)
        // Scheme and authority, meaning host and port, must both match. A mismatch keeps only
        // path, query and fragment on the first page's origin.
        if (n.scheme == f.scheme && n.authority == f.authority) next
        else URI(f.scheme, f.authority, n.path, n.query, n.fragment).toString()
    }.getOrDefault(next)

    /** Resolve credentials for the URL and return (url, auth headers) via the ServiceProfile pipeline. */
    private fun withAuth(url: String, profiles: Collection<ServiceProfile>): Pair<String, Map<String, String>> {
        // The profile pipeline may rewrite the URL. Auth headers come back as entries prefixed
        // with "header:".
        val synthetic = ApiAuthSupport.applyAuth(mapOf("url" to url), profiles)
        val headers = synthetic.filterKeys { it.startsWith("header:") }
            .mapKeys { it.key.removePrefix("header:") }
        return (synthetic["url"] ?: url) to headers
    }

    /** GET one JSON resource (with auth); null on failure. */
    fun getOne(urlIn: String, profiles: Collection<ServiceProfile>): JsonElement? = runCatching {
        val (u, h) = withAuth(safeUrl(urlIn), profiles)
        val p = get(u, h); if (p.status in 200..299) p.body else null
    }.getOrNull()

    // --- transport ---------------------------------------------------------

    private data class Page(val items: List<JsonElement>, val total: Long?, val next: String?, val body: JsonElement?, val headers: Map<String, List<String>>, val status: Int)

    private fun get(url: String, headers: Map<String, String>): Page {
        val b = HttpRequest.newBuilder().uri(URI.create(url)).GET().timeout(Duration.ofSeconds(60)).header("Accept", "application/json")
        // Headers the HTTP client refuses, such as restricted or malformed names, are skipped
        // rather than failing the request.
        for ((k, v) in headers) runCatching { b.header(k, v) }
        val resp = client.send(b.build(), HttpResponse.BodyHandlers.ofString())
        // A body that is not JSON becomes null, which gives an empty item list and ends the loop.
        val body = runCatching { Json.parseToJsonElement(resp.body()) }.getOrNull()
        val responseHeaders = resp.headers().map()
        val items = body?.let { extractList(it) } ?: emptyList()
        // Count headers take precedence over a total found in the body.
        val total = headerValue(responseHeaders, "X-Total-Count")?.toLongOrNull()
            ?: headerValue(responseHeaders, "X-Total")?.toLongOrNull()
            ?: body?.let { findTotal(it, 0) }
        // A Link header rel="next" takes precedence over a next link in the body.
        val next = linkNext(headerValue(responseHeaders, "Link"), url) ?: body?.let { bodyNext(it, url) }
        return Page(items, total, next, body, responseHeaders, resp.statusCode())
    }

    private fun headerValue(h: Map<String, List<String>>, name: String): String? =
        h.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

    // --- parsing -----------------------------------------------------------

    /** Find the record array inside an envelope (data/results/items/...), or the largest array otherwise. */
    private fun extractList(el: JsonElement): List<JsonElement> {
        if (el is JsonArray) return el
        val obj = el as? JsonObject ?: return emptyList()
        for (k in LIST_KEYS) (obj[k] as? JsonArray)?.let { return it }
        // one or two levels deeper (e.g. {status, data:{results:[...]}})
        for (v in obj.values) {
            val o = v as? JsonObject ?: continue
            for (k in LIST_KEYS) (o[k] as? JsonArray)?.let { return it }
            for (v2 in o.values) { val o2 = v2 as? JsonObject ?: continue; for (k in LIST_KEYS) (o2[k] as? JsonArray)?.let { return it } }
        }
        // If no known key holds an array, the largest top-level array is used. On a tie, the first
        // one found wins.
        return obj.values.filterIsInstance<JsonArray>().maxByOrNull { it.size } ?: emptyList()
    }

    private fun findTotal(el: JsonElement, depth: Int): Long? {
        val obj = el as? JsonObject ?: return null
        for (k in TOTAL_KEYS) (obj[k] as? JsonPrimitive)?.longOrNull?.let { return it }
        // Searches the top level and two nested levels. At each level a known key wins before the
        // search descends.
        if (depth < 2) obj.values.forEach { v -> findTotal(v, depth + 1)?.let { return it } }
        return null
    }

    private fun linkNext(link: String?, base: String): String? {
        if (link == null) return null
        // Only the first Link header value is searched, and the first rel=next in it is used.
        // Relative targets resolve against the current URL.
        val m = Regex("""<([^>]+)>\s*;\s*rel="?next"?""").find(link) ?: return null
        return URI.create(base).resolve(m.groupValues[1]).toString()
    }

    private fun bodyNext(el: JsonElement, base: String): String? {
        val obj = el as? JsonObject ?: return null
        for (k in listOf("next", "next_url", "nextUrl", "next_page_url", "nextPageUrl")) {
            val v = (obj[k] as? JsonPrimitive)?.contentOrNull ?: (obj["links"] as? JsonObject)?.get(k)?.let { (it as? JsonPrimitive)?.contentOrNull }
            // Values that are not absolute http URLs, root-relative paths or query strings, such
            // as opaque cursor tokens, are ignored.
            if (!v.isNullOrBlank() && (v.startsWith("http") || v.startsWith("/") || v.startsWith("?")))
                return URI.create(base).resolve(v).toString()
        }
        return null
    }

    // --- pagination-walk fallbacks ----------------------------------------

    private fun detectScheme(url: String, body: JsonElement?): String {
        val f = body as? JsonObject
        return when {
            hasScheme(f, url, "offset") -> "offset"
            // Offset is tested first. Any page signal picks page walking, and with no signal at
            // all the walk falls back to offset.
            hasScheme(f, url, "page") || hasScheme(f, url, "number") || hasScheme(f, url, "per_page") || hasScheme(f, url, "page_size") || hasScheme(f, url, "pageable") -> "page"
            // no page signal → offset walking
            hasScheme(f, url, "limit") -> "offset"
            else -> "offset"
        }
    }

    private fun hasScheme(obj: JsonObject?, url: String, name: String): Boolean =
        obj != null && obj.containsKey(name) || param(url, name) != null

    private fun firstPageNumber(body: JsonElement?): Long {
        val obj = body as? JsonObject ?: return 1L
        (obj["page"] as? JsonPrimitive)?.longOrNull?.let { return it }
        (obj["number"] as? JsonPrimitive)?.longOrNull?.let { return it }
        return 1L
    }

    /**
     * Returns the raw, undecoded value. The leading [?&] keeps "page" from matching "per_page".
     */
    private fun param(url: String, name: String): String? =
        Regex("[?&]${Regex.escape(name)}=([^&#]*)").find(url)?.groupValues?.get(1)

    private fun setParam(url: String, name: String, value: String): String {
        val encoded = java.net.URLEncoder.encode(value, "UTF-8")
        val re = Regex("([?&]${Regex.escape(name)}=)[^&#]*")
        // Replaces every occurrence of the parameter. If the parameter is absent, it is appended
        // with ? or & as needed.
        return if (re.containsMatchIn(url)) url.replace(re) { it.groupValues[1] + encoded }
        else url + (if (url.contains('?')) "&" else "?") + name + "=" + encoded
    }
}
