/*
 * Defines three priority levels, listed from high to low.
 */
package io.soltemex.governor.aia

/**
 * Ordinals follow declaration order, so HIGH is 0 and LOW is 2.
 */
enum class Priority { HIGH, MEDIUM, LOW }
