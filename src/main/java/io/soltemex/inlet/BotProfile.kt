/*
 * Holds a bot's settings as one serializable record; each field has a default, so input missing a
 * key decodes to it, e.g. maxTurns 20.
 */
package io.soltemex.inlet

import kotlinx.serialization.Serializable

/**
 * A default applies only when the key is absent, so an explicit empty allowedMethods list stays
 * empty rather than becoming GET.
 */
@Serializable
data class BotProfile(
    val level: String = "REPLAY",
    val allowedPlugins: List<String> = emptyList(),
    val blockedActions: List<String> = emptyList(),
    val maxTurns: Int = 20,
    val sessionTimeoutMinutes: Int = 30,
    val systemPrompt: String? = null,
    val permissionLevel: String = "VIEWER",
    val allowedDomains: List<String> = emptyList(),
    val allowedMethods: List<String> = listOf("GET")
)
