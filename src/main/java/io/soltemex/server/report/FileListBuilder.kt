/*
 * Turns the report input's file list into a JSON array, handing each name and size pair to a
 * FileEntryBuilder with the shared secrets and mask, so every name is masked alike.
 */
package io.soltemex.server.report

import io.soltemex.server.report.ProblemReport.ReportInput
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

/** Builds the report's files array from the report input's file list. */
internal class FileListBuilder(
    private val report: ReportInput,
    private val secrets: Set<String>,
    private val mask: (String) -> String
) : (JsonArrayBuilder) -> Unit {

    override fun invoke(builder: JsonArrayBuilder) {
        // An empty file list leaves the array empty.
        report.files.forEach { (name, size) ->
            builder.addJsonObject(FileEntryBuilder(name, size, secrets, mask))
        }
    }
}
