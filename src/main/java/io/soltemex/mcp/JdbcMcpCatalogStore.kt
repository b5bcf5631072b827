/*
 * Stores MCP catalog entries and key/value metadata in two SQL tables, using connections taken
 * from the provider and released in finally blocks. The constructor creates the tables, an index
 * and the sort_order column, so the store is ready to use as soon as it is built. upsert replaces
 * rows in one transaction by deleting and then inserting them, and it builds a lowercase
 * search_text that search matches with LIKE. search and count skip rows whose status is 'deleted',
 * and read turns result rows back into entries for search and get.
 */
package io.soltemex.mcp

import io.soltemex.execution.impl.DbConnectionProvider
import java.sql.ResultSet

/**
 * MCP 카탈로그 JDBC 저장소.
 *
 * 정렬: recommended 우선, 그 다음 sort_order가 있는 행이 sort_order 순으로,
 * 이어서 remote_url이 있는 행 먼저, 마지막으로 이름 순.
 *
 * 검색과 개수 조회에서 status='deleted'를 제외한다.
 */
class JdbcMcpCatalogStore(private val db: DbConnectionProvider) {

    /**
     * Schema setup runs on every construction, and CREATE TABLE IF NOT EXISTS makes repeat runs
     * harmless.
     */
    init {
        createTables()
    }

    private fun createTables() {
        val conn = db.getConnection(null)
        try {
            conn.createStatement().use { st ->
                st.execute(
                    """
                    CREATE TABLE IF NOT EXISTS mcp_catalog (
                        entry_id        VARCHAR(255)  PRIMARY KEY,
                        source          VARCHAR(16)   NOT NULL,
                        name            VARCHAR(255)  NOT NULL,
                        title           VARCHAR(512)  NULL,
                        description     TEXT          NULL,
                        description_ko  TEXT          NULL,
                        category        VARCHAR(64)   NULL,
                        version         VARCHAR(128)  NULL,
                        status          VARCHAR(32)   NULL,
                        remote_url      VARCHAR(1024) NULL,
                        remote_type     VARCHAR(32)   NULL,
                        packages_json   MEDIUMTEXT    NULL,
                        repository_url  VARCHAR(1024) NULL,
                        website_url     VARCHAR(1024) NULL,
                        auth_hint       VARCHAR(16)   NULL,
                        note            TEXT          NULL,
                        recommended     BOOLEAN       NOT NULL,
                        search_text     TEXT          NULL,
                        updated_at      BIGINT        NULL,
                        synced_at       BIGINT        NOT NULL
                    )"""
                )
                // Any exception is swallowed here, so building the store against an existing table
                // does not fail when the index already exists.
                try { st.execute("CREATE INDEX idx_mcp_cat_src ON mcp_catalog(source, status)") } catch (_: Exception) {}
                // sort_order 컬럼 마이그레이션 (기존 테이블에 추가, 멱등)
                try { st.execute("ALTER TABLE mcp_catalog ADD COLUMN sort_order INT NULL") } catch (_: Exception) {}
                // The meta table holds one value per key, and setMeta relies on meta_key being the
                // primary key.
                st.execute(
                    """
                    CREATE TABLE IF NOT EXISTS mcp_catalog_meta (
                        meta_key   VARCHAR(64)  PRIMARY KEY,
                        meta_value VARCHAR(255) NOT NULL
                    )"""
                )
            }
        } finally {
            // The connection is released even when a statement throws.
            db.releaseConnection(conn)
        }
    }

    /** 엔트리 일괄 upsert (PK = entry_id). 호출마다 synced_at을 현재 시각으로 갱신 */
    fun upsert(entries: List<McpCatalogEntry>) {
        // An empty list returns early, because joining zero placeholders would produce "IN ()",
        // which is invalid SQL.
        if (entries.isEmpty()) return
        // Every row in the batch gets this same synced_at value.
        val now = System.currentTimeMillis()
        // 중복 entry_id(대소문자만 다른 ID 등)는 마지막 것만 — 한 문장 내 중복 PK 회피
        val unique = entries.associateBy { it.entryId.lowercase() }.values.toList()
        val conn = db.getConnection(null)
        // The caller's auto-commit mode is saved here so the finally block can restore it after
        // the manual transaction.
        val auto = conn.autoCommit
        try {
            conn.autoCommit = false
            // 배치 내부 + PK 기존 행 모두 커버: 먼저 제거 후 삽입
            conn.prepareStatement("DELETE FROM mcp_catalog WHERE entry_id IN (${unique.joinToString(",") { "?" }})").use { del ->
                unique.forEachIndexed { i, e -> del.setString(i + 1, e.entryId) }
                // The old rows must be deleted before the insert, or the INSERT would hit
                // duplicate primary keys.
                del.executeUpdate()
            }
            // This count must equal both the column list and the number of setters per entry. For
            // example, 2 entries give 42 placeholders, and i ends at 43.
            val cols = 21
            conn.prepareStatement(
                "INSERT INTO mcp_catalog (entry_id, source, name, title, description, description_ko, category,\n" +
                        "                version, status, remote_url, remote_type, packages_json, repository_url, website_url, auth_hint, note, recommended,\n" +
                        "                search_text, updated_at, synced_at, sort_order) VALUES ${unique.joinToString(",") { "(${"?,".repeat(cols).trimEnd(',')})" }}"
            ).use { ins ->
                var i = 1
                for (e in unique) {
                    ins.setString(i++, e.entryId)
                    ins.setString(i++, e.source)
                    // Only some fields are cut to their VARCHAR widths. The TEXT and short VARCHAR
                    // fields are bound as they are.
                    ins.setString(i++, e.name.take(255))
                    ins.setString(i++, e.title?.take(512))
                    ins.setString(i++, e.description)
                    ins.setString(i++, e.descriptionKo)
                    ins.setString(i++, e.category)
                    ins.setString(i++, e.version?.take(128))
                    ins.setString(i++, e.status)
                    ins.setString(i++, e.remoteUrl?.take(1024))
                    ins.setString(i++, e.remoteType)
                    ins.setString(i++, e.packagesJson)
                    ins.setString(i++, e.repositoryUrl?.take(1024))
                    ins.setString(i++, e.websiteUrl?.take(1024))
                    ins.setString(i++, e.authHint)
                    ins.setString(i++, e.note)
                    ins.setBoolean(i++, e.recommended)
                    // Null fields are skipped before joining. For example, name "Git", title null
                    // and description "Repo Tools" give "git repo tools".
                    ins.setString(i++, listOfNotNull(e.name, e.title, e.description, e.descriptionKo, e.category).joinToString(" ").lowercase())
                    // setObject lets a null updatedAt or sortOrder bind as SQL NULL, which a
                    // primitive setter could not do.
                    ins.setObject(i++, e.updatedAt)
                    ins.setLong(i++, now)
                    ins.setObject(i++, e.sortOrder)
                }
                // The whole batch goes out as one multi-row INSERT, so the statement grows with
                // the list size.
                ins.executeUpdate()
            }
            conn.commit()
        } catch (e: Exception) {
            // A failure while rolling back is ignored, so the original exception is the one
            // rethrown.
            runCatching { conn.rollback() }
            throw e
        } finally {
            // Auto-commit is restored before the connection goes back to the provider.
            runCatching { conn.autoCommit = auto }
            db.releaseConnection(conn)
        }
    }

    /**
     * total counts every matching row and ignores limit and offset, while entries holds only the
     * requested page.
     */
    data class Page(val total: Int, val entries: List<McpCatalogEntry>)

    /**
     * 검색: terms의 각 내부 리스트는 OR (search_text LIKE), 바깥 리스트는 AND.
     * 빈 내부 리스트는 무시한다.
     */
    fun search(
        terms: List<List<String>>,
        transport: String?,
        recommendedOnly: Boolean,
        limit: Int,
        offset: Int
    ): Page {
        /**
         * Because this filter is always present, the WHERE clause is never empty, and later
         * clauses join with AND.
         */
        val where = mutableListOf("(status IS NULL OR status <> 'deleted')")
        val args = mutableListOf<Any>()
        for (alts in terms) {
            if (alts.isEmpty()) continue
            where.add("(" + alts.joinToString(" OR ") { "search_text LIKE ?" } + ")")
            // args must stay in placeholder order. For example, [["git","GitHub"],["ci"]] gives
            // "(search_text LIKE ? OR search_text LIKE ?) AND (search_text LIKE ?)" bound to
            // "%git%", "%github%", "%ci%". Any % or _ inside a term acts as a LIKE wildcard.
            alts.forEach { args.add("%${it.lowercase()}%") }
        }
        /**
         * Any other transport value, including null, adds no filter.
         */
        when (transport) {
            "remote" -> where.add("remote_url IS NOT NULL")
            "local" -> where.add("packages_json IS NOT NULL")
        }
        if (recommendedOnly) where.add("recommended = TRUE")

        val w = where.joinToString(" AND ")
        val conn = db.getConnection(null)
        try {
            // The count reuses the same WHERE clause and arguments, so total matches the filtered
            // set behind the page.
            val total = conn.prepareStatement("SELECT COUNT(*) FROM mcp_catalog WHERE $w").use { ps ->
                args.forEachIndexed { i, a -> ps.setObject(i + 1, a) }
                ps.executeQuery().use { rs -> rs.next(); rs.getInt(1) }
            }
            // The CASE expressions put rows with a null sort_order or a null remote_url after the
            // rest, which gives the order described in the class comment.
            val sql = "SELECT * FROM mcp_catalog WHERE $w" +
                    " ORDER BY recommended DESC, CASE WHEN sort_order IS NULL THEN 1 ELSE 0 END, sort_order," +
                    " CASE WHEN remote_url IS NULL THEN 1 ELSE 0 END, name LIMIT ? OFFSET ?"
            val list = conn.prepareStatement(sql).use { ps ->
                args.forEachIndexed { i, a -> ps.setObject(i + 1, a) }
                // LIMIT and OFFSET take the two placeholders that follow the filter arguments.
                ps.setInt(args.size + 1, limit)
                ps.setInt(args.size + 2, offset)
                ps.executeQuery().use { rs ->
                    val r = mutableListOf<McpCatalogEntry>()
                    while (rs.next()) r.add(read(rs))
                    r
                }
            }
            return Page(total, list)
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Unlike search and count, this lookup does not exclude status 'deleted', and the ID must
     * match exactly.
     */
    fun get(entryId: String): McpCatalogEntry? {
        val conn = db.getConnection(null)
        try {
            return conn.prepareStatement("SELECT * FROM mcp_catalog WHERE entry_id = ?").use { ps ->
                ps.setString(1, entryId)
                ps.executeQuery().use { rs -> if (rs.next()) read(rs) else null }
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * With a null source, this counts every row that is not deleted. Otherwise it counts only that
     * source's rows.
     */
    fun count(source: String? = null): Int {
        val conn = db.getConnection(null)
        try {
            val where = buildString {
                append("(status IS NULL OR status <> 'deleted')")
                if (source != null) append(" AND source = ?")
            }
            return conn.prepareStatement("SELECT COUNT(*) FROM mcp_catalog WHERE $where").use { ps ->
                if (source != null) ps.setString(1, source)
                ps.executeQuery().use { rs -> rs.next(); rs.getInt(1) }
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Returns null when the key has never been set.
     */
    fun getMeta(key: String): String? {
        val conn = db.getConnection(null)
        try {
            return conn.prepareStatement("SELECT meta_value FROM mcp_catalog_meta WHERE meta_key = ?").use { ps ->
                ps.setString(1, key)
                ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * The value is replaced by a delete followed by an insert. Both run on the connection's
     * current auto-commit mode, with no explicit transaction.
     */
    fun setMeta(key: String, value: String) {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("DELETE FROM mcp_catalog_meta WHERE meta_key = ?").use {
                it.setString(1, key); it.executeUpdate()
            }
            conn.prepareStatement("INSERT INTO mcp_catalog_meta (meta_key, meta_value) VALUES (?, ?)").use {
                it.setString(1, key); it.setString(2, value); it.executeUpdate()
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Nullable numeric columns are read with getObject and converted through Number, so NULL stays
     * null rather than becoming 0. search_text and synced_at are not read back.
     */
    private fun read(rs: ResultSet): McpCatalogEntry = McpCatalogEntry(
        entryId = rs.getString("entry_id"),
        source = rs.getString("source"),
        name = rs.getString("name"),
        title = rs.getString("title"),
        description = rs.getString("description"),
        descriptionKo = rs.getString("description_ko"),
        category = rs.getString("category"),
        version = rs.getString("version"),
        status = rs.getString("status"),
        remoteUrl = rs.getString("remote_url"),
        remoteType = rs.getString("remote_type"),
        packagesJson = rs.getString("packages_json"),
        repositoryUrl = rs.getString("repository_url"),
        websiteUrl = rs.getString("website_url"),
        authHint = rs.getString("auth_hint"),
        note = rs.getString("note"),
        recommended = rs.getBoolean("recommended"),
        updatedAt = rs.getObject("updated_at")?.let { (it as Number).toLong() },
        sortOrder = rs.getObject("sort_order")?.let { (it as Number).toInt() }
    )
}
