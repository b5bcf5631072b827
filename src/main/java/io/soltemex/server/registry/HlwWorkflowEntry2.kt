/*
 * Holds one stored workflow record: the parsed workflow with its raw JSON text, creation time, and
 * optional project, owner and display fields, where visibility defaults to PRIVATE and origin to
 * manual.
 */
package io.soltemex.server.registry

import io.soltemex.hlw.model.HlwWorkflow

data class HlwWorkflowEntry2(
    val id: String,
    val workflow: HlwWorkflow,
    val rawJson: String,
    val createdAt: String,
    val projectId: Long? = null,
    val ownerId: Long? = null,
    val visibility: String = "PRIVATE",
    val origin: String = "manual",
    val note: String? = null,
    val color: String? = null,
    val genesisContext: String? = null
) {
    override fun toString(): String {
        // The printed label is HlwWorkflowEntry without the 2, and the whole rawJson text is
        // included.
        return "HlwWorkflowEntry(id=" + id + ", workflow=" + workflow + ", rawJson=" + rawJson +
            ", createdAt=" + createdAt + ", projectId=" + projectId + ", ownerId=" + ownerId +
            ", visibility=" + visibility + ", origin=" + origin + ", note=" + note +
            ", color=" + color + ", genesisContext=" + genesisContext + ")"
    }
}
