package io.soltemex.server.routes

import kotlinx.serialization.Serializable

// ==========================================================================
// 출력 DTO (Map<String,String> / List<...> 가 JSON object/array 로 직렬화)
// ==========================================================================

@Serializable
data class PcMap(
    val generatedAt: Long,
    val os: String,
    val home: String,
    val knownFolders: Map<String, String>,
    val mainFolders: List<String> = emptyList(),
    val drives: List<PcDrive>,
    val folders: List<PcFolder>,
    val index: PcIndexInfo
)
