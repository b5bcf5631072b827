/*
 * Picks wiki topics for a user message by asking the session's chat provider, then returns those
 * topics' fetched content. The prompt joins a template section with recent turns, data file names,
 * the detected language and the message. Response lines are cleaned, NONE lines dropped and LIST
 * segments stripped, and whether any LIST segment appeared is recorded per session. At most three
 * topics are kept. A missing provider, a blank template or a failed topic call returns an empty
 * string. On turns without an inlet channel type, a distillation of the fetched text starts on the
 * IO dispatcher and replaces any pending one for the session.
 */
package io.soltemex.governor

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Labels the speaker and flattens the content to at most 200 characters on one line, so each past
 * turn takes a single prompt line.
 */
private fun formatMessage(message: ConversationMessage): String {
    val isUser = message.role === MessageRole.USER
    return (if (isUser) "User" else "Assistant") + ": " + message.content.take(200).replace("\n", " ")
}

/**
 * True for a segment like `- *LIST*`, since quotes, asterisks, dashes and spaces are trimmed
 * before the case-insensitive match.
 */
private fun isListTag(line: String): Boolean {
    return line.trim().trim('"', '\'', '*', '-', ' ').equals("LIST", ignoreCase = true)
}

/**
 * [ConversationalGovernor.startWikiHint] 의 백그라운드 work 본체.
 * LLM 으로 위키 토픽을 고르고 (LLM_WIKI_TOPICS) 그 토픽들의 내용을 가져와 돌려준다.
 */
internal suspend fun CoroutineScope.runSuspend(
    governor: ConversationalGovernor,
    session: ChatSession,
    userMessage: String
): String {
    val createChatProvider = governor.chatProviderFor(session) ?: return ""
    val template = GovernorPrompt.loadSection("cmd-agent-sections", "LLM_WIKI_TOPICS")
    if (template.isBlank()) {
        return ""
    }

    // Takes up to four recent messages, drops any whose text equals the current message, and keeps
    // the last three.
    val these =
        session.recentMessages(4)
            .filter { message -> message.content != userMessage }
            .takeLast(3)
            .joinToString("\n") { message -> formatMessage(message) }

    val answer = try {
        val useThese = if (these.isBlank()) {
            ""
        } else {
            "" + "Recent conversation:\n" + these + "\n\n"
        }

        val dataFiles = EvidenceLog.extractFilePaths(session, 6)
            .map { path -> path.substringAfterLast('/') }
            .takeIf { list -> list.isNotEmpty() }
            ?.let { list -> ("" + "Data files this conversation works on: " + list.joinToString(", ") + "\n\n") }
            ?: ""

        val languageCode = governor.detectLanguage(userMessage, session) ?: "en"
        createChatProvider.call(
            LlmRequest(
                LlmAction.COMPLETE,
                template + "\n\n" + useThese + dataFiles + "User's language code: " + languageCode + "\nUser message: \"" + userMessage.take(500) + "\"\n\nAnswer:",
                governor.modelFor(session),
                90,
                mapOf("temperature" to "0"),
                callSite = "WIKI_TOPICS"
            )
        ).content.trim()
    } catch (e: Exception) {
        println("[WIKI-HINT] topic pick failed: ${e.message}")
        return ""
    }

    // For example, `"- Foo"` becomes Foo; empty lines and NONE lines are discarded.
    val responseContent =
        answer.lines()
            .map { line -> line.trim().trim('"', '\'', '*', '-', ' ') }
            .filter { line -> line.isNotEmpty() && !line.equals("NONE", ignoreCase = true) }

    val hasAnyListTag =
        responseContent.any { line ->
            line.split("||").any { segment -> isListTag(segment) }
        }

    // Lines are split on "||" and LIST segments removed, so "Foo || LIST" becomes "Foo", while a
    // line holding only LIST becomes empty and is dropped.
    val mappedLines =
        responseContent
            .map { line ->
                line.split("||").filter { segment -> !isListTag(segment) }
                    .joinToString("||")
                    .trim()
                    .trimEnd('|')
                    .trim()
            }
            .filter { line -> line.isNotEmpty() }

    // LIST 태그가 있으면 이 세션의 사용자 메시지를 기록하고, 없으면 지운다.
    if (hasAnyListTag) {
        governor.listTagMessages().put(session.id(), userMessage)
    } else {
        governor.listTagMessages().remove(session.id())
    }

    // Only the first three cleaned lines are fetched.
    val topics = mappedLines.take(3)
    if (topics.isEmpty()) {
        println("[WIKI-HINT] no topic picked")
        return ""
    }

    // A fetch failure leaves the content empty, but the distill step below still runs and the
    // empty string is returned.
    val combined = try {
        WikiFetcher.fetchCombined(topics)
    } catch (e: Exception) {
        println("[WIKI-HINT] fetch failed: ${e.message}")
        ""
    }
    println("[WIKI-HINT] topics=$topics chars=${combined.length}")

    // inletChannelType 이 없는 턴에서만 — 가져온 위키 내용으로 증류 작업을 비동기로 시작하고,
    // 같은 세션에 걸려 있던 이전 작업은 취소한다.
    if (session.context().attributes()["inletChannelType"] == null) {
        // put returns the earlier pair for this session, and its job is cancelled only after the
        // new one is stored, so only the newest distill remains registered.
        val previousPending =
            governor.pendingWikiDistills().put(
                session.id(),
                userMessage to CoroutineScope(Dispatchers.IO).async {
                    governor.distillWikiHint(session, userMessage, combined)
                }
            )
        previousPending?.second?.cancel()
    }

    return combined
}
