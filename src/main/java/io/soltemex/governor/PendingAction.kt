/*
 * Defines a sealed set of pending-action variants, each an immutable data class, so an exhaustive
 * when over PendingAction must handle every variant once one is added.
 */
package io.soltemex.governor

import io.soltemex.blueprint.Blueprint
import kotlinx.serialization.json.JsonObject

sealed class PendingAction {
    data class ContinueExecution(
        val reasoning: String,
        val knowledgeContext: String? = null
    ) : PendingAction()

    data class NeedsConfirmation(
        val description: String,
        val blueprint: Blueprint
    ) : PendingAction()

    data class LongRunning(
        val routerMessage: String,
        val userMessage: String
    ) : PendingAction()

    data class WorkflowDelete(
        val workflowRef: String
    ) : PendingAction()

    data class WorkflowSchedule(
        val refName: String,
        val cronOrUserMessage: String
    ) : PendingAction()

    /**
     * Only the first five fields are required; the rest default to null, so a caller fills in just
     * the command, mail or plugin details that apply.
     */
    data class HazardConfirm(
        val toolName: String,
        val toolInput: JsonObject,
        val hazardLevel: String,
        val guard: String,
        val reason: String,
        val actionType: String? = null,
        val command: String? = null,
        val mailTo: String? = null,
        val mailSubject: String? = null,
        val mailBody: String? = null,
        val mailAttachment: String? = null,
        val pluginId: String? = null,
        val pluginAction: String? = null,
        val pluginParams: Map<String, String>? = null,
        val operationType: String? = null,
        val estimatedImpact: String? = null
    ) : PendingAction()

    /**
     * Repeats the mail and plugin fields of HazardConfirm, but actionType is required here rather
     * than nullable.
     */
    data class PostCredentialRetry(
        val actionType: String,
        val mailTo: String? = null,
        val mailSubject: String? = null,
        val mailBody: String? = null,
        val mailAttachment: String? = null,
        val pluginId: String? = null,
        val pluginAction: String? = null,
        val pluginParams: Map<String, String>? = null
    ) : PendingAction()
}
