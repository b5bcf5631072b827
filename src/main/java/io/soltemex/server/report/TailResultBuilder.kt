package io.soltemex.server.report

import io.soltemex.server.report.ProblemReport.TailResult
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Builds the masked log section from a tail result, recording how many lines were kept and, when
 * truncated, how many were dropped. The file list is written into a nested "files" array; the joined
 * lines become the masked "text" body.
 */
internal class TailResultBuilder(
    private val result: TailResult,
    private val secrets: Set<String>,
    private val mask: (String) -> String
) : (JsonObjectBuilder) -> Unit {

    override fun invoke(builder: JsonObjectBuilder) {
        // This counts only the kept lines. droppedLines is written only when the result is
        // truncated, so otherwise it is absent.
        builder.put("lines", result.lines.size)
        builder.put("bytes", result.bytes)
        builder.put("truncated", result.truncated)
        if (result.truncated) builder.put("droppedLines", result.droppedLines)
        builder.putJsonArray("files", FileNamesBuilder(result))
        // Lines are joined with single newlines and no trailing one, so an empty list gives empty
        // text.
        val text = result.lines.joinToString("\n")
        builder.put("text", ProblemReport.maskNullable(secrets, mask, text).orEmpty())
    }
}
