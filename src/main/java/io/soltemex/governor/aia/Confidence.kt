/*
 * Three confidence grades, declared from HIGH through MEDIUM to LOW.
 */
package io.soltemex.governor.aia

enum class Confidence { HIGH, MEDIUM, LOW }
