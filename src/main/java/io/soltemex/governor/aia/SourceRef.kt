package io.soltemex.governor.aia

import kotlinx.serialization.Serializable

/**
 * Only id, type and title are required; other fields default to null, so decoding accepts missing
 * keys.
 */
@Serializable
data class SourceRef(
    val id: String,
    val type: String,
    val title: String,
    val url: String? = null,
    val authors: String? = null,
    val year: Int? = null,
    val journal: String? = null,
    val doi: String? = null,
    val citationCount: Int? = null,
    val accessDate: String? = null,
    val excerpt: String? = null,
    val pageText: String? = null,
    val published: String? = null,
)
