/*
 * Serializable record holding one conversation's id, type and name.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class KakaoWorkConvInfo(
    val id: String,
    val type: String,
    val name: String
)
