/*
 * Adds an "expression" key whose nested object holds the string schema from buildExpressionSchema.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

private fun JsonObjectBuilder.buildExpressionProperty() {
    putJsonObject("expression") {
        buildExpressionSchema()
    }
}
