/*
 * Builds the plain-text prompts sent to an LLM for each kind of workflow node. Every builder
 * starts with the shared role text, then a node header taken from a named section under
 * "hlw-prompt-sections" plus the node's id and description. Next come the selected context
 * variables and, last, the sections that define the expected response. buildActExecPrompt and
 * buildRetryPrompt also render the service profiles and the knowledge text. appendContextVariables
 * decides which variables reach every prompt except the truncated-transform retry. The only state
 * kept is the lazily loaded role text, so the builders can be called in any order.
 */
package io.soltemex.hlw.runner

import io.soltemex.governor.GovernorPrompt
import io.soltemex.governor.ServiceProfile
import io.soltemex.hlw.model.HlwContext
import io.soltemex.hlw.model.HlwNode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * Per-NodeType LLM prompt construction for HLW workflow nodes.
 *
 * Builds context-enriched prompts for Observe, Transform, Decide, and Act nodes.
 * Includes retry prompts for error recovery and transform retry for truncated JSON.
 */
object PromptBuilder {

    /**
     * Loaded on first access and then reused by every builder. If loadSection throws, Kotlin's
     * lazy keeps no value and runs the initializer again on the next access.
     */
    private val roleLazy: String by lazy { GovernorPrompt.loadSection("hlw-prompt-sections", "HP_ROLE") }
    /**
     * Internal accessor that lets code outside this object read the same cached role text.
     */
    internal fun roleText(): String = roleLazy

    /**
     * Build an LLM prompt for an Observe node.
     * Includes node metadata and relevant context variables.
     */
    fun buildObservePrompt(node: HlwNode.Observe, context: HlwContext): String {
        val sb = StringBuilder()
        sb.appendLine(roleText())
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_OBSERVE_NODE"))
        sb.appendLine("- ID: ${node.id}")
        sb.appendLine("- Description: ${node.description}")
        // The Target line is written only when the node has a target; Observe and both Act
        // builders follow the same pattern.
        node.target?.let { sb.appendLine("- Target: $it") }
        sb.appendLine()

        appendContextVariables(sb, node.input, context)
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_OBSERVE_RESPONSE"))
        return sb.toString()
    }

    /**
     * Build an LLM prompt for a Transform node.
     * Includes input data and transform instructions.
     */
    fun buildTransformPrompt(node: HlwNode.Transform, context: HlwContext): String {
        val sb = StringBuilder()
        sb.appendLine(roleText())
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_TRANSFORM_NODE"))
        sb.appendLine("- ID: ${node.id}")
        sb.appendLine("- Description: ${node.description}")
        // Writes the hint's name in lowercase; the line is left out when there is no hint.
        node.hint?.let { sb.appendLine("- Hint: ${it.name.lowercase()}") }
        sb.appendLine()

        // Only the Transform prompt passes its description, so variables named in the description
        // text are added to the variable block too.
        appendContextVariables(sb, node.input, context, node.description)
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_TRANSFORM_RESPONSE"))
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_TRANSFORM_CRITICAL"))
        return sb.toString()
    }

    /**
     * Build an LLM prompt for a Decide node.
     * Includes condition context and branch options.
     */
    fun buildDecidePrompt(node: HlwNode.Decide, context: HlwContext): String {
        val sb = StringBuilder()
        sb.appendLine(roleText())
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_DECIDE_NODE"))
        sb.appendLine("- ID: ${node.id}")
        sb.appendLine("- Description: ${node.description}")
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_DECIDE_BRANCHES_HEADER"))
        // One line per branch, in the map's iteration order, pairing the key the model must return
        // with the node it leads to.
        node.branches.forEach { (condition, targetNode) ->
            sb.appendLine("- Key: \"$condition\" (jumps to node: $targetNode)")
        }
        sb.appendLine()

        appendContextVariables(sb, node.input, context)
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_DECIDE_RESPONSE"))
        sb.appendLine()
        // branch 키 구체적 안내
        val branchKeys = node.branches.keys.joinToString(", ") { "\"$it\"" }
        // Lists the keys again so the model answers with a key and not a target node id. For
        // branches {"yes"→n2, "no"→n3} this reads ("yes", "no").
        sb.appendLine("⚠ IMPORTANT: 'branch' must be one of the KEY values listed above ($branchKeys), NOT the node ID.")
        return sb.toString()
    }

    /**
     * Build an LLM prompt for an Act node.
     */
    fun buildActPrompt(node: HlwNode.Act, context: HlwContext): String {
        val sb = StringBuilder()
        sb.appendLine(roleText())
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
     * HTTP API call composition prompt.
     */
    fun buildActExecPrompt(node: HlwNode.Act, context: HlwContext, failedDomain: Boolean = false): String {
        // When failedDomain is true, every context variable goes into the prompt in place of the
        // filtered selection; see the branch below.
        val sb = StringBuilder()
        sb.appendLine(roleText())
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_ACT_EXEC_NODE"))
        sb.appendLine("- ID: ${node.id}")
        sb.appendLine("- Description: ${node.description}")
        node.target?.let { sb.appendLine("- Target: $it") }
        sb.appendLine()

        // workflow 전체 의도
        val wfIntent = context.workflowIntent
        // The intent section and its text are added only when the context carries a workflow
        // intent.
        if (wfIntent != null) {
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_WORKFLOW_INTENT"))
            sb.appendLine(wfIntent)
            sb.appendLine()
        }

        // 실패 도메인 → 전체 변수 주입
        if (failedDomain) {
            appendAllVariables(sb, context)
        } else {
            appendContextVariables(sb, node.input, context)
        }

        // ServiceProfile 프롬프트 노출
        if (context.serviceProfiles.isNotEmpty()) {
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_SERVICE_PROFILES_INTRO"))
            sb.appendLine()
            // The map key is ignored; each heading uses profile.domain, and profiles appear in the
            // map's iteration order.
            for ((_, profile) in context.serviceProfiles) {
                sb.appendLine("### ${profile.domain}")
                sb.appendLine("- Base URL: ${profile.baseUrl}")
                if (profile.authEndpoint != null) {
                    sb.appendLine("- Auth Endpoint: POST ${profile.baseUrl}${profile.authEndpoint}")
                }
                // A LOGIN profile gets a configured line only when it has credentials, plus its
                // role when one is set. A LOGIN profile without credentials gets no auth line. All
                // other auth types are described by describeAuth.
                if (profile.authType == "LOGIN") {
                    profile.credentials?.let { credentials ->
                        sb.appendLine("- Auth: configured ✓ (auth_ref=\"${profile.domain}\")")
                        credentials.role?.let { sb.appendLine("- Role: $it") }
                    }
                } else {
                    sb.appendLine(describeAuth(profile))
                }
                if (profile.docsUrl != null) {
                    sb.appendLine("- API documentation: ${profile.docsUrl}")
                }
                if (profile.cachedToken != null) {
                    sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_CACHED_TOKEN_HINT"))
                }
                sb.appendLine()
            }
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_AUTH_USAGE"))
            // This block runs only when the map is non-empty, so the example domain and base URL
            // come from the first profile. The literal auth endpoint is used only when that first
            // profile has none.
            val exampleDomain = context.serviceProfiles.keys.firstOrNull() ?: "backend-a"
            val exampleBaseUrl = context.serviceProfiles.values.firstOrNull()?.baseUrl ?: "http://host"
            val exampleAuthEndpoint = context.serviceProfiles.values.firstOrNull()?.authEndpoint ?: "/api/auth/login"
            sb.appendLine()
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_AUTH_EXAMPLE_LABEL"))
            // Fills the two placeholders in the example section with the first profile's full auth
            // URL and its domain.
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_AUTH_EXAMPLE")
                .replace("%EXAMPLE_URL%", "$exampleBaseUrl$exampleAuthEndpoint")
                .replace("%EXAMPLE_DOMAIN%", exampleDomain))
            sb.appendLine()
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_AUTH_WARNINGS"))
            sb.appendLine()
        }

        // Inject API knowledge (if available)
        if (context.knowledgeContext != null) {
            // The knowledge text is inserted as it is, with no length limit, just after the intro
            // section.
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_KNOWLEDGE_INTRO"))
            sb.appendLine(context.knowledgeContext)
            sb.appendLine()
        }

        // These four sections close every exec prompt in a fixed order: action types, variable
        // references, response format, examples.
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
     * Build a retry prompt for API_CALL failures.
     * Includes HTTP status, error body, and previously used parameters.
     */
    fun buildRetryPrompt(
        node: HlwNode.Act,
        context: HlwContext,
        httpStatus: Int,
        errorBody: String,
        failedParams: Map<String, String>
    ): String {
        val sb = StringBuilder()
        sb.appendLine(roleText())
        sb.appendLine()
        // The retry prompt repeats the node identity so the model can correct the failed API call
        // without seeing the first prompt.
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_RETRY_HEADER"))
        sb.appendLine("- Node: ${node.id}")
        sb.appendLine("- Description: ${node.description}")

        val wfIntent = context.workflowIntent
        if (wfIntent != null) {
            sb.appendLine()
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_WORKFLOW_INTENT"))
            sb.appendLine(wfIntent)
        }

        // The HTTP status follows the intent text when an intent is present; otherwise it follows
        // the description directly.
        sb.appendLine("- HTTP Error: $httpStatus")
        // Only the first 500 characters of the error body are kept, so a large HTML or stack-trace
        // body cannot swamp the prompt.
        sb.appendLine("- Error Body: ${errorBody.take(500)}")
        sb.appendLine()

        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_RETRY_FAILED_PARAMS"))
        failedParams.forEach { (k, v) ->
            val kl = k.lowercase()
            // Any key whose lowercase form contains password, authorization, token or key is
            // masked. "apiKey" becomes "***", and so does "monkey". Other values are cut to 200
            // characters.
            val safe = if (listOf("password", "authorization", "token", "key").any { kl.contains(it) })
                "***" else v.take(200)
            sb.appendLine("  $k: $safe")
        }
        sb.appendLine()

        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_RETRY_COMMON_FIXES"))
        sb.appendLine()

        // Inject ServiceProfiles for retry
        if (context.serviceProfiles.isNotEmpty()) {
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_SERVICE_PROFILES_HEADER"))
            for ((_, profile) in context.serviceProfiles) {
                sb.appendLine("### ${profile.domain}")
                sb.appendLine("- Base URL: ${profile.baseUrl}")
                if (profile.authEndpoint != null) {
                    sb.appendLine("- Auth Endpoint: POST ${profile.baseUrl}${profile.authEndpoint}")
                }
                if (profile.authType == "LOGIN") {
                    // Unlike the exec prompt, a configured LOGIN profile here shows no role line.
                    if (profile.credentials != null) {
                        sb.appendLine("- Auth: configured ✓ (auth_ref=\"${profile.domain}\")")
                    }
                } else {
                    sb.appendLine(describeAuth(profile))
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
     * Retry prompt for Transform that failed due to truncated output.
     */
    fun buildTransformRetryPrompt(node: HlwNode.Transform, context: HlwContext, truncatedInput: JsonArray): String {
        val sb = StringBuilder()
        sb.appendLine(roleText())
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_TRANSFORM_RETRY_WARNING"))
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_TRANSFORM_RETRY_NODE"))
        sb.appendLine("- ID: ${node.id}")
        sb.appendLine("- Description: ${node.description}")
        node.hint?.let { sb.appendLine("- Hint: ${it.name.lowercase()}") }
        sb.appendLine()

        // The header counts array elements, while the body below is cut by characters, so the
        // count can describe more items than are fully shown.
        sb.appendLine("## Input Data (truncated to ${truncatedInput.size} items)")
        // The serialized JSON is cut at 3000 characters and may end partway through an element.
        sb.appendLine(truncatedInput.toString().take(3000))
        sb.appendLine()

        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_TRANSFORM_RESPONSE"))
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_TRANSFORM_RETRY_CRITICAL"))
        return sb.toString()
    }

    /**
     * Inject ALL context variables into prompt (for domain failure recovery).
     */
    private fun appendAllVariables(sb: StringBuilder, context: HlwContext) {
        // Returns with nothing written, not even the section header, when the context has no
        // variables.
        if (context.variables.isEmpty()) return
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_CONTEXT_VARS_ALL"))
        for ((key, value) in context.variables) {
            val valueStr = value.toString()
            // A 5000-character value is written as its first 2000 characters followed by "...
            // (truncated, 5000 chars total)".
            val displayValue = if (valueStr.length > 2000) {
                valueStr.take(2000) + "... (truncated, ${valueStr.length} chars total)"
            } else valueStr
            sb.appendLine("- $key: $displayValue")
        }
        sb.appendLine()
    }

    /**
     * Inject relevant context variables into the prompt.
     */
    private fun appendContextVariables(sb: StringBuilder, inputKey: String?, context: HlwContext, description: String? = null) {
        // mutableMapOf keeps insertion order, so variables print in the order the steps below add
        // them: input match, description references, pool fallback, then the rest during
        // iteration.
        val relevantVars = mutableMapOf<String, JsonElement>()

        if (inputKey != null) {
            // An exact key match wins, and the fuzzy search runs only when it fails.
            val exact = context.variables[inputKey]
            if (exact != null) {
                relevantVars[inputKey] = exact
            } else {
                // Fuzzy match for variable names
                val inputLower = inputKey.lowercase()
                // Takes the first variable, in map order, that meets any of the conditions. Input
                // "token" matches key "auth_token" by suffix; input "user_list" matches key "list"
                // because the input ends with the key.
                val fuzzy = context.variables.entries.firstOrNull { (key, _) ->
                    val keyLower = key.lowercase()
                    // Suffix match (Level 1): variable key ends with input path (e.g. token → auth_token)
                    keyLower.endsWith(inputLower) ||
                    inputLower.endsWith(keyLower) ||
                    // Word boundary match (Level 2): variable component matches input path component
                    // e.g. "list" matches "product_list"
                    keyLower.endsWith("_$inputLower") ||
                    keyLower.contains("_${inputLower}_")
                }
                if (fuzzy != null) {
                    // The match is stored under the requested input key, not the variable's own
                    // key, so the prompt shows the name the node asked for.
                    relevantVars[inputKey] = fuzzy.value
                    // Debug 로그
                    println("[HLW-PROMPT] Fuzzy variable match: '$inputKey' → '${fuzzy.key}'")
                }
            }
        }

        // description에서 참조된 변수도 포함
        if (description != null) {
            // Matches only identifiers that have an uppercase letter or underscore after the first
            // character. "userList" and "auth_token" match; plain "token" or "Token" does not.
            val varPattern = Regex("\\b([a-zA-Z]\\w*(?:[A-Z_]\\w*)+)\\b")
            val referencedVars = varPattern.findAll(description)
                .map { it.groupValues[1] }
                .filter { it !in relevantVars && context.variables.containsKey(it) }
            // The filter already checked containsKey, so the lookup here cannot return null.
            referencedVars.forEach { relevantVars[it] = context.variables[it]!! }
        }

        // The fallback runs only when nothing was selected so far. It adds each "pool_" variable
        // that holds a non-empty JSON array.
        if (relevantVars.isEmpty()) {
            context.variables.entries
                .filter { it.key.startsWith("pool_") }
                .forEach { (key, value) ->
                    if (value is JsonArray && value.size > 0) {
                        relevantVars[key] = value
                    }
                }
        }

        // iteration 중에는 나머지 변수도 모두 포함
        if (context.iteration != null) {
            // While iterating, every remaining variable is added after the selected ones, so the
            // selection only decides which variables come first.
            context.variables.forEach { (key, value) ->
                if (key !in relevantVars) {
                    relevantVars[key] = value
                }
            }
        }

        // When nothing is selected, neither the header nor the blank line is written.
        if (relevantVars.isNotEmpty()) {
            sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "HP_CONTEXT_VARS"))
            relevantVars.forEach { (key, value) ->
                sb.appendLine("- $key: $value")
            }
            sb.appendLine()
        }
    }

    /* ================================================================== */
    /*  Internal Helpers                                                   */
    /* ================================================================== */

    /**
     * describeAuth — HLW가 executor의 고정 계약(자동 인증)을 LLM에 명시한다.
     */
    private fun describeAuth(profile: ServiceProfile): String {
        // Both callers send LOGIN profiles down a separate branch, so this only sees other auth
        // types. NONE gets a short line, and any other type is reported as configured, with the
        // executor adding the credential.
        if (profile.authType == "NONE") return "- Auth: none needed"
        return "- Auth: configured ✓ (${profile.authType}) — the executor adds the " +
            "key/token to every API_CALL to this Base URL. Do NOT add auth headers, " +
            "auth_ref, login steps or key parameters yourself."
    }
}
