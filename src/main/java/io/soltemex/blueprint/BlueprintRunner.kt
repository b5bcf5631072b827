/*
 * Runs a blueprint by building a fresh execution context and attaching an optional registered
 * SwissKnife context and output-chunk callback as named resources. It then converts the blueprint
 * into steps for a runner that is built once per instance. The returned result keeps that same
 * context, so step outputs stay readable afterwards.
 */
package io.soltemex.blueprint

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.Executor
import io.soltemex.runner.RetryPolicy
import io.soltemex.runner.Runner
import io.soltemex.sandbox.SwissKnifeContextRegistry
import java.util.UUID

class BlueprintRunner(
    val executor: Executor,
    private val retryPolicy: RetryPolicy = RetryPolicy.DEFAULT
) {
    /**
     * Created once in the constructor, so every execute call on this instance shares the same
     * executor and retry policy.
     */
    private val runner: Runner = Runner.create(executor, retryPolicy)

    suspend fun execute(
        blueprint: Blueprint,
        executionId: String = UUID.randomUUID().toString(),
        swissKnifeContextId: String? = null,
        onOutputChunk: ((String) -> Unit)? = null
    ): BlueprintExecutionResult {
        // Each call gets a new random first id alongside the blueprint id, while executionId
        // defaults to its own separate random value unless the caller supplies one.
        val context = ExecutionContext.create(
            UUID.randomUUID().toString(),
            blueprint.id,
            executionId
        )

        // Attach the registered SwissKnife context, if one exists for the given id
        swissKnifeContextId?.let { id ->
            SwissKnifeContextRegistry.get(id)?.let { skContext ->
                context.putResource("swissKnifeContext", skContext)
            }
        }

        onOutputChunk?.let { callback ->
            context.putResource("onOutputChunk", callback)
        }

        val steps = blueprint.toExecutionSteps()
        val runnerResult = runner.run(steps, context)

        return BlueprintExecutionResult(
            blueprintId = blueprint.id,
            runnerResult = runnerResult,
            context = context
        )
    }

    suspend fun executeFromString(
        blueprintString: String,
        executionId: String = UUID.randomUUID().toString(),
        swissKnifeContextId: String? = null
    ): BlueprintExecutionResult {
        val blueprint = Blueprint.fromJson(blueprintString)
        // No output callback is passed along here, so runs started from a string never receive
        // output chunks.
        return execute(blueprint, executionId, swissKnifeContextId)
    }

    companion object {
        fun create(executor: Executor): BlueprintRunner =
            BlueprintRunner(executor)

        fun create(executor: Executor, policy: RetryPolicy): BlueprintRunner =
            BlueprintRunner(executor, policy)
    }
}
