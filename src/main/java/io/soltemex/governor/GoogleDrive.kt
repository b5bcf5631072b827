package io.soltemex.governor

import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * GoogleDrive — Google Drive access via Drive API v3 using an OAuth token.
 *
 * Plain HttpClient + kotlinx-json. Reads the token as a parameter.
 */
object GoogleDrive {

    private const val API = "https://www.googleapis.com/drive/v3"
    private const val UPLOAD = "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id,name,mimeType,webViewLink,size"
    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    private val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true; isLenient = true }

    /** Largest file accepted by [upload] (50MB). */
    const val MAX_UPLOAD_BYTES = 52428800L

    // String content of a primitive field; null when absent, not a primitive, or JSON null.
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    /** Thrown with the HTTP status + Google error.message. */
    class DriveException(val status: Int, message: String) : Exception(message)

    private fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)

    private fun check(res: HttpResponse<*>, body: String) {
        if (res.statusCode() !in 200..299) {
            // Extract Google error.message, falling back to the start of the body.
            val msg = runCatching {
                // The body may not be JSON at all. Any parse failure or missing message falls back
                // to the first 300 characters.
                json.parseToJsonElement(body).jsonObject["error"]?.jsonObject?.get("message")?.jsonPrimitive?.content
            }.getOrNull() ?: body.take(300)
            throw DriveException(res.statusCode(), msg)
        }
    }

    private fun mimeOf(file: File): String =
        runCatching { java.nio.file.Files.probeContentType(file.toPath()) }.getOrNull() ?: "application/octet-stream"

    /**
     * Upload a file to Drive. Uses multipart upload; files over 50MB are refused.
     * @return human-readable result string (FAIL: ... for a missing or too large file).
     */
    fun upload(token: String, file: File, name: String?, folderId: String?): String {
        if (!file.isFile) return "FAIL: file not found: ${file.name}"
        if (file.length() > MAX_UPLOAD_BYTES) return "FAIL: file is larger than 50MB"

        val metadata = buildJsonObject {
            put("name", if (!name.isNullOrBlank()) name else file.name)
            if (!folderId.isNullOrBlank()) putJsonArray("parents") { add(folderId) }
        }
        // A random boundary makes it unlikely that the same text appears inside the file bytes and
        // splits the body early.
        val boundary = "soltemex-${UUID.randomUUID()}"
        // Drive multipart/related expects the JSON metadata part first and the media part second,
        // with CRLF line breaks between headers and parts.
        val head = "--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" +
                "$metadata\r\n--$boundary\r\nContent-Type: ${mimeOf(file)}\r\n\r\n"
        val tail = "\r\n--$boundary--\r\n"
        // The whole file is held in memory. The 50MB limit above bounds this buffer.
        val body = head.toByteArray(Charsets.UTF_8) + file.readBytes() + tail.toByteArray(Charsets.UTF_8)

        val req = HttpRequest.newBuilder()
            .uri(URI.create(UPLOAD))
            .timeout(Duration.ofMinutes(5))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "multipart/related; boundary=$boundary")
            .POST(HttpRequest.BodyPublishers.ofByteArray(body))
            .build()
        val res = http.send(req, HttpResponse.BodyHandlers.ofString())
        val txt = res.body()
        check(res, txt)
        val o = json.parseToJsonElement(txt).jsonObject
        return "OK: uploaded ${o.str("name")} (id=${o.str("id")})" +
                (o.str("webViewLink")?.let { "\nlink: $it" } ?: "")
    }

    /**
     * List files. q matches the file NAME; content searches the TEXT CONTENT of
     * files (Drive fullText index).
     * Returns one line per file including the LOCAL modified time.
     */
    fun list(token: String, q: String?, content: String? = null, timeZone: String? = null, max: Int = 30): String {
        // This clause is always present, so the joined query is never empty.
        val clauses = mutableListOf("trashed=false")
        if (!q.isNullOrBlank()) clauses.add("name contains '${esc(q)}'")
        if (!content.isNullOrBlank()) clauses.add("fullText contains '${esc(content)}'")
        val query = clauses.joinToString(" and ")
        val url = "$API/files?pageSize=$max&orderBy=modifiedTime desc" +
                "&fields=files(id,name,mimeType,modifiedTime,size,webViewLink)&q=" + enc(query)

        // URI.create rejects a raw space. Only the orderBy value still has one, because URLEncoder
        // already turned the spaces in the query into '+'.
        val req = HttpRequest.newBuilder().uri(URI.create(url.replace(" desc", "%20desc")))
            .timeout(Duration.ofSeconds(30))
            .header("Authorization", "Bearer $token").GET().build()
        val res = http.send(req, HttpResponse.BodyHandlers.ofString())
        val txt = res.body()
        check(res, txt)

        val arr = json.parseToJsonElement(txt).jsonObject["files"] as? JsonArray
        val files = arr?.mapNotNull { it as? JsonObject } ?: emptyList()
        if (files.isEmpty()) return "OK: no files matched"

        // An unknown zone or unparsable timestamp falls back to the raw UTC string, or "?" when
        // the field is absent. Hour 9 and minute 5 render as "09:05".
        fun localTime(utc: String?): String = runCatching {
            val zone = java.time.ZoneId.of(timeZone ?: "UTC")
            val z = java.time.Instant.parse(utc).atZone(zone)
            "${z.toLocalDate()} ${z.dayOfWeek} ${"%02d".format(z.hour)}:${"%02d".format(z.minute)}"
        }.getOrNull() ?: (utc ?: "?")

        return "OK: ${files.size} files\n" + files.joinToString("\n") { f ->
            "id=${f.str("id")} | ${f.str("name")} | type=${f.str("mimeType")} | " +
                    "modified=${localTime(f.str("modifiedTime"))} | size=${f.str("size") ?: "-"}"
        }
    }

    /**
     * Download a Drive file to destDir/<name>.
     * Handles regular files (alt=media) and Google Workspace docs (exported to PDF).
     * Returns a human-readable result string; throws DriveException on an HTTP error.
     */
    fun download(token: String, fileId: String, destDir: File, nameOverride: String?): String {
        // 1) Metadata to get the real name + mimeType.
        val metaReq = HttpRequest.newBuilder()
            .uri(URI.create("$API/files/${enc(fileId)}?fields=id,name,mimeType,size"))
            .timeout(Duration.ofSeconds(30))
            .header("Authorization", "Bearer $token").GET().build()
        val metaRes = http.send(metaReq, HttpResponse.BodyHandlers.ofString())
        val metaTxt = metaRes.body()
        check(metaRes, metaTxt)
        val meta = json.parseToJsonElement(metaTxt).jsonObject

        // A missing mimeType gives "", which counts as a regular file and is fetched with
        // alt=media.
        val mime = meta.str("mimeType") ?: ""
        val isGoogleDoc = mime.startsWith("application/vnd.google-apps.")
        val downloadUrl = if (isGoogleDoc) {
            // Google Docs/Sheets/Slides → export as PDF.
            "$API/files/${enc(fileId)}/export?mimeType=${enc("application/pdf")}"
        } else {
            "$API/files/${enc(fileId)}?alt=media"
        }

        // 2) Resolve a safe local filename.
        val rawName = nameOverride?.takeIf { it.isNotBlank() } ?: (meta.str("name") ?: fileId)
        // Path separators and characters reserved on Windows become "_", so a name like "a/b:c"
        // becomes "a_b_c".
        var name = rawName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        // The extension check ignores case, so "Report.PDF" gets no second extension.
        if (isGoogleDoc && !name.lowercase().endsWith(".pdf")) name = "$name.pdf"

        destDir.mkdirs()
        val dest = File(destDir, name)

        // 3) Stream the bytes to disk.
        val req = HttpRequest.newBuilder().uri(URI.create(downloadUrl))
            .timeout(Duration.ofMinutes(5))
            .header("Authorization", "Bearer $token").GET().build()
        // The body goes straight into dest, overwriting any existing file, whatever the status. On
        // an error the file holds Google's error JSON instead of the content.
        val res = http.send(req, HttpResponse.BodyHandlers.ofFile(dest.toPath()))
        if (res.statusCode() !in 200..299) {
            // Read the error JSON back before deleting the file. check then always throws, because
            // the status is known to be outside 2xx.
            val err = runCatching { dest.readText().take(500) }.getOrNull() ?: ""
            dest.delete()
            check(res, err)
        }
        return "OK: downloaded ${dest.name} (${dest.length()} bytes) to the session folder"
    }

    /**
     * Backslashes are escaped before quotes. In the other order, the backslash added for each
     * quote would be doubled again. For example, O'Brien becomes O\'Brien.
     */
    private fun esc(v: String): String = v.replace("\\", "\\\\").replace("'", "\\'")
}
