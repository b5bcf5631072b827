package io.soltemex.governor

/**
 * One option in an MCP connect offer.
 *
 * @property kind        Branch discriminator for the option.
 * @property name        User-facing label.
 * @property description Optional 1-line description for the picker.
 * @property serverId    Identifier of an already known server, if any.
 * @property entryId     Registry or catalog entry identifier, if any.
 * @property remoteUrl   Remote URL of the server, if any.
 * @property authHint    Credential reference, if any. Null means no auth.
 * @property transport   Transport to use, "remote" by default.
 * @property note        Optional risk note.
 */
data class McpConnectOption(
    val kind: String,
    val name: String,
    val description: String? = null,
    val serverId: String? = null,
    val entryId: String? = null,
    val remoteUrl: String? = null,
    val authHint: String? = null,
    val transport: String = "remote",
    val note: String? = null
)
