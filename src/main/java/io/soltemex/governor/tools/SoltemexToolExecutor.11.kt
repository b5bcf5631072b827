package io.soltemex.governor.tools

import io.soltemex.governor.GovernorPrompt
import io.soltemex.governor.KnowledgeProvider
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.runner.HlwRunner
import io.soltemex.hlw.store.WorkflowStore
import java.sql.Connection
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SoltemexToolExecutor(
    private val hlwRunner: HlwRunner? = null,
    private val workflowStore: WorkflowStore? = null,
    private val knowledgeProvider: KnowledgeProvider? = null,
    private val projectId: Long? = null,
) {
    data class ToolResult(
        val output: String,
        val isError: Boolean = false
    )

    /**
     * Dumps up to 3 sample rows from each table of [database]. When [tablesFilter] is null,
     * all base tables of the schema are sampled.
     */
    private fun dbSchemaSample(conn: Connection, database: String, tablesFilter: List<String>?): ToolResult {
        /**
         * An explicit filter is used as given and is not checked against the schema, so an empty
         * list samples zero tables.
         */
        val tables = tablesFilter ?: run {
            val list = mutableListOf<String>()
            val ps = conn.prepareStatement(
                "SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME"
            )
            ps.setString(1, database)
            val rs = ps.executeQuery()
            while (rs.next()) {
                list.add(rs.getString("TABLE_NAME"))
            }
            rs.close()
            list
        }

        val sb = StringBuilder()
        sb.appendLine("\u2550\u2550\u2550 Sample Data: $database (${tables.size} tables) \u2550\u2550\u2550")
        sb.appendLine()

        for (tbl in tables) {
            try {
                val stmt = conn.createStatement()
                // The driver row cap and the SQL LIMIT both hold the result to three rows.
                stmt.maxRows = 3
                // Backticks inside the identifier are doubled so the name cannot break out of the quoting
                val rs = stmt.executeQuery("SELECT * FROM `${tbl.replace("`", "``")}` LIMIT 3")
                val meta = rs.metaData
                val colCount = meta.columnCount
                val columns = (1..colCount).map { meta.getColumnLabel(it) }
                val rows = mutableListOf<List<String>>()
                while (rs.next()) {
                    // Values are cut to 50 characters, and SQL NULL prints as the text NULL, so it
                    // looks the same as a stored string "NULL".
                    rows.add((1..colCount).map { rs.getString(it)?.take(50) ?: "NULL" })
                }
                rs.close()
                stmt.close()

                sb.appendLine("\u2500\u2500 $tbl (${rows.size} sample rows) \u2500\u2500")
                if (rows.isEmpty()) {
                    sb.appendLine("  (empty table)")
                } else {
                    sb.appendLine("  ${columns.joinToString(" | ")}")
                    // Each dash run matches its label length, with a minimum of 4, so "id" gets
                    // "----"; runs are joined with "-+-".
                    sb.appendLine("  ${columns.map { "-".repeat(it.length.coerceAtLeast(4)) }.joinToString("-+-")}")
                    rows.forEach { row ->
                        sb.appendLine("  ${row.joinToString(" | ")}")
                    }
                }
                sb.appendLine()
            } catch (e: Exception) {
                sb.appendLine("\u2500\u2500 $tbl \u2500\u2500")
                sb.appendLine("  ERROR: ${e.message}")
                sb.appendLine()
            }
        }

        sb.appendLine("=== COMPLETE: ${tables.size} tables sample data ===")
        return ToolResult(sb.toString())
    }

    private suspend fun executeHlwRun(input: JsonObject): ToolResult {
        val workflowRef = input["workflow"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'workflow' parameter required", true)
        val variablesJson = input["variables"]?.jsonPrimitive?.contentOrNull

        // The missing-parameter check runs first, so that error is reported even when the runner
        // is absent.
        if (hlwRunner == null) return ToolResult("HLW Runner not available", true)
        if (workflowStore == null) return ToolResult("Workflow Store not available", true)

        // The reference may be either a workflow id or a workflow name
        val record = workflowStore.findById(workflowRef)
            ?: workflowStore.findByName(workflowRef)
            ?: return ToolResult("Workflow not found: $workflowRef", true)

        val workflow = try {
            HlwParser.parse(record.workflowJson)
        } catch (e: Exception) {
            return ToolResult("Failed to parse workflow JSON: ${e.message}", true)
        }

        // Invalid variables JSON falls back to no variables
        val variables: Map<String, JsonElement> = if (variablesJson != null) {
            try {
                Json.parseToJsonElement(variablesJson).jsonObject.toMap()
            } catch (e: Exception) {
                emptyMap()
            }
        } else {
            emptyMap()
        }

        return try {
            val result = hlwRunner.run(workflow, variables)
            val statusStr = result.status.name
            val nodeRecords = result.nodeRecords.joinToString("\n") { "  - $it" }
            val vars = result.context.variables.entries.joinToString("\n") { "  ${it.key} = ${it.value}" }
            ToolResult(
                "Workflow: ${workflow.name}\nStatus: $statusStr\nDuration: ${result.totalDurationMs}ms\n\n" +
                    "Node Results:\n$nodeRecords\n\nOutput Variables:\n$vars"
            )
        } catch (e: Exception) {
            ToolResult("Workflow execution failed: ${e.message}", true)
        }
    }

    private fun executeHlwList(input: JsonObject): ToolResult {
        if (workflowStore == null) return ToolResult("Workflow Store not available", true)

        val filter = input["filter"]?.jsonPrimitive?.contentOrNull
        // Only the first 50 workflows are fetched, and the filter runs afterwards, so matches
        // beyond them are never listed.
        val workflows = workflowStore.listByProject(limit = 50)
        val filtered = if (filter != null) {
            workflows.filter { it.name.contains(filter, ignoreCase = true) }
        } else {
            workflows
        }

        if (filtered.isEmpty()) return ToolResult("No workflows found.")

        val list = filtered.joinToString("\n") { "- ${it.name} (${it.id})" }
        return ToolResult("Workflows (${filtered.size}):\n$list")
    }

    private fun executeKnowledgeList(input: JsonObject): ToolResult {
        if (knowledgeProvider == null) return ToolResult("Knowledge system is disabled.", true)

        val filter = input["filter"]?.jsonPrimitive?.contentOrNull
        val catalog = knowledgeProvider.getCatalog(projectId)
        // An empty catalog returns here, while a filter with no matches still prints the header
        // with a count of 0.
        if (catalog.isEmpty()) return ToolResult("No registered Knowledge documents.")

        // A filter matches against the title or the note
        val filtered = if (!filter.isNullOrBlank()) {
            catalog.filter {
                it.title.contains(filter, ignoreCase = true) ||
                    it.note?.contains(filter, ignoreCase = true) == true
            }
        } else {
            catalog
        }

        val text = buildString {
            appendLine("Knowledge documents (${filtered.size}):")
            appendLine(GovernorPrompt.loadSection("tool-executor-sections", "TE_KNOWLEDGE_LIST_TABLE_HEADER"))
            for (entry in filtered) {
                // For example, 1536 bytes gives "1.5KB"; the decimal separator follows the default
                // locale.
                val sizeKB = "%.1fKB".format(entry.contentSize / 1024.0)
                // Notes are cut to 60 characters, and a null note leaves the cell empty.
                val note = entry.note?.take(60) ?: ""
                appendLine("| ${entry.documentId} | ${entry.title} | $note | $sizeKB |")
            }
        }

        println("[KNOWLEDGE-TOOL] List: ${filtered.size}/${catalog.size} docs (filter=${filter ?: "none"})")
        return ToolResult(text)
    }
}
