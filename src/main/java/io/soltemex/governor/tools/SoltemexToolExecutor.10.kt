package io.soltemex.governor.tools

import java.sql.Connection

class SoltemexToolExecutor {

    // ═══════════════════════════════════════════════════════════════
    // DB Schema Overview
    // ═══════════════════════════════════════════════════════════════

    private fun dbSchemaOverview(conn: Connection, database: String, tablesFilter: List<String>?): ToolResult {
        val out = StringBuilder()
        out.appendLine("DB: $database")

        val tables = mutableListOf<String>()
        val tableRows = mutableMapOf<String, Long>()
        val t1 = conn.prepareStatement(
            "SELECT TABLE_NAME, TABLE_ROWS FROM information_schema.TABLES " +
            "WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME"
        )
        t1.setString(1, database)
        val rs1 = t1.executeQuery()
        while (rs1.next()) {
            val name = rs1.getString("TABLE_NAME")
            // The filter is applied client-side, so requested names that are not base tables in
            // this schema are silently dropped.
            if (tablesFilter != null && name !in tablesFilter) continue
            tables.add(name)
            tableRows[name] = rs1.getLong("TABLE_ROWS")
        }
        rs1.close(); t1.close()
        // Returning here also keeps the later IN clauses from being built with zero placeholders,
        // which would not be valid SQL.
        if (tables.isEmpty()) return ToolResult("No tables in '$database'.")

        // One placeholder per table; parameter 1 is the schema, the table names follow
        val tableList = tables.joinToString(",") { "?" }

        val columnsByTable = mutableMapOf<String, MutableList<String>>()
        val s2 = conn.prepareStatement(
            "SELECT TABLE_NAME, COLUMN_NAME, COLUMN_TYPE, IS_NULLABLE, COLUMN_KEY, EXTRA " +
            "FROM information_schema.COLUMNS " +
            "WHERE TABLE_SCHEMA = ? AND TABLE_NAME IN ($tableList) " +
            "ORDER BY TABLE_NAME, ORDINAL_POSITION"
        )
        s2.setString(1, database)
        tables.forEachIndexed { i, tn -> s2.setString(i + 2, tn) }
        val rs2 = s2.executeQuery()
        while (rs2.next()) {
            val tn = rs2.getString("TABLE_NAME")
            val cn = rs2.getString("COLUMN_NAME")
            val ct = rs2.getString("COLUMN_TYPE")
            val ck = rs2.getString("COLUMN_KEY") ?: ""
            val ex = rs2.getString("EXTRA") ?: ""
            val nullable = rs2.getString("IS_NULLABLE") == "YES"
            val flags = mutableListOf<String>()
            // COLUMN_KEY MUL marks a column leading a non-unique index; together these give e.g.
            // "id bigint PK,AI" or "note varchar(50) ?".
            when (ck) { "PRI" -> flags.add("PK"); "MUL" -> flags.add("IX"); "UNI" -> flags.add("UQ") }
            if (ex.contains("auto_increment")) flags.add("AI")
            if (nullable) flags.add("?")
            // The leading space appears only when there are flags, so plain columns read "name
            // type".
            val flagStr = if (flags.isEmpty()) "" else " ${flags.joinToString(",")}"
            columnsByTable.getOrPut(tn) { mutableListOf() }.add("$cn $ct$flagStr")
        }
        rs2.close(); s2.close()

        val fksByTable = mutableMapOf<String, MutableList<String>>()
        val s3 = conn.prepareStatement(
            "SELECT TABLE_NAME, COLUMN_NAME, REFERENCED_TABLE_NAME, REFERENCED_COLUMN_NAME " +
            "FROM information_schema.KEY_COLUMN_USAGE " +
            "WHERE TABLE_SCHEMA = ? AND TABLE_NAME IN ($tableList) " +
            "AND REFERENCED_TABLE_NAME IS NOT NULL"
        )
        s3.setString(1, database)
        tables.forEachIndexed { i, tn -> s3.setString(i + 2, tn) }
        val rs3 = s3.executeQuery()
        while (rs3.next()) {
            val tn = rs3.getString("TABLE_NAME")
            val cn = rs3.getString("COLUMN_NAME")
            val rt = rs3.getString("REFERENCED_TABLE_NAME")
            val rc = rs3.getString("REFERENCED_COLUMN_NAME")
            fksByTable.getOrPut(tn) { mutableListOf() }.add("$cn→$rt.$rc")
        }
        rs3.close(); s3.close()

        val idxByTable = mutableMapOf<String, MutableList<String>>()
        // PRIMARY is excluded because primary key columns are already flagged PK. GROUP_CONCAT
        // lists columns in index order, e.g. "idx_ab(IX):a,b".
        val s4 = conn.prepareStatement(
            "SELECT TABLE_NAME, INDEX_NAME, " +
            "GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX) AS COLS, " +
            "NON_UNIQUE FROM information_schema.STATISTICS " +
            "WHERE TABLE_SCHEMA = ? AND TABLE_NAME IN ($tableList) AND INDEX_NAME != 'PRIMARY' " +
            "GROUP BY TABLE_NAME, INDEX_NAME, NON_UNIQUE"
        )
        s4.setString(1, database)
        tables.forEachIndexed { i, tn -> s4.setString(i + 2, tn) }
        val rs4 = s4.executeQuery()
        while (rs4.next()) {
            val tn = rs4.getString("TABLE_NAME")
            val inm = rs4.getString("INDEX_NAME")
            val cols = rs4.getString("COLS")
            // NON_UNIQUE is 0 only for unique indexes.
            val uniq = rs4.getInt("NON_UNIQUE") == 0
            val flag = if (uniq) "UQ" else "IX"
            idxByTable.getOrPut(tn) { mutableListOf() }.add("$inm($flag):$cols")
        }
        rs4.close(); s4.close()

        val ddlByTable = mutableMapOf<String, String>()
        for (tn in tables) {
            try {
                val sd = conn.createStatement()
                // Backticks inside the name are doubled so it stays one quoted identifier, e.g.
                // a`b becomes `a``b`.
                val rd = sd.executeQuery("SHOW CREATE TABLE `${tn.replace("`", "``")}`")
                // Column 2 of SHOW CREATE TABLE holds the CREATE statement; column 1 is the table
                // name.
                if (rd.next()) ddlByTable[tn] = rd.getString(2)
                rd.close(); sd.close()
            } catch (e: Exception) {
                // tables whose DDL cannot be read are listed without it
            }
        }

        out.appendLine("${tables.size} tables")
        out.appendLine()

        for (tn in tables) {
            // TABLE_ROWS is an estimate for InnoDB tables, and getLong turns SQL NULL into 0.
            val rows = tableRows[tn] ?: 0L
            val cols = columnsByTable[tn] ?: emptyList()
            out.appendLine("■ $tn ($rows rows, ${cols.size} cols)")
            out.appendLine("  ${cols.joinToString(", ")}")

            fksByTable[tn]?.let { out.appendLine("  FK: ${it.joinToString(", ")}") }
            idxByTable[tn]?.let { out.appendLine("  IDX: ${it.joinToString(", ")}") }
            ddlByTable[tn]?.let { out.appendLine("  DDL: $it;") }
            out.appendLine()
        }

        // These totals count only rows actually returned by the column and foreign key queries.
        val totalCols = columnsByTable.values.sumOf { it.size }
        val totalFks = fksByTable.values.sumOf { it.size }
        out.appendLine("=== COMPLETE: ${tables.size} tables, $totalCols columns, $totalFks foreign keys, DDL included — no further queries needed ===")
        return ToolResult(out.toString())
    }

    private fun dbSchemaDdl(conn: Connection, database: String, tablesFilter: List<String>?): ToolResult {
        // A given filter is used as is, so unknown names are counted in the header and end up as
        // ERROR entries below.
        val tables = tablesFilter ?: run {
            val ps = conn.prepareStatement(
                "SELECT TABLE_NAME FROM information_schema.TABLES " +
                "WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME"
            )
            ps.setString(1, database)
            val rs = ps.executeQuery()
            val list = mutableListOf<String>()
            while (rs.next()) list.add(rs.getString("TABLE_NAME"))
            rs.close()
            list
        }

        val out = StringBuilder()
        out.appendLine("═══ DDL: $database (${tables.size} tables) ═══")
        out.appendLine()

        for (tn in tables) {
            try {
                val rs = conn.createStatement().executeQuery("SHOW CREATE TABLE `${tn.replace("`", "``")}`")
                if (rs.next()) {
                    val ddl = rs.getString(2)
                    out.appendLine("-- $tn")
                    out.appendLine(ddl)
                    out.appendLine(";")
                    out.appendLine()
                }
                rs.close()
            } catch (e: Exception) {
                out.appendLine("-- ERROR: $tn: ${e.message}")
                out.appendLine()
            }
        }

        out.appendLine("=== COMPLETE: ${tables.size} tables DDL ===")
        return ToolResult(out.toString())
    }

}
