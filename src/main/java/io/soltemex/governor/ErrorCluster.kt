package io.soltemex.governor

/**
 * Cluster of errors.
 */
data class ErrorCluster(
    val categories: List<BuildErrorCategory>,
    val errorLocations: List<ErrorLocation>
)
