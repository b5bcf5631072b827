/*
 * Turns a governor ConnectionPromptSource into a ConnectionPromptDto, copying the title, texts,
 * url, hint and options field by field without changing any value.
 */
package io.soltemex.server.dto.session

import io.soltemex.governor.ConnectionPromptSource

fun toConnectionPrompt(source: ConnectionPromptSource): ConnectionPromptDto {
    // Each option becomes an McpConnectOptionDto in source order, and an empty source list maps to
    // an empty list.
    val options = source.options.map { opt ->
        McpConnectOptionDto(
            kind = opt.kind,
            name = opt.name,
            description = opt.description,
            serverId = opt.serverId,
            entryId = opt.entryId,
            remoteUrl = opt.remoteUrl,
            authHint = opt.authHint,
            transport = opt.transport,
            note = opt.note,
        )
    }
    return ConnectionPromptDto(
        title = source.title,
        subtitle = source.subtitle,
        message = source.message,
        url = source.url,
        hint = source.hint,
        options = options,
    )
}
