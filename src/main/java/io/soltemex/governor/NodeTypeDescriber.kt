/*
 * Renders a node as TypeName(first 30 description characters).
 */
package io.soltemex.governor

import io.soltemex.hlw.model.HlwNode

internal object NodeTypeDescriber {
    fun describeNodeWithType(node: HlwNode): String {
        return "${node.type.name}(${node.description.take(30)})"
    }
}
