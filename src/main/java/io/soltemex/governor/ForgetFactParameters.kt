/*
 * Builds the properties for forgetting a fact, keyword and new_content, each from its own
 * describer; ForgetFactRequired marks only keyword as required.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

object ForgetFactParameters {
    fun JsonObjectBuilder.describeForgetFactParameters() {
        putJsonObject("keyword", ForgetFactKeyword::describeKeyword)
        putJsonObject("new_content", ForgetFactNewContent::describeNewContent)
    }
}
