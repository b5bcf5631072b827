/*
 * Wraps Drive v3 REST calls in one singleton whose public methods return a readable status string
 * beginning with "OK:" or, for upload pre-checks, "FAIL:". Each request carries the caller's
 * bearer token over the shared client, and each response goes through checkResponse, which throws
 * ApiException for non-2xx statuses before any JSON is read. Upload builds a multipart/related
 * body in memory. Listing joins escaped query clauses. Download reads metadata first to choose
 * between a media fetch and a PDF export, then streams the body into a file.
 */
package io.soltemex.governor

import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

import kotlin.text.Charsets

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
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
 * Google Drive v3 REST layer: upload, list and download files with a bearer access token.
 */
object GoogleDrive2 {

    /**
     * uploadFile compares this with file.length() before reading the file into memory, so a file
     * of exactly 52,428,800 bytes still passes.
     */
    const val maxFileSize = 50L * 1024 * 1024        // 50MB

    private const val driveBaseUrl = "https://www.googleapis.com/drive/v3"

    /** Multipart upload: metadata and media in a single request. */
    private const val uploadUrl =
        "https://www.googleapis.com/upload/drive/v3/files" +
            "?uploadType=multipart&fields=id,name,mimeType,webViewLink,size"

    /**
     * All calls share this client, and it only bounds connecting, since each request sets its own
     * overall timeout.
     */
    private val httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /**
     * Only parseToJsonElement is called on it, so responses are read as JSON trees rather than
     * decoded into classes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Drive API failure carrying the HTTP status and Drive's `error.message`. */
    class ApiException(val status: Int, message: String) : Exception(message)

    /**
     * Form encoding turns spaces into '+', so listFiles encodes its query clauses here but patches
     * the unencoded orderBy separately.
     */
    private fun encode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)

    /**
     * Yields null when the key is absent, holds an object or array, or is JSON null.
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    /** Throws `ApiException` for a non-2xx response, using Drive's `error.message` when present. */
    private fun checkResponse(response: HttpResponse<*>, body: String) {
        if (response.statusCode() in 200..299) return
        // runCatching absorbs both a non-JSON body and a missing or non-object "error". For
        // example, {"error":{"message":"File not found"}} with status 404 becomes
        // ApiException(404, "File not found"), and anything else uses the first 300 characters of
        // the body.
        val msg = runCatching {
            json.parseToJsonElement(body).jsonObject["error"]
                ?.jsonObject?.get("message")?.jsonPrimitive?.content
        }.getOrNull() ?: body.take(300)
        throw ApiException(response.statusCode(), msg)
    }

    /**
     * Returns application/octet-stream both when the probe returns null and when it throws.
     */
    private fun probeMimeType(file: File): String =
        runCatching { Files.probeContentType(file.toPath()) }.getOrNull()
            ?: "application/octet-stream"

    /**
     * Uploads `file` to Drive in one multipart POST, optionally under `name`
     * and into the folder `parentFolderId`.
     */
    fun uploadFile(
        token: String,
        file: File,
        name: String?,
        parentFolderId: String?
    ): String {
        // Local problems come back as FAIL strings, while HTTP failures surface as ApiException
        // from checkResponse.
        if (!file.isFile) return "FAIL: file not found: ${file.name}"
        if (file.length() > maxFileSize) return "FAIL: file is larger than 50MB"
        val finalName = name?.takeIf { it.isNotBlank() } ?: file.name
        val parent = parentFolderId?.takeIf { it.isNotBlank() }

        // Serialized through toString, for example {"name":"a.txt","parents":["abc"]}, with
        // "parents" left out when no folder is given.
        val metadata = buildJsonObject {
            put("name", finalName)
            if (parent != null) putJsonArray("parents") { add(parent) }
        }

        // The random UUID makes it unlikely that the boundary text also appears inside the file
        // bytes.
        val boundary = "soltemex-${UUID.randomUUID()}"
        // The first part holds the JSON metadata and the second part's header carries the probed
        // type. CRLF line breaks and the closing "--" in tail are required by the multipart
        // format.
        val head = "--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" +
            "$metadata\r\n--$boundary\r\nContent-Type: ${probeMimeType(file)}\r\n\r\n"
        val tail = "\r\n--$boundary--\r\n"
        // The whole file is held in memory here, which is why the size limit is checked first.
        val body = head.toByteArray(Charsets.UTF_8) +
            file.readBytes() +
            tail.toByteArray(Charsets.UTF_8)

        val request = HttpRequest.newBuilder()
            .uri(URI.create(uploadUrl))
            .timeout(Duration.ofMinutes(5))
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "multipart/related; boundary=$boundary")
            .POST(HttpRequest.BodyPublishers.ofByteArray(body))
            .build()
        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        checkResponse(response, response.body())
        // Reached only on 2xx, and a missing field prints as "null" in the result.
        val obj = json.parseToJsonElement(response.body()).jsonObject
        val outName = obj.str("name")
        val id = obj.str("id")
        val link = obj.str("webViewLink")?.let { "\nlink: $it" } ?: ""
        return "OK: uploaded $outName (id=$id)$link"
    }

    /** Formats an ISO instant in the given zone (UTC by default); falls back to the raw value. */
    private fun formatModifiedTime(raw: String?, zone: String?): String {
        if (raw == null) return "?"
        // An invalid zone ID or an unparsable instant falls to getOrElse, so the caller sees the
        // raw string rather than an exception.
        return runCatching {
            val z = ZoneId.of(zone ?: "UTC")
            val zdt = Instant.parse(raw).atZone(z)
            "%s %s %02d:%02d".format(
                zdt.toLocalDate(), zdt.dayOfWeek, zdt.hour, zdt.minute
            )
        }.getOrElse { raw }
    }

    /**
     * Lists non-trashed files, newest first, filtered by `namePart` on the name
     * and `query` on the full text.
     */
    fun listFiles(
        token: String,
        namePart: String?,
        query: String? = null,
        timeZone: String? = null,
        maxResults: Int = 30
    ): String {
        // Drive's query language treats a single-quoted literal as a string, so each user value is
        // escaped by escapeQuery before it is inserted.
        val clauses = mutableListOf("trashed=false")
        namePart?.takeIf { it.isNotBlank() }?.let {
            clauses += "name contains '${escapeQuery(it)}'"
        }
        query?.takeIf { it.isNotBlank() }?.let {
            clauses += "fullText contains '${escapeQuery(it)}'"
        }
        // For example, namePart "report" gives "trashed=false and name contains 'report'".
        val q = clauses.joinToString(" and ")
        // URI.create rejects the raw space in the orderBy value, so " desc" is rewritten to
        // "%20desc". The encoded q no longer contains spaces, so it is unaffected.
        val url = ("$driveBaseUrl/files?pageSize=$maxResults" +
            "&orderBy=modifiedTime desc" +
            "&fields=files(id,name,mimeType,modifiedTime,size,webViewLink)" +
            "&q=${encode(q)}").replace(" desc", "%20desc")
        val request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(Duration.ofSeconds(30))
            .header("Authorization", "Bearer $token")
            .GET()
            .build()
        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
        checkResponse(response, response.body())
        // A missing or non-array "files" becomes an empty list, and non-object entries are
        // dropped. nextPageToken is not requested, so at most maxResults rows are returned.
        val files = (json.parseToJsonElement(response.body())
            .jsonObject["files"] as? JsonArray ?: emptyList<JsonElement>())
            .mapNotNull { it as? JsonObject }

        if (files.isEmpty()) return "OK: no files matched"
        val rows = files.joinToString("\n") { f ->
            val rawFileName = f.str("name")
            val mime = f.str("mimeType")
            val mod = formatModifiedTime(f.str("modifiedTime"), timeZone)
            val id = f.str("id")
            val link = f.str("webViewLink")?.let { " | $it" } ?: ""
            "- $rawFileName | $mime | modified $mod | id=$id$link"
        }
        return "OK: ${files.size} files\n$rows"
    }

    /**
     * Downloads `fileId` into `targetDir`, named `outName` or the Drive name.
     * Google Workspace documents are exported as PDF.
     */
    fun downloadFile(
        token: String,
        fileId: String,
        targetDir: File,
        outName: String?
    ): String {
        // The ID is URL-encoded so that characters in it cannot change the request path.
        val metaUrl = "$driveBaseUrl/files/${encode(fileId)}" +
            "?fields=id,name,mimeType,size"
        val metaRequest = HttpRequest.newBuilder()
            .uri(URI.create(metaUrl))
            .timeout(Duration.ofSeconds(30))
            .header("Authorization", "Bearer $token")
            .GET()
            .build()
        val metaResponse =
            httpClient.send(metaRequest, HttpResponse.BodyHandlers.ofString())
        checkResponse(metaResponse, metaResponse.body())
        val meta = json.parseToJsonElement(metaResponse.body()).jsonObject

        // A missing mimeType compares as null, which is not true, so such a file is fetched as
        // plain media.
        val isGoogleDoc = meta.str("mimeType")?.startsWith(
            "application/vnd.google-apps."
        ) == true
        val url = if (isGoogleDoc) {
            // Workspace documents have no binary content; export them as PDF.
            "$driveBaseUrl/files/${encode(fileId)}/export" +
                "?mimeType=${encode("application/pdf")}"
        } else {
            "$driveBaseUrl/files/${encode(fileId)}?alt=media"
        }

        // The name comes from outName, then the Drive name, then the ID. Characters that are not
        // allowed in file names become underscores, so "a/b:c" becomes "a_b_c".
        val rawName = (outName?.takeIf { it.isNotBlank() } ?: meta.str("name") ?: fileId)
            .replace(Regex("""[\\/:*?"<>|]"""), "_")
        // The suffix check ignores case, so "Notes.PDF" stays as it is instead of becoming
        // "Notes.PDF.pdf".
        val finalName = if (isGoogleDoc && !rawName.lowercase().endsWith(".pdf")) {
            "$rawName.pdf"
        } else {
            rawName
        }
        targetDir.mkdirs()
        val target = File(targetDir, finalName)

        val request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(Duration.ofMinutes(5))
            .header("Authorization", "Bearer $token")
            .GET()
            .build()
        // The body streams straight to disk, so an error response is also written into the target
        // file.
        val response =
            httpClient.send(request, HttpResponse.BodyHandlers.ofFile(target.toPath()))
        if (response.statusCode() !in 200..299) {
            // Up to 500 characters of that error text are read back before the partial file is
            // deleted. checkResponse then always throws, because the status here is outside 2xx.
            val err = runCatching { target.readText().take(500) }.getOrDefault("")
            target.delete()
            checkResponse(response, err)
        }
        // The length is read after the download, so it reports the bytes written to disk.
        return "OK: downloaded ${target.name} (${target.length()} bytes) to the session folder"
    }

    /** Escapes backslashes and single quotes for a Drive query string literal. */
    private fun escapeQuery(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'")
}
