/*
 * Serves an authenticated GET endpoint that lists files from the caller's session folders as JSON
 * cards. The handler resolves the caller id, then collectMyCreations walks each session the
 * session manager reports for that user, reading both the session folder and its outputs
 * subfolder. HTML files are classified by sniffing their content. Office files become document
 * cards unless an HTML file with the same folder and stem exists; in that case their extensions
 * are attached to that HTML card as formats.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.soltemex.server.registry.SoltemexRegistry
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File
import java.net.http.HttpClient
import java.time.Duration

private const val SAMPLE_CDN = "https://samples.example/docs/"

private val SAMPLE_HTTP: HttpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(15))
    .followRedirects(HttpClient.Redirect.NORMAL)
    .build()

/**
 * Extensions are compared after lowercasing, so "Report.PDF" counts as a pdf.
 */
private val MY_OFFICE_EXT = setOf("docx", "pptx", "xlsx", "pdf")

/**
 * My Creations — USER-scoped browse of the files produced for the signed-in account.
 *
 * A generated HTML file becomes an "app"/"report"/"slides" card, a native office file becomes a
 * "document" card. Items are listed newest first.
 */
fun Route.myCreationsRoutes() {
    authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {
        /**
         * GET /api/v1/my/creations — newest-first view of the caller's creation files.
         */
        get("/api/v1/my/creations") {
            // A null caller id ends the handler here without building any list.
            val uid = callerId(call) ?: return@get
            val items = collectMyCreations(uid)
            call.respond(buildJsonObject {
                putJsonArray("items") {
                    for (it in items) add(it)
                }
            })
        }
    }
}

/**
 * Scans home/<user>/sessions/<sid>/ and its outputs/ folder for the caller's sessions.
 * Returns at most 500 items, newest first.
 */
private fun collectMyCreations(uid: String): List<JsonObject> {
    // Points at home/<uid>/sessions under the sandbox root. Its parent, home/<uid>, is later the
    // base for each card's relative path.
    val homeSessions = SoltemexRegistry.sandboxManager.sandboxRoot.resolve("home").resolve(uid).resolve("sessions").toFile()
    val owned = SoltemexRegistry.sessionManager.listAllUserSessions(uid)
    val items = mutableListOf<Pair<Long, JsonObject>>()
    for (s in owned) {
        val dir = File(homeSessions, s.sessionId)
        // Sessions the manager lists but that have no folder on disk are skipped. Folders on disk
        // that the manager does not list are never visited.
        if (!dir.isDirectory) continue
        // A null listFiles result, such as a missing outputs folder, counts as empty. Deeper
        // subfolders are not scanned.
        val files = (dir.listFiles()?.toList().orEmpty() + File(dir, "outputs").listFiles()?.toList().orEmpty()).filter { it.isFile }
        // 같은 stem 판정 키 — 디렉토리 경로까지 포함.
        val stemKey = { f: File -> "${f.parentFile.path}/${f.nameWithoutExtension}" }
        // The key includes the folder, e.g. outputs/q3.html gives ".../outputs/q3". So
        // outputs/q3.pdf pairs with it, but a q3.pdf directly in the session folder does not.
        val htmlBases = files.filter { it.extension.lowercase() in setOf("html", "htm") }.map(stemKey).toSet()
        // 같은 stem 의 HTML 이 있는 오피스 파일은 별도 카드 없이 HTML 카드의 "formats" 로만 노출.
        val officeWithHtml = files.filter { it.extension.lowercase() in MY_OFFICE_EXT && stemKey(it) in htmlBases }
        // Maps each paired stem key to its lowercase office extensions, e.g. ".../outputs/q3" to
        // [pdf, docx].
        val debrandedStem = officeWithHtml.groupBy(stemKey) { it.extension.lowercase() }
        for (f in files) {
            // Paired office files get no card of their own and only show up in their HTML card's
            // formats.
            if (f in officeWithHtml) continue
            val ext = f.extension.lowercase()
            val (kind, title) = when {
                ext in MY_OFFICE_EXT -> {
                    "document" to f.nameWithoutExtension.replace('_', ' ')
                }
                ext == "html" || ext == "htm" -> {
                    // This continue skips the whole file, so HTML files named raw_* or with zero
                    // length produce no card.
                    if (f.name.startsWith("raw_") || f.length() == 0L) continue
                    // 원본 <title> — 앞 4096자만 읽어 찾음.
                    val head = runCatching {
                        f.bufferedReader().use { r ->
                            val b = CharArray(4096)
                            // Only one read is made, so it may return fewer than 4096 chars. An
                            // end-of-file result of -1 is coerced to 0, giving an empty head.
                            String(b, 0, r.read(b).coerceAtLeast(0))
                        }
                    }.getOrElse { "" }
                    // Matches a title of 1–200 characters containing no '<', with the tag matched
                    // case-insensitively.
                    val t = Regex("<title>([^<]{1,200})</title>", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)?.trim()
                    val name = t?.takeIf { it.isNotBlank() } ?: f.nameWithoutExtension.replace('_', ' ')
                    // The whole file is read for classification. If reading fails, the body is
                    // empty, so the "aiad" and script checks cannot match.
                    val body = runCatching { f.readText() }.getOrElse { "" }
                    when {
                        "data-format=\"presentation\"" in head -> "slides"
                        "data-aiad-theme" in head || "aiad" in body -> "report"
                        // Branch order decides the kind: the presentation marker beats the theme
                        // marker, which beats a script tag. A file with none of these becomes
                        // "report".
                        body.contains("<script", ignoreCase = true) -> "app"
                        else -> "report"
                    } to name
                }
                else -> continue
            }
            // The path is made relative to home/<uid> with forward slashes, e.g.
            // "sessions/<sid>/outputs/q3.html" on any OS.
            val rel = f.relativeTo(File(homeSessions.parentFile, "")).path.replace(File.separatorChar, '/')
            val modified = f.lastModified()
            items += modified to buildJsonObject {
                put("kind", kind)
                put("title", title)
                put("ext", ext)
                put("path", rel)
                put("name", f.name)
                put("size", f.length())
                put("modified", f.lastModified())
                put("sessionId", s.sessionId)
                s.title?.let { put("sessionTitle", it) }
                // Only HTML cards with paired office files get a "formats" array.
                debrandedStem[stemKey(f)]?.let { fm -> putJsonArray("formats") { for (x in fm) add(x) } }
            }
        }
    }
    // Sorting spans all sessions before the 500 cap, so the oldest files beyond the cap are
    // dropped.
    return items.sortedByDescending { it.first }
        .take(500)
        .map { it.second }
}
