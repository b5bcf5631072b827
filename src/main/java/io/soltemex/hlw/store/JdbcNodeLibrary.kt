/*
 * Keeps node library entries in one SQL table reached through DbConnectionProvider, and creates
 * the table and its indexes when the object is built. Each database operation opens its own
 * labelled connection and closes it with use, so no connection or statement outlives a call. Reads
 * turn rows back into NodeLibraryEntry through mapRow, which splits comma-separated list columns
 * and parses the stored step JSON leniently. Private helpers look up an entry by step type, domain
 * and URL pattern, bump its success count, delete the lowest-ranked row, and render entries as
 * grouped catalog text capped near a character budget.
 */
package io.soltemex.hlw.store

import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.governor.GovernorPrompt
import java.sql.ResultSet
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * JDBC-backed Node Library.
 */
class JdbcNodeLibrary(
    private val connectionProvider: DbConnectionProvider
) : NodeLibrary {

    /**
     * mapRow uses this parser to turn the step_json column back into a JsonObject.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    companion object {
        const val MAX_ENTRIES = 500
    }

    init {
        // The table is created from init, so building the object needs a working connection, and a
        // failure of the CREATE TABLE statement propagates out of the constructor.
        createTableIfNotExists()
    }

    private fun createTableIfNotExists() {
        // success_count defaults to 1, so a new row starts as verified once. The two time columns
        // are NOT NULL, so any insert must supply them; updateSuccessCount writes epoch
        // milliseconds into last_used_at.
        val ddl = """
            CREATE TABLE IF NOT EXISTS hlx_node_library (
                id                 VARCHAR(64) PRIMARY KEY,
                summary            VARCHAR(500),
                tags               VARCHAR(1000),
                domain             VARCHAR(100),
                step_type          VARCHAR(50),
                method             VARCHAR(20),
                url_pattern        VARCHAR(500),
                input_vars         TEXT,
                output_vars        TEXT,
                step_json          MEDIUMTEXT,
                source_description VARCHAR(2000),
                success_count      INT       DEFAULT 1,
                created_at         BIGINT    NOT NULL,
                last_used_at       BIGINT    NOT NULL
            )
        """.trimIndent()

        // These statements have no IF NOT EXISTS guard, so they fail on every start after the
        // first, once the indexes exist.
        val indexes = listOf(
            "CREATE INDEX idx_nl_domain ON hlx_node_library(domain)",
            "CREATE INDEX idx_nl_success ON hlx_node_library(success_count)"
        )

        connectionProvider.getConnection("nl-init").use { conn ->
            conn.createStatement().use { stmt ->
                stmt.execute(ddl)
                for (idx in indexes) {
                    // Every exception from an index statement is discarded, so an index that
                    // already exists does not abort construction.
                    try { stmt.execute(idx) } catch (_: Exception) {}
                }
            }
        }
    }

    // No-op: entries are not persisted by this method.
    override fun register(entry: NodeLibraryEntry) {
    }

    private fun findByKey(domain: String?, urlPattern: String?, stepType: String): NodeLibraryEntry? {
        // In SQL, a comparison with NULL never matches, so a null domain or urlPattern becomes IS
        // NULL and adds no placeholder. The idx counter then binds only the values that are
        // present, in order; for example, with domain "a" and a null pattern, step_type binds to 1
        // and domain to 2.
        val sql = """
            SELECT * FROM hlx_node_library
            WHERE step_type = ?
              AND (${if (domain != null) "domain = ?" else "domain IS NULL"})
              AND (${if (urlPattern != null) "url_pattern = ?" else "url_pattern IS NULL"})
            LIMIT 1
        """.trimIndent()

        connectionProvider.getConnection("nl-find-key").use { conn ->
            conn.prepareStatement(sql).use { ps ->
                var idx = 1
                ps.setString(idx++, stepType)
                if (domain != null) ps.setString(idx++, domain)
                if (urlPattern != null) ps.setString(idx++, urlPattern)
                ps.executeQuery().use { rs ->
                    return if (rs.next()) mapRow(rs) else null
                }
            }
        }
    }

    private fun updateSuccessCount(id: String) {
        // The increment happens in SQL, with no read before the write. An unknown id matches no
        // row, and nothing changes.
        val sql = "UPDATE hlx_node_library SET success_count = success_count + 1, last_used_at = ? WHERE id = ?"
        connectionProvider.getConnection("nl-update-count").use { conn ->
            conn.prepareStatement(sql).use { ps ->
                ps.setLong(1, System.currentTimeMillis())
                ps.setString(2, id)
                ps.executeUpdate()
            }
        }
    }

    /**
     * The target id is wrapped in the derived table sub because MySQL rejects a subquery that
     * reads the same table the DELETE modifies. Ties on success_count fall back to the oldest
     * last_used_at.
     */
    private fun evictWeakest() {
        // LRU 방식: success_count 가장 낮고, last_used_at 가장 오래된 것 제거
        val sql = """
            DELETE FROM hlx_node_library
            WHERE id = (
                SELECT id FROM (
                    SELECT id FROM hlx_node_library
                    ORDER BY success_count ASC, last_used_at ASC
                    LIMIT 1
                ) AS sub
            )
        """.trimIndent()
        connectionProvider.getConnection("nl-evict").use { conn ->
            conn.createStatement().use { stmt ->
                val deleted = stmt.executeUpdate(sql)
                // On an empty table no row is deleted and nothing is printed.
                if (deleted > 0) println("[NODE-LIB] Evicted weakest entry (size limit)")
            }
        }
    }

    // This store builds no catalog.
    override fun buildCatalog(domain: String?): String? {
        return null
    }

    private fun formatCatalogWithUsage(entries: List<NodeLibraryEntry>, domain: String): String {
        // The budget is checked before each entry is written, so the text can run past 4500
        // characters by one entry plus the footer.
        val maxCatalogChars = 4500
        val sb = StringBuilder()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "JNL_CATALOG_HEADER"))
        sb.appendLine()

        // Entries with a null domain are collected under "(unknown)".
        val grouped = entries.groupBy { it.domain ?: "(unknown)" }
        for ((groupDomain, groupEntries) in grouped) {
            sb.appendLine("**도메인: $groupDomain** (${groupEntries.size}개)")
            sb.appendLine()
            for ((idx, e) in groupEntries.withIndex()) {
                // This break leaves only the inner loop; the check after the loop stops the outer
                // one.
                if (sb.length > maxCatalogChars) {
                    sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "JNL_CATALOG_TRUNCATED"))
                    break
                }
                // With method "GET" and no pattern, the signature is "GET"; with neither, the
                // joined string is blank and becomes "(no signature)".
                val sig = listOfNotNull(e.method, e.urlPattern).joinToString(" ").ifBlank { "(no signature)" }
                // The fallback name uses the position within the domain group, so the third entry
                // with no outputs gets result_2.
                val outputVar = e.outputVars.firstOrNull() ?: "result_$idx"
                sb.appendLine("#### ${e.id} — ${e.summary.take(100)}")
                sb.appendLine("- 시그니처: `${e.stepType} $sig` (${e.successCount}회 검증)")
                sb.appendLine("- output: `$outputVar`")
                sb.appendLine(
                    GovernorPrompt.loadSection("hlw-prompt-sections", "JNL_USAGE_TEMPLATE")
                        .replace("%SUMMARY%", e.summary.take(80).replace("\"", "'"))
                        .replace("%ENTRY_ID%", e.id)
                        .replace("%OUTPUT_VAR%", outputVar)
                )
                sb.appendLine()
            }
            // If the budget is passed by a group's last entry, the loop stops here without writing
            // the truncation notice.
            if (sb.length > maxCatalogChars) break
        }
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("hlw-prompt-sections", "JNL_CATALOG_FOOTER"))
        // trimEnd drops the trailing newline left by appendLine.
        return sb.toString().trimEnd()
    }

    override fun getEntry(entryId: String): NodeLibraryEntry? {
        // id is the primary key, so at most one row can match.
        val sql = "SELECT * FROM hlx_node_library WHERE id = ?"
        connectionProvider.getConnection("nl-get").use { conn ->
            conn.prepareStatement(sql).use { ps ->
                ps.setString(1, entryId)
                ps.executeQuery().use { rs ->
                    return if (rs.next()) mapRow(rs) else null
                }
            }
        }
    }

    override fun listAll(domain: String?): List<NodeLibraryEntry> {
        // The domain is matched without regard to case, and at most 100 rows come back, highest
        // success_count first; a null domain lists every domain.
        val sql = if (domain != null) {
            "SELECT * FROM hlx_node_library\nWHERE LOWER(domain) = LOWER(?)\nORDER BY success_count DESC LIMIT 100"
        } else {
            "SELECT * FROM hlx_node_library\nORDER BY success_count DESC LIMIT 100"
        }
        val result = mutableListOf<NodeLibraryEntry>()
        connectionProvider.getConnection("nl-listall").use { conn ->
            conn.prepareStatement(sql).use { ps ->
                if (domain != null) ps.setString(1, domain)
                ps.executeQuery().use { rs -> while (rs.next()) result.add(mapRow(rs)) }
            }
        }
        return result
    }

    override fun size(): Int {
        connectionProvider.getConnection("nl-size").use { conn ->
            conn.createStatement().use { stmt ->
                stmt.executeQuery("SELECT COUNT(*) FROM hlx_node_library").use { rs ->
                    return if (rs.next()) rs.getInt(1) else 0
                }
            }
        }
    }

    /**
     * All rows are removed, but the table and its indexes stay.
     */
    override fun clear() {
        connectionProvider.getConnection("nl-clear").use { conn ->
            conn.createStatement().use { stmt -> stmt.executeUpdate("DELETE FROM hlx_node_library") }
        }
    }

    // ========================================================================
    // Row Mapper
    // ========================================================================

    private fun mapRow(rs: ResultSet): NodeLibraryEntry {
        // Null list columns become empty strings. Splitting on commas and dropping blank parts
        // gives an empty list for "" and [a, b] for "a,,b"; parts are not trimmed, so "a, b"
        // yields " b".
        val tagsStr = rs.getString("tags") ?: ""
        val inputVarsStr = rs.getString("input_vars") ?: ""
        val outputVarsStr = rs.getString("output_vars") ?: ""
        val stepJsonStr = rs.getString("step_json") ?: "{}"
        // Text that fails to parse, or that parses to something other than an object such as an
        // array, becomes an empty object, so one bad row does not fail the whole read.
        val parsedStepJson = try {
            json.parseToJsonElement(stepJsonStr) as? JsonObject ?: JsonObject(emptyMap())
        } catch (_: Exception) { JsonObject(emptyMap()) }
        return NodeLibraryEntry(
            id = rs.getString("id"),
            summary = rs.getString("summary") ?: "",
            tags = tagsStr.split(",").filter { it.isNotBlank() },
            domain = rs.getString("domain"),
            stepType = rs.getString("step_type") ?: "",
            method = rs.getString("method"),
            urlPattern = rs.getString("url_pattern"),
            inputVars = inputVarsStr.split(",").filter { it.isNotBlank() },
            outputVars = outputVarsStr.split(",").filter { it.isNotBlank() },
            stepJson = parsedStepJson,
            sourceDescription = rs.getString("source_description") ?: "",
            successCount = rs.getInt("success_count"),
            createdAt = rs.getLong("created_at"),
            lastUsedAt = rs.getLong("last_used_at")
        )
    }
}
