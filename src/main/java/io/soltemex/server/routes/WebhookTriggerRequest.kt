/*
 * Webhook body: data becomes the run variables, and source, when given, is added as
 * _webhook_source. Both fields may be omitted.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class WebhookTriggerRequest(
    val data: Map<String, JsonElement> = emptyMap(),
    val source: String? = null,
)
