/*
 * Function object that adds each argument of a resolved command, in order, as a string element of
 * a JSON array builder.
 */
package io.soltemex.server.routes

import io.soltemex.mcp.CommandResolver
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

/** 해석된 명령의 인자 목록을 JSON 배열에 쓴다. */
private class StringArrayWriter(private val resolved: CommandResolver.Result) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) { resolved.args.forEach(builder::add) }
}
