/*
 * Builds a parts array holding exactly one text part with the system text, through
 * SystemRoleTextPart.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

internal class SystemTextPartsBuilder(private val systemText: String?) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.addJsonObject(SystemRoleTextPart(systemText))
    }
}
