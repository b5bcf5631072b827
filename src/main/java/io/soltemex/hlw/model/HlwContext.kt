package io.soltemex.hlw.model

import io.soltemex.governor.ServiceProfile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonElement

/**
 * Run state of one workflow execution: the variables the nodes read and write (concurrent, since
 * layers run in parallel), the workflow's intent, the service profiles by domain, optional
 * knowledge text for the prompts and, inside a Repeat body, the current iteration.
 */
data class HlwContext(
    val variables: MutableMap<String, JsonElement> = ConcurrentHashMap(),
    val workflowIntent: String? = null,
    val serviceProfiles: Map<String, ServiceProfile> = emptyMap(),
    val knowledgeContext: String? = null,
    val iteration: HlwIteration? = null,
)

/** The current Repeat iteration: its 0-based [index], the item count and the item as JSON text. */
data class HlwIteration(
    val index: Int,
    val total: Int,
    val item: String,
)
