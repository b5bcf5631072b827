/*
 * Turns on pretty printing inside a kotlinx.serialization Json builder block.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonBuilder

private object EnablePrettyPrint : (JsonBuilder) -> Unit {
    override fun invoke(
        it: JsonBuilder
    ) {
        it.prettyPrint = true
    }
}
