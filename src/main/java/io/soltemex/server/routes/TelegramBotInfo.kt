/*
 * Serializable record of an optional username, id and full name.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so any may be absent when decoding.
 */
@Serializable
data class TelegramBotInfo(
    val username: String? = null,
    val id: String? = null,
    val fullName: String? = null
)
