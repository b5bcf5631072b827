/*
 * Checks a workflow's structure without running it, collecting HlwValidationError entries into a
 * list where empty means valid. validate runs fixed passes in order: metadata checks, ID
 * collection, duplicate-ID detection, hyphen checks on variable names, per-node rules, then
 * workflow inputs and outputs. The per-node pass receives the full set of IDs so that Decide
 * targets can point anywhere in the tree. onError text is first rewritten by normalizeOnError and
 * then matched against ON_ERROR_PATTERN. Some findings are only printed and never enter the
 * returned list: unknown Act step types, a missing PLUGIN pluginId, and template references to
 * unknown variables.
 */
package io.soltemex.hlw.validation

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.model.WorkflowInput
import io.soltemex.hlw.model.WorkflowOutput
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * HLW Workflow Structural Validator
 *
 * Validates workflow structure without executing nodes.
 * All rules are deterministic — no LLM involved.
 */
object HlwValidator {

    /**
     * Normalize onError string to canonical form.
     * Handles variants like:
     *   "retry: 2, then skip" → "retry:2 then skip"
     *   "skip" → "skip"
     */
    fun normalizeOnError(raw: String): String {
        // Trimming first lets the whole-string alias checks below match despite surrounding
        // spaces. Worked example: "retry: 2, then skip" becomes "retry:2, then skip", then
        // "retry:2 then skip". "retry:3, abort" takes the next rule and becomes "retry:3 then
        // abort".
        var s = raw.trim()
        // "retry: 2" → "retry:2"
        s = s.replace(Regex("retry:\\s+"), "retry:")
        // ", then" → " then"
        s = s.replace(Regex(",\\s*then\\s+"), " then ")
        // ", skip" / ", decide" / ", abort" → " then skip" / etc.
        s = s.replace(Regex(",\\s*(skip|decide|abort)"), " then $1")
        // Collapse multiple spaces
        s = s.replace(Regex("\\s+"), " ")
        // Common aliases → canonical
        if (s == "continue") s = "skip"
        // Aliases apply only when the entire collapsed string equals the alias, so "continue then
        // skip" is left as it is.
        if (s == "stop") s = "abort"
        // A bare "retry" gains a default count of 2. "retry then skip" is not equal to "retry", so
        // it keeps no count, and the pattern accepts it because the count is optional.
        if (s == "retry") s = "retry:2"
        return s
    }

    /** Allowed onError format pattern */
    private val ON_ERROR_PATTERN = Regex(
        """^(retry(:\d+)?(\s+then\s+(skip|decide|abort))?|skip|abort)$"""
    )

    /**
     * Validate a HlwWorkflow structure
     *
     * @return list of validation errors (empty = valid)
     */
    fun validate(workflow: HlwWorkflow): List<HlwValidationError> {
        // Prints on every call, including calls made through isValid.
        println("[HlwValidator.validate] ENTER id='${workflow.id}' name='${workflow.name}' nodes=${workflow.nodes.size}")
        // No pass returns early, so a single call reports every problem found across all passes.
        val errors = mutableListOf<HlwValidationError>()

        // 1. Workflow metadata
        if (workflow.id.isBlank()) {
            errors += HlwValidationError("workflow.id", "Workflow id must not be blank")
        }
        if (workflow.name.isBlank()) {
            errors += HlwValidationError("workflow.name", "Workflow name must not be blank")
        }
        // An empty node list is reported but validation continues; the node passes then simply
        // find nothing.
        if (workflow.nodes.isEmpty()) {
            errors += HlwValidationError("workflow.nodes", "Workflow must have at least one node")
        }

        // 2. Collect all node IDs (including nested)
        val allNodeIds = mutableListOf<String>()
        // A list is used rather than a set so that repeats survive for the duplicate check. IDs
        // inside Repeat bodies are included, so a body node may not reuse a top-level ID. Each
        // duplicated ID is reported once regardless of its count: ["a","b","a","a"] groups to a→3
        // and yields one error for 'a'.
        collectNodeIds(workflow.nodes, allNodeIds)

        // 3. Unique constraint on node IDs
        allNodeIds.groupBy { it }
            .filter { (_, v) -> v.size > 1 }
            .keys
            .forEach { duplicateId ->
                errors += HlwValidationError("node.id", "Duplicate node id: '$duplicateId'")
            }

        // 4. Validate each node
        val allIdSet = allNodeIds.toSet()

        // 4-B. Hyphen check on output variables
        validateNoHyphenVariables(workflow.nodes, "nodes", errors)

        // allIdSet covers nested IDs, so a Decide at any depth may target a node inside any Repeat
        // body, and vice versa.
        validateNodes(workflow.nodes, allIdSet, "nodes", errors)

        // 5. Workflow inputs/outputs
        validateInputs(workflow.inputs, errors)
        // Input and output errors use "inputs[i]" and "outputs[i]" paths with no "nodes" prefix.
        validateOutputs(workflow.outputs, errors)

        // 6. Act step completeness warnings (non-blocking)
        warnActStepTemplates(workflow)

        // Validity depends only on this list; the warnings printed by warnActStepTemplates and by
        // the Act checks never count as errors.
        if (errors.isEmpty()) {
            println("[HlwValidator.validate] ✓ ALL PASS — no errors")
        } else {
            println("[HlwValidator.validate] ✗ ${errors.size} error(s):")
            errors.forEach { println("  - ${it.path}: ${it.message}") }
        }
        return errors
    }

    /**
     * Warn (non-blocking) about Act nodes whose step params contain
     * {var} template references that don't match any known variable.
     * These are logged but don't prevent execution.
     */
    private fun warnActStepTemplates(workflow: HlwWorkflow) {
        // The warnings go into a local list that is discarded after printing, which keeps them out
        // of validate's result.
        val warnings = mutableListOf<HlwValidationError>()
        validateActStepTemplates(workflow, warnings)
        for (w in warnings) {
            println("[HLW-VALIDATE-WARN] ${w.path}: ${w.message}")
        }
    }

    /**
     * Builds one global set of known names from workflow inputs, node outputs and Repeat iterator
     * names. It then scans Act step params for {name} or {name.path} references and checks only
     * the root segment against that set. Availability ignores node order, so a reference to an
     * output produced by a later node still passes.
     */
    private fun validateActStepTemplates(workflow: HlwWorkflow, errors: MutableList<HlwValidationError>) {
        val availableVars = mutableSetOf<String>()
        for (input in workflow.inputs) {
            availableVars.add(input.name)
        }
        collectOutputNames(workflow.nodes, availableVars)
        // Iterator names are collected from every nesting level, so a body's asVar counts as known
        // everywhere, not only inside its own loop.
        collectRepeatIterators(workflow.nodes, availableVars)

        // Patterns for env vars that may not exist at compile time but exist at runtime.
        val knownEnvPatterns = listOf(
            Regex("^slack_.*$"),            // slack_token, slack_channel
            Regex(".*_token$"),             // *_token
            Regex(".*_channel$"),           // *_channel
            Regex(".*_id$"),               // *_id
            Regex(".*_url$"),              // *_url
            Regex(".*_key$"),              // *_key
            Regex("^(skymall|skystock|wiiiv)_.*$")  // known project prefixes
        )
        // Group 1 captures the dotted path: "{order.items}" gives varPath "order.items" and root
        // "order". Text that is not an identifier, such as "{a-b}" or "{ x }", does not match and
        // is never checked.
        val templatePattern = Regex("\\{([a-zA-Z_][a-zA-Z0-9_]*(?:\\.[a-zA-Z_][a-zA-Z0-9_]*)*)\\}")

        forEachActNode(workflow.nodes) { node, nodePath ->
            val step = node.step ?: return@forEachActNode
            // A step without "params" is skipped entirely.
            val params = step["params"]?.jsonObject ?: return@forEachActNode
            for ((key, value) in params) {
                // Only primitive values with content are scanned. Nested objects, arrays and JSON
                // null are skipped, and the skipped values include nested param values.
                val text = (value as? JsonPrimitive)?.contentOrNull ?: continue
                for (match in templatePattern.findAll(text)) {
                    val varPath = match.groupValues[1]
                    // Check root variable
                    val rootVar = varPath.split(".")[0]
                    // If the reference is preceded by "default" or "fallback", it's acceptable
                    // as a runtime fallback (no warning).
                    // Otherwise, it's a true WARNING (missing variable).
                    if (rootVar !in availableVars) {
                        // The text before the reference is examined with trailing spaces removed.
                        // For "use default {region}", the trimmed text ends in "default", so no
                        // warning is raised. The test is a plain character-suffix match, not a
                        // whole-word match, so "color {x}" also ends in "or".
                        val beforeRef = text.substring(0, match.range.first)
                        val trimmed = beforeRef.trimEnd()
                        val hasDefaultKeyword = trimmed.endsWith("default") || trimmed.endsWith("fallback") ||
                            trimmed.endsWith("or") || trimmed.endsWith(":")
                        // Allow if preceded by default/fallback, or if it matches an env pattern
                        if (!hasDefaultKeyword && !knownEnvPatterns.any { it.matches(rootVar) }) {
                            // This path comes from forEachActNode, for example "nodes[1].body[0]".
                            // It lacks the "(id)" suffix used in validateNodes paths.
                            errors.add(
                                HlwValidationError(
                                    "$nodePath.step.params.$key",
                                    "Template \\{$varPath\\} references undefined variable '$rootVar'"
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Only Repeat nodes contribute, and a null asVar is skipped. The recursion likewise follows
     * only Repeat bodies.
     */
    private fun collectRepeatIterators(nodes: List<HlwNode>, into: MutableSet<String>) {
        for (node in nodes) {
            if (node is HlwNode.Repeat) {
                node.asVar?.let { into.add(it) }
                // Collect from body too
                collectRepeatIterators(node.body, into)
            }
        }
    }

    /**
     * A set collapses repeated names. SubWorkflow contributes the values of outputMapping, not its
     * keys.
     */
    private fun collectOutputNames(nodes: List<HlwNode>, into: MutableSet<String>) {
        for (node in nodes) {
            when (node) {
                is HlwNode.Observe -> node.output?.let { into.add(it) }
                is HlwNode.Transform -> node.output?.let { into.add(it) }
                is HlwNode.Act -> node.output?.let { into.add(it) }
                is HlwNode.Decide -> { /* no output */ }
                is HlwNode.Repeat -> {
                    // Both the Repeat's own output and every output inside its body become
                    // globally known for the template check.
                    node.output?.let { into.add(it) }
                    collectOutputNames(node.body, into)
                }
                is HlwNode.SubWorkflow -> node.outputMapping.values.forEach { into.add(it) }
                else -> { /* no variable output */ }
            }
        }
    }

    /**
     * Visits Act nodes in document order, at top level and inside Repeat bodies at any depth. The
     * default root path is "nodes".
     */
    private fun forEachActNode(
        nodes: List<HlwNode>,
        path: String = "nodes",
        action: (HlwNode.Act, String) -> Unit
    ) {
        for ((index, node) in nodes.withIndex()) {
            // Indexes are relative to the current list, so a nested Act gets a path such as
            // "nodes[2].body[0]".
            val nodePath = "$path[$index]"
            when (node) {
                is HlwNode.Act -> action(node, nodePath)
                is HlwNode.Repeat -> forEachActNode(node.body, "$nodePath.body", action)
                else -> {}
            }
        }
    }

    /**
     * Check if HlwWorkflow is valid (no errors)
     */
    fun isValid(workflow: HlwWorkflow): Boolean = validate(workflow).isEmpty()

    // ─────────────────────────────────────────────────────
    // Private helpers
    // ─────────────────────────────────────────────────────

    private fun collectNodeIds(nodes: List<HlwNode>, result: MutableList<String>) {
        // The walk is preorder: a Repeat's ID is added before the IDs of its body nodes.
        for (node in nodes) {
            result += node.id
            // Recurse into Repeat body
            if (node is HlwNode.Repeat) {
                collectNodeIds(node.body, result)
            }
        }
    }

    private fun validateNodes(
        nodes: List<HlwNode>,
        allIds: Set<String>,
        path: String,
        errors: MutableList<HlwValidationError>
    ) {
        for ((idx, node) in nodes.withIndex()) {
            // The path combines the index and the ID, for example
            // "nodes[2](fetch).body[0](step1)". That makes errors traceable even when IDs are
            // duplicated.
            val nodePath = "$path[$idx](${node.id})"

            // Common: description must not be blank
            if (node.description.isBlank()) {
                errors += HlwValidationError("$nodePath.description", "Node description must not be blank")
            }

            // Common: onError format validation (normalize first to handle variants)
            node.onError?.takeIf { it.isNotBlank() }?.let { rawOnError ->
                val normalized = normalizeOnError(rawOnError)
                // The normalized form is tested, but the message quotes the raw text. "retry:3
                // then decide" and "continue" pass after normalization; "skip then abort" and
                // "retry:x" fail.
                if (!ON_ERROR_PATTERN.matches(normalized)) {
                    errors += HlwValidationError(
                        "$nodePath.onError",
                        "Invalid onError format: '$rawOnError'. Expected: retry:<n>, retry:<n> then skip|decide, skip, abort"
                    )
                }
            }

            when (node) {
                is HlwNode.Input -> {
                    if (node.fields.isEmpty()) {
                        errors += HlwValidationError("$nodePath.fields", "Input node must have at least one field")
                    }
                    // The comparison is case-sensitive, so "Text" is rejected as an unknown type.
                    val validTypes = setOf("text", "number", "select", "radio", "checkbox", "date", "datetime", "email", "url", "textarea")
                    node.fields.forEachIndexed { fidx, field ->
                        if (field.name.isBlank()) {
                            errors += HlwValidationError("$nodePath.fields[$fidx].name", "Input field name must not be blank")
                        }
                        if (field.type !in validTypes) {
                            errors += HlwValidationError("$nodePath.fields[$fidx].type", "Unknown input field type: '${field.type}'. Valid types: $validTypes")
                        }
                        // Both a null and an empty options list count as missing for select and
                        // radio.
                        if (field.type in setOf("select", "radio") && field.options.isNullOrEmpty()) {
                            errors += HlwValidationError("$nodePath.fields[$fidx].options", "Input field type '${field.type}' requires options")
                        }
                        // min/max/pattern constraint checks
                        val fMin = field.min
                        val fMax = field.max
                        // The check applies only to number fields with both bounds set. min 10
                        // with max 5 fails, while equal bounds pass.
                        if (field.type == "number" && fMin != null && fMax != null && fMin > fMax) {
                            errors += HlwValidationError("$nodePath.fields[$fidx].min/max", "Input field min ($fMin) must not exceed max ($fMax)")
                        }
                        field.pattern?.let { pat ->
                            try { Regex(pat) } catch (e: Exception) {
                                errors += HlwValidationError("$nodePath.fields[$fidx].pattern", "Invalid regex pattern: '$pat'")
                            }
                        }
                    }
                }

                is HlwNode.Decide -> {
                    // An empty branch map is reported, and the loops below then have nothing to
                    // check.
                    if (node.branches.isEmpty()) {
                        errors += HlwValidationError("$nodePath.branches", "Decide node must have at least one branch")
                    }
                    // Each branch target must reference an existing node or "end"
                    node.branches.forEach { (condition, targetId) ->
                        if (targetId != "end" && targetId !in allIds) {
                            errors += HlwValidationError(
                                "$nodePath.branches.$condition",
                                "Branch '$condition' references non-existent node: '$targetId'"
                            )
                        }
                    }

                    // convergeAt validation
                    if (node.convergeAt != null && node.convergeAt != "end" && node.convergeAt !in allIds) {
                        // "end" is reserved and needs no matching node, the same rule as for
                        // branch targets. A null convergeAt is not checked.
                        errors += HlwValidationError(
                            "$nodePath.convergeAt",
                            "convergeAt references non-existent node: '${node.convergeAt}'"
                        )
                    }

                    // Reject overly long branch keys (likely a dynamic value)
                    for (key in node.branches.keys) {
                        // The limit is strict, so a 50-character key passes. The message shows
                        // only the first 50 characters.
                        if (key.length > 50) {
                            errors += HlwValidationError(
                                "$nodePath.branches.$key",
                                "Branch key exceeds 50 chars (likely a dynamic value): '${key.take(50)}...'"
                            )
                        }
                    }

                }

                is HlwNode.Repeat -> {
                    // A null value and a whitespace-only value are both rejected.
                    if (node.over.isNullOrBlank()) {
                        errors += HlwValidationError("$nodePath.over", "Repeat node 'over' must not be blank")
                    }
                    if (node.asVar.isNullOrBlank()) {
                        errors += HlwValidationError("$nodePath.as", "Repeat node 'as' must not be blank")
                    }
                    // Recursion into the body happens regardless of the errors above, so a faulty
                    // Repeat still has its body nodes checked. An empty body adds nothing further.
                    if (node.body.isEmpty()) {
                        errors += HlwValidationError("$nodePath.body", "Repeat node must have at least one body node")
                    }
                    // Recurse into body
                    validateNodes(node.body, allIds, "$nodePath.body", errors)
                }

                is HlwNode.SubWorkflow -> {
                    // Only blankness is checked here; whether the referenced workflow exists is
                    // not part of this validator.
                    if (node.workflowRef.isBlank()) {
                        errors += HlwValidationError("$nodePath.workflowRef", "SubWorkflow node 'workflowRef' must not be blank")
                    }
                }

                is HlwNode.Act -> {
                    // Act step validation (optional — steps are resolved at runtime)
                    node.step?.let { stepJson ->
                        val stepType = stepJson["type"]?.jsonPrimitive?.contentOrNull
                        // When "type" is absent, the type check is skipped. The PLUGIN and
                        // API_CALL checks are skipped too, because their safe-call uppercase
                        // yields null.
                        if (stepType != null) {
                            val validTypes = setOf(
                                "API_CALL", "FILE_WRITE", "FILE_READ", "FILE_COPY", "FILE_MOVE",
                                "FILE_DELETE", "FILE_MKDIR", "COMMAND", "PLUGIN", "NOOP", "SWISS_KNIFE",
                                // Also accept lowercase variants
                                "api_call", "file_write", "file_read", "file_copy", "file_move",
                                "file_delete", "file_mkdir", "command", "plugin", "noop", "swiss_knife"
                            )
                            // Mixed-case names such as "Api_Call" are not in the set and only
                            // print a warning. The uppercase comparisons below still treat such a
                            // name as API_CALL, so it is still checked for a url.
                            if (stepType !in validTypes) {
                                // Warn but don't error — type will be normalized at runtime
                                println("[HLW-VALIDATE] ⚠ Act '${node.id}' has non-standard step.type: '$stepType' (will be normalized at runtime)")
                            }
                        }
                        val params = stepJson["params"]?.jsonObject
                        // A missing or blank pluginId is only printed and never added to errors.
                        if (stepType?.uppercase() == "PLUGIN" && params != null) {
                            val pluginId = params["pluginId"]?.jsonPrimitive?.contentOrNull
                            if (pluginId.isNullOrBlank()) {
                                // Warn only — pluginId is inferred from description at runtime
                                println("[HLW-VALIDATE] ⚠ Act '${node.id}' PLUGIN step missing pluginId (will be inferred from description at runtime)")
                            }
                        }
                        // A missing, null or blank url is an error. A step that has no params
                        // object at all skips this check.
                        if (stepType?.uppercase() == "API_CALL" && params != null) {
                            val url = params["url"]?.jsonPrimitive?.contentOrNull
                            if (url.isNullOrBlank()) {
                                errors += HlwValidationError("$nodePath.step.params.url", "API_CALL step requires 'url' parameter")
                            }
                        }
                    }
                }

                is HlwNode.Observe -> {
                    // Observe-specific validation (currently none beyond base)
                }

                is HlwNode.Transform -> {
                    // Transform-specific validation (currently none beyond base)
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────
    // Hyphen check: variable names must use underscores, not hyphens.
    // ─────────────────────────────────────────────────────

    private fun validateNoHyphenVariables(
        nodes: List<HlwNode>,
        path: String,
        errors: MutableList<HlwValidationError>
    ) {
        // The path format matches validateNodes, so both passes report the same node under the
        // same path.
        for ((idx, node) in nodes.withIndex()) {
            val nodePath = "$path[$idx](${node.id})"

            // Check output field
            val outputField: String? = when (node) {
                is HlwNode.Observe -> node.output
                is HlwNode.Transform -> node.output
                is HlwNode.Act -> node.output
                is HlwNode.Repeat -> node.output
                else -> null
            }
            // Only '-' is checked. The suggestion replaces every hyphen: "user-list-v2" becomes
            // "user_list_v2".
            if (outputField != null && outputField.contains('-')) {
                errors += HlwValidationError(
                    "$nodePath.output",
                    "Variable name '$outputField' contains hyphen — use underscores instead: '${outputField.replace('-', '_')}'"
                )
            }

            // Check Repeat.over and Repeat.as
            if (node is HlwNode.Repeat) {
                // over names the collection variable being iterated, so the same naming rule
                // applies to it as to outputs.
                val over = node.over
                if (over != null && over.contains('-')) {
                    errors += HlwValidationError(
                        "$nodePath.over",
                        "Variable name '$over' contains hyphen — use underscores"
                    )
                }
                val asVar = node.asVar
                if (asVar != null && asVar.contains('-')) {
                    errors += HlwValidationError(
                        "$nodePath.as",
                        "Variable name '$asVar' contains hyphen — use underscores"
                    )
                }
                // Recurse into body
                validateNoHyphenVariables(node.body, "$nodePath.body", errors)
            }
        }
    }

    private fun validateInputs(
        inputs: List<WorkflowInput>,
        errors: MutableList<HlwValidationError>
    ) {
        val names = mutableSetOf<String>()
        inputs.forEachIndexed { idx, input ->
            if (input.name.isBlank()) {
                errors += HlwValidationError("inputs[$idx].name", "Workflow input name must not be blank")
            }
            // The lookup happens before the name is added, so the first occurrence is never
            // flagged and each later repeat is. For names ["a","a","a"], errors are reported at
            // inputs[1] and inputs[2].
            if (input.name in names) {
                errors += HlwValidationError("inputs[$idx].name", "Duplicate workflow input name: '${input.name}'")
            }
            // Blank names are added too, so a second blank input gets both a blank-name error and
            // a duplicate error.
            names += input.name
        }
    }

    private fun validateOutputs(
        outputs: List<WorkflowOutput>,
        errors: MutableList<HlwValidationError>
    ) {
        val names = mutableSetOf<String>()
        outputs.forEachIndexed { idx, output ->
            if (output.name.isBlank()) {
                errors += HlwValidationError("outputs[$idx].name", "Workflow output name must not be blank")
            }
            // The same rule as for inputs applies: the first occurrence passes and each later
            // repeat of a name is reported at its own index.
            if (output.name in names) {
                errors += HlwValidationError("outputs[$idx].name", "Duplicate workflow output name: '${output.name}'")
            }
            names += output.name
        }
    }
}
