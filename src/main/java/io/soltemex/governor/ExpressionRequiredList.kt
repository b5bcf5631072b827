/*
 * Appends the single name "expression" to whatever JSON array this builder is applied to.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

private val expressionRequiredList: JsonArrayBuilder.() -> Unit = {
    add("expression")
}
