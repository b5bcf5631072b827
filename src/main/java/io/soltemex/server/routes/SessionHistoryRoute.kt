package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.authentication
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.governor.ConversationMessage
import io.soltemex.governor.ConversationalGovernor
import io.soltemex.governor.MessageRole
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.session.HistoryMessageDto
import io.soltemex.server.dto.session.HistoryResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * Session history route.
 *
 * Returns conversation history with known secrets masked.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.sessionHistory() {
    val principal = call.authentication.principal<UserPrincipal>()!!
    val sessionId = call.parameters["id"] ?: throw IllegalArgumentException("Session ID required")

    // Caller must be allowed to access the session
    if (!ServiceRegistry.sessionManager.isOwner(principal.userId, sessionId)) {
        call.respond(HttpStatusCode.Forbidden, ApiResponse.failure<Unit>(ApiError("FORBIDDEN", "Not session owner")))
        return
    }

    val session = ServiceRegistry.sessionManager.getSession(sessionId)
        ?: throw NoSuchElementException("Session not found: $sessionId")

    // A missing or non-numeric count falls back to 100.
    val count = call.request.queryParameters["count"]?.toIntOrNull() ?: 100
    val persistedStore = ServiceRegistry.persistenceStore
    val loadedMessages = if (persistedStore != null) {
        val persistedMessages = persistedStore.loadSessionMessages(sessionId).map {
            ConversationMessage(
                role = MessageRole.valueOf(it.role),
                content = it.content,
                timestamp = it.timestamp,
                metadata = it.metadata
            )
        }
        // Append live messages newer than the latest persisted one
        val persistedLatestTs = persistedMessages.maxOfOrNull { it.timestamp } ?: 0L
        // Only live messages strictly newer than the newest persisted one are kept, so overlaps
        // are not duplicated; with persisted latest 500 and live messages at 500 and 501, only 501
        // is appended.
        val liveSinceTs = session.recentMessages(count).filter { it.timestamp > persistedLatestTs }
        (persistedMessages + liveSinceTs).takeLast(count)
    } else {
        session.recentMessages(count)
    }

    // Collect known secrets for masking
    // A new set, so values harvested below never enter the governor's secrets.
    val knownSecrets = ServiceRegistry.conversationalGovernor.sensitiveTokens.toMutableSet()

    // Also scan messages for likely secrets (heuristic)
    for (msg in loadedMessages) {
        if (msg.content.lowercase().contains("password") || msg.content.lowercase().contains("token") || msg.content.lowercase().contains("secret")) {
            // Extract potential secrets: words after "password", "token", "secret"
            val regex = Regex("""(?:password|token|secret)\s+(\S+)""", RegexOption.IGNORE_CASE)
            // "password hunter2." yields "hunter2" after trailing punctuation is trimmed; values
            // shorter than 3 characters are ignored.
            regex.findAll(msg.content).forEach { match ->
                val secret = match.groupValues[1].trimEnd('.', ',', '!', '?')
                if (secret.length >= 3) knownSecrets.add(secret)
            }
        }
        // Detect sudo patterns: "echo 'xxx' | sudo"
        val sudoRegex = Regex("""echo\s+'([^']+)'\s*\|\s*sudo""")
        // Runs on every message, not only those containing a keyword.
        sudoRegex.findAll(msg.content).forEach { match ->
            val pw = match.groupValues[1]
            if (pw.length >= 3) knownSecrets.add(pw)
        }
    }

    // Each message is masked with secrets found in any loaded message, not just its own.
    val maskedMessages = loadedMessages.map { msg ->
        HistoryMessageDto(
            role = msg.role.name,
            content = maskSecrets(knownSecrets, msg.content),
            timestamp = msg.timestamp,
            metadata = msg.metadata
        )
    }

    call.respond(ApiResponse.success(HistoryResponse(
        messages = maskedMessages,
        total = session.history.size
    )))
}

/**
 * Mask all known secret values in a string.
 * Delegates the masking of each value to ConversationalGovernor.
 */
private fun maskSecrets(secrets: Set<String>, text: String): String {
    if (secrets.isEmpty()) return text
    var result = text
    for (secret in secrets) {
        // Replacements run in sequence, so each secret is searched in text already masked by
        // earlier ones.
        result = result.replace(secret, ConversationalGovernor.maskSecret(secret))
    }
    return result
}
