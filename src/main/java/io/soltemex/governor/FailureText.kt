/*
 * Uses a node execution record's nodeId as its failure text.
 */
package io.soltemex.governor

import io.soltemex.hlw.runner.HlwNodeExecutionRecord2

private fun HlwNodeExecutionRecord2.failureText(): String {
    return nodeId
}
