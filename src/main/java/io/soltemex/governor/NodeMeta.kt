/*
 * Step type, optional method and URL pattern, plus input and output variable names.
 */
package io.soltemex.governor

data class NodeMeta(
    val stepType: String,
    val method: String?,
    val urlPattern: String?,
    val inputVars: List<String>,
    val outputVars: List<String>
)
