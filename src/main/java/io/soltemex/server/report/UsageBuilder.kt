package io.soltemex.server.report

import io.soltemex.server.report.ProblemReport.ReportInput
import io.soltemex.server.report.ProblemReport.TailResult
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Builds the report credit-usage section: the session credits when present plus the masked
 * usage-bearing log lines.
 */
internal class UsageBuilder(
    private val report: ReportInput,
    private val result: TailResult?,
    private val secrets: Set<String>,
    private val mask: (String) -> String
) : (JsonObjectBuilder) -> Unit {

    override fun invoke(builder: JsonObjectBuilder) {
        // sessionCredits is omitted when null. usageLines is always written, and it may be an
        // empty array.
        report.sessionCredits?.let { builder.put("sessionCredits", it) }
        builder.putJsonArray("usageLines", UsageLinesBuilder(result, secrets, mask))
    }
}
