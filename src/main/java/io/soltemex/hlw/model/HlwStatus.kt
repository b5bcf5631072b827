/*
 * Lists node execution states, serialized in lowercase; HlwNodeResult defaults to PENDING when the
 * JSON omits its status.
 */
package io.soltemex.hlw.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class HlwStatus {
    @SerialName("pending") PENDING,
    @SerialName("running") RUNNING,
    @SerialName("success") SUCCESS,
    @SerialName("failed") FAILED,
    @SerialName("waiting") WAITING,
    @SerialName("suspended") SUSPENDED
}
