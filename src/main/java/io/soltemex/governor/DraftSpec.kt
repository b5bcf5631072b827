package io.soltemex.governor

import io.soltemex.governor.aia.SourceRef
import kotlinx.serialization.Serializable

/**
 * DraftSpec — what the governor has understood of the user's current request so far.
 *
 * Filled turn by turn from the decision model's updates ([ConversationSession.applyUpdates]);
 * every field stays null until something sets it. The `aia*` fields carry the document pipeline's
 * state between turns and are stored with the session.
 */
@Serializable
data class DraftSpec(
    val intent: String? = null,
    val taskType: TaskType? = null,
    val domain: String? = null,
    val techStack: List<String>? = null,
    val targetPath: String? = null,
    val content: String? = null,
    val scale: String? = null,
    val dbUrl: String? = null,
    val dbUsername: String? = null,
    val dbPassword: String? = null,
    val constraints: List<String>? = null,
    val projectName: String? = null,
    val packageName: String? = null,
    val poolSourced: Boolean? = null,
    val imageRequested: Boolean? = null,
    val documentTone: String? = null,
    /** Slot names the user has confirmed, with the confirmed values. */
    val confirmedSlots: Map<String, String>? = null,
    val aiaPhase: AiaPhase? = null,
    val aiaGeneratedChunks: List<String>? = null,
    val aiaSourceRefs: List<SourceRef>? = null,
    val aiaCoverageBoundary: String? = null,
) {
    companion object {
        /** A spec with nothing understood yet. */
        fun empty(): DraftSpec = DraftSpec()
    }
}
