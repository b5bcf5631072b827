/*
 * Supplies the required array for forgetting a fact, so keyword must be given and new_content may
 * be omitted.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

object ForgetFactRequired {
    fun JsonArrayBuilder.describeForgetFactRequired() {
        add("keyword")
    }
}
