/*
 * Holds a service name string paired with an integer start line.
 */
package io.soltemex.hlw.runner

data class ServiceSection(
    val service: String,
    val startLine: Int
)
