package io.soltemex.server.registry

// ============================================================================
// Input DTO: an intent plus optional constraints
// ============================================================================

data class SpecInput(
    val intent: String,
    val constraints: List<String>? = null
)
