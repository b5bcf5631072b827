/*
 * Chooses which HlwNode subclass decodes each JSON object by normalising its "type" field and
 * mapping many alias spellings onto seven node kinds, with anything unmatched decoded as Act.
 */
package io.soltemex.hlw.model

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// =====================================================================
// 4. HlwNode Polymorphic Deserializer (AI/User type aliases → correct subclass)
// =====================================================================

object HlwNodeSerializer2 : JsonContentPolymorphicSerializer<HlwNode>(HlwNode::class) {
    /**
     * This only picks a strategy; the chosen subclass serializer then decodes the whole object,
     * including the "type" field.
     */
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<HlwNode> {
        // Trimming and lowercasing make " Loop " match "loop". A missing "type" yields null, while
        // a JSON null yields the text "null".
        val type = element.jsonObject["type"]?.jsonPrimitive?.content?.lowercase()?.trim()
        return when (type) {
            "act", "action", "invoke", "trigger", "do", "api", "run", "call", "send", "step", "task", "start", "command", "request", "execute", "fetch" -> HlwNode.Act.serializer()
            "decide", "branch", "switch", "condition", "if" -> HlwNode.Decide.serializer()
            "observe", "observation" -> HlwNode.Observe.serializer()
            "repeat", "foreach", "loop", "for_each", "iterate" -> HlwNode.Repeat.serializer()
            "input", "input_form", "form", "user_input" -> HlwNode.Input.serializer()
            "transform", "conversion", "convert", "map" -> HlwNode.Transform.serializer()
            "sub_workflow", "sub-workflow", "subworkflow", "workflow" -> HlwNode.SubWorkflow.serializer()
            else -> {
                // Null or unlisted types such as "wait" are logged to stdout and decoded as Act,
                // so they are not rejected at this step.
                println("[HLW-PARSE] Unknown node type '$type' → fallback to Act")
                return HlwNode.Act.serializer()
            }
        }
    }
}
