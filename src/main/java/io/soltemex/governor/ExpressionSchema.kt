/*
 * Fills a JSON object as a string-typed schema whose Korean description gives sample formulas to
 * compute.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

internal fun JsonObjectBuilder.buildExpressionSchema() {
    put("type", "string")
    put("description", "계산할 수식. 예: \"180 * 250000 * 12\", \"180만 * 12\", \"compound(1000만, 0.05, 10)\", \"bep(800만, 4500, 1100)\"")
}
