/*
 * Renders a step as "METHOD url"; a missing method becomes GET.
 */
package io.soltemex.governor

import io.soltemex.blueprint.BlueprintStep

internal fun formatCall(step: BlueprintStep): String {
    val method = step.params["method"] ?: "GET"
    val url = step.params["url"] ?: ""
    return "$method $url"
}
