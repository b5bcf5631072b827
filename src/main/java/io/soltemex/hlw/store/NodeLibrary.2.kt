package io.soltemex.hlw.store

/**
 * NodeLibrary 사용 중단 플래그.
 */
const val NODE_LIBRARY_DISABLED: Boolean = true
