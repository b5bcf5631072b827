/*
 * Serializable snapshot record; specVersion and dacsResult may be omitted and default to null.
 */
package io.soltemex.blueprint

import kotlinx.serialization.Serializable

@Serializable
data class SpecSnapshot(
    val specId: String,
    val specVersion: String? = null,
    val snapshotAt: String,
    val governorId: String,
    val dacsResult: String? = null
)
