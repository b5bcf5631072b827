/*
 * Renders a node record as one indented status line, showing output, else error, else nothing, cut
 * to 200 characters.
 */
package io.soltemex.governor.tools

import io.soltemex.hlw.runner.HlwNodeExecutionRecord2

internal object NodeRecordFormatter {
    fun formatStatusLine(
        record: HlwNodeExecutionRecord2,
    ): CharSequence = "  [${record.status}] ${record.nodeId} (${record.nodeType}): ${record.output?.toString()?.take(200) ?: record.error?.take(200) ?: ""}"
}
