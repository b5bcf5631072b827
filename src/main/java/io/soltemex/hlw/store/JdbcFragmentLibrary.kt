/*
 * Stores workflow fragments in a MySQL table and keeps them unique by a key made of domain and
 * node-type sequence. register first tries to count a repeat of an existing key, and only when no
 * row matches does it evict the weakest row at the size cap and insert a new one. Reads go through
 * listAll and mapRow, which turn rows back into entries and skip rows whose stored node JSON
 * cannot be decoded. buildCatalog does no SQL formatting of its own; it loads every row into a
 * fresh in-memory library and lets that library render the catalog.
 */
package io.soltemex.hlw.store

import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.hlw.model.HlwNode
import java.sql.ResultSet
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * JDBC-backed [FragmentLibrary] (MySQL dialect; table `hlw_fragments`, created on construction).
 *
 * Same rules as [InMemoryFragmentLibrary]: a fragment with the same domain and node-type sequence
 * as a stored one only raises that one's success count; at [MAX_ENTRIES] the weakest entry goes.
 * The catalog is the in-memory library's, built over the stored rows.
 */
class JdbcFragmentLibrary(
    private val connectionProvider: DbConnectionProvider
) : FragmentLibrary {

    /**
     * ignoreUnknownKeys lets stored node JSON that has extra fields still decode;
     * coerceInputValues turns a null or unknown enum value into the property's default where one
     * exists, so fewer rows are dropped by mapRow.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val nodesSerializer = ListSerializer(HlwNode.serializer())

    companion object {
        // Shares the in-memory cap, so both libraries start evicting at the same row count.
        const val MAX_ENTRIES = InMemoryFragmentLibrary.MAX_ENTRIES
    }

    init {
        // Runs on every construction; IF NOT EXISTS keeps an existing table and its rows, and a
        // failure here propagates out of the constructor.
        connectionProvider.getConnection("frag-init").use { conn ->
            conn.createStatement().use { stmt ->
                stmt.execute(
                    """
                    CREATE TABLE IF NOT EXISTS hlw_fragments (
                        id                 VARCHAR(128) PRIMARY KEY,
                        norm_key           VARCHAR(700) NOT NULL,
                        summary            VARCHAR(1000),
                        tags               VARCHAR(1000),
                        domain             VARCHAR(200),
                        node_types         VARCHAR(1000),
                        input_var          VARCHAR(200),
                        output_var         VARCHAR(200),
                        nodes_json         MEDIUMTEXT NOT NULL,
                        source_workflow_id VARCHAR(128),
                        success_count      INT NOT NULL DEFAULT 1,
                        created_at         BIGINT NOT NULL,
                        last_used_at       BIGINT NOT NULL,
                        UNIQUE KEY uk_hlw_fragments_key (norm_key)
                    )
                    """.trimIndent()
                )
            }
        }
    }

    override fun register(entry: FragmentEntry) {
        // Example: domain " Finance " with node types Fetch, Filter gives "finance|fetch,filter";
        // a null domain gives "|fetch,filter". The key has a unique index, so at most one row
        // holds it.
        val key = normalizeKey(entry)
        val now = System.currentTimeMillis()
        connectionProvider.getConnection("frag-register").use { conn ->
            val bumped = conn.prepareStatement(
                "UPDATE hlw_fragments SET success_count = success_count + 1, last_used_at = ? WHERE norm_key = ?"
            ).use { ps ->
                ps.setLong(1, now)
                // The update matches by normalized key, not by entry id, so a repeat with a
                // different id still lands on the existing row.
                ps.setString(2, key)
                ps.executeUpdate()
            }
            // A repeat only raises success_count and last_used_at; the stored summary, tags and
            // nodes are not replaced.
            if (bumped > 0) return
            // size() opens its own connection and counts all rows, so the insert below keeps the
            // table at MAX_ENTRIES when it was full.
            if (size() >= MAX_ENTRIES) {
                // Removes one row, the lowest success_count, with the oldest last_used_at breaking
                // ties; for example counts 1 at time 50, 1 at time 100 and 3 remove the first. The
                // inner query is wrapped in a derived table because MySQL rejects a DELETE whose
                // subquery selects from the table being deleted.
                conn.createStatement().use { stmt ->
                    stmt.executeUpdate(
                        "DELETE FROM hlw_fragments WHERE id = (SELECT id FROM (SELECT id FROM hlw_fragments " +
                            "ORDER BY success_count ASC, last_used_at ASC LIMIT 1) AS sub)"
                    )
                }
            }
            conn.prepareStatement(
                """INSERT INTO hlw_fragments (id, norm_key, summary, tags, domain, node_types, input_var, output_var,
                   nodes_json, source_workflow_id, success_count, created_at, last_used_at)
                   VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"""
            ).use { ps ->
                ps.setString(1, entry.id)
                ps.setString(2, key)
                ps.setString(3, entry.summary)
                ps.setString(4, entry.tags.joinToString(","))
                ps.setString(5, entry.domain)
                ps.setString(6, entry.nodeTypes.joinToString(","))
                ps.setString(7, entry.inputVar)
                ps.setString(8, entry.outputVar)
                // Nodes are stored as one JSON array; mapRow decodes it with the same serializer.
                ps.setString(9, json.encodeToString(nodesSerializer, entry.nodes))
                ps.setString(10, entry.sourceWorkflowId)
                // The new row takes the entry's own success count and timestamps, not the column
                // default of 1 or the time computed above.
                ps.setInt(11, entry.successCount)
                ps.setLong(12, entry.createdAt)
                ps.setLong(13, entry.lastUsedAt)
                ps.executeUpdate()
            }
        }
    }

    override fun buildCatalog(domain: String?): String? {
        // Builds a throwaway library on every call, so the catalog always reflects the current
        // rows at the cost of reading the whole table.
        val library = InMemoryFragmentLibrary()
        // listAll returns rows most successful first, so they are registered in that order.
        listAll().forEach { library.register(it) }
        return library.buildCatalog(domain)
    }

    /**
     * COUNT(*) always yields one row; the zero branch covers only an empty result set.
     */
    override fun size(): Int =
        connectionProvider.getConnection("frag-size").use { conn ->
            conn.createStatement().use { stmt ->
                stmt.executeQuery("SELECT COUNT(*) FROM hlw_fragments").use { rs -> if (rs.next()) rs.getInt(1) else 0 }
            }
        }

    override fun clear() {
        connectionProvider.getConnection("frag-clear").use { conn ->
            conn.createStatement().use { it.executeUpdate("DELETE FROM hlw_fragments") }
        }
    }

    /** Every stored fragment, most successful first. */
    fun listAll(): List<FragmentEntry> =
        connectionProvider.getConnection("frag-list").use { conn ->
            conn.createStatement().use { stmt ->
                stmt.executeQuery("SELECT * FROM hlw_fragments ORDER BY success_count DESC").use { rs ->
                    buildList { while (rs.next()) mapRow(rs)?.let { add(it) } }
                }
            }
        }

    /** Same key as the in-memory library: domain and node types, lowercased. */
    private fun normalizeKey(entry: FragmentEntry): String =
        "${(entry.domain ?: "").lowercase().trim()}|${entry.nodeTypes.joinToString(",").lowercase().trim()}"

    /** A row whose nodes no longer parse is left out. */
    private fun mapRow(rs: ResultSet): FragmentEntry? {
        // A null or malformed nodes_json makes decoding fail, and the row becomes null, which
        // listAll skips.
        val nodes = runCatching { json.decodeFromString(nodesSerializer, rs.getString("nodes_json")) }.getOrNull() ?: return null
        // Tags and node types are split on commas and blanks are dropped, so an empty or null
        // column gives an empty list.
        return FragmentEntry(
            id = rs.getString("id"),
            summary = rs.getString("summary") ?: "",
            tags = (rs.getString("tags") ?: "").split(",").filter { it.isNotBlank() },
            domain = rs.getString("domain"),
            nodeTypes = (rs.getString("node_types") ?: "").split(",").filter { it.isNotBlank() },
            inputVar = rs.getString("input_var"),
            outputVar = rs.getString("output_var"),
            nodes = nodes,
            sourceWorkflowId = rs.getString("source_workflow_id"),
            successCount = rs.getInt("success_count"),
            createdAt = rs.getLong("created_at"),
            lastUsedAt = rs.getLong("last_used_at")
        )
    }
}
