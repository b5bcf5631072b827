package io.soltemex.inlet

import kotlinx.serialization.Serializable

/**
 * E-mail channel configuration.
 */
@Serializable
data class EmailChannelConfig(
    val imapHost: String,
    val imapPort: Int = 993,
    val imapUser: String,
    val imapPassword: String,
    val useSSL: Boolean = true,
    val folder: String = "INBOX",
    val pollIntervalMs: Long = 30_000L,
    val allowedFromAddresses: List<String> = emptyList(),
    val markAsRead: Boolean = true,
    val smtpHost: String? = null,
    val smtpPort: Int = 587,
    val smtpFromAddress: String? = null
)
