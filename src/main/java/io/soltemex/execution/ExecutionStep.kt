/*
 * Declares the closed set of step variants an executor can receive. Because the class is sealed, a
 * when expression over a step can be exhaustive without an else branch, and adding a variant makes
 * every such expression handle it.
 */
package io.soltemex.execution

/**
 * ExecutionStep — one unit of work handed to an [Executor].
 *
 * The runner picks the executor by [Executor.canHandle]; each variant carries only what its
 * executor reads.
 */
sealed class ExecutionStep {
    /**
     * This is the key every variant carries, and CommandStep, NoopStep and PluginStep each supply
     * it through their constructor.
     */
    abstract val stepId: String

    /**
     * External command. [params] carries executor hints such as `_outputDir`, `_promoteAfterMs`
     * and `_jobId`.
     */
    data class CommandStep(
        override val stepId: String,
        val command: String,
        val args: List<String> = emptyList(),
        val env: Map<String, String> = emptyMap(),
        val workingDir: String? = null,
        val timeoutMs: Long = 60_000,
        val stdin: String? = null,
        val params: Map<String, String> = emptyMap()
    ) : ExecutionStep()

    /** Step that does nothing (tests, placeholders). */
    data class NoopStep(
        override val stepId: String
    ) : ExecutionStep()

    /** Plug-in action; [pluginId] names the plug-in, [action] one of its actions. */
    data class PluginStep(
        override val stepId: String,
        val pluginId: String,
        val action: String,
        val params: Map<String, String> = emptyMap()
    ) : ExecutionStep()
}
