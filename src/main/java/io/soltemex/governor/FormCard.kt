package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * Form card — the top-level structure that describes a form the user can interact with.
 *
 * Protocol fields:
 * - id: unique form ID (required)
 * - title: human-readable title (required)
 * - description: optional short explanation (optional)
 * - fields: list of input fields (required)
 * - actions: list of form actions (required)
 * - layout: where the form is rendered (defaults to inline)
 * - handler: how the form is handled (defaults to chat)
 * - serviceType: service type for probe
 * - probeEndpoint: endpoint for probe
 * - probeFields: field IDs to include in the probe request
 * - guideUrl: URL to guide/documentation card
 * - step: current step number for multi-step forms
 * - totalSteps: total number of steps for multi-step forms
 */
@Serializable
data class FormCard(
    val id: String,
    val title: String,
    val description: String? = null,
    val fields: List<FormField>,
    val actions: List<FormAction>,
    val layout: FormLayout = FormLayout.INLINE,
    val handler: FormHandler = FormHandler.CHAT,
    val serviceType: String? = null,
    val probeEndpoint: String? = null,
    val probeFields: List<String>? = null,
    val guideUrl: String? = null,
    val step: Int? = null,
    val totalSteps: Int? = null
)
