package io.soltemex.server.report

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/** Builds one file entry (name + size) as a JSON object, with the name masked. */
internal class FileEntryBuilder(
    private val name: String,
    private val size: Long,
    private val secrets: Set<String>,
    private val mask: (String) -> String
) : (JsonObjectBuilder) -> Unit {

    override fun invoke(builder: JsonObjectBuilder) {
        // Only the name goes through the masker. The size is a number and is written unchanged.
        builder.put("name", ProblemReport.maskNullable(secrets, mask, name)!!)
        builder.put("size", size)
    }
}
