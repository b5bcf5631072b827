/*
 * Orders a flat list of workflow nodes into execution layers by inferring dependency edges, then
 * grouping ready nodes pass by pass. build first maps each output variable to the node indices
 * that produce it, and counts outputs nested inside Repeat bodies as produced by the Repeat
 * itself. It then derives each node's predecessors from its input, template references, keyword
 * mentions, Repeat and SubWorkflow inputs, Decide branch targets and output-sending heuristics. A
 * Kahn-style loop then emits layers, puts control-flow nodes in single-node layers and defers
 * duplicate output writers to a later pass.
 */
package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwNode
import kotlinx.serialization.json.JsonPrimitive

// ============================================================================
// Execution Layer Builder (Kahn's Algorithm)
// ============================================================================

/**
 * Builds parallel execution layers from a flat list of HlwNodes
 * using topological sort (Kahn's algorithm).
 */
object ExecutionLayerBuilder {

    /**
     * Build execution layers from nodes using topological sort.
     * Nodes in the same layer have no dependencies on each other -> can execute in parallel.
     *
     * @return Layer groups (list of node index lists); on a cycle the remaining nodes are
     * appended one per layer and reported in cycleNodeIndices
     */
    fun build(nodes: List<HlwNode>): LayerBuildResult {
        // An empty node list yields no layers, no cycle and empty dependency and producer maps.
        if (nodes.isEmpty()) return LayerBuildResult(
            emptyList(), false,
            dependencies = emptyArray(), outputProducers = emptyMap(), outputProducersAll = emptyMap()
        )

        val n = nodes.size

        // Build output -> producer mapping
        val outputProducers = mutableMapOf<String, Int>()
        // outputProducers keeps only the last index writing each variable, because later writes
        // overwrite it. outputProducersAll keeps every writer in ascending index order, so a
        // consumer depends on all of them.
        val outputProducersAll = mutableMapOf<String, MutableList<Int>>()
        for (i in 0 until n) {
            nodes[i].output?.let { varName ->
                outputProducers[varName] = i
                outputProducersAll.getOrPut(varName) { mutableListOf() }.add(i)
            }
            // Repeat body outputs as dependency targets
            if (nodes[i] is HlwNode.Repeat) {
                // Body outputs are credited to the Repeat's own index i, so any later consumer
                // waits for the whole loop rather than for a body node that has no top-level
                // index.
                registerBodyOutputsRecursive(
                    (nodes[i] as HlwNode.Repeat).body, i, outputProducers, outputProducersAll
                )
                val repeatId = nodes[i].id
                val repeatOutput = nodes[i].output
                // A Repeat without an output registers its id as a variable name, unless that name
                // is already taken. Later nodes that name the id in a template or in their
                // description then depend on the loop.
                if (repeatOutput == null && repeatId !in outputProducers) {
                    outputProducers[repeatId] = i
                    outputProducersAll.getOrPut(repeatId) { mutableListOf() }.add(i)
                }
            }
        }

        // Build dependency list: dependencies[i] = set of nodes that must complete before i
        val dependencies = Array(n) { mutableSetOf<Int>() }
        // Every edge added below links a node to an earlier index in the list. Producers at or
        // after i are ignored, so a node never waits on something that comes after it.
        for (i in 0 until n) {
            val node = nodes[i]
            // 1. Explicit input dependency
            node.input?.let { inputVar ->
                outputProducersAll[inputVar]?.forEach { producerIdx ->
                    if (producerIdx < i) dependencies[i].add(producerIdx)
                }
            }
            // 2. Template variable dependency
            val descVars = mutableSetOf<String>()
            // Template variables are read from the description and, for Observe and Act nodes,
            // also from the target.
            extractTemplateVarsInto(node.description, descVars)
            if (node is HlwNode.Observe) {
                node.target?.let { target -> extractTemplateVarsInto(target, descVars) }
            } else if (node is HlwNode.Act) {
                node.target?.let { target -> extractTemplateVarsInto(target, descVars) }
            }
            // 2.5. Keyword dependency: description mentions an output variable name
            val descLower = node.description.lowercase()
            for ((outVar, producerIdx) in outputProducers) {
                if (outVar.length >= 4 && producerIdx < i && producerIdx !in dependencies[i]) {
                    if (descLower.contains(outVar.lowercase())) {
                        descVars.add(outVar)
                    }
                }
            }
            for (varName in descVars) {
                outputProducersAll[varName]?.forEach { producerIdx ->
                    if (producerIdx < i) dependencies[i].add(producerIdx)
                }
            }
            // 3. Repeat 'over' dependency
            if (node is HlwNode.Repeat) {
                node.over?.let { overVar ->
                    outputProducersAll[overVar]?.forEach { producerIdx ->
                        if (producerIdx < i) dependencies[i].add(producerIdx)
                    }
                }
            }
            // 4. SubWorkflow inputMapping dependency
            if (node is HlwNode.SubWorkflow) {
                // Only the mapping keys matter here, because they are the parent-side variable
                // names the subworkflow reads.
                for (parentVar in node.inputMapping.keys) {
                    outputProducersAll[parentVar]?.forEach { producerIdx ->
                        if (producerIdx < i) dependencies[i].add(producerIdx)
                    }
                }
            }
            // 5. Decide branch target dependency (reverse edge)
            if (node is HlwNode.Decide) {
                // Branch values are treated as node ids. Each target found later in the list must
                // wait for this Decide. indexOfFirst returns -1 for an unknown id, so that id and
                // any target at or before i add no edge.
                val branchTargetIds = node.branches.values.toSet()
                for (targetId in branchTargetIds) {
                    val targetIdx = nodes.indexOfFirst { it.id == targetId }
                    if (targetIdx > i) {
                        dependencies[targetIdx].add(i)
                    }
                }
            }
            // 6. Output node -> force as LAST layer (all predecessors)
            if (node is HlwNode.Act && i > 0) {
                val nodeIdLower = node.id.lowercase()
                // pluginId is read from step.params first and then from the step itself. It
                // becomes an empty string when neither is present, so a PLUGIN step without it
                // matches only through the id keywords.
                val stepType = (node.step?.get("type") as? JsonPrimitive)?.content?.uppercase()
                val stepParams = node.step?.get("params") as? kotlinx.serialization.json.JsonObject
                val pluginId = ((stepParams?.get("pluginId") ?: node.step?.get("pluginId")) as? JsonPrimitive)?.content?.lowercase() ?: ""

                // Query-style ids are never treated as output nodes, even when they contain a
                // keyword. For example, "get-slack-users" is excluded, while "send-report" matches
                // through "send".
                val isQueryNode = listOf("get-", "fetch-", "list-", "query-", "search-", "find-")
                    .any { nodeIdLower.startsWith(it) }

                val isOutputNode = !isQueryNode && (
                    (stepType == "PLUGIN" && pluginId in setOf(
                        "slack", "mail", "gmail", "outlook", "discord",
                        "telegram", "teams", "webhook",
                        "kakaowork", "kakaotalk", "lineworks", "line"
                    )) ||
                    listOf("send", "slack", "mail", "notify", "alert")
                        .any { nodeIdLower.contains(it) }
                )

                if (isOutputNode) {
                    // The node waits on every earlier node. Nodes after it in the list gain no
                    // edge, so they can still share its layer or run before it.
                    for (j in 0 until i) {
                        dependencies[i].add(j)
                    }
                    println("[HLW-PARALLEL] Output node '${node.id}' \u2014 forcing last layer (all deps)")
                }
            }
        }

        // Kahn's algorithm: group by layer
        val layers = mutableListOf<List<Int>>()
        val assigned = BooleanArray(n)
        var assignedCount = 0
        var hasCycle = false

        // Each pass collects every unassigned node whose predecessors are all assigned. The
        // candidate list is fixed before any flag in the pass is set, so nodes placed in this pass
        // cannot unlock one another within it.
        while (assignedCount < n) {
            val candidates = (0 until n).filter { i ->
                !assigned[i] && dependencies[i].all { assigned[it] }
            }

            // If nothing is ready, each remaining node gets its own layer in index order, and the
            // method returns at once with those indices reported.
            if (candidates.isEmpty()) {
                hasCycle = true
                val remaining = (0 until n).filter { !assigned[it] }
                for (idx in remaining) {
                    layers.add(listOf(idx))
                    assigned[idx] = true
                    assignedCount++
                }
                return LayerBuildResult(layers, hasCycle, remaining, dependencies, outputProducers, outputProducersAll)
            }

            // Decide, Repeat, SubWorkflow and Input nodes are never batched, and each one gets a
            // layer of its own.
            val specialCandidates = candidates.filter { idx ->
                val node = nodes[idx]
                node is HlwNode.Decide || node is HlwNode.Repeat ||
                    node is HlwNode.SubWorkflow || node is HlwNode.Input
            }

            val normalCandidates = candidates.filter { it !in specialCandidates }

            // -- Anti-duplicate: defer nodes writing an output already produced in this layer --
            val layerOutputVars = mutableSetOf<String>()
            val filteredCandidates = mutableListOf<Int>()
            val deferredCandidates = mutableListOf<Int>()
            for (idx in normalCandidates) {
                val outVar = nodes[idx].output
                // Normal nodes are checked in ascending index order. A later node whose output
                // variable already has a writer in this pass stays unassigned and is retried next
                // pass. For example, if nodes 2 and 5 both write "summary", node 2 runs now and
                // node 5 runs later.
                if (outVar != null && outVar in layerOutputVars) {
                    deferredCandidates.add(idx)
                } else {
                    filteredCandidates.add(idx)
                    if (outVar != null) layerOutputVars.add(outVar)
                }
            }

            // A walk in index order builds the layers. Normal nodes collect into a batch, and a
            // special node first closes that batch and then takes a layer alone. For example,
            // ready nodes [0, 1, 2 as a Decide, 3] become [0,1], [2], [3].
            val allReady = (filteredCandidates + specialCandidates).sorted()
            var currentParallelBatch = mutableListOf<Int>()
            for (idx in allReady) {
                if (idx in specialCandidates) {
                    if (currentParallelBatch.isNotEmpty()) {
                        layers.add(currentParallelBatch.toList())
                        // Nodes count as assigned only when their batch is emitted, and each index
                        // is counted exactly once.
                        for (b in currentParallelBatch) { assigned[b] = true; assignedCount++ }
                        currentParallelBatch = mutableListOf()
                    }
                    layers.add(listOf(idx))
                    assigned[idx] = true
                    assignedCount++
                } else {
                    currentParallelBatch.add(idx)
                }
            }
            if (currentParallelBatch.isNotEmpty()) {
                layers.add(currentParallelBatch.toList())
                for (b in currentParallelBatch) { assigned[b] = true; assignedCount++ }
            }
        }

        // The loop ends only when every node is assigned, so the normal result has no cycle and an
        // empty remaining list.
        return LayerBuildResult(layers, hasCycle, emptyList(), dependencies, outputProducers, outputProducersAll)
    }

    // ========================================================================
    // Helpers
    // ========================================================================

    /** Recursively register nested Repeat body outputs as dependency targets */
    private fun registerBodyOutputsRecursive(
        body: List<HlwNode>,
        producerIdx: Int,
        outputProducers: MutableMap<String, Int>,
        outputProducersAll: MutableMap<String, MutableList<Int>>
    ) {
        // Nested Repeat bodies are flattened onto the same outer index, so outputs at any depth
        // resolve to the top-level loop.
        for (bodyNode in body) {
            bodyNode.output?.let { varName ->
                outputProducers[varName] = producerIdx
                outputProducersAll.getOrPut(varName) { mutableListOf() }.add(producerIdx)
            }
            if (bodyNode is HlwNode.Repeat) {
                registerBodyOutputsRecursive(bodyNode.body, producerIdx, outputProducers, outputProducersAll)
            }
        }
    }

    /** Extract {variableName} template references from text */
    fun extractTemplateVars(text: String): Set<String> {
        // Gives a fresh set wrapper around extractTemplateVarsInto, for callers that do not
        // already hold a set.
        val vars = mutableSetOf<String>()
        extractTemplateVarsInto(text, vars)
        return vars
    }

    /** Extract and add {variableName} template references to existing set */
    fun extractTemplateVarsInto(text: String, result: MutableSet<String>) {
        // Only braces around word characters count. For example, "{user_id}" yields "user_id",
        // while "{user.name}" and "{ x }" yield nothing. Repeated names collapse because the
        // result is a set.
        val regex = Regex("""\{(\w+)\}""")
        for (match in regex.findAll(text)) {
            result.add(match.groupValues[1])
        }
    }
}
