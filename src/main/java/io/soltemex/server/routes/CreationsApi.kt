/*
 * Serves two authenticated routes: one lists a user's finished outputs from their session
 * directories, the other fetches an HTML sample page from a configured base URL and converts it to
 * docx, pptx or pdf for download. Both routes sit inside one JWT authentication block and run
 * blocking file and network work on Dispatchers.IO. listCreations walks each owned session's
 * folder and its outputs subfolder, attaches document files to a same-named HTML file, classifies
 * the remaining HTML by content markers and returns JSON objects newest first. The convert route
 * checks its query parameters, fetches the page with the shared client, picks a converter by
 * format and content, then names the download in the Content-Disposition header.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.authentication
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.soltemex.governor.aia.AiaPptxConverter
import io.soltemex.governor.aia.AiaDocxConverter
import io.soltemex.governor.aia.PdfRenderer
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * 샘플 문서 GET 프록시가 허용하는 출처. `SOLTEMEX_SAMPLE_DOCS_URL` (sys property / 환경변수) 가
 * 있으면 그 값.
 */
private val docsBaseUrl = System.getProperty("SOLTEMEX_SAMPLE_DOCS_URL")
    ?: System.getenv("SOLTEMEX_SAMPLE_DOCS_URL") ?: "https://acme.example/templates/docs/"

/**
 * One client is shared by every sample fetch; its 15-second connect timeout is separate from the
 * 30-second per-request timeout set at the call site.
 */
private val httpClient: HttpClient =
    HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

object CreationsApi {
    fun registerRoutes(route: Route) = registerCreationRoutes(route)
}

private fun registerCreationRoutes(route: Route) {
    // Handlers inside this block run only after the "auth-jwt" provider succeeds.
    route.authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {
        // 창조물 — 사람이 쓰는 결과물만
        get("/creations/mine") {
            // The non-null assertion relies on authentication having set a UserPrincipal; any
            // other principal type would throw here.
            val userId = call.authentication.principal<UserPrincipal>()!!.userId
            val items = withContext(Dispatchers.IO) { listCreations(userId) }
            call.respond(ApiResponse.success(JsonArray(items)))
        }

        // 샘플 문서 변환 — 허용된 샘플 문서를 docx/pptx/pdf로
        get("/creations/sample/convert") {
            val url = call.request.queryParameters["url"].orEmpty()
            val format = call.request.queryParameters["format"].orEmpty()
            // Missing or non-matching values fall back to "paper". For example, "Dark" fails the
            // lowercase-only pattern, and so does a 33-character name.
            val theme = call.request.queryParameters["theme"]
                ?.takeIf { it.matches(Regex("^[a-z0-9-]{1,32}$")) }
                ?: "paper"
            // Requires the url to start with docsBaseUrl, to contain no "..", and the format to be
            // one of the three supported values. The status is set before respond so that the
            // failure body goes out as 400.
            if (!url.startsWith(docsBaseUrl) || ".." in url || format !in setOf("docx", "pptx", "pdf")) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "only acme sample documents")))
                return@get
            }
            // A bad URI, a timeout, an IO error or a non-2xx status all end as null here, and the
            // null becomes a 502 below.
            val html: String? = withContext(Dispatchers.IO) {
                runCatching {
                    val request = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(30))
                        .GET()
                        .build()
                    val response = httpClient.send(
                        request,
                        HttpResponse.BodyHandlers.ofString(Charsets.UTF_8),
                    )
                    if (response.statusCode() in 200..299) response.body() else null
                }.getOrNull()
            }
            if (html.isNullOrBlank()) {
                call.response.status(HttpStatusCode.BadGateway)
                call.respond(ApiResponse.failure<Unit>(ApiError("FETCH_FAILED", "could not load the sample")))
                return@get
            }
            // Only the pdf branch uses this flag; docx and pptx go to their own converter whatever
            // the markup is.
            val isSlides =
                html.contains("data-format=\"presentation\"") ||
                    html.contains("class=\"slide ") ||
                    html.contains("class=\"slide\"")
            // 형식별 분기 — docx/pptx는 각 변환기로, pdf는 슬라이드면 슬라이드 렌더러, 아니면 문서 렌더러로.
            val bytes = withContext(Dispatchers.IO) {
                // The format checks come first, so isSlides matters only when the format is "pdf".
                when {
                    format == "docx" -> AiaDocxConverter.convert(html, theme)
                    format == "pptx" -> AiaPptxConverter.convert(html, theme)
                    isSlides -> PdfRenderer.renderSlidesPdf(html, theme)
                    else -> PdfRenderer.printPdf(html, theme)
                }
            }
            // Without a name, the last folder of the URL is used. For example,
            // ".../docs/q3-plan/index.html" gives "q3-plan".
            val rawName = call.request.queryParameters["name"]
                ?.takeIf { it.isNotBlank() }
                ?: url.substringBeforeLast('/').substringAfterLast('/')
            // Replaces \ / : * ? " < > | with "_" and caps the base at 120 characters before the
            // extension is added.
            val base = rawName
                .replace(Regex("[\\\\/:*?\"<>|]"), "_")
                .take(120)
            val fileName = "$base.$format"
            // URLEncoder uses form encoding, which turns spaces into "+". Here they become "%20"
            // for the filename* value, so "Q3 plan.pdf" becomes "Q3%20plan.pdf".
            val utf8 = java.net.URLEncoder.encode(fileName, "UTF-8")
                .replace("+", "%20")
            // This is the plain filename fallback. Characters outside printable ASCII become "_",
            // so a three-letter Hangul name with ".pdf" becomes "___.pdf".
            val ascii = fileName
                .replace(Regex("[^\\x20-\\x7E]"), "_")
                .replace("\"", "_")
            call.response.header(
                HttpHeaders.ContentDisposition,
                "attachment; filename=\"$ascii\"; filename*=UTF-8''$utf8",
            )
            // The else branch covers pdf, because format was limited to three values earlier.
            val contentType = when (format) {
                "docx" -> ContentType(
                    "application",
                    "vnd.openxmlformats-officedocument.wordprocessingml.document",
                )
                "pptx" -> ContentType(
                    "application",
                    "vnd.openxmlformats-officedocument.presentationml.presentation",
                )
                else -> ContentType("application", "pdf")
            }
            call.respondBytes(bytes, contentType)
        }
    }
}

/** 문서 형식들 — 같은 파일명의 HTML 원본과 함께 있으면 한 꾸러미로 묶습니다. */
private val documentExtensions = setOf("docx", "pptx", "xlsx", "pdf")

/**
 * The extension is lowercased so that "Plan.PDF" matches "pdf".
 */
private fun extensionOf(f: File): String = f.extension.lowercase()

// 같은 창조물의 HTML 원본과 문서 형식을 가르는 키 (같은 경로 + 같은 본문 이름)
private fun keyOf(f: File): String = f.parentFile.path + "/" + f.nameWithoutExtension

/**
 * 내 *creation* — 사용자의 세션 디렉터리를 훑어 **사람이 받아 쓸 결과물**만
 * 추립니다. raw_* · 빈 HTML · HTML/문서 형식이 아닌 파일은 걸러냅니다.
 * 창조물은 종류로 분류돼요:
 *   document = docx/pptx/xlsx/pdf, slides = data-format="presentation",
 *   report = AIAD 표식이 있는 본문, app = 스크립트가 있는 본문.
 * 같은 파일명의 HTML 원본이 있는 문서 형식은 그 HTML 항목에 묶어
 * formats: ["docx","pdf",...] 형태로 돌려줍니다. 최신순으로 최대 500개.
 */
private fun listCreations(userId: String): List<JsonObject> {
    // Resolves to sandboxRoot/home/<userId>/sessions.
    val sessionsRoot: java.io.File = ServiceRegistry.sandbox().sandboxRoot
        .resolve("home")
        .resolve(userId)
        .resolve("sessions")
        .toFile()
    // Only sessions owned by this user are scanned, and a session without a directory is skipped
    // below.
    val mine = ServiceRegistry.sessions().listByOwner(userId)

    val items = mutableListOf<Pair<Long, JsonObject>>()
    for (s in mine) {
        val dir = java.io.File(sessionsRoot, s.sessionId)
        if (!dir.isDirectory) continue
        // Merges top-level files with those in outputs. listFiles returns null for a missing
        // folder, which becomes an empty list, and subfolders are dropped.
        val files =
            (dir.listFiles()?.toList().orEmpty() +
                    java.io.File(dir, "outputs").listFiles()?.toList().orEmpty())
                .filter { it.isFile }

        // 문서 형식과 같은 꾸러미에 묶는 대상 = 같은 파일명의 HTML 원본이 있는 것
        val htmlKeys =
            files.filter { extensionOf(it) in setOf("html", "htm") }
                .map { keyOf(it) }.toSet()

        // Maps each HTML key to the document extensions bundled with it.
        val bundleFormats = LinkedHashMap<String, MutableList<String>>()
        val bundled =
            files.filter { extensionOf(it) in documentExtensions && keyOf(it) in htmlKeys }
        // plan.docx and plan.pdf next to plan.html produce the entry plan -> [docx, pdf].
        for (b in bundled) bundleFormats.getOrPut(keyOf(b)) { mutableListOf() }.add(extensionOf(b))

        for (f in files) {
            // A bundled document gets no item of its own; it appears only in the formats array of
            // its HTML item.
            if (f in bundled) continue
            val ext = extensionOf(f)
            // The continue statements inside this when skip the current file entirely.
            val (kind, title) =
                when {
                    ext in documentExtensions ->
                        "document" to f.nameWithoutExtension.replace('_', ' ')
                    ext == "html" || ext == "htm" -> {
                        if (f.name.startsWith("raw_")) continue
                        if (f.length() == 0L) continue
                        // Reads up to 4096 characters with a single read call. At end of file read
                        // returns -1, which coerceAtLeast turns into an empty string, and a read
                        // error also gives "".
                        val head =
                            runCatching { f.bufferedReader().use { br -> CharArray(4096).let { b -> String(b, 0, br.read(b).coerceAtLeast(0)) } } }
                                .getOrDefault("")
                        // Only the head is searched for a title of 1 to 200 characters. A blank or
                        // missing title falls back to the file name with underscores shown as
                        // spaces.
                        val pageTitle =
                            Regex("<title>([^<]{1,200})</title>", RegexOption.IGNORE_CASE)
                                .find(head)?.groupValues?.get(1)?.trim()
                                ?.takeIf { it.isNotBlank() }
                                ?: f.nameWithoutExtension.replace('_', ' ')
                        // The whole file is read for the "aiad" and "<script" checks, while the
                        // presentation and theme markers are looked for only in the head.
                        val text = runCatching { f.readText() }.getOrDefault("")
                        // Order decides the kind. The presentation marker wins over the report
                        // markers, and those win over scripts. The "aiad" check is case-sensitive,
                        // and unmatched HTML counts as a report.
                        when {
                            head.contains("data-format=\"presentation\"") ->
                                "slides" to pageTitle
                            head.contains("data-aiad-theme") || text.contains("aiad") ->
                                "report" to pageTitle
                            text.contains("<script", ignoreCase = true) ->
                                "app" to pageTitle
                            else ->
                                "report" to pageTitle
                        }
                    }
                    else -> continue
                }
            // The path is relative to home/<userId>, for example "sessions/abc/outputs/plan.html",
            // with separators normalized to '/'.
            val relPath =
                f.relativeTo(java.io.File(sessionsRoot.parentFile, "")).path.replace(
                    java.io.File.separatorChar,
                    '/'
                )
            // Each item is paired with its modification time, which is used for sorting later.
            items +=
                f.lastModified() to
                    buildJsonObject {
                        put("kind", kind)
                        put("title", title)
                        put("ext", ext)
                        put("path", relPath)
                        put("name", f.name)
                        put("size", f.length())
                        put("modified", f.lastModified())
                        put("sessionId", s.sessionId)
                        s.title?.let { put("sessionTitle", it) }
                        // Only HTML items with bundled siblings get this array, sorted
                        // alphabetically, for example ["docx","pdf"].
                        bundleFormats[keyOf(f)]?.let { fmts ->
                            putJsonArray("formats") { fmts.sorted().forEach { add(it) } }
                        }
                    }
        }
    }
    // Items from all sessions are sorted together, and only then cut to the 500 newest.
    return items.sortedByDescending { it.first }.take(500).map { it.second }
}
