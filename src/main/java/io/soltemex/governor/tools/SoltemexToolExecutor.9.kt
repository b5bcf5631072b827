package io.soltemex.governor.tools

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * soltemex Built-in Tool Executor
 *
 * Executes Anthropic tool_use requests.
 * Claude's built-in capabilities — file, shell, search, HTTP and database ops.
 */
class SoltemexToolExecutor(
    private val sandboxDir: File? = null,
    private val dbUrl: String? = null,
    private val dbUser: String? = null,
    private val dbPassword: String? = null
) {

    /**
     * Validate and resolve a file path. Throws if path escapes sandbox.
     * If no sandbox is configured, returns the resolved path as-is.
     */
    private fun validatePath(path: String): File {
        val file = File(path)
        if (sandboxDir == null) {
            return file.canonicalFile
        }
        val sandbox = sandboxDir.canonicalPath
        val resolved = (if (file.isAbsolute) file else File(sandboxDir, path)).canonicalFile
        if (!resolved.toPath().startsWith(File(sandbox).toPath())) {
            throw SecurityException("Path outside sandbox: $path (sandbox: $sandbox)")
        }
        return resolved
    }

    data class ToolResult(
        val output: String,
        val isError: Boolean = false
    )

    fun execute(toolName: String, input: JsonObject): ToolResult {
        return try {
            when (toolName) {
                "file_read" -> executeFileRead(input)
                "file_write" -> executeFileWrite(input)
                "shell_execute" -> executeShellExecute(input)
                "file_search" -> executeFileSearch(input)
                "text_search" -> executeTextSearch(input)
                "http_get" -> executeHttpGet(input)
                "web_search" -> executeWebSearch(input)
                "web_read" -> executeWebRead(input)
                "db_query" -> executeDbQuery(input)
                "db_schema" -> executeDbSchema(input)
                "spawn_agent" -> executeSpawnAgent(input)
                "spawn_agents" -> executeSpawnAgents(input)
                "send_message" -> executeSendMessage(input)
                "check_messages" -> executeCheckMessages(input)
                "list_agents" -> executeListAgents(input)
                "notify_orchestrator", "request_mediation", "cant_help", "help_response",
                "task_complete", "propose_inner_goal" ->
                    ToolResult("'$toolName' is not a tool. Call it directly by name.", true)
                else -> ToolResult("Unknown tool: $toolName", true)
            }
        } catch (e: Exception) {
            ToolResult("Tool execution error: ${e.message}", true)
        }
    }

    // === File Tools ===

    private fun executeFileRead(input: JsonObject): ToolResult {
        val path = input["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'path' parameter required", true)
        val maxLines = input["max_lines"]?.jsonPrimitive?.intOrNull ?: 200

        return try {
            val file = validatePath(path)

            if (!file.exists()) return ToolResult("File not found: $path", true)
            if (!file.isFile) return ToolResult("Not a file: $path", true)

            val lines = file.useLines { it.take(maxLines).toList() }
            val totalLines = file.useLines { it.count() }
            val truncated = totalLines > maxLines

            val numbered = lines.mapIndexed { i, line -> "${i + 1}\t$line" }
            val output = buildString {
                append(numbered.joinToString("\n"))
                if (truncated) append("\n... (${totalLines - maxLines} more lines)")
            }

            println("[FILE-READ] $path (${lines.size}/$totalLines lines)")
            ToolResult(output)
        } catch (e: SecurityException) {
            ToolResult("SECURITY: ${e.message}", true)
        } catch (e: Exception) {
            ToolResult("Read error: ${e.message}", true)
        }
    }

    private fun executeFileWrite(input: JsonObject): ToolResult {
        val path = input["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'path' parameter required", true)
        val content = input["content"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'content' parameter required", true)

        return try {
            val file = validatePath(path)
            file.parentFile?.mkdirs()
            file.writeText(content)

            println("[FILE-WRITE] $path (${content.length} chars)")
            ToolResult("File written successfully: $path (${content.length} characters)")
        } catch (e: SecurityException) {
            ToolResult("SECURITY: ${e.message}", true)
        } catch (e: Exception) {
            ToolResult("Write error: ${e.message}", true)
        }
    }

    // === Database Tools ===

    private fun executeDbQuery(input: JsonObject): ToolResult {
        val sql = input["sql"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'sql' parameter required", true)
        val maxRows = input["max_rows"]?.jsonPrimitive?.intOrNull ?: 100
        val database = input["database"]?.jsonPrimitive?.contentOrNull
        val dynHost = input["host"]?.jsonPrimitive?.contentOrNull
        val dynPort = input["port"]?.jsonPrimitive?.intOrNull
        val dynUser = input["user"]?.jsonPrimitive?.contentOrNull
        val dynPassword = input["password"]?.jsonPrimitive?.contentOrNull

        val sqlLower = sql.lowercase(Locale.ROOT).trim()
        if (DANGEROUS_SQL.any { sqlLower.startsWith(it) }) {
            return ToolResult("BLOCKED: Dangerous SQL operation detected. Use with explicit user confirmation.", true)
        }

        val effectiveUrl: String
        val effectiveUser: String?
        val effectivePassword: String?
        if (dynHost != null) {
            val port = dynPort ?: 3306
            val db = database ?: "information_schema"
            effectiveUrl = "jdbc:mysql://$dynHost:$port/$db?useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC"
            effectiveUser = dynUser ?: "root"
            effectivePassword = dynPassword
            println("[DB-QUERY] Dynamic connection: $dynHost:$port/$db user=$effectiveUser")
        } else if (database != null && dbUrl != null) {
            // Swap the database segment of the configured URL
            effectiveUrl = dbUrl.replace(Regex("/[^?]+\\?"), "/$database?")
            effectiveUser = dbUser
            effectivePassword = dbPassword
        } else {
            effectiveUrl = dbUrl
                ?: return ToolResult("Database not configured. Provide host/port/user/password parameters for external DB.", true)
            effectiveUser = dbUser
            effectivePassword = dbPassword
        }

        return try {
            DriverManager.getConnection(effectiveUrl, effectiveUser, effectivePassword).use { conn ->
                val stmt = conn.createStatement()
                stmt.maxRows = maxRows
                if (sqlLower.startsWith("select") || sqlLower.startsWith("show") ||
                    sqlLower.startsWith("describe") || sqlLower.startsWith("explain")
                ) {
                    val rs = stmt.executeQuery(sql)
                    val meta = rs.metaData
                    val colCount = meta.columnCount
                    val columns = (1..colCount).map { meta.getColumnLabel(it) }
                    val rows = mutableListOf<List<String>>()
                    while (rs.next() && rows.size < maxRows) {
                        rows.add((1..colCount).map { rs.getString(it) ?: "NULL" })
                    }
                    val header = columns.joinToString(" | ")
                    val separator = columns.map { "-".repeat(it.length.coerceAtLeast(4)) }.joinToString("-+-")
                    val body = rows.joinToString("\n") { it.joinToString(" | ") }
                    ToolResult("$header\n$separator\n$body\n\n(${rows.size} rows)")
                } else {
                    val affected = stmt.executeUpdate(sql)
                    ToolResult("Query executed successfully. $affected row(s) affected.")
                }
            }
        } catch (e: Exception) {
            ToolResult("SQL error: ${e.message}", true)
        }
    }

    private fun executeDbSchema(input: JsonObject): ToolResult {
        val database = input["database"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'database' parameter required", true)
        val action = input["action"]?.jsonPrimitive?.contentOrNull?.lowercase(Locale.ROOT) ?: "overview"
        val tablesFilter = input["tables"]?.jsonPrimitive?.contentOrNull
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
        val dynHost = input["host"]?.jsonPrimitive?.contentOrNull
        val dynPort = input["port"]?.jsonPrimitive?.intOrNull
        val dynUser = input["user"]?.jsonPrimitive?.contentOrNull
        val dynPassword = input["password"]?.jsonPrimitive?.contentOrNull

        val effectiveUrl: String
        val effectiveUser: String?
        val effectivePassword: String?
        if (dynHost != null) {
            val port = dynPort ?: 3306
            effectiveUrl = "jdbc:mysql://$dynHost:$port/$database?useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC"
            effectiveUser = dynUser ?: "root"
            effectivePassword = dynPassword
        } else {
            if (dbUrl == null) {
                return ToolResult("Database not configured. Provide host/port/user/password parameters.", true)
            }
            // Swap the database segment of the configured URL
            effectiveUrl = dbUrl.replace(Regex("/[^?]+\\?"), "/$database?")
            effectiveUser = dbUser
            effectivePassword = dbPassword
        }

        println("[DB-SCHEMA] action=$action database=$database tables=${tablesFilter ?: "ALL"}")

        return try {
            DriverManager.getConnection(effectiveUrl, effectiveUser, effectivePassword).use { conn ->
                when (action) {
                    "overview" -> dbSchemaOverview(conn, database, tablesFilter)
                    "ddl" -> dbSchemaDdl(conn, database, tablesFilter)
                    "sample" -> dbSchemaSample(conn, database, tablesFilter)
                    else -> ToolResult("Unknown action: $action. Use: overview, ddl, sample", true)
                }
            }
        } catch (e: Exception) {
            ToolResult("DB Schema error: ${e.message}", true)
        }
    }

    // === Agent Communication Tools ===

    @Volatile
    var agentMessageBus: AgentMessageBus? = null
    @Volatile
    var agentSessionManager: AgentSessionManager? = null
    var governorChatCallback: GovernorChatCallback? = null

}
