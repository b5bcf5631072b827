/*
 * Fills in missing step JSON for act nodes by reading an HTTP method, URL, body and headers out of
 * their free-text descriptions. autoFillSteps maps the top-level nodes through fillNode, which
 * also descends into repeat bodies, and parseAct turns each matching description into an API_CALL
 * step. The callback passed down through fillNode sets one shared flag, so the original workflow
 * object is returned untouched when no step was generated.
 */
package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object ActStepParser2 {
    fun autoFillSteps(workflow: HlwWorkflow): HlwWorkflow {
        var changed = false
        // The lambda runs for every node, nested ones included, that receives a generated step.
        val newNodes = workflow.nodes.map { node -> fillNode(node) { changed = true } }
        return if (changed) workflow.copy(nodes = newNodes) else workflow
    }

    private val ACT_LINE_PATTERN = Regex("(GET|POST|PUT|DELETE|PATCH)\\s+(https?://[^\\s]+)", RegexOption.IGNORE_CASE)
    private val BODY_PATTERN = Regex("(?:with\\s+)?body[:\\s]\\s*(\\{.*?\\}|\\[.*?\\])", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    /**
     * A header value stops at the next "with"/"and", an em dash or the end of the text, so several
     * headers can be chained in one sentence.
     */
    private val HEADER_PATTERN = Regex("(?:with|and)\\s+header\\s+([\\w-]+):\\s*(.+?)(?:\\s+(?:with|and)\\s+|\\s+\u2014\\s*|\\s*$)", RegexOption.IGNORE_CASE)

    private fun fillNode(node: HlwNode, onFilled: () -> Unit): HlwNode = when {
        node is HlwNode.Act && node.step == null -> {
            val generated = parseAct(node.description)
            if (generated != null) { onFilled(); println("[ACT-STEP-PARSER] Auto-generated step for node '${node.id}': type=${generated["type"]}"); node.copy(step = generated) } else node
        }
        // The list comparison is by equality, so the repeat node is copied only when some nested
        // act actually got a step.
        node is HlwNode.Repeat -> { val f = node.body.map { fillNode(it, onFilled) }; if (f != node.body) node.copy(body = f) else node }
        else -> node
    }

    /** Parses an act description into step JSON: { type, params } */
    fun parseAct(s: String): JsonObject? {
        val m = ACT_LINE_PATTERN.find(s) ?: return null
        val method = m.groupValues[1].uppercase()
        val url = m.groupValues[2]
        val body = BODY_PATTERN.find(s)?.groupValues?.get(1)
        val headers = linkedMapOf<String, String>()
        // A repeated header name keeps the last value found.
        HEADER_PATTERN.findAll(s).forEach { h -> headers[h.groupValues[1]] = h.groupValues[2].trim() }
        // Handle "Authorization: Bearer {token}" compact form
        val bearerCompact = Regex("Authorization:\\s*Bearer\\s+(\\{[^}]+\\}|[\\w.-]+)", RegexOption.IGNORE_CASE).find(s)
        // An explicit "with header Authorization:" match takes precedence over the compact Bearer
        // form.
        if (bearerCompact != null && "Authorization" !in headers)
            headers["Authorization"] = "Bearer ${bearerCompact.groupValues[1]}"

        return buildJsonObject {
            put("type", "API_CALL")
            putJsonObject("params") {
                put("method", method)  // params level: method, url, body, header:X
                put("url", url)
                if (body != null) put("body", body)
                // Headers are flattened into params as separate "header:Name" keys rather than a
                // nested object.
                if (headers.isNotEmpty()) headers.forEach { (k, v) -> put("header:$k", v) }
            }
        }
    }
}
