/*
 * Filters the keyed and named clusters down to entries that match a configured server. It packs
 * them with chart data, server summaries and sorted file paths into an AuthChallengeException.
 * From that it builds the FIX_RESPONSES prompt and sends one COMPLETE request through the
 * session's provider.
 */
package io.soltemex.governor

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.LlmResponse
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the cluster-aware FIX_RESPONSES prompt, restricted to the referenced
 * servers, and sends it to the LLM provider of the current session.
 */
private class ClusterFixLlmCall(private val config: ClientConfig, private val clusters: AuthChallengeException,
                                private val files: () -> List<FileIndex.Entry>, private val goal: String,
                                private val context: String, private val attempt: Int,
                                private val governor: ConversationalGovernor, private val session: ChatSession) {
    suspend fun runSuspend(scope: CoroutineScope): LlmResponse {
        val charts = config.charts
        val chartData = ChartExtractor.extract(charts)
        val servers = config.servers
        // A keyed entry is kept when its key equals a server name or contains that server's
        // non-null alias; for example, key "db-eu-1" matches alias "eu-1".
        val keyed = clusters.keyed.filter { (key, _) ->
            servers.any<ServerRecord> { r ->
            r.name == key || (r.alias?.let { alias -> key.contains(alias) } ?: false)
        } }
        // Named entries need an exact server-name match, and aliases are not consulted.
        val named = clusters.named.filter { (key, _) -> servers.any<ServerRecord> { r -> r.name == key } }
        val summary = servers.joinToString("\n", transform = ClusterSummaryExtractor)
        val authChallenge = AuthChallengeException(charts, chartData, servers, keyed, named, summary)
        // Sorting gives the prompt a stable order of paths.
        val fileNames = files().map { it.path }.sorted()
        // The prompt gets the next attempt number, so attempt 0 is sent as 1.
        val prompt = GovernorPrompt.FIX_RESPONSES.build(
                authChallenge, fileNames, goal, context, attempt + 1)
        val provider = governor.llmProviderFor(session)
        val request = LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = prompt,
                model = governor.resolveModel(governor.defaultModel(),
                        governor.llmProviderFor(session)),
                maxTokens = 16384,
                timeoutMs = 3_600_000L, // 1h
        )
        return provider.call(request)
    }
}
