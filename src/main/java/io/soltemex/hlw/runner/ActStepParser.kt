package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Act Step Parser — static API call detection
 *
 * If an Act node has no structured `step` data but its description contains
 * a regex-detectable HTTP call, a structured API_CALL step is generated
 * from the description.
 *
 * Handles:
 * - `GET https://api.github.com/user` — simple endpoint
 * - `GET https://api.github.com/user/repos?per_page=10` — with params
 * - `POST https://api.example.com/data
 *    with header Authorization: Bearer xxx
 *    body: { "key": "value" }` — full call
 * - Repeat bodies (recursive)
 */
object ActStepParser {

    private val HTTP_PATTERN = Regex(
        """(GET|POST|PUT|DELETE|PATCH)\s+(https?://[^\s]+)""",
        RegexOption.IGNORE_CASE
    )

    /**
     * DOT_MATCHES_ALL lets the body span lines. The lazy match ends at the first closing brace or
     * bracket.
     */
    private val BODY_PATTERN = Regex(
        """(?:with\s+)?body[:\s]\s*(\{.*?\}|\[.*?\])""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )

    // Matches: with/and header Name: Value (stops at next "and"/"with" keyword or em-dash)
    private val HEADER_PATTERN = Regex(
        """(?:with|and)\s+header\s+([\w-]+):\s*(.+?)(?:\s+(?:with|and)\s+|\s+—\s*|\s*$)""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Ensure all Act nodes (and nested Repeat bodies) have structured step data.
     * Returns a new workflow with auto-generated steps, or the original if no changes needed.
     */
    fun ensureActNodeSteps(workflow: HlwWorkflow): HlwWorkflow {
        // Set by any changed Act node, including those in nested Repeat bodies. Otherwise the same
        // workflow instance is returned.
        var modified = false
        val newNodes = workflow.nodes.map { node ->
            enrichNode(node) { modified = true }
        }
        return if (modified) workflow.copy(nodes = newNodes) else workflow
    }

    private fun enrichNode(node: HlwNode, onModified: () -> Unit): HlwNode {
        return when (node) {
            is HlwNode.Act -> {
                // An existing step is never replaced, even if the description holds an HTTP call.
                if (node.step != null) node  // Already has step — leave untouched
                else {
                    val step = parseDescription(node.description)
                    if (step != null) {
                        onModified()
                        // Bearer tokens are masked before logging
                        val logged = step.toString().replace(Regex("""Bearer [^"]+"""), "Bearer ***").take(200)
                        println("[ACT-STEP-PARSER] Auto-generated step for node '${node.id}': $logged")
                        node.copy(step = step)
                    } else node
                }
            }
            is HlwNode.Repeat -> {
                val newBody = node.body.map { enrichNode(it, onModified) }
                // Keeps the original Repeat instance when no child node changed.
                if (newBody != node.body) node.copy(body = newBody) else node
            }
            else -> node
        }
    }

    /**
     * Try to parse an API call step from a natural language description.
     * Returns a structured API_CALL step, or null if no HTTP call is found.
     */
    fun parseDescription(description: String): JsonObject? {
        val httpMatch = HTTP_PATTERN.find(description) ?: return null
        val method = httpMatch.groupValues[1].uppercase()
        // Only the first HTTP call found is used.
        val url = httpMatch.groupValues[2]

        val bodyMatch = BODY_PATTERN.find(description)
        val body = bodyMatch?.groupValues?.get(1)

        val headers = mutableMapOf<String, String>()
        for (match in HEADER_PATTERN.findAll(description)) {
            val name = match.groupValues[1]
            val value = match.groupValues[2].trim()
            // A repeated header name keeps the last value. Names are matched case-sensitively.
            headers[name] = value
        }

        // Catches an Authorization bearer token that HEADER_PATTERN missed. The token is either a
        // {placeholder} or a run of word characters, dots and hyphens.
        val authMatch = Regex("""Authorization:\s*Bearer\s+(\{[^}]+\}|[\w.-]+)""", RegexOption.IGNORE_CASE)
            .find(description)
        if (authMatch != null && !headers.containsKey("Authorization")) {
            headers["Authorization"] = "Bearer ${authMatch.groupValues[1]}"
        }

        return buildJsonObject {
            put("type", "API_CALL")
            putJsonObject("params") {
                put("method", method)
                put("url", url)
                if (body != null) {
                    putJsonObject("body") {
                        put("type", "json")
                        put("content", body)
                    }
                }
                if (headers.isNotEmpty()) {
                    putJsonObject("headers") {
                        headers.forEach { (k, v) -> put(k, v) }
                    }
                }
            }
        }
    }
}
