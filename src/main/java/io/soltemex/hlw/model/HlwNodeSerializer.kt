package io.soltemex.hlw.model

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * HlwNode polymorphic serializer — "type" 필드 기반 분기.
 *
 * HLW는 type만으로 카테고리를 결정:
 * - Observe: "observe", "observation"
 * - Transform: "transform", "conversion", "convert", "map"
 * - Decide: "decide", "branch", "condition", "switch", "if"
 * - Act: "act", "action", "api", "fetch", "send", "request", "call", "execute", "command", "run", "task", "do", "step", "start", "trigger", "invoke"
 * - Repeat: "repeat", "loop", "foreach", "for_each", "iterate"
 * - SubWorkflow: "sub_workflow", "workflow", "subworkflow", "sub-workflow"
 * - Input: "input", "user_input", "form", "input_form"
 */
object HlwNodeSerializer : JsonContentPolymorphicSerializer<HlwNode>(HlwNode::class) {

    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<HlwNode> {
        // Throws if the element is not a JSON object or "type" is not a primitive. Case and
        // surrounding spaces are ignored, so " Observe " selects Observe. A missing "type" leaves
        // null.
        val rawType = element.jsonObject["type"]
            ?.jsonPrimitive?.content
            ?.lowercase()?.trim()

        // The alias lists do not overlap, so branch order does not change the result.
        return when (rawType) {
            // Observe (2)
            "observe", "observation",
            -> HlwNode.Observe.serializer()

            // Transform (4)
            "transform", "conversion", "convert", "map",
            -> HlwNode.Transform.serializer()

            // Decide (5)
            "decide", "branch", "condition", "switch", "if",
            -> HlwNode.Decide.serializer()

            // Repeat (5)
            "repeat", "loop", "foreach", "for_each", "iterate",
            -> HlwNode.Repeat.serializer()

            // SubWorkflow (4)
            "sub_workflow", "workflow", "subworkflow", "sub-workflow",
            -> HlwNode.SubWorkflow.serializer()

            // Input (4)
            "input", "user_input", "form", "input_form",
            -> HlwNode.Input.serializer()

            // Act (16) — known action verbs + explicit "act"
            "act", "action", "api", "fetch", "send", "request", "call", "execute",
            "command", "run", "task", "do", "step", "start", "trigger", "invoke" ->
                HlwNode.Act.serializer()

            // Fallback: unknown types → Act
            else -> {
                // Any unmatched value, including a missing type, is logged and parsed as Act
                // instead of failing, so a misspelled type still yields an Act node.
                println("[HLW-PARSE] Unknown node type '$rawType' → fallback to Act")
                HlwNode.Act.serializer()
            }
        }
    }
}
