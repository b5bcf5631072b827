/*
 * Names the seven node categories by their lowercase JSON names; HlwNodeSerializer also accepts
 * aliases such as "sub_workflow", which this enum cannot decode.
 */
package io.soltemex.hlw.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * NodeType — 7개 노드 타입
 */
@Serializable
enum class HlwNodeType {
    @SerialName("observe") OBSERVE,
    @SerialName("transform") TRANSFORM,
    @SerialName("decide") DECIDE,
    @SerialName("act") ACT,
    @SerialName("repeat") REPEAT,
    @SerialName("subworkflow") SUBWORKFLOW,
    @SerialName("input") INPUT
}
