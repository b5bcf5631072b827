package io.soltemex.hlw.runner

// --- Helpers ---

internal fun Map.Entry<String, Int>.format(): CharSequence = "$key=$value"
