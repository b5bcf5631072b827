/*
 * Json builder setup that makes decoding skip keys absent from the target class.
 */
package io.soltemex.execution.impl

internal object IgnoreUnknownKeysConfig : (kotlinx.serialization.json.JsonBuilder) -> Unit {
    override fun invoke(builder: kotlinx.serialization.json.JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
