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
    /** The pipeline's run builds a slide deck (the presentation output format). */
    val aiaSlide: Boolean? = null,
) {
    /** The slots that hold a value. */
    val filledSlots: List<String>
        get() = listOfNotNull(
            "intent".takeIf { intent != null },
            "taskType".takeIf { taskType != null },
            "domain".takeIf { domain != null },
            "techStack".takeIf { !techStack.isNullOrEmpty() },
            "targetPath".takeIf { targetPath != null },
            "content".takeIf { content != null },
            "scale".takeIf { scale != null },
            "dbUrl".takeIf { dbUrl != null },
            "constraints".takeIf { !constraints.isNullOrEmpty() },
            "projectName".takeIf { projectName != null },
            "packageName".takeIf { packageName != null },
        )

    /** The slots the task type needs before it can run. */
    val requiredSlots: List<String>
        get() = when (taskType) {
            null -> listOf("intent", "taskType")
            TaskType.CONVERSATION -> listOf("intent")
            TaskType.EXECUTE -> listOf("intent")
            TaskType.PROJECT_INIT -> listOf("intent", "techStack", "projectName")
            TaskType.WORKFLOW_INIT -> listOf("intent", "domain")
            TaskType.DOCUMENT_AUTHOR -> listOf("intent", "content")
        }

    /** Every required slot is filled. */
    val isComplete: Boolean get() = filledSlots.containsAll(requiredSlots)

    /** The task changes something outside the conversation: a database, or files at a given path. */
    val isRisky: Boolean get() = taskType == TaskType.EXECUTE && (dbUrl != null || targetPath != null)

    companion object {
        /** A spec with nothing understood yet. */
        fun empty(): DraftSpec = DraftSpec()
    }
}
