/*
 * Converts a governor connection prompt into its session DTO, copying each field across unchanged.
 */
package io.soltemex.server.dto.session

import io.soltemex.governor.ConnectionPrompt

/**
 * MCP options are rebuilt one by one in their original order, so an empty list stays empty.
 */
fun ConnectionPrompt.toDto() = ConnectionPromptDto(
    message = message,
    services = services,
    category = category,
    guideUrl = guideUrl,
    settingsDeepLink = settingsDeepLink,
    mcpOptions = mcpOptions.map { o ->
        McpConnectOptionDto(
            kind = o.kind, name = o.name, description = o.description,
            serverId = o.serverId, entryId = o.entryId, remoteUrl = o.remoteUrl,
            authHint = o.authHint, transport = o.transport, note = o.note
        )
    }
)
