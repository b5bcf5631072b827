/*
 * Handles one chat turn for a session and hands the prepared request to ChatResumeJobs.streamChat.
 * Before reading the body, it checks that the caller owns the session, that the session exists,
 * and that the daily request quota allows the call. Attachments are split in two: images and PDFs
 * go to the model as LlmImage bytes, and other files are text-extracted. Inline "--- File: name
 * ---" blocks in the message are also pulled out. Extracted documents are ingested into the
 * session's SessionDocumentStore, and a short listing of them is prepended to the user's question.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.execution.impl.LlmImage
import io.soltemex.governor.SessionDocumentStore
import io.soltemex.server.config.DesktopGuard2
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.session.ChatRequest
import io.soltemex.server.dto.session.ImageData
import io.soltemex.server.quota.QuotaChecker
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.schedule.TelemetryReporter
import io.soltemex.util.FileTextExtractor
import java.io.File
import java.util.Base64
import kotlin.ranges.coerceIn
import kotlin.reflect.typeOf

internal suspend fun invokeChat(context: PipelineContext<Unit, ApplicationCall>) {
    val call = context.context
    // The `!!` assumes this handler runs behind authentication that installs a UserPrincipal;
    // without one this throws instead of answering 401.
    val principal = call.authentication.principal<UserPrincipal>()!!
    val sessionId = call.parameters["id"]
        ?: throw IllegalArgumentException("Session ID required")

    // Verify ownership
    if (!ServiceRegistry.sessionManager.isOwner(principal.userId, sessionId)) {
        // The status is set before respond, and the early return keeps the chat from running for a
        // non-owner.
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ApiResponse.failure<Unit>(ApiError(code = "FORBIDDEN", message = "Not session owner")))
        return
    }

    // Verify session exists
    ServiceRegistry.sessionManager.getSession(sessionId)
        ?: throw NoSuchElementException("Session not found: $sessionId")

    // Check daily request quota
    val acceptLang = call.request.headers["Accept-Language"]
    // This header only localizes the quota message; the document labels below use request.locale
    // from the body instead.
    val headerIsKo = acceptLang?.startsWith("ko") == true
    val quotaResult = QuotaChecker.checkDailyRequestLimit(
        userId = principal.userId,
        projectId = principal.projectId,
        store = ServiceRegistry.platformRepository(),
        audit = ServiceRegistry.auditStore(),
        korean = headerIsKo,
    )
    // The checker's own message wins, and the fixed text is only a fallback when it returns none.
    if (!quotaResult.allowed) {
        val msg = quotaResult.message
            ?: if (headerIsKo) "일일 요청 한도 초과" else "Daily request limit exceeded"
        call.response.status(HttpStatusCode.TooManyRequests)
        call.respond(ApiResponse.failure<Unit>(ApiError(code = "RATE_LIMIT_EXCEEDED", message = msg)))
        return
    }

    // Any read failure, including a null body turned into CannotTransformContentToTypeException,
    // is rethrown as IllegalArgumentException with the cause's message.
    val request = try {
        call.receiveNullable<ChatRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<ChatRequest>())
    } catch (e: Exception) {
        throw IllegalArgumentException("Invalid chat request: ${e.message}")
    }

    // Separate images from document fragments
    val imageData = request.images ?: emptyList()
    // Images and PDFs travel as binary to the model, and everything else must be turned into text,
    // so "text/plain" lands in documentItems.
    val (imageItems, documentItems) = imageData.partition {
        it.mimeType.startsWith("image/") || it.mimeType == "application/pdf"
    }

    // Malformed base64 makes the decoder throw, and that is not caught here, so the whole request
    // fails.
    val images = imageItems.map { img ->
        LlmImage(
            data = Base64.getDecoder().decode(img.base64),
            mimeType = img.mimeType,
            fileName = img.fileName
        )
    }

    // Extract text from document fragments
    val documentTexts = mutableListOf<Pair<String, String>>()
    for ((i, doc) in documentItems.withIndex()) {
        val bytes = Base64.getDecoder().decode(doc.base64)
        // A missing name is built from the position, so the third document becomes "attachment-3."
        // plus the extension mapped from its MIME type.
        val fileName = doc.fileName ?: "attachment-${i + 1}.${AiSessionRoutes.toFileExtension(doc.mimeType)}"
        // A failed extraction still yields an entry holding an error marker, so the file is listed
        // and stored rather than dropped.
        val text = try {
            FileTextExtractor.extract(bytes, fileName)
        } catch (e: Exception) {
            "[추출 실패: ${e.message}]"
        }
        documentTexts.add(fileName to text)
    }

    // 프론트엔드 인라인 문서 파싱: "--- File: name ---\ncontent" 패턴 감지
    val inlinePattern = Regex("""\n*--- File: (.+?) ---\n""")
    // For "Q\n--- File: a.txt ---\nhello", the match starts at index 1, fname is "a.txt", the
    // content is "hello" and cleanMessage becomes "Q".
    val matches = inlinePattern.findAll(request.message).toList()
    val cleanMessage = if (matches.isNotEmpty()) {
        for ((i, match) in matches.withIndex()) {
            val fname = match.groupValues[1].trim()
            // range.last is inclusive, so +1 is the first character after the header's newline.
            val contentStart = match.range.last + 1
            // Each block runs until the next header starts, and the last block runs to the end of
            // the message.
            val contentEnd = if (i + 1 < matches.size) matches[i + 1].range.first else request.message.length
            var fileContent = request.message.substring(contentStart, contentEnd).trim()

            // [Local file: path] → 파일을 서버가 직접 읽음 (데스크톱 모드)
            val localMatch = Regex("""^\[Local file: (.+)]$""").find(fileContent)
            val filePath = localMatch?.groupValues?.get(1)?.trim()
            // The marker must be the whole trimmed block. If the path is not a regular file, the
            // block keeps the marker text as its content.
            if (filePath != null && DesktopGuard2.isDesktopMode()) {
                val file = File(filePath)
                if (file.isFile) {
                    val extracted = try {
                        FileTextExtractor.extract(file)
                    } catch (e: Exception) {
                        "[추출 실패: ${e.message}]"
                    }
                    // 원본 경로를 문서에 붙여줌.
                    // 본문이 MAX_INLINE_CHARS를 넘으면 앞부분만 남기고 잘렸음을 표시한다.
                    val MAX_INLINE_CHARS = 50_000
                    // A 60,000-character extraction keeps its first 50,000 characters and notes
                    // "(truncated, 60000 chars total)".
                    fileContent = (if (extracted.length > MAX_INLINE_CHARS) {
                        extracted.take(MAX_INLINE_CHARS) + "\n\n... (truncated, ${extracted.length} chars total)"
                    } else {
                        extracted
                    }) + "\n\n[Original file path: $filePath]\n" +
                        "[Read the file from this path. Save anything you make (charts, cleaned files, reports) in the working folder with a plain file name and no folder (e.g. chart.png) — save next to the original only if the user asks.]"
                    println("[SESSION-DOC] 끌어다 놓은 파일 읽음: '$fname' (${extracted.length}자)")
                }
            } else {
                // [Original file path:...] 메타 제거
                val metaIdx = fileContent.lastIndexOf("[Original file path:")
                // lastIndexOf cuts at the final metadata marker and drops everything after it.
                if (metaIdx >= 0) {
                    fileContent = fileContent.substring(0, metaIdx).trim()
                }
            }

            // Blocks that are empty after trimming are neither stored nor listed.
            if (fileContent.isNotEmpty()) {
                documentTexts.add(fname to fileContent)
                println("[SESSION-DOC] 프론트엔드 삽입 문서 감지: '$fname' (${fileContent.length}자)")
            }
        }
        // Strip inline file blocks from message — only user's question remains
        request.message.substring(0, matches.first().range.first).trim()
    } else {
        request.message
    }

    // Persist documents to session
    if (documentTexts.isNotEmpty()) {
        // The session is looked up again, and if it is gone by now the documents are not stored,
        // though they are still listed in the message.
        val session = ServiceRegistry.sessionManager.getSession(sessionId)
        if (session != null) {
            // The store is created lazily and attached to the session, so later turns reuse it.
            val documents = session.documents ?: SessionDocumentStore().also { session.documents = it }
            for ((fname, text) in documentTexts) {
                documents.ingest(text, fname)
            }
        }
    }

    // Build context with document info for the current message
    val isKo = request.locale?.startsWith("ko") == true
    val isJa = request.locale?.startsWith("ja") == true
    // Only names and character counts go into the message, while the document text itself lives in
    // the session store.
    val documentContext = if (documentTexts.isNotEmpty()) {
        buildString {
            val label = when {
                isKo -> "\uD83D\uDCCE 첨부 문서 ${documentTexts.size}건:"
                isJa -> "\uD83D\uDCCE 添付文書 ${documentTexts.size}件:"
                else -> "\uD83D\uDCCE ${documentTexts.size} attached document(s):"
            }
            appendLine(label)
            for ((fname, text) in documentTexts) {
                val charsLabel = when {
                    isKo -> "- $fname (${text.length}자)"
                    isJa -> "- $fname (${text.length}文字)"
                    else -> "- $fname (${text.length} chars)"
                }
                appendLine(charsLabel)
            }
        }
    } else ""

    val fullMessage = if (documentContext.isNotEmpty()) {
        "$documentContext\n$cleanMessage"
    } else {
        cleanMessage
    }

    val sessionRequest = request.copy(message = fullMessage)
    // maxContinue is clamped, so 0 becomes 1 and 50 becomes 20.
    val maxContinue = sessionRequest.maxContinue.coerceIn(1, 20)

    // Telemetry: report chat message event
    TelemetryReporter.enqueueEvent("chat_message", mapOf(
        "sessionId" to sessionId, "hasAttachments" to documentTexts.isNotEmpty(), "hasImages" to images.isNotEmpty()))

    // Images are passed separately because fullMessage carries only text.
    ChatResumeJobs.streamChat(call, sessionId, principal, sessionRequest, images, maxContinue)
}
