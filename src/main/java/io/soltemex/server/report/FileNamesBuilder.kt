package io.soltemex.server.report

import io.soltemex.server.report.ProblemReport.TailResult
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

/** Builds the file names array from the tail result's file list. */
internal class FileNamesBuilder(
    private val result: TailResult
) : (JsonArrayBuilder) -> Unit {

    override fun invoke(builder: JsonArrayBuilder) {
        // Names are added as they are, with no masking, in list order.
        result.files.forEach { builder.add(it) }
    }
}
