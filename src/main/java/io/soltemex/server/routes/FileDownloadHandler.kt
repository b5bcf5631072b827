/*
 * Serves a single file from a session's sandbox as an HTTP download, or converts an HTML file on
 * request into DOCX, PPTX, PDF or Markdown first. The handler runs a fixed sequence of checks:
 * path present, token present and verifiable, session ownership unless the caller is an admin
 * outside Desktop mode, and a sandbox home that can be found or created. It then resolves the
 * requested path through one of three branches: a Desktop local absolute path, an absolute path
 * inside the sandbox, or a path relative to the session or home. Each failure responds with an
 * ApiResponse error and returns, so later steps may assume every earlier check passed.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FileDownloadHandler {
    /**
     * The `id` path parameter is required: if it is missing, the `!!` throws NullPointerException
     * before any response is sent. Every error branch sets the status, sends a body and returns,
     * so exactly one response is written per call.
     */
    suspend fun PipelineContext<Unit, ApplicationCall>.createAndInvoke(
        call: ApplicationCall
    ) {
        val sessionId = call.parameters["id"]!!
        val filePath = call.request.queryParameters["path"]
        val tokenParam = call.request.queryParameters["token"]
        val authHeader = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
        // A `token` query parameter wins over the header. A header without the "Bearer " prefix is
        // used whole as the token.
        val token = tokenParam ?: authHeader

        // This check runs before the token check, so a request with neither gets 400, not 401.
        if (filePath.isNullOrBlank()) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiResponse.failure<Unit>(ApiError("MISSING_PATH", "Query parameter 'path' is required")))
            return
        }

        if (token.isNullOrBlank()) {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ApiResponse.failure<Unit>(ApiError("MISSING_TOKEN", "Token required (?token= or Authorization: Bearer)")))
            return
        }

        // Any verification failure, such as a bad signature, expiry or a malformed token, becomes
        // null and falls into the 401 branch below.
        val userId = try {
            JwtConfig.verifier().verify(token).getClaim("userId").asString()
        } catch (e: Exception) { null }
        if (userId.isNullOrBlank()) {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ApiResponse.failure<Unit>(ApiError("INVALID_TOKEN", "Token invalid or expired")))
            return
        }

        val isDesktop = io.soltemex.server.config.isDesktop()
        // Roles come from a second verification of the same token. Any exception or a missing
        // claim yields an empty list, which means non-admin.
        val roles = try { JwtConfig.verifier().verify(token).getClaim("roles").asList(String::class.java) ?: emptyList() } catch (_: Exception) { emptyList() }
        val isAdminAccess = roles.contains("admin") && !isDesktop  // Desktop: admin도 소유 체크 적용

        // Admin access skips the ownership lookup entirely. Everyone else must pass canAccess for
        // this user and session.
        if (!isAdminAccess && !ServiceRegistry.instance.sessionAccess().canAccess(userId, sessionId)) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ApiResponse.failure<Unit>(ApiError("FORBIDDEN", "Not session owner")))
            return
        }

        // A null result ends with 404. From here on, userHome is non-null.
        val userHome = SandboxRoutes.findOrCreateUserHome(userId, sessionId)
        if (userHome == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ApiResponse.failure<Unit>(ApiError("SANDBOX_NOT_FOUND", "No sandbox for this session")))
            return
        }

        // Only one leading slash is removed, and only the relative branch uses cleanPath. For
        // example, "/a/b.txt" becomes "a/b.txt".
        val cleanPath = filePath.trim().removePrefix("/")

        // Desktop에서 허용할 파일 확장자 (이미지, 문서, 미디어 등 — 보안 위험 파일 차단)
        val safeExtensions = setOf(
            "png", "jpg", "jpeg", "gif", "webp", "svg", "bmp", "ico", "tiff", "avif",
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx",
            "txt", "csv", "html", "htm", "md", "rtf",
            "mp4", "mp3", "wav", "webm"
        )

        val sandboxRoot = ServiceRegistry.instance.sandboxManager().root().toAbsolutePath().normalize()
        // Matches drive-letter paths by shape alone. "C:/x" and "D:\\y" match, while "C:" (too
        // short) and "C:x" do not.
        val isWindowsAbsolute = filePath.length >= 3 && filePath[1] == ':' && (filePath[2] == '/' || filePath[2] == '\\')
        // This is true only in Desktop mode on a non-Windows OS, for a path starting with "/"
        // whose normalized form lies outside the sandbox root.
        val isAbsoluteOutsideSandbox = isDesktop && !System.getProperty("os.name").lowercase().contains("windows")
            && filePath.startsWith("/") && !Path.of(filePath).toAbsolutePath().normalize().startsWith(sandboxRoot)

        // The first branch serves Desktop local files restricted by extension. The second accepts
        // absolute paths inside the allowed base. The third resolves relative paths against the
        // session directory, then the user home.
        val file: Path = if (isDesktop && (isWindowsAbsolute || isAbsoluteOutsideSandbox)) {
            // Desktop 로컬 파일: 허용된 확장자만 제공
            val absPath = Path.of(filePath).toAbsolutePath().normalize()
            // The extension is the text after the last dot, lowercased. A name without a dot gives
            // "", which is not in safeExtensions and is refused with 403.
            val ext = absPath.fileName?.toString()?.substringAfterLast('.', "")?.lowercase() ?: ""
            if (ext !in safeExtensions) {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiResponse.failure<Unit>(ApiError("DISALLOWED_TYPE", "File type not allowed for local file serving")))
                return
            }
            absPath
        } else if (filePath.startsWith("/")) {
            // Linux absolute path inside the caller's sandbox home (admin: sandbox root) — validate
            val resolved = Path.of(filePath).toAbsolutePath().normalize()
            // Admins may reach anything under the sandbox root. Others are confined to their own
            // home. Path.startsWith compares whole name components, so "/home/ab" does not start
            // with "/home/a".
            val allowedBase = if (isAdminAccess) sandboxRoot else userHome.path.toAbsolutePath().normalize()
            if (!resolved.startsWith(allowedBase)) {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiResponse.failure<Unit>(ApiError("PATH_ESCAPE", "Path outside sandbox root")))
                return
            }
            resolved
        } else {
            // 상대 경로: sessions/{sessionId}/... 우선, 없으면 userHome 직접
            val sessionHome = userHome.path.resolve("sessions").resolve(sessionId)
            // Normalizing before the startsWith check catches "..". For example, cleanPath
            // "../../x" resolves above sessionHome and fails the check.
            val sessionFile = sessionHome.resolve(cleanPath).normalize()
            val directFile = userHome.path.resolve(cleanPath).normalize()
            // The session copy is tried first. If both candidates are missing or escape their
            // base, the result is 403, not 404.
            if (sessionFile.startsWith(sessionHome) && java.nio.file.Files.exists(sessionFile)) sessionFile
            else if (directFile.startsWith(userHome.path) && java.nio.file.Files.exists(directFile)) directFile
            else {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ApiResponse.failure<Unit>(ApiError("PATH_ESCAPE", "Path outside sandbox or not found")))
                return
            }
        }

        // Directories resolved by any branch are rejected here as 404, as are Desktop local paths
        // that do not exist.
        if (!Files.exists(file) || !Files.isRegularFile(file)) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ApiResponse.failure<Unit>(ApiError("FILE_NOT_FOUND", "File not found: $filePath")))
            return
        }

        val ext = file.extension.lowercase()
        // Unknown extensions map to octet-stream. In the shown code, this value is only compared
        // at the cache-header step.
        val contentType = when (ext) {
            "png" -> ContentType.Image.PNG
            "jpg", "jpeg" -> ContentType.Image.JPEG
            "gif" -> ContentType.Image.GIF
            "svg" -> ContentType("image", "svg+xml")
            "pdf" -> ContentType("application", "pdf")
            "txt", "md", "log", "csv" -> ContentType.Text.Plain
            "html", "htm" -> ContentType.Text.Html
            "css" -> ContentType.Text.CSS
            "js" -> ContentType("application", "javascript")
            "json" -> ContentType.Application.Json
            "xml" -> ContentType.Text.Xml
            "zip" -> ContentType("application", "zip")
            "py", "kt", "java", "sh", "yaml", "yml", "toml" -> ContentType.Text.Plain
            else -> ContentType.Application.OctetStream
        }

        // 파일명 인코딩: URLEncoder 사용 (RFC 5987)
        val rawFileName = file.fileName.toString()
        // URLEncoder uses form encoding, so a space becomes "+" and is rewritten to "%20". A
        // literal "+" in the name was already turned into "%2B", so it stays intact: "a b+c.txt"
        // becomes "a%20b%2Bc.txt".
        val encodedFileName = java.net.URLEncoder.encode(rawFileName, "UTF-8").replace("+", "%20")
        // Builds the plain quoted fallback name: every character outside printable ASCII and every
        // double quote becomes "_". For example, "보고서.pdf" becomes "___.pdf".
        val asciiFileName = rawFileName.replace(Regex("[^\\x20-\\x7E]"), "_").replace("\"", "_")

        // Conversions apply only to .html and .htm files. For any other extension, `format` is
        // ignored and the file is sent as is.
        val formatParam = call.request.queryParameters["format"]

        // Theme preset for format conversion
        val themeParam = call.request.queryParameters["theme"] ?: "paper"

        // format=docx → HTML을 네이티브 DOCX로 변환하여 다운로드
        if (formatParam == "docx" && ext in listOf("html", "htm")) {
            // File reads and conversions run on Dispatchers.IO so the request coroutine's thread
            // is not blocked.
            val htmlContent = withContext(Dispatchers.IO) {
                file.readText(Charsets.UTF_8)
            }
            val docxBytes = withContext(Dispatchers.IO) {
                io.soltemex.governor.aia.AiaDocxConverter.convert(htmlContent, themeParam)
            }
            val docxName = file.nameWithoutExtension + ".docx"
            // 사이드카 DOCX 저장
            withContext(Dispatchers.IO) {
                val sidecar = file.resolveSibling(docxName)
                // The sidecar is written only if no file by that name exists. An existing one is
                // never overwritten, although the response always carries freshly converted bytes.
                if (Files.notExists(sidecar)) sidecar.toFile().writeBytes(docxBytes)
            }
            val docxAscii = docxName.replace(Regex("[^\\x20-\\x7E]"), "_").replace("\"", "_")
            val docxEncoded = java.net.URLEncoder.encode(docxName, "UTF-8").replace("+", "%20")
            call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"$docxAscii\"; filename*=UTF-8''$docxEncoded")
            call.respondBytes(docxBytes, ContentType("application", "vnd.openxmlformats-officedocument.wordprocessingml.document"))
            return
        }

        // format=pptx / format=pptx0 → HTML을 PPTX로 변환
        if ((formatParam == "pptx" || formatParam == "pptx0") && ext in listOf("html", "htm")) {
            val pptxBytes: ByteArray
            if (formatParam == "pptx0") {
                // `pptx0` skips conversion and sends the HTML file's own bytes under a .pptx name
                // and PPTX content type.
                pptxBytes = withContext(Dispatchers.IO) { file.toFile().readBytes() }
            } else {
                val htmlPptx = withContext(Dispatchers.IO) { file.readText(Charsets.UTF_8) }
                pptxBytes = withContext(Dispatchers.IO) { io.soltemex.governor.aia.AiaPptxConverter.convert(htmlPptx, themeParam) }
            }
            val pptxName = file.nameWithoutExtension + ".pptx"
            withContext(Dispatchers.IO) {
                val sidecar = file.resolveSibling(pptxName)
                // This uses the same write-once sidecar rule as the DOCX branch.
                if (Files.notExists(sidecar)) sidecar.toFile().writeBytes(pptxBytes)
            }
            val pptxAscii = pptxName.replace(Regex("[^\\x20-\\x7E]"), "_").replace("\"", "_")
            val pptxEncoded = java.net.URLEncoder.encode(pptxName, "UTF-8").replace("+", "%20")
            call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"$pptxAscii\"; filename*=UTF-8''$pptxEncoded")
            call.respondBytes(pptxBytes, ContentType("application", "vnd.openxmlformats-officedocument.presentationml.presentation"))
            return
        }

        // format=pdf → HTML을 PDF로 변환하여 다운로드
        if (formatParam == "pdf" && ext in listOf("html", "htm")) {
            val htmlContent = withContext(Dispatchers.IO) {
                file.readText(Charsets.UTF_8)
            }
            // HTML에 슬라이드가 있으면 presentation 모드로 변환
            val isPresentationHtml = htmlContent.contains("class=\"slide ") ||
                htmlContent.contains("class=\"slide\"") ||
                htmlContent.contains("class='slide ") ||
                htmlContent.contains("class='slide'") ||
                htmlContent.contains("data-format=\"presentation\"")
            // Any of the slide class markers or data-format="presentation" selects convertSlides.
            // Otherwise the document converter runs with the same theme.
            val pdfBytes = withContext(Dispatchers.IO) {
                if (isPresentationHtml) io.soltemex.governor.aia.AiaHtmlPdfConverter.convertSlides(htmlContent, themeParam)
                else io.soltemex.governor.aia.AiaHtmlPdfConverter.convert(htmlContent, themeParam)
            }
            val pdfName = file.nameWithoutExtension + ".pdf"
            // 사이드카 PDF 저장
            withContext(Dispatchers.IO) {
                val sidecar = file.resolveSibling(pdfName)
                if (Files.notExists(sidecar)) sidecar.toFile().writeBytes(pdfBytes)
            }
            val pdfAscii = pdfName.replace(Regex("[^\\x20-\\x7E]"), "_").replace("\"", "_")
            val pdfEncoded = java.net.URLEncoder.encode(pdfName, "UTF-8").replace("+", "%20")
            call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"$pdfAscii\"; filename*=UTF-8''$pdfEncoded")
            call.respondBytes(pdfBytes, ContentType("application", "pdf"))
            return
        }

        // format=md → HTML을 Markdown으로 변환하여 다운로드
        if (formatParam == "md" && ext in listOf("html", "htm")) {
            val htmlContent = withContext(Dispatchers.IO) {
                file.readText(Charsets.UTF_8)
            }
            // No sidecar is written for Markdown, and the text is sent as UTF-8 plain text.
            val mdContent = io.soltemex.governor.aia.HtmlToMarkdown.toMarkdown(htmlContent)
            val mdName = file.nameWithoutExtension + ".md"
            val mdEncoded = java.net.URLEncoder.encode(mdName, "UTF-8").replace("+", "%20")
            val mdAscii = mdName.replace(Regex("[^\\x20-\\x7E]"), "_").replace("\"", "_")
            call.response.header(HttpHeaders.ContentDisposition, "attachment; filename=\"$mdAscii\"; filename*=UTF-8''$mdEncoded")
            call.respondText(mdContent, ContentType.Text.Plain.withCharset(Charsets.UTF_8))
            return
        }

        // inline 파라미터가 있으면 인라인 표시, 없으면 다운로드
        val inline = call.request.queryParameters["inline"] != null
        // Only the presence of `inline` matters, so "?inline=false" still displays inline.
        val disposition = if (inline) "inline" else "attachment"
        call.response.header(HttpHeaders.ContentDisposition,
            "$disposition; filename=\"$asciiFileName\"; filename*=UTF-8''$encodedFileName")

        // HTML 파일은 캐시 방지
        if (contentType == ContentType.Text.Html) {
            // Only HTML gets no-store and no-cache headers. Other types are left to default
            // caching.
            call.response.header(HttpHeaders.CacheControl, "no-store, no-cache, must-revalidate")
            call.response.header(HttpHeaders.Pragma, "no-cache")
        }

        // The plain download sends the file itself, with the Content-Disposition set above.
        call.respondFile(file.toFile())
    }
}
