package io.soltemex.server.report

import io.soltemex.server.report.ProblemReport.TailResult
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

/** Builds the usage log lines array from the tail result, keeping only credit-bearing lines. */
internal class UsageLinesBuilder(
    private val result: TailResult?,
    private val secrets: Set<String>,
    private val mask: (String) -> String
) : (JsonArrayBuilder) -> Unit {

    override fun invoke(builder: JsonArrayBuilder) {
        // A null tail result still yields an empty array. Only lines carrying the credit marker
        // are masked and added.
        result?.lines
            ?.filter { ProblemReport.hasCreditMarker(it) }
            ?.forEach { builder.add(ProblemReport.maskNullable(secrets, mask, it)!!) }
    }
}
