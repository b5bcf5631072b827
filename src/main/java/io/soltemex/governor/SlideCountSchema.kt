/*
 * Builds an integer schema for slide count, described as set only when the user states it.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

internal fun JsonObjectBuilder.buildSlideCountSchema() {
    put("type", "integer")
    put("description", "슬라이드 수. 사용자가 언급한 경우에만.")
}
