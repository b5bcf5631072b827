package io.soltemex.hlw.runner

import io.soltemex.governor.GovernorPrompt
import io.soltemex.governor.ServiceProfile
import io.soltemex.hlw.model.HlwContext
import io.soltemex.hlw.model.HlwNode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * HLW Prompt Builder.
 *
 * Builds the prompts for the HLW Runner protocol:
 * 1. OBSERVE
 * 2. TRANSFORM
 * 3. DECIDE
 * 4. ACT
 * 5. ACT_EXECUTION
 * 5b. ACT_EXECUTION_RETRY
 * 6. TRANSFORM retry
 */
object HlwPrompt {

    /**
     * The role text is built once, on first use, and shared by every prompt.
     */
    private val ROLE: String by lazy { PromptBuilder.roleText() }

    fun observe(node: HlwNode.Observe, context: HlwContext): String {
        val sb = StringBuilder()
        sb.appendLine(ROLE)
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_OBSERVE_NODE"))
        sb.appendLine("- ID: ${node.id}")
        sb.appendLine("- Description: ${node.description}")
        node.target?.let { sb.appendLine("- Target: $it") }
        sb.appendLine()

        appendContextVariables(sb, node.input, context)

        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_OBSERVE_RESPONSE"))
        return sb.toString()
    }

    fun transform(node: HlwNode.Transform, context: HlwContext): String {
        val sb = StringBuilder()
        sb.appendLine(ROLE)
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_TRANSFORM_NODE"))
        sb.appendLine("- ID: ${node.id}")
        sb.appendLine("- Description: ${node.description}")
        // The hint is shown as its enum name in lowercase.
        node.hint?.let { sb.appendLine("- Hint: ${it.name.lowercase()}") }
        sb.appendLine()

        // TRANSFORM also scans the description for variables referenced by name
        appendContextVariables(sb, node.input, context, node.description)

        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_TRANSFORM_RESPONSE"))
        sb.appendLine()
        // append rather than appendLine; the newline comes from the following appendLine.
        sb.append(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_TRANSFORM_CRITICAL"))
        sb.appendLine()
        return sb.toString()
    }

    fun decide(node: HlwNode.Decide, context: HlwContext): String {
        val sb = StringBuilder()
        sb.appendLine(ROLE)
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_DECIDE_NODE"))
        sb.appendLine("- ID: ${node.id}")
        sb.appendLine("- Description: ${node.description}")
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_DECIDE_BRANCHES_HEADER"))
        // Branches are listed in the map's iteration order.
        for ((key, target) in node.branches) {
            sb.appendLine("- Key: \"$key\" (jumps to node: $target)")
        }
        sb.appendLine()

        appendContextVariables(sb, node.input, context)

        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_DECIDE_RESPONSE"))
        sb.appendLine()
        // Branch keys are repeated inline and quoted so the reply uses a key, not the target node
        // ID shown in the list above.
        sb.appendLine("⚠ IMPORTANT: 'branch' must be one of the KEY values listed above (${node.branches.keys.joinToString(", ") { "\"$it\"" }}), NOT the node ID.")
        return sb.toString()
    }

    fun act(node: HlwNode.Act, context: HlwContext): String {
        val sb = StringBuilder()
        sb.appendLine(ROLE)
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_ACT_NODE"))
        sb.appendLine("- ID: ${node.id}")
        sb.appendLine("- Description: ${node.description}")
        node.target?.let { sb.appendLine("- Target: $it") }
        sb.appendLine()

        appendContextVariables(sb, node.input, context)

        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_ACT_RESPONSE"))
        return sb.toString()
    }

    /**
     * Build governed action specification prompt.
     *
     * Injects context variables (all of them when [incremental]) plus ServiceProfile
     * information so that the LLM can generate concrete API URLs, HTTP methods, headers,
     * and body payloads.
     */
    fun actExecution(node: HlwNode.Act, context: HlwContext, incremental: Boolean = false): String {
        val sb = StringBuilder()
        sb.appendLine(ROLE)
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_ACT_EXEC_NODE"))
        sb.appendLine("- ID: ${node.id}")
        sb.appendLine("- Description: ${node.description}")
        node.target?.let { sb.appendLine("- Target: $it") }
        sb.appendLine()

        // Workflow intent — the "why" behind the requirement
        context.workflowIntent?.let { intent ->
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_WORKFLOW_INTENT"))
            sb.appendLine(intent)
            sb.appendLine()
        }

        // Inject variables: all (incremental) or node input only
        if (incremental) {
            appendAllContextVariables(sb, context)
        } else {
            appendContextVariables(sb, node.input, context)
        }

        // ServiceProfile information for base URLs
        if (context.serviceProfiles.isNotEmpty()) {
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_SERVICE_PROFILES_INTRO"))
            sb.appendLine()
            // The map key is ignored here; the heading and auth_ref use profile.domain.
            for ((_, profile) in context.serviceProfiles) {
                sb.appendLine("### ${profile.domain}")
                sb.appendLine("- Base URL: ${profile.baseUrl}")
                // Show login endpoint so LLM can call it
                profile.authEndpoint?.let { ep ->
                    sb.appendLine("- Auth Endpoint: POST ${profile.baseUrl}$ep")
                }
                // Show auth status to LLM
                if (profile.authType == "LOGIN") {
                    val creds = profile.credentials
                    if (creds != null) {
                        // The profile has credentials, so the action refers to them via auth_ref
                        sb.appendLine("- Auth: configured ✓ (auth_ref=\"${profile.domain}\")")
                        creds.role?.let { role -> sb.appendLine("- Role: $role") }
                    }
                } else {
                    // Static or no auth: the executor handles it, so the LLM must not add any
                    sb.appendLine(staticAuthLine(profile))
                }
                profile.docsUrl?.let { sb.appendLine("- API documentation: $it") }
                // Cached token — hint the LLM not to re-login
                if (profile.cachedToken != null) {
                    sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_CACHED_TOKEN_HINT"))
                }
                sb.appendLine()
            }
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_AUTH_USAGE"))

            // Login flow example built from the first profile
            val exampleDomain = context.serviceProfiles.keys.firstOrNull() ?: "backend-a"
            val exampleBase = context.serviceProfiles.values.firstOrNull()?.baseUrl ?: "http://host"
            val exampleAuth = context.serviceProfiles.values.firstOrNull()?.authEndpoint ?: "/api/auth/login"
            sb.appendLine()
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_AUTH_EXAMPLE_LABEL"))
            sb.appendLine(
                GovernorPrompt.loadSection("hlw-prompt-sections", "HP_AUTH_EXAMPLE")
                    .replace("%EXAMPLE_URL%", "$exampleBase$exampleAuth")
                    .replace("%EXAMPLE_DOMAIN%", exampleDomain)
            )
            sb.appendLine()
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_AUTH_WARNINGS"))
            sb.appendLine()
        }

        // Knowledge context injection
        if (context.knowledgeContext != null) {
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_KNOWLEDGE_INTRO"))
            sb.appendLine(context.knowledgeContext)
            sb.appendLine()
        }

        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_ACTION_TYPES"))
        sb.appendLine()

        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_VARIABLE_REFERENCES"))
        sb.appendLine()

        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_ACT_EXEC_RESPONSE"))
        sb.appendLine()

        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_ACT_EXEC_EXAMPLES"))

        return sb.toString()
    }

    /**
     * Build governed action specification retry prompt (ACT_EXECUTION_RETRY).
     *
     * Provides the LLM with the HTTP error feedback of a previous attempt
     * and asks for a corrected action spec.
     */
    fun actExecutionRetry(
        node: HlwNode.Act,
        context: HlwContext,
        errorCode: Int,
        errorBody: String,
        failedParams: Map<String, String>
    ): String {
        val sb = StringBuilder()
        sb.appendLine(ROLE)
        sb.appendLine()

        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_RETRY_HEADER"))
        sb.appendLine("- Node: ${node.id}")
        sb.appendLine("- Description: ${node.description}")
        // On retry the intent sits between the node description and the HTTP error.
        context.workflowIntent?.let { intent ->
            sb.appendLine()
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_WORKFLOW_INTENT"))
            sb.appendLine(intent)
        }
        sb.appendLine("- HTTP Error: $errorCode")
        // Only the first 500 characters of the error body are included.
        sb.appendLine("- Error Body: ${errorBody.take(500)}")
        sb.appendLine()

        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_RETRY_FAILED_PARAMS"))
        for ((k, v) in failedParams) {
            // Keys containing "password", "authorization", "token" or "key", in any case, have
            // their value replaced by "***". All other values are
            // capped at 200.
            val displayVal = if (listOf("password", "authorization", "token", "key").any { k.lowercase().contains(it) })
                "***"
            else
                v.take(200)
            sb.appendLine("  $k: $displayVal")
        }
        sb.appendLine()

        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_RETRY_COMMON_FIXES"))
        sb.appendLine()

        // ServiceProfile information on the retry path as well
        if (context.serviceProfiles.isNotEmpty()) {
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_SERVICE_PROFILES_HEADER"))
            for ((_, profile) in context.serviceProfiles) {
                sb.appendLine("### ${profile.domain}")
                sb.appendLine("- Base URL: ${profile.baseUrl}")
                profile.authEndpoint?.let { ep ->
                    sb.appendLine("- Auth Endpoint: POST ${profile.baseUrl}$ep")
                }
                // Retry prints the same auth status as the plan-time prompt, minus the Role line.
                if (profile.authType == "LOGIN") {
                    val creds = profile.credentials
                    if (creds != null) {
                        sb.appendLine("- Auth: configured ✓ (auth_ref=\"${profile.domain}\")")
                    }
                } else {
                    // Same framing as the plan-time prompt
                    sb.appendLine(staticAuthLine(profile))
                }
                sb.appendLine()
            }
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_RETRY_LOGIN_HINT"))
            sb.appendLine()
        }

        if (context.knowledgeContext != null) {
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_KNOWLEDGE_HEADER"))
            sb.appendLine(context.knowledgeContext)
            sb.appendLine()
        }

        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_RETRY_RESPONSE_FORMAT"))

        return sb.toString()
    }

    /**
     * Build retry prompt for TRANSFORM nodes.
     *
     * Shows the LLM a truncated copy of the input and asks for a code block
     * that processes it again.
     */
    fun transformRetry(
        node: HlwNode.Transform,
        context: HlwContext,
        truncatedInput: JsonArray
    ): String {
        val sb = StringBuilder()
        sb.appendLine(ROLE)
        sb.appendLine()

        // Feedback about the failure
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_TRANSFORM_RETRY_WARNING"))
        sb.appendLine()

        // Node info
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_TRANSFORM_RETRY_NODE"))
        sb.appendLine("- ID: ${node.id}")
        sb.appendLine("- Description: ${node.description}")
        node.hint?.let { sb.appendLine("- Hint: ${it.name.lowercase()}") }
        sb.appendLine()

        // Truncated input
        sb.appendLine("## Input Data (truncated to ${truncatedInput.size} items)")
        // The serialized JSON is cut at 3000 characters and may end mid-element. The count in the
        // header is the array size before this cut.
        sb.appendLine(truncatedInput.toString().take(3000))
        sb.appendLine()

        // Response contract
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_TRANSFORM_RESPONSE"))
        sb.appendLine()

        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_TRANSFORM_RETRY_CRITICAL"))

        return sb.toString()
    }

    // ========================================================================
    // Helpers
    // ========================================================================

    /**
     * Inject ALL context variables — no fuzzy matching, no description scanning.
     * Long values are truncated to 2000 characters.
     */
    private fun appendAllContextVariables(sb: StringBuilder, context: HlwContext) {
        if (context.variables.isNotEmpty()) {
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_CONTEXT_VARS_ALL"))
            for ((key, value) in context.variables) {
                val valueStr = value.toString()
                // For example, a 5000-character value becomes its first 2000 characters followed
                // by "... (truncated, 5000 chars total)".
                val truncated = if (valueStr.length > 2000) {
                    valueStr.take(2000) + "... (truncated, ${valueStr.length} chars total)"
                } else {
                    valueStr
                }
                sb.appendLine("- $key: $truncated")
            }
            sb.appendLine()
        }
    }

    /**
     * @param description Optional node description — scanned for variable name references.
     */
    private fun appendContextVariables(
        sb: StringBuilder,
        inputVar: String?,
        context: HlwContext,
        description: String? = null
    ) {
        val vars = mutableMapOf<String, JsonElement>()

        // 1. Explicit input: exact match → fuzzy match fallback
        if (inputVar != null) {
            val exact = context.variables[inputVar]
            if (exact != null) {
                vars[inputVar] = exact
            } else {
                // Fuzzy: a variable key may carry a prefix or suffix around the input name
                val lower = inputVar.lowercase()
                val fuzzyMatch = context.variables.entries.firstOrNull { (k, _) ->
                    val kl = k.lowercase()
                    // Key and input are compared case-insensitively. Input "users" matches key
                    // "active_users" by suffix, input "all_users" matches key "users", and input
                    // "users" matches "pool_users_raw" by the underscore-wrapped test. The first
                    // entry in map iteration order wins.
                    kl.endsWith(lower) || lower.endsWith(kl)
                        || kl.endsWith("_$lower") || kl.contains("_${lower}_")
                }
                if (fuzzyMatch != null) {
                    // The value is stored under the requested input name, not the matched key, so
                    // the prompt shows the name the node refers to.
                    vars[inputVar] = fuzzyMatch.value
                    // Each fuzzy match is logged to stdout, so the chosen key can be traced when
                    // the wrong variable is injected.
                    println("[HLW-PROMPT] Fuzzy variable match: '$inputVar' → '${fuzzyMatch.key}'")
                }
            }
        }

        // 2. Description에서 변수 참조 스캔 — camelCase 변수명 등장 시 자동 포함
        if (description != null) {
            // Only identifiers with an uppercase letter or underscore after the first character
            // match, such as "userList" or "pool_items". A plain lowercase word like "users" is
            // never picked up from the description.
            val varRefPattern = Regex("\\b([a-zA-Z]\\w*(?:[A-Z_]\\w*)+)\\b")
            for (match in varRefPattern.findAll(description)) {
                val varName = match.groupValues[1]
                // Names already collected are skipped, so the explicit input keeps its slot and a
                // name repeated in the description is added once.
                if (varName !in vars && context.variables.containsKey(varName)) {
                    vars[varName] = context.variables[varName]!!
                }
            }
        }

        // 3. Fallback: nothing matched → inject non-empty pool_* arrays
        if (vars.isEmpty()) {
            for ((key, value) in context.variables) {
                if (key.startsWith("pool_") && value is JsonArray && value.size > 0) {
                    vars[key] = value
                }
            }
        }

        // 4. Inside a loop, inject all remaining variables
        if (context.iteration != null) {
            for ((k, v) in context.variables) {
                if (k !in vars) {
                    vars[k] = v
                }
            }
        }

        if (vars.isNotEmpty()) {
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_CONTEXT_VARS"))
            for ((key, value) in vars) {
                // Values here are printed in full, unlike appendAllContextVariables, which caps
                // each one at 2000 characters.
                sb.appendLine("- $key: $value")
            }
            sb.appendLine()
        }
    }

    /**
     * The prompt line for a ServiceProfile that is not LOGIN-based: either no auth, or a
     * key/token that the executor adds itself, so the LLM must not add any auth on its own.
     */
    private fun staticAuthLine(profile: ServiceProfile): String =
        if (profile.authType == "NONE") {
            "- Auth: none needed"
        } else {
            "- Auth: configured ✓ (${profile.authType}) — the executor adds the key/token to every " +
                "API_CALL to this Base URL. Do NOT add auth headers, auth_ref, login steps or key " +
                "parameters yourself."
        }
}
