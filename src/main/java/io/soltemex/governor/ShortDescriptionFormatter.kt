/*
 * Returns at most the first 20 characters of a node's description, leaving shorter ones unchanged.
 */
package io.soltemex.governor

import io.soltemex.hlw.model.HlwNode

internal object ShortDescriptionFormatter {
    fun shortDescription(node: HlwNode): String {
        val desc = node.description
        return desc.take(20)
    }
}
