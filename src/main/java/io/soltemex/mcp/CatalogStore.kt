/*
 * Stores MCP catalog entries and key/value meta settings in two SQL tables, which are created when
 * the store is constructed. Every public method borrows a connection from the provider and
 * releases it in a finally block. replaceAll writes a batch in one transaction: it deletes the
 * rows for the batch's ids, then re-inserts them with one multi-row INSERT that also fills a
 * lowercase search_text column. search matches that column with LIKE, and both search and count
 * hide rows whose status is 'deleted'. mapEntry turns rows back into McpCatalogEntry2 for search
 * and getEntry.
 */
package io.soltemex.mcp

import io.soltemex.execution.impl.DbConnectionProvider
import java.sql.ResultSet

/**
 * MCP 카탈로그 저장소. 카탈로그 항목과 메타 값을 DB에 영속한다.
 * 스키마 생성은 생성 시 이 클래스가 멱등으로 수행한다.
 */
class CatalogStore(private val connectionProvider: DbConnectionProvider) {

    /**
     * total counts every row that passes the filters, ignoring limit and offset, while entries
     * holds only the requested page.
     */
    data class Page(val total: Int, val entries: List<McpCatalogEntry2>)

    /**
     * Runs before any other method can be called, so the tables exist for them; any failure in
     * createTables makes the constructor throw.
     */
    init { createTables() }

    private fun createTables() {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.createStatement().use { s ->
                s.execute(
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
                // Index creation and the sort_order column are each wrapped and their errors
                // ignored, so running this on a database that already has them does not abort
                // construction; sort_order exists only through this ALTER, not in the CREATE TABLE
                // above.
                try { s.execute("CREATE INDEX idx_mcp_cat_src ON mcp_catalog(source, status)") } catch (_: Exception) {}
                try { s.execute("ALTER TABLE mcp_catalog ADD COLUMN sort_order INT NULL") } catch (_: Exception) {}
                s.execute(
                    """
                    CREATE TABLE IF NOT EXISTS mcp_catalog_meta (
                        meta_key   VARCHAR(64)  PRIMARY KEY,
                        meta_value VARCHAR(255) NOT NULL
                    )"""
                )
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /** entry_id를 키로 배치 단위 upsert(삭제 후 INSERT). 빈 목록은 no-op. */
    fun replaceAll(entries: List<McpCatalogEntry2>) {
        // Besides skipping work, this guard keeps the DELETE below from being built with an empty
        // IN () list.
        if (entries.isEmpty()) return
        val now = System.currentTimeMillis()
        // 배치 내 entry_id 중복 제거 — 같은 배치 안에서 두 번 INSERT되면 PK 위반으로 전체 롤백됨.
        val deduped = entries.associateBy { it.entryId.lowercase() }.values.toList()
        val conn = connectionProvider.getConnection(null)
        // The original auto-commit mode is saved so it can be restored before the connection goes
        // back to the provider.
        val auto = conn.autoCommit
        try {
            // With auto-commit off, the DELETE and INSERT commit or roll back together.
            conn.autoCommit = false
            val ids = deduped.map { it.entryId }
            // One placeholder is emitted per id, e.g. three ids give IN (?,?,?); the ids are bound
            // exactly as given, not lowercased.
            conn.prepareStatement("DELETE FROM mcp_catalog WHERE entry_id IN (${ids.joinToString(",") { "?" }})").use { ps ->
                ids.forEachIndexed { i, id -> ps.setString(i + 1, id) }
                ps.executeUpdate()
            }
            // Each row gets 21 placeholders, so n entries bind 21·n parameters, and the column
            // order here must match the binding order in the loop below.
            conn.prepareStatement(
                """INSERT INTO mcp_catalog (entry_id, source, name, title, description, description_ko, category,
                version, status, remote_url, remote_type, packages_json, repository_url, website_url, auth_hint, note, recommended,
                search_text, updated_at, synced_at, sort_order) VALUES ${deduped.joinToString(",") { "(" + List(21) { "?" }.joinToString(",") + ")" }}"""
            ).use { ps ->
                var idx = 1
                // idx keeps counting across rows, so the k-th entry (0-based) fills parameters
                // 21k+1 through 21k+21.
                for (e in deduped) {
                    ps.setString(idx++, e.entryId)
                    ps.setString(idx++, e.source)
                    // take cuts these values to their VARCHAR widths; the other string fields are
                    // bound at full length.
                    ps.setString(idx++, e.name.take(255))
                    ps.setString(idx++, e.title?.take(512))
                    ps.setString(idx++, e.description)
                    ps.setString(idx++, e.descriptionKo)
                    ps.setString(idx++, e.category)
                    ps.setString(idx++, e.version?.take(128))
                    ps.setString(idx++, e.status)
                    ps.setString(idx++, e.remoteUrl?.take(1024))
                    ps.setString(idx++, e.remoteType)
                    ps.setString(idx++, e.packagesJson)
                    ps.setString(idx++, e.repositoryUrl?.take(1024))
                    ps.setString(idx++, e.websiteUrl?.take(1024))
                    ps.setString(idx++, e.authHint)
                    ps.setString(idx++, e.note)
                    ps.setBoolean(idx++, e.recommended)
                    // Non-null name, title, description, descriptionKo and category are joined
                    // with spaces and lowercased, e.g. name "Git", title null, category "Dev"
                    // gives "git dev"; search lowercases its keywords too, so matching ignores
                    // case.
                    ps.setString(idx++, listOfNotNull(e.name, e.title, e.description, e.descriptionKo, e.category).joinToString(" ").lowercase())
                    // setObject with a nullable value writes SQL NULL when updatedAt is null.
                    ps.setObject(idx++, e.updatedAt)
                    // Every row in one batch gets the same synced_at value.
                    ps.setLong(idx++, now)
                    ps.setObject(idx++, e.sortOrder)
                }
                ps.executeUpdate()
            }
            conn.commit()
        } catch (e: Exception) {
            // A failing rollback is swallowed so that the original exception is the one rethrown.
            runCatching { conn.rollback() }
            throw e
        } finally {
            // Auto-commit is restored even after a failure, before the connection is released.
            runCatching { conn.autoCommit = auto }
            connectionProvider.releaseConnection(conn)
        }
    }

    /** 키워드(AND 그룹) + 타입필터(remote/local/전체) + 추천 전용 검색. */
    fun search(
        groups: List<List<String>>,
        filter: String?,
        recommendedOnly: Boolean,
        limit: Int,
        offset: Int,
    ): Page {
        val where = mutableListOf("(status IS NULL OR status <> 'deleted')")
        val params = mutableListOf<Any>()
        // Each non-empty group becomes an OR of LIKE clauses, and the groups are joined with AND,
        // e.g. [["git","github"],["api"]] gives (search_text LIKE ? OR search_text LIKE ?) AND
        // (search_text LIKE ?) with the parameters %git%, %github%, %api%; with no groups, no
        // keyword condition is added.
        for (g in groups.filter { it.isNotEmpty() }) {
            where.add("(" + g.joinToString(" OR ") { "search_text LIKE ?" } + ")")
            g.forEach { params.add("%${it.lowercase()}%") }
        }
        // A filter value of null, or anything other than "remote" or "local", adds no condition.
        when (filter) {
            "remote" -> where.add("remote_url IS NOT NULL")
            "local" -> where.add("packages_json IS NOT NULL")
        }
        if (recommendedOnly) where.add("recommended = TRUE")
        val whereSql = where.joinToString(" AND ")
        val conn = connectionProvider.getConnection(null)
        try {
            // The count uses the same WHERE text and parameters as the page query, so total
            // describes the same filtered set before paging.
            val total = conn.prepareStatement("SELECT COUNT(*) FROM mcp_catalog WHERE $whereSql").use { ps ->
                params.forEachIndexed { i, p -> ps.setObject(i + 1, p) }
                ps.executeQuery().use { rs -> rs.next(); rs.getInt(1) }
            }
            // Recommended rows come first, then rows that have a sort_order (ascending) ahead of
            // those without, then rows with a remote_url ahead of those without, and finally rows
            // by name.
            val rows = conn.prepareStatement(
                "SELECT * FROM mcp_catalog WHERE $whereSql ORDER BY recommended DESC, CASE WHEN sort_order IS NULL THEN 1 ELSE 0 END, sort_order, CASE WHEN remote_url IS NULL THEN 1 ELSE 0 END, name LIMIT ? OFFSET ?"
            ).use { ps ->
                params.forEachIndexed { i, p -> ps.setObject(i + 1, p) }
                // LIMIT and OFFSET take the two positions after the keyword parameters.
                ps.setInt(params.size + 1, limit)
                ps.setInt(params.size + 2, offset)
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) add(mapEntry(rs))
                    }
                }
            }
            return Page(total, rows)
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    fun getEntry(entryId: String): McpCatalogEntry2? {
        val conn = connectionProvider.getConnection(null)
        try {
            return conn.prepareStatement("SELECT * FROM mcp_catalog WHERE entry_id = ?").use { ps ->
                ps.setString(1, entryId)
                ps.executeQuery().use { rs -> if (rs.next()) mapEntry(rs) else null }
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    fun count(source: String? = null): Int {
        val conn = connectionProvider.getConnection(null)
        try {
            // Applies the same deleted-status exclusion as search, plus an optional exact source
            // match.
            val sql = "SELECT COUNT(*) FROM mcp_catalog WHERE (status IS NULL OR status <> 'deleted')" + if (source != null) " AND source = ?" else ""
            return conn.prepareStatement(sql).use { ps ->
                if (source != null) ps.setString(1, source)
                ps.executeQuery().use { rs -> rs.next(); rs.getInt(1) }
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    fun getMetaValue(key: String): String? {
        val conn = connectionProvider.getConnection(null)
        try {
            return conn.prepareStatement("SELECT meta_value FROM mcp_catalog_meta WHERE meta_key = ?").use { ps ->
                ps.setString(1, key)
                ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * Deletes any existing row for the key before inserting, so each meta_key holds at most one
     * value.
     */
    fun setMetaValue(key: String, value: String) {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement("DELETE FROM mcp_catalog_meta WHERE meta_key = ?").use { ps ->
                ps.setString(1, key); ps.executeUpdate()
            }
            conn.prepareStatement("INSERT INTO mcp_catalog_meta (meta_key, meta_value) VALUES (?, ?)").use { ps ->
                ps.setString(1, key); ps.setString(2, value); ps.executeUpdate()
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * Numeric columns are read through getObject so that SQL NULL becomes null rather than 0, and
     * casting to Number accepts whatever numeric type the driver returns; search_text and
     * synced_at are not mapped.
     */
    private fun mapEntry(rs: ResultSet): McpCatalogEntry2 = McpCatalogEntry2(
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
        updatedAt = (rs.getObject("updated_at") as Number?)?.toLong(),
        sortOrder = (rs.getObject("sort_order") as Number?)?.toInt(),
    )
}
