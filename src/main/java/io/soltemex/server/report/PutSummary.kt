/*
 * Adds session summary fields to a JSON object builder. The title passes through
 * ProblemReport.maskNullable with the given secrets and mask before it is written.
 */
package io.soltemex.server.report

import io.soltemex.server.report.ProblemReport.ReportInput
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/** 세션 요약 필드 (제목은 마스킹 후 싣는다). */
class PutSummary(
    private val input: ReportInput,
    private val answers: List<Int>,
    private val secrets: Set<String>,
    private val mask: (String) -> String
) : ((JsonObjectBuilder) -> Unit) {
    override fun invoke(b: JsonObjectBuilder): Unit = with(b) {
        put("id", input.sessionId)
        // A null result from maskNullable leaves the title key out.
        ProblemReport.maskNullable(secrets, mask, input.title)?.let { put("title", it) }
        input.sessionCreatedAt?.let { put("createdAt", it) }
        input.locale?.let { put("language", it) }
        // Only the number of answers is sent, not their values.
        put("answers", answers.size)
    }
}
