package io.soltemex.hlw.runner

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor
import io.soltemex.execution.LlmAction
import io.soltemex.execution.StepOutput
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.governor.ApiAuthVault
import io.soltemex.governor.ServiceProfile
import io.soltemex.governor.StepEvent
import io.soltemex.governor.StepSource
import io.soltemex.governor.StepStatus
import io.soltemex.hlw.model.HlwContext
import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwNodeType
import io.soltemex.hlw.model.HlwStatus
import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.validation.HlwValidator
import io.soltemex.sandbox.SandboxManager
import io.soltemex.sandbox.SwissKnifeContextRegistry
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * HLW Runner — executes a workflow.
 *
 * The workflow is validated and its Act nodes get steps parsed from their descriptions
 * ([ActStepParser]); then the nodes run layer by layer ([ExecutionLayerBuilder]), the nodes of
 * one layer in parallel.
 *
 * - Observe / Transform / Decide ask the LLM ([HlwPrompt]); a Transform with a literal `value`
 *   and a Decide whose input already names a branch key need no LLM.
 * - Act runs its step: COMMAND, PLUGIN and NOOP through the [executors], API_CALL over HTTP
 *   (with the service profiles' auth), FILE_* on the file system. An Act without a step has
 *   the LLM write one ([HlwPrompt.actExecution]); it is kept in the record as `generatedStep`.
 * - Repeat runs its body once per item of `over`, iterations in parallel
 *   ([ParallelIterationCoroutine]), and collects the iterations' results into `output`.
 * - SubWorkflow runs the workflow [subWorkflowResolver] finds for `workflowRef`.
 * - Input takes its fields from the run's variables (or their defaults).
 *
 * A failing node is retried as its `onError` says (`retry:<n> then skip|decide|abort`);
 * without one the run stops with FAILED.
 */
class HlwRunner(
    private val llmProvider: LlmProvider? = null,
    private val executors: List<Executor> = emptyList(),
    private val subWorkflowResolver: (String) -> HlwWorkflow? = { null },
    private val maxParallel: Int = 4,
    private val maxIterations: Int = 1000,
) {
    /** One Repeat iteration's outcome. */
    data class IterationResult(
        val index: Int,
        val success: Boolean,
        val outputs: Map<String, JsonElement> = emptyMap(),
        val nodeRecords: List<HlwNodeExecutionRecord2> = emptyList(),
        val error: String? = null,
    )

    /** Per-run state the nodes reach through the coroutine context (also inside Repeat bodies). */
    private class RunScope(
        val onRecord: (HlwNodeExecutionRecord) -> Unit,
        val requestedBy: String,
        val role: String,
        val workflowId: String,
        val depth: Int,
        val tokens: ConcurrentHashMap<String, String> = ConcurrentHashMap(),
    ) : AbstractCoroutineContextElement(Key) {
        companion object Key : CoroutineContext.Key<RunScope>
    }

    /** What one attempt at a node produced. */
    private class NodeRun(
        val result: NodeExecutionResult,
        val flow: FlowControl = FlowControl.Continue,
        val selectedBranch: String? = null,
        val iterationCount: Int? = null,
        val childRecords: List<HlwNodeExecutionRecord> = emptyList(),
    )

    /** The LLM exchange of one node attempt, for its record. */
    private class LlmTrace {
        var prompt: String? = null
        var response: String? = null
        var promptTokens: Int? = null
        var completionTokens: Int? = null
        var model: String? = null
    }

    private val http: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /**
     * Runs [workflow] with the given starting [variables]; [nodeCallback] sees each node record
     * as it is made.
     */
    suspend fun run(
        workflow: HlwWorkflow,
        variables: Map<String, JsonElement> = emptyMap(),
        requestedBy: String = "system",
        systemRole: String = "OPERATOR",
        serviceProfiles: Map<String, ServiceProfile> = emptyMap(),
        nodeCallback: (HlwNodeExecutionRecord) -> Unit = {},
    ): HlwExecutionResult {
        val depth = (coroutineContext[RunScope]?.depth ?: -1) + 1
        val scope = RunScope(nodeCallback, requestedBy, systemRole, workflow.id, depth)
        return withContext(scope) { runWorkflow(workflow, variables, serviceProfiles) }
    }

    /**
     * The v2 entry: runs [hlw] for [actor] in [role]; [onAction] gets a step event per node
     * record.
     */
    suspend fun execute(
        hlw: HlwWorkflow,
        actor: String,
        role: String,
        onAction: ((StepEvent) -> Unit)? = null,
        serviceProfiles: Map<String, ServiceProfile> = emptyMap(),
        variables: Map<String, JsonElement> = emptyMap(),
    ): HlwExecutionResult = run(hlw, variables, actor, role, serviceProfiles) { record ->
        onAction?.invoke(
            StepEvent(
                stepId = record.nodeId,
                source = StepSource.HLW,
                title = record.nodeId,
                status = if (record.status == HlwStatus.SUCCESS) StepStatus.SUCCESS else StepStatus.FAIL,
                nodeType = record.nodeType.name.lowercase(),
                durationMs = record.durationMs,
                summary = record.error ?: record.output?.toString()?.take(200),
            )
        )
    }

    private suspend fun runWorkflow(
        workflow: HlwWorkflow,
        variables: Map<String, JsonElement>,
        serviceProfiles: Map<String, ServiceProfile>,
    ): HlwExecutionResult {
        val started = System.currentTimeMillis()
        val context = HlwContext(
            variables = ConcurrentHashMap(variables),
            workflowIntent = workflow.description.ifBlank { workflow.name },
            serviceProfiles = serviceProfiles,
        )
        for (input in workflow.inputs) {
            if (input.name !in context.variables) input.defaultValue?.let { context.variables[input.name] = parseValue(it) }
        }
        fun finish(status: ExecutionStatus, records: List<HlwNodeExecutionRecord>, error: String?, layers: List<List<Int>>?) =
            HlwExecutionResult(
                workflowId = workflow.id,
                status = status,
                context = context,
                nodeRecords = records,
                totalDurationMs = System.currentTimeMillis() - started,
                error = error,
                workflowName = workflow.name,
                executionLayers = layers,
            )

        val errors = HlwValidator.validate(workflow)
        if (errors.isNotEmpty()) {
            return finish(ExecutionStatus.FAILED, emptyList(), "Validation failed: " + errors.joinToString("; ") { "${it.path}: ${it.message}" }, null)
        }
        val prepared = ActStepParser.ensureActNodeSteps(workflow)
        val nodes = prepared.nodes
        val plan = ExecutionLayerBuilder.build(nodes)
        val records = Collections.synchronizedList(mutableListOf<HlwNodeExecutionRecord>())
        val indexById = nodes.withIndex().associate { it.value.id to it.index }
        val skipIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val allKeys = HlwNodeType.entries.map { it.key() }.toSet()
        println("[HLW-RUN] ${workflow.id} '${workflow.name}': ${nodes.size} nodes in ${plan.layers.size} layers")

        for (layer in plan.layers) {
            val layerNodes = layer.map { nodes[it] }.filter { it.id !in skipIds }
            if (layerNodes.isEmpty()) continue
            val flows = if (layerNodes.size == 1) {
                listOf(runNode(layerNodes[0], context, records, maxIterations, allKeys))
            } else coroutineScope {
                layerNodes.map { node -> async(Dispatchers.IO) { runNode(node, context, records, maxIterations, allKeys) } }.awaitAll()
            }
            var stop: HlwExecutionResult? = null
            for ((i, flow) in flows.withIndex()) {
                when (flow) {
                    is FlowControl.JumpTo -> {
                        val node = layerNodes[i]
                        if (node is HlwNode.Decide) applyDecision(node, flow.nodeId, nodes, indexById, skipIds)
                    }
                    is FlowControl.EndWorkflow ->
                        stop = stop ?: finish(ExecutionStatus.ENDED_EARLY, records.toList(), null, plan.layers)
                    is FlowControl.Aborted ->
                        stop = stop ?: finish(ExecutionStatus.ABORTED, records.toList(), flow.error, plan.layers)
                    is FlowControl.Failed ->
                        stop = stop ?: finish(ExecutionStatus.FAILED, records.toList(), flow.error, plan.layers)
                    else -> {}
                }
            }
            if (stop != null) return stop
        }
        return finish(ExecutionStatus.COMPLETED, records.toList(), null, plan.layers)
    }

    /** Runs [node] alone on [variables] (no validation) and returns its record. */
    suspend fun testNode(node: HlwNode, variables: Map<String, JsonElement> = emptyMap()): HlwNodeExecutionRecord {
        val scope = RunScope({}, "node-test", "OPERATOR", "node-test", 0)
        return withContext(scope) {
            val records = mutableListOf<HlwNodeExecutionRecord>()
            val ctx = HlwContext(variables = ConcurrentHashMap(variables))
            runNode(node, ctx, records, maxIterations, HlwNodeType.entries.map { it.key() }.toSet())
            records.last()
        }
    }

    /**
     * Runs one node with its onError policy and appends its record(s) to [records]. [limit] caps
     * the items a Repeat processes; [allowedKeys] are the node type keys this run may execute.
     */
    internal suspend fun runNode(
        node: HlwNode,
        ctx: HlwContext,
        records: MutableList<HlwNodeExecutionRecord2>,
        limit: Int,
        allowedKeys: Set<String>,
    ): FlowControl? {
        val scope = coroutineContext[RunScope]
        val policy = onErrorPolicy(node.onError)
        var attempt = 0
        while (true) {
            val started = System.currentTimeMillis()
            val trace = LlmTrace()
            var generatedStep: JsonObject? = null
            val run = try {
                if (node.type.key() !in allowedKeys) {
                    NodeRun(NodeExecutionResult.Failure("node type '${node.type.key()}' is not allowed in this run"))
                } else when (node) {
                    is HlwNode.Observe -> llmNode(HlwPrompt.observe(node, ctx), node, trace)
                    is HlwNode.Transform -> runTransform(node, ctx, trace)
                    is HlwNode.Decide -> runDecide(node, ctx, trace)
                    is HlwNode.Act -> runAct(node, ctx, trace).also { generatedStep = (it.result as? NodeExecutionResult.Success)?.generatedStep }
                    is HlwNode.Repeat -> runRepeat(node, ctx, limit, allowedKeys)
                    is HlwNode.SubWorkflow -> runSubWorkflow(node, ctx)
                    is HlwNode.Input -> runInput(node, ctx)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                NodeRun(NodeExecutionResult.Failure(e.message ?: e::class.simpleName ?: "error"))
            }
            synchronized(records) { records.addAll(run.childRecords) }
            val result = run.result
            val failed = result is NodeExecutionResult.Failure
            if (failed && attempt < policy.retryCount) {
                attempt++
                println("[HLW-RUN] node '${node.id}' failed (${(result as NodeExecutionResult.Failure).error.take(120)}) — retry $attempt/${policy.retryCount}")
                continue
            }
            val output = (result as? NodeExecutionResult.Success)?.output
            if (output != null) node.output?.let { ctx.variables[it] = output }
            val record = HlwNodeExecutionRecord2(
                nodeId = node.id,
                nodeType = node.type,
                status = if (failed) HlwStatus.FAILED else HlwStatus.SUCCESS,
                input = node.input?.let { lookup(ctx, it) },
                output = output,
                llmPrompt = trace.prompt,
                llmResponse = trace.response,
                durationMs = System.currentTimeMillis() - started,
                error = (result as? NodeExecutionResult.Failure)?.error,
                retryCount = attempt,
                selectedBranch = run.selectedBranch,
                iterationCount = run.iterationCount,
                gate = result.gate,
                generatedStep = generatedStep,
                llmPromptTokens = trace.promptTokens,
                llmCompletionTokens = trace.completionTokens,
                llmModel = trace.model,
            )
            records.add(record)
            runCatching { scope?.onRecord?.invoke(record) }
            if (!failed) return run.flow
            val error = (result as NodeExecutionResult.Failure).error
            println("[HLW-RUN] node '${node.id}' FAILED: ${error.take(200)} → ${policy.fallback}")
            return when (policy.fallback) {
                OnErrorFallback.SKIP, OnErrorFallback.DECIDE -> FlowControl.Skip
                OnErrorFallback.ABORT -> FlowControl.Aborted("node '${node.id}': $error")
                OnErrorFallback.FAIL -> FlowControl.Failed("node '${node.id}': $error")
            }
        }
    }

    /**
     * After [decide] chose [target]: the heads of the other branches, and the nodes following
     * them up to the next branch head or `convergeAt`, are added to [skipIds].
     */
    internal fun applyDecision(
        decide: HlwNode.Decide,
        target: String,
        body: List<HlwNode>,
        indexById: Map<String, Int>,
        skipIds: MutableSet<String>,
    ) {
        val stops = decide.branches.values.toSet() + setOfNotNull(decide.convergeAt)
        for (other in decide.branches.values.toSet()) {
            if (other == target || other == "end") continue
            val start = indexById[other] ?: continue
            var i = start
            while (i < body.size) {
                val id = body[i].id
                if (i != start && (decide.convergeAt == null || id in stops)) break
                skipIds.add(id)
                i++
            }
        }
    }

    // ── node kinds ──────────────────────────────────────────────────────────

    private suspend fun llmNode(prompt: String, node: HlwNode, trace: LlmTrace): NodeRun =
        NodeRun(NodeExecutionResult.Success(parseLlmValue(askLlm(prompt, node, trace))))

    private suspend fun runTransform(node: HlwNode.Transform, ctx: HlwContext, trace: LlmTrace): NodeRun {
        val value = node.value ?: return llmNode(HlwPrompt.transform(node, ctx), node, trace)
        return NodeRun(NodeExecutionResult.Success(parseValue(resolveTemplates(value, ctx))))
    }

    private suspend fun runDecide(node: HlwNode.Decide, ctx: HlwContext, trace: LlmTrace): NodeRun {
        val keys = node.branches.keys
        val given = node.input?.let { lookup(ctx, it) }
            ?.let { (it as? JsonPrimitive)?.contentOrNull?.trim() }
            ?.let { v -> keys.firstOrNull { it.equals(v, ignoreCase = true) } }
        val key = given ?: pickBranch(askLlm(HlwPrompt.decide(node, ctx), node, trace), keys)
            ?: return NodeRun(NodeExecutionResult.Failure("no branch chosen among ${keys.joinToString()}"))
        val target = node.branches.getValue(key)
        val flow = if (target == "end") FlowControl.EndWorkflow else FlowControl.JumpTo(target)
        return NodeRun(NodeExecutionResult.Success(JsonPrimitive(key)), flow, selectedBranch = key)
    }

    private suspend fun runInput(node: HlwNode.Input, ctx: HlwContext): NodeRun {
        val values = linkedMapOf<String, JsonElement>()
        val missing = mutableListOf<String>()
        for (field in node.fields) {
            val value = ctx.variables[field.name] ?: field.defaultValue?.let { JsonPrimitive(it) }
            if (value == null) {
                if (field.required) missing += field.name
                continue
            }
            values[field.name] = value
            ctx.variables[field.name] = value
        }
        if (missing.isNotEmpty()) return NodeRun(NodeExecutionResult.Failure("input required: ${missing.joinToString()}"))
        return NodeRun(NodeExecutionResult.Success(JsonObject(values)))
    }

    private suspend fun runSubWorkflow(node: HlwNode.SubWorkflow, ctx: HlwContext): NodeRun {
        val scope = coroutineContext[RunScope]
        if ((scope?.depth ?: 0) >= MAX_SUB_DEPTH) {
            return NodeRun(NodeExecutionResult.Failure("sub-workflow nesting deeper than $MAX_SUB_DEPTH"))
        }
        val sub = subWorkflowResolver(node.workflowRef)
            ?: return NodeRun(NodeExecutionResult.Failure("sub-workflow '${node.workflowRef}' not found"))
        val vars = node.inputMapping.mapNotNull { (parent, child) -> lookup(ctx, parent)?.let { child to it } }.toMap()
        val result = run(sub, vars, scope?.requestedBy ?: "system", scope?.role ?: "OPERATOR", ctx.serviceProfiles)
        if (result.status != ExecutionStatus.COMPLETED && result.status != ExecutionStatus.ENDED_EARLY) {
            return NodeRun(NodeExecutionResult.Failure("sub-workflow '${sub.name}' ${result.status}: ${result.error ?: ""}"), childRecords = result.nodeRecords)
        }
        for ((childVar, parentVar) in node.outputMapping) {
            result.context.variables[childVar]?.let { ctx.variables[parentVar] = it }
        }
        val produced = node.outputMapping.keys.mapNotNull { k -> result.context.variables[k]?.let { k to it } }.toMap()
        return NodeRun(NodeExecutionResult.Success(JsonObject(produced.ifEmpty { result.context.variables })), childRecords = result.nodeRecords)
    }

    private suspend fun runRepeat(node: HlwNode.Repeat, ctx: HlwContext, limit: Int, allowedKeys: Set<String>): NodeRun {
        val over = node.over ?: return NodeRun(NodeExecutionResult.Failure("Repeat has no 'over'"))
        val raw = lookup(ctx, over) ?: return NodeRun(NodeExecutionResult.Failure("Repeat 'over' variable '$over' not found"))
        val all = raw as? JsonArray
            ?: ((raw as? JsonPrimitive)?.contentOrNull?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() } as? JsonArray)
            ?: return NodeRun(NodeExecutionResult.Failure("Repeat 'over' variable '$over' is not a list"))
        val items = JsonArray(all.take(limit))
        val semaphore = Semaphore(maxParallel)
        val breaker = AtomicReference<String?>(null)
        val failureCounts = ConcurrentHashMap<String, Int>()
        val resultKeys = node.body.mapNotNull { it.output }.toSet()
        val itemVariable = node.asVar ?: "item"
        val results = coroutineScope {
            items.mapIndexed { index, item ->
                async(Dispatchers.IO) {
                    ParallelIterationCoroutine(
                        semaphore, breaker, index, items, item, ctx, node, this@HlwRunner, limit, allowedKeys,
                        failureCounts, CIRCUIT_BREAKER_THRESHOLD, resultKeys, itemVariable,
                    ).runSuspend(this)
                }
            }.awaitAll()
        }.sortedWith(IterationResultComparator())
        val outputs = results.filter { it.success }.map { r ->
            r.outputs.values.singleOrNull() ?: JsonObject(r.outputs)
        }
        val childRecords = results.flatMap { it.nodeRecords }
        val failures = results.filter { !it.success }
        if (items.isNotEmpty() && failures.size == items.size) {
            val reason = failures.firstNotNullOfOrNull { it.error } ?: "every iteration failed"
            return NodeRun(NodeExecutionResult.Failure("Repeat '${node.id}': $reason"), iterationCount = items.size, childRecords = childRecords)
        }
        return NodeRun(NodeExecutionResult.Success(JsonArray(outputs)), iterationCount = items.size, childRecords = childRecords)
    }

    // ── Act ─────────────────────────────────────────────────────────────────

    private suspend fun runAct(node: HlwNode.Act, ctx: HlwContext, trace: LlmTrace): NodeRun {
        val generated: JsonObject? = if (node.step == null) {
            extractJson(askLlm(HlwPrompt.actExecution(node, ctx), node, trace)) as? JsonObject
                ?: return NodeRun(NodeExecutionResult.Failure("no step could be read from the LLM reply"))
        } else null
        val step = node.step ?: generated!!
        val resolved = resolveTemplates(step, ctx) as JsonObject
        val type = (resolved["type"] as? JsonPrimitive)?.contentOrNull?.uppercase() ?: "NOOP"
        val params = (resolved["params"] as? JsonObject) ?: JsonObject(resolved - "type")
        val output: JsonElement = when (type) {
            "API_CALL" -> apiCall(flatParams(params), ctx)
            "COMMAND" -> runStep(
                ExecutionStep.CommandStep(
                    stepId = node.id,
                    command = params.str("command") ?: throw IllegalArgumentException("COMMAND step has no command"),
                    args = (params["args"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList(),
                    env = (params["env"] as? JsonObject)?.mapValues { (_, v) -> v.text() } ?: emptyMap(),
                    workingDir = params.str("workingDir") ?: params.str("cwd"),
                    timeoutMs = (params["timeoutMs"] as? JsonPrimitive)?.longOrNull ?: 60_000L,
                    stdin = params.str("stdin"),
                ),
                ctx, preferStdout = true,
            )
            "PLUGIN" -> runStep(
                ExecutionStep.PluginStep(
                    stepId = node.id,
                    pluginId = params.str("pluginId") ?: throw IllegalArgumentException("PLUGIN step has no pluginId"),
                    action = params.str("action") ?: "",
                    params = params.filterKeys { it != "pluginId" && it != "action" }.mapValues { (_, v) -> v.text() },
                ),
                ctx, preferStdout = false,
            )
            "NOOP" -> JsonNull
            "FILE_READ", "FILE_WRITE", "FILE_COPY", "FILE_MOVE", "FILE_DELETE", "FILE_MKDIR" -> fileStep(type, params)
            else -> throw IllegalArgumentException("unsupported step type '$type'")
        }
        return NodeRun(NodeExecutionResult.Success(output, generatedStep = generated))
    }

    /** Runs [step] on the first executor that handles it. */
    private suspend fun runStep(step: ExecutionStep, ctx: HlwContext, preferStdout: Boolean): JsonElement {
        val scope = coroutineContext[RunScope]
        val executor = executors.firstOrNull { it.canHandle(step) }
            ?: throw IllegalStateException("no executor for ${step::class.simpleName}")
        val context = ExecutionContext(
            planId = scope?.workflowId ?: "",
            principalId = scope?.requestedBy,
            variables = HashMap(ctx.variables),
        )
        // Plug-in steps (swissknife) work in the workflow owner's sandbox, bound as a session's is.
        val home = SandboxManager.INSTANCE.getOrCreateUserHome(scope?.requestedBy, scope?.workflowId ?: "")
        context.putResource(SwissKnifeContextRegistry.RESOURCE_KEY,
            SwissKnifeContext(workingDir = home.path, sandboxRoot = home.path, maxDiskBytes = home.maxDiskMB * 1024 * 1024))
        return when (val result = executor.execute(step, context)) {
            is ExecutionResult.Success -> outputJson(result.output, preferStdout)
            is ExecutionResult.Failure -> throw IllegalStateException(
                result.error.message + (result.partialOutput?.stderr?.takeIf { it.isNotBlank() }?.let { ": ${it.take(500)}" } ?: "")
            )
            is ExecutionResult.Cancelled -> throw IllegalStateException("cancelled: ${result.reason}")
        }
    }

    private fun outputJson(out: StepOutput, preferStdout: Boolean): JsonElement {
        val stdout = out.stdout
        return when {
            preferStdout && stdout != null -> parseValue(stdout.trimEnd())
            out.json.isNotEmpty() -> JsonObject(out.json)
            stdout != null -> parseValue(stdout.trimEnd())
            out.rawResponse != null -> parseValue(out.rawResponse)
            else -> JsonNull
        }
    }

    /** API_CALL params as a flat map: method, url, body and `header:<name>` entries. */
    private fun flatParams(params: JsonObject): MutableMap<String, String> {
        val out = linkedMapOf<String, String>()
        for ((key, value) in params) {
            when {
                key == "headers" && value is JsonObject -> value.forEach { (h, v) -> out["header:$h"] = v.text() }
                key == "body" && value is JsonObject && value.containsKey("content") && value.size <= 2 ->
                    out["body"] = value["content"]!!.text()
                else -> out[key] = value.text()
            }
        }
        return out
    }

    private suspend fun apiCall(params: MutableMap<String, String>, ctx: HlwContext): JsonElement {
        val scope = coroutineContext[RunScope]
        val profileRef = params.remove("auth_ref") ?: params.remove("domain")
        var url = params["url"]?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("API_CALL step has no url")
        val profile = profileRef?.let { ref -> ctx.serviceProfiles[ref.lowercase()] ?: ctx.serviceProfiles.values.firstOrNull { it.domain.equals(ref, true) } }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            val base = profile?.baseUrl ?: ctx.serviceProfiles.values.singleOrNull()?.baseUrl
                ?: throw IllegalArgumentException("relative url '$url' without a service base URL")
            url = base.trimEnd('/') + "/" + url.trimStart('/')
            params["url"] = url
        }
        ApiAuthVault.applyStaticAuth(params, ctx.serviceProfiles.values)
        if (profile != null && profile.authType == ApiAuthVault.LOGIN && params.keys.none { it.equals("header:Authorization", true) }) {
            loginToken(profile, scope)?.let { params["header:Authorization"] = "Bearer $it" }
        }
        val method = (params["method"] ?: "GET").uppercase()
        val body = params["body"]
        val request = HttpRequest.newBuilder(URI.create(params["url"]!!)).timeout(Duration.ofSeconds(60))
        params.filterKeys { it.startsWith("header:") }.forEach { (k, v) -> request.header(k.removePrefix("header:"), v) }
        if (body != null && params.keys.none { it.equals("header:Content-Type", true) }) {
            request.header("Content-Type", if (runCatching { Json.parseToJsonElement(body) }.isSuccess) "application/json" else "text/plain")
        }
        request.method(method, if (body != null && method != "GET") HttpRequest.BodyPublishers.ofString(body) else HttpRequest.BodyPublishers.noBody())
        val response = withContext(Dispatchers.IO) { http.send(request.build(), HttpResponse.BodyHandlers.ofString()) }
        if (response.statusCode() >= 400) {
            throw IllegalStateException("HTTP ${response.statusCode()}: ${response.body().take(500)}")
        }
        return parseValue(response.body())
    }

    /** Logs in at the profile's auth endpoint once per run; the token is reused for its domain. */
    private suspend fun loginToken(profile: ServiceProfile, scope: RunScope?): String? {
        profile.cachedToken?.let { return it }
        scope?.tokens?.get(profile.domain)?.let { return it }
        val creds = profile.credentials ?: return null
        val endpoint = profile.authEndpoint ?: return null
        val body = JsonObject(mapOf("username" to JsonPrimitive(creds.username), "password" to JsonPrimitive(creds.password))).toString()
        val request = HttpRequest.newBuilder(URI.create(profile.baseUrl.trimEnd('/') + "/" + endpoint.trimStart('/')))
            .timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        val response = withContext(Dispatchers.IO) { http.send(request, HttpResponse.BodyHandlers.ofString()) }
        if (response.statusCode() >= 400) throw IllegalStateException("login to ${profile.domain} failed: HTTP ${response.statusCode()}")
        val json = runCatching { Json.parseToJsonElement(response.body()) }.getOrNull() as? JsonObject ?: return null
        val token = listOf("token", "accessToken", "access_token").firstNotNullOfOrNull { key ->
            (json[key] ?: (json["data"] as? JsonObject)?.get(key))?.let { (it as? JsonPrimitive)?.contentOrNull }
        } ?: return null
        scope?.tokens?.put(profile.domain, token)
        return token
    }

    private fun fileStep(type: String, params: JsonObject): JsonElement {
        fun path(vararg keys: String): File = File(keys.firstNotNullOfOrNull { params.str(it) }
            ?: throw IllegalArgumentException("$type step has no ${keys.first()}"))
        return when (type) {
            "FILE_READ" -> JsonPrimitive(path("path").readText())
            "FILE_WRITE" -> {
                val file = path("path")
                file.parentFile?.mkdirs()
                file.writeText(params.str("content") ?: "")
                JsonPrimitive(file.absolutePath)
            }
            "FILE_MKDIR" -> JsonPrimitive(path("path").also { it.mkdirs() }.absolutePath)
            "FILE_DELETE" -> JsonPrimitive(path("path").deleteRecursively())
            "FILE_COPY" -> JsonPrimitive(path("source", "from").copyRecursively(path("target", "to", "destination"), overwrite = true))
            else -> {
                val target = path("target", "to", "destination")
                target.parentFile?.mkdirs()
                JsonPrimitive(path("source", "from").renameTo(target))
            }
        }
    }

    // ── LLM ─────────────────────────────────────────────────────────────────

    private suspend fun askLlm(prompt: String, node: HlwNode, trace: LlmTrace): String {
        val provider = llmProvider ?: throw IllegalStateException("no LLM configured for ${node.type.key()} node '${node.id}'")
        trace.prompt = prompt
        val response = provider.call(
            LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = prompt,
                model = provider.defaultModel,
                maxTokens = provider.defaultMaxTokens,
                perfTag = "hlw-${node.type.key()}",
                llmArea = "hlw",
            )
        )
        trace.response = response.content
        trace.promptTokens = response.usage.promptTokens
        trace.completionTokens = response.usage.completionTokens
        trace.model = response.usage.model ?: provider.defaultModel
        return response.content
    }

    /** The branch key the reply names: a JSON `branch` field, else the first key the text mentions. */
    private fun pickBranch(reply: String, keys: Set<String>): String? {
        val named = ((extractJson(reply) as? JsonObject)?.get("branch") as? JsonPrimitive)?.contentOrNull?.trim()
        named?.let { n -> keys.firstOrNull { it.equals(n, ignoreCase = true) }?.let { return it } }
        val text = reply.trim()
        return keys.firstOrNull { it.equals(text, ignoreCase = true) }
            ?: keys.sortedByDescending { it.length }.firstOrNull { text.contains(it, ignoreCase = true) }
    }

    /** A reply's value: its JSON (the `result`/`output` field when it has one), else its text. */
    private fun parseLlmValue(reply: String): JsonElement {
        val json = extractJson(reply) ?: return JsonPrimitive(reply.trim())
        if (json is JsonObject) json["result"]?.let { return it }
        if (json is JsonObject) json["output"]?.let { return it }
        return json
    }

    private fun extractJson(text: String): JsonElement? {
        val fenced = Regex("```(?:json)?\\s*\\n([\\s\\S]*?)```").find(text)?.groupValues?.get(1)
        val candidates = listOfNotNull(
            fenced,
            text.trim(),
            text.indexOf('{').takeIf { it >= 0 }?.let { s -> text.lastIndexOf('}').takeIf { it > s }?.let { text.substring(s, it + 1) } },
            text.indexOf('[').takeIf { it >= 0 }?.let { s -> text.lastIndexOf(']').takeIf { it > s }?.let { text.substring(s, it + 1) } },
        )
        return candidates.firstNotNullOfOrNull { c ->
            runCatching { Json.parseToJsonElement(c) }.getOrNull()?.takeIf { it is JsonObject || it is JsonArray }
        }
    }

    companion object {
        private const val MAX_SUB_DEPTH = 5
        private const val CIRCUIT_BREAKER_THRESHOLD = 3

        private val TEMPLATE = Regex("""\{([A-Za-z_]\w*(?:\.\w+)*)\}""")
        private val ON_ERROR = Regex("""^retry(?::(\d+))?(?:\s+then\s+(skip|decide|abort))?$""")

        /** The lowercase key of a node type ("act", "repeat", "subworkflow" ...). */
        private fun HlwNodeType.key(): String = name.lowercase()

        /** Retry count and fallback from an onError string; none means fail at once. */
        internal fun onErrorPolicy(onError: String?): OnErrorPolicy {
            val s = onError?.takeIf { it.isNotBlank() }?.let { HlwValidator.normalizeOnError(it).lowercase() }
                ?: return OnErrorPolicy()
            if (s == "skip") return OnErrorPolicy(fallback = OnErrorFallback.SKIP)
            if (s == "abort") return OnErrorPolicy(fallback = OnErrorFallback.ABORT)
            val m = ON_ERROR.matchEntire(s) ?: return OnErrorPolicy()
            val fallback = when (m.groupValues[2]) {
                "skip" -> OnErrorFallback.SKIP
                "decide" -> OnErrorFallback.DECIDE
                "abort" -> OnErrorFallback.ABORT
                else -> OnErrorFallback.FAIL
            }
            return OnErrorPolicy(m.groupValues[1].toIntOrNull() ?: 2, fallback)
        }

        /** The value of `name` or `name.field.index` in the run's variables. */
        internal fun lookup(ctx: HlwContext, path: String): JsonElement? {
            val parts = path.split('.')
            var current: JsonElement = ctx.variables[parts[0]] ?: return null
            for (part in parts.drop(1)) {
                current = when (current) {
                    is JsonObject -> current[part] ?: return null
                    is JsonArray -> part.toIntOrNull()?.let { current.getOrNull(it) } ?: return null
                    else -> return null
                }
            }
            return current
        }

        /** Replaces `{var}` / `{var.field}` in [text]; unknown names stay as written. */
        internal fun resolveTemplates(text: String, ctx: HlwContext): String =
            TEMPLATE.replace(text) { m -> lookup(ctx, m.groupValues[1])?.text() ?: m.value }

        private fun resolveTemplates(element: JsonElement, ctx: HlwContext): JsonElement = when (element) {
            is JsonObject -> JsonObject(element.mapValues { (_, v) -> resolveTemplates(v, ctx) })
            is JsonArray -> JsonArray(element.map { resolveTemplates(it, ctx) })
            is JsonPrimitive -> if (element.isString) JsonPrimitive(resolveTemplates(element.content, ctx)) else element
            else -> element
        }

        /** JSON text as JSON, anything else as a string. */
        private fun parseValue(text: String): JsonElement {
            val t = text.trim()
            if (t.startsWith("{") || t.startsWith("[")) runCatching { return Json.parseToJsonElement(t) }
            return JsonPrimitive(text)
        }

        private fun JsonElement.text(): String = if (this is JsonPrimitive && isString) content else toString()

        private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
    }
}

/** The v2 name of [HlwRunner]. */
typealias HlwRunner2 = HlwRunner
