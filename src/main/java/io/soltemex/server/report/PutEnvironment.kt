/*
 * Adds the version, edition, platform and locale fields to a JSON object builder. A null input
 * value leaves its key out rather than writing JSON null.
 */
package io.soltemex.server.report

import io.soltemex.server.report.ProblemReport.ReportInput
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/** 환경 정보 필드 (값이 있는 것만 싣는다). */
class PutEnvironment(private val input: ReportInput) : ((JsonObjectBuilder) -> Unit) {
    override fun invoke(b: JsonObjectBuilder): Unit = with(b) {
        input.appVersion?.let { put("version", it) }
        input.edition?.let { put("edition", it) }
        input.platform?.let { put("platform", it) }
        input.locale?.let { put("locale", it) }
    }
}
