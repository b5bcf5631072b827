package io.soltemex.hlw.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * HlwNode — 워크플로우 노드 (7개 타입).
 *
 * Decoding picks the subtype from the JSON "type" key through [HlwNodeSerializer], which accepts
 * aliases ("action", "loop", ...). Each subtype writes its own "type" key ([kind]) back, so a
 * saved workflow re-parses to the same node types. [type] is the node category as an enum and is
 * never read from JSON.
 *
 * Shared fields: [id], [description], [input] (variable read), [output] (variable written) and
 * [onError] (policy string such as "retry:2 then skip").
 */
@Serializable(with = HlwNodeSerializer::class)
sealed class HlwNode {
    abstract val id: String
    abstract val description: String
    abstract val input: String?
    abstract val output: String?
    abstract val onError: String?
    abstract val type: HlwNodeType

    /** Reads something (a file, a page, a variable) into [output]. */
    @OptIn(ExperimentalSerializationApi::class)
    @Serializable
    data class Observe(
        override val id: String,
        override val description: String = "",
        override val input: String? = null,
        override val output: String? = null,
        override val onError: String? = null,
        val target: String? = null,
        @SerialName("type") @EncodeDefault val kind: String = "observe",
    ) : HlwNode() {
        override val type: HlwNodeType get() = HlwNodeType.OBSERVE
    }

    /** Turns [input] into [output] by LLM, or sets a literal [value]. */
    @OptIn(ExperimentalSerializationApi::class)
    @Serializable
    data class Transform(
        override val id: String,
        override val description: String = "",
        override val input: String? = null,
        override val output: String? = null,
        override val onError: String? = null,
        val hint: TransformHint? = null,
        val value: String? = null,
        @SerialName("type") @EncodeDefault val kind: String = "transform",
    ) : HlwNode() {
        override val type: HlwNodeType get() = HlwNodeType.TRANSFORM
    }

    /** Picks one of [branches] (key → node id or "end"); the paths meet again at [convergeAt]. */
    @OptIn(ExperimentalSerializationApi::class)
    @Serializable
    data class Decide(
        override val id: String,
        override val description: String = "",
        override val input: String? = null,
        override val output: String? = null,
        override val onError: String? = null,
        val branches: Map<String, String> = emptyMap(),
        val convergeAt: String? = null,
        @SerialName("type") @EncodeDefault val kind: String = "decide",
    ) : HlwNode() {
        override val type: HlwNodeType get() = HlwNodeType.DECIDE
    }

    /** Runs one execution [step] (`{"type":"API_CALL","params":{...}}`); without one, the step is generated. */
    @OptIn(ExperimentalSerializationApi::class)
    @Serializable
    data class Act(
        override val id: String,
        override val description: String = "",
        override val input: String? = null,
        override val output: String? = null,
        override val onError: String? = null,
        val step: JsonObject? = null,
        val target: String? = null,
        @SerialName("type") @EncodeDefault val kind: String = "act",
    ) : HlwNode() {
        override val type: HlwNodeType get() = HlwNodeType.ACT
    }

    /** Runs [body] once for each item of the list variable [over], bound as [asVar]. */
    @OptIn(ExperimentalSerializationApi::class)
    @Serializable
    data class Repeat(
        override val id: String,
        override val description: String = "",
        override val input: String? = null,
        override val output: String? = null,
        override val onError: String? = null,
        val over: String? = null,
        @SerialName("as") val asVar: String? = null,
        val body: List<HlwNode> = emptyList(),
        @SerialName("type") @EncodeDefault val kind: String = "repeat",
    ) : HlwNode() {
        override val type: HlwNodeType get() = HlwNodeType.REPEAT
    }

    /** Runs the workflow [workflowRef]; [inputMapping] keys are parent variables, [outputMapping] values are produced variables. */
    @OptIn(ExperimentalSerializationApi::class)
    @Serializable
    data class SubWorkflow(
        override val id: String,
        override val description: String = "",
        override val input: String? = null,
        override val output: String? = null,
        override val onError: String? = null,
        val workflowRef: String = "",
        val inputMapping: Map<String, String> = emptyMap(),
        val outputMapping: Map<String, String> = emptyMap(),
        @SerialName("type") @EncodeDefault val kind: String = "sub_workflow",
    ) : HlwNode() {
        override val type: HlwNodeType get() = HlwNodeType.SUBWORKFLOW
    }

    /** Asks the user for [fields] (a form); the answers become variables named after the fields. */
    @OptIn(ExperimentalSerializationApi::class)
    @Serializable
    data class Input(
        override val id: String,
        override val description: String = "",
        override val input: String? = null,
        override val output: String? = null,
        override val onError: String? = null,
        val fields: List<InputField> = emptyList(),
        @SerialName("type") @EncodeDefault val kind: String = "input",
    ) : HlwNode() {
        override val type: HlwNodeType get() = HlwNodeType.INPUT
    }
}
