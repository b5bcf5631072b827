/*
 * Writes a string property schema for a fact's short title; the 10-character limit is only stated
 * in the description.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

object FactTitle {
    fun JsonObjectBuilder.describeFactTitle() {
        put("type", "string")
        put("description", "기억할 사실의 짧은 제목 (10자 이내)")
    }
}
