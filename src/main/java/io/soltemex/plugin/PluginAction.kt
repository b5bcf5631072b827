package io.soltemex.plugin

import io.soltemex.execution.Capability
import io.soltemex.execution.RiskLevel

/**
 * One action a plug-in's executor accepts in `ExecutionStep.PluginStep.action`, with the parameter
 * keys it needs. Plug-ins pass the six values in this order.
 */
data class PluginAction(
    val name: String,
    val description: String,
    val riskLevel: RiskLevel,
    val capabilities: Set<Capability>,
    val requiredParams: List<String>,
    val optionalParams: List<String> = emptyList()
)
