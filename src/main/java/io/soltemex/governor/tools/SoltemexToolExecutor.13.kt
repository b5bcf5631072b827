package io.soltemex.governor.tools

import io.soltemex.governor.GovernorPrompt
import io.soltemex.hlw.store.WorkflowStore
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SoltemexToolExecutor(
    private val workflowStore: WorkflowStore? = null,     // Workflow tools
    private val projectId: Long? = null,                    // Scope workflow lookups by project
) {
    private fun executeWorkflowSearch(input: JsonObject): ToolResult {
        val store = workflowStore ?: return ToolResult("Workflow store is disabled.", isError = true)
        val keyword = input["keyword"]?.jsonPrimitive?.contentOrNull
        val content = input["content"]?.jsonPrimitive?.contentOrNull
        val dateFrom = input["date_from"]?.jsonPrimitive?.contentOrNull?.let {
            try { Instant.parse(it).toEpochMilli() } catch (_: Exception) { null }
        }
        val dateTo = input["date_to"]?.jsonPrimitive?.contentOrNull?.let {
            try { Instant.parse(it).toEpochMilli() } catch (_: Exception) { null }
        }
        val updatedAfter = input["updated_after"]?.jsonPrimitive?.contentOrNull?.let {
            try { Instant.parse(it).toEpochMilli() } catch (_: Exception) { null }
        }
        val limit = input["limit"]?.jsonPrimitive?.intOrNull ?: 10

        val results = store.searchWorkflows(keyword, content, dateFrom, dateTo, updatedAfter, projectId = projectId, limit = limit)
        if (results.isEmpty()) return ToolResult("No matching workflows.")

        val sb = StringBuilder()
        sb.appendLine("Workflow search results (${results.size}):")
        sb.appendLine(GovernorPrompt.loadSection("tool-executor-sections", "TE_WORKFLOW_TABLE_HEADER"))
        results.forEach { wf ->
            val created = java.time.Instant.ofEpochMilli(wf.createdAt).toString().take(10)
            val updated = java.time.Instant.ofEpochMilli(wf.updatedAt).toString().take(10)
            val desc = wf.description?.take(40) ?: wf.intent?.take(40) ?: ""
            sb.appendLine("| ${wf.workflowId.take(8)} | ${wf.name} | $desc | $created | $updated |")
        }
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("tool-executor-sections", "TE_WORKFLOW_TABLE_FOOTER"))

        println("[WORKFLOW-SEARCH] Found ${results.size} workflows (keyword=$keyword, content=$content)")
        return ToolResult(sb.toString())
    }

    private fun executeWorkflowDetail(input: JsonObject): ToolResult {
        val store = workflowStore ?: return ToolResult("Workflow store is disabled.", isError = true)
        val workflowRef = input["workflow"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'workflow' parameter required (ID or name)", isError = true)

        val wf = store.findById(workflowRef)
            ?: store.findByName(workflowRef, projectId)
            ?: return ToolResult("Workflow not found: $workflowRef", isError = true)

        val sb = StringBuilder()
        sb.appendLine("## Workflow: ${wf.name}")
        sb.appendLine()
        if (!wf.description.isNullOrBlank()) {
            sb.appendLine("**Description**: ${wf.description}")
            sb.appendLine()
        }
        sb.appendLine("- **ID**: ${wf.workflowId}")
        sb.appendLine("- **Created**: ${java.time.Instant.ofEpochMilli(wf.createdAt)}")
        sb.appendLine("- **Updated**: ${java.time.Instant.ofEpochMilli(wf.updatedAt)}")
        wf.domain?.let { sb.appendLine("- **Domain**: $it") }
        wf.intent?.let { sb.appendLine("- **Intent**: $it") }
        wf.note?.let { sb.appendLine("- **Note**: $it") }
        sb.appendLine()

        // Parse and display nodes
        try {
            val hlw = Json.parseToJsonElement(wf.workflowJson).jsonObject
            val nodes = hlw["nodes"]?.jsonArray
            if (nodes != null && nodes.isNotEmpty()) {
                sb.appendLine("### Nodes (${nodes.size})")
                sb.appendLine()
                nodes.forEachIndexed { i, node ->
                    val obj = node.jsonObject
                    val type = obj["type"]?.jsonPrimitive?.contentOrNull ?: "?"
                    val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: ""
                    val desc = obj["description"]?.jsonPrimitive?.contentOrNull ?: ""
                    val typeEmoji = when (type.uppercase()) {
                        "TRANSFORM" -> "🔄"; "ACT" -> "⚡"; "DECIDE" -> "🔀"
                        "OBSERVE" -> "👁"; "REPEAT" -> "🔁"; "SUBWORKFLOW" -> "📦"
                        else -> "▪"
                    }
                    sb.appendLine("${i + 1}. $typeEmoji **[$type]** $id")
                    if (desc.isNotBlank()) sb.appendLine("   $desc")
                }
            }

            // Display input variables
            val vars = hlw["variables"]?.jsonObject
            if (vars != null && vars.isNotEmpty()) {
                sb.appendLine()
                sb.appendLine(GovernorPrompt.loadSection("tool-executor-sections", "TE_INPUT_VARS_HEADER"))
                vars.forEach { (key, value) ->
                    sb.appendLine("- `$key`: $value")
                }
            }
        } catch (e: Exception) {
            sb.appendLine("(Node parse failed: ${e.message})")
        }

        println("[WORKFLOW-DETAIL] ${wf.name} (${wf.workflowId})")
        return ToolResult(sb.toString())
    }
}
