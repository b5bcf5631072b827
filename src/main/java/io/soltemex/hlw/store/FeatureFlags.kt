package io.soltemex.hlw.store

/**
 * Feature Flags
 *
 * 항상 true인 상수 플래그.
 */
const val enabled: Boolean = true
