package io.soltemex.governor

import io.soltemex.execution.impl.LlmResponse
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Starts one [FixResponsesChild] per config in parallel and awaits all of their responses.
 */
internal suspend fun CoroutineScope.invokeOnScope(
    configs: List<ClientConfig>,
    ex: AuthChallengeException?,
    ds: Ref.ObjectRef<List<FixPlan.Item>>,
    q: String,
    a: String,
    ticket: Int,
    governor: ConversationalGovernor,
    client: ChatSession
): List<LlmResponse> =
    configs.map { async { FixResponsesChild(it, ex, ds, q, a, ticket, governor, client).runSuspend(this) } }.awaitAll()
