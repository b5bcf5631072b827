/*
 * Converts CSV files to JSON-array text and JSON arrays back to CSV, using Apache Commons CSV.
 * read and query open the file through reader, which skips a leading byte order mark. They then
 * parse records with a CSVFormat built from the delimiter and header settings, and return a
 * CsvResult holding a count, the number of returned rows and the rows as a JSON string. query adds
 * column filtering, field selection, sorting and a limit on top of header-based parsing. write
 * takes the first JSON object's keys as the column order and may start the file with the byte
 * order mark that reader skips.
 */
package io.soltemex.plugins.spreadsheet

import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.Reader
import java.nio.charset.Charset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVPrinter

object CsvHandler {

    /** Reads [file] past a leading byte order mark (the one [write] puts first), so the first header keeps its name. */
    private fun reader(file: File, cs: Charset): Reader =
        FileReader(file, cs).buffered().apply { mark(1); if (read() != 0xFEFF) reset() }

    /**
     * Returns at most maxRows rows as JSON objects, escaping quotes and backslashes by hand, and
     * still counts every record in the file. With hasHeader false, headers is empty and each row's
     * column names come from that row's own size, so rows can differ in width.
     */
    fun read(
        path: String,
        delimiter: Char,
        encoding: String,
        hasHeader: Boolean,
        maxRows: Int
    ): CsvResult {
        val file = File(path)
        require(file.exists()) { "File not found: $path" }

        val cs = Charset.forName(encoding)
        val format = CSVFormat.DEFAULT.builder()
            .setDelimiter(delimiter)
            .apply { if (hasHeader) setHeader() }
            .setSkipHeaderRecord(hasHeader)
            .build()

        reader(file, cs).use { reader ->
            val parser = CSVParser(reader, format)
            val headers = parser.headerNames
            val rows = mutableListOf<String>()
            var count = 0
            var dropped = 0

            for (record in parser) {
                // The record that reaches the limit is counted through dropped before the loop
                // stops. For example, 10 records with maxRows 3 give count 3, dropped 1 and six
                // more from the drain below, a total of 10; maxRows 0 returns no rows but still
                // counts them all.
                if (count >= maxRows) { dropped = 1; break }
                // Without a header the columns are named by position: col0, col1, ...
                val obj = headers.ifEmpty { List(record.size()) { "col$it" } }.mapIndexed { i, h -> "\"$h\":${record.get(i)?.let { "\"${it.replace("\\", "\\\\").replace("\"", "\\\"")}\"" } ?: "null"}" }
                    .joinToString(",")
                rows.add("{$obj}")
                count++
            }

            // Count the records left after the returned rows
            var totalCount = count + dropped
            // Continues the same iterator, so only records not yet consumed are added.
            parser.forEach { totalCount++ }
            parser.close()

            // A null cell appears here as JSON null, whereas query writes every value as a string.
            return CsvResult(totalCount, count, "[${rows.joinToString(",")}]")
        }
    }

    /**
     * The first line is always taken as the header, and filter, fields and sort refer to those
     * header names.
     */
    fun query(
        path: String,
        filter: String?,
        fields: String?,
        sort: String?,
        limit: Int,
        delimiter: Char = ',',
        encoding: String = "UTF-8"
    ): CsvResult {
        val file = File(path)
        require(file.exists()) { "File not found: $path" }

        val cs = Charset.forName(encoding)
        val format = CSVFormat.DEFAULT.builder()
            .setDelimiter(delimiter)
            .setHeader()
            .setSkipHeaderRecord(true)
            .build()

        // Parse filter: a column maps to an exact value, a list of allowed values, or an object of numeric comparisons
        val filterMap: Map<String, Any> = if (filter.isNullOrBlank()) {
            emptyMap()
        } else {
            try {
                // Only a JSON object is accepted; an array, a primitive or malformed text all end
                // up as IllegalArgumentException. Later steps use only the keys of this map and
                // read each condition again from the raw filter text.
                val obj = Json.parseToJsonElement(filter).jsonObject
                obj.mapValues { (_, v) ->
                    when (v) {
                        is JsonPrimitive -> v.content
                        else -> v
                    }
                }
            } catch (e: Exception) {
                throw IllegalArgumentException("Invalid filter JSON: ${e.message}")
            }
        }

        // Parse fields
        val selectFields = fields?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }

        // Parse sort: "-field" = descending, "field" = ascending
        val sortField = sort?.removePrefix("-")?.trim()
        // "-price" means descending on price. A lone "-" leaves an empty field that matches no
        // header, so rows keep file order.
        val sortDesc = sort?.startsWith("-") ?: false

        reader(file, cs).use { reader ->
            val parser = CSVParser(reader, format)
            val headers = parser.headerNames
            // Requested fields missing from the header are dropped and the requested order is
            // kept. An empty fields string selects nothing and rows print as {}, while a null
            // fields value keeps all columns.
            val outputHeaders = selectFields?.filter { it in headers } ?: headers

            val matchedRows = mutableListOf<Map<String, String>>()

            for (record in parser) {
                // Apply filter; columns missing from the file are ignored
                val match = filterMap.all { (col, _) ->
                    if (col !in headers) return@all true
                    val cellValue = record.get(col)
                    val filterElement = if (filter != null) {
                        Json.parseToJsonElement(filter).jsonObject[col]
                    } else return@all true

                    // Example: {"age":{">":"18","<=":"65"}} passes "30" and fails "70" and "n/a".
                    // A non-numeric operand such as {">":"x"} is ignored and an unknown operator
                    // passes. A primitive 5 is compared as the text "5", so a cell "5.0" does not
                    // match.
                    when (filterElement) {
                        is JsonArray -> {
                            // Cell must be one of the listed values, e.g. ["val1", "val2"]
                            filterElement.map { (it as JsonPrimitive).content }.contains(cellValue)
                        }
                        is JsonObject -> {
                            // Numeric comparisons, e.g. {">": "100"}; non-numeric operands are skipped
                            val cellNum = cellValue.toDoubleOrNull()
                            filterElement.all { (op, valElement) ->
                                val filterNum = (valElement as JsonPrimitive).content.toDoubleOrNull()
                                    ?: return@all true
                                if (cellNum == null) return@all false
                                when (op) {
                                    "<" -> cellNum < filterNum
                                    "=" -> cellNum == filterNum
                                    ">" -> cellNum > filterNum
                                    "!=" -> cellNum != filterNum
                                    "<=" -> cellNum <= filterNum
                                    ">=" -> cellNum >= filterNum
                                    else -> true
                                }
                            }
                        }
                        is JsonPrimitive -> {
                            // Exact match
                            cellValue == filterElement.content
                        }
                        else -> true
                    }
                }
                if (!match) continue

                val row = outputHeaders.associateWith { record.get(it) ?: "" }
                matchedRows.add(row)
            }
            parser.close()

            // Sort
            val sorted = if (sortField != null && sortField in headers) {
                // Numeric cells sort by value; non-numeric or missing cells take Double.MAX_VALUE
                // and come after them, with ties broken by text. Ascending "10", "abc", "2" gives
                // 2, 10, abc.
                val comparator = compareBy<Map<String, String>> { row ->
                    val v = row[sortField]
                    v?.toDoubleOrNull() ?: Double.MAX_VALUE
                }.thenBy { it[sortField] }
                // reversed() flips both keys, so descending puts non-numeric cells first: abc, 10,
                // 2.
                if (sortDesc) matchedRows.sortedWith(comparator.reversed())
                else matchedRows.sortedWith(comparator)
            } else {
                matchedRows
            }

            // Limit
            val limited = if (limit > 0) sorted.take(limit) else sorted

            // Every value is written as a JSON string, numbers included, and keys are not escaped.
            val jsonRows = limited.map { row ->
                val pairs = row.entries.joinToString(",") { (k, v) ->
                    val escaped = v.replace("\\", "\\\\").replace("\"", "\\\"")
                    "\"$k\":\"$escaped\""
                }
                "{$pairs}"
            }

            // The first count is all matches before limit is applied; the second is the number of
            // rows actually returned.
            return CsvResult(
                matchedRows.size,
                limited.size,
                "[${jsonRows.joinToString(",")}]"
            )
        }
    }

    /**
     * data must be a JSON array of objects or parsing fails. Keys absent from the first object are
     * never written, a row missing a key gets an empty cell, and nested arrays or objects are
     * written as their JSON text.
     */
    fun write(
        path: String,
        data: String,
        delimiter: Char,
        encoding: String,
        writeHeader: Boolean
    ) {
        val json = Json.parseToJsonElement(data).jsonArray
        // An empty array yields an empty file with no byte order mark or header.
        if (json.isEmpty()) {
            File(path).writeText("", Charset.forName(encoding))
            return
        }

        // Extract headers from first object
        val firstObj = json[0].jsonObject
        val headers = firstObj.keys.toList()

        val format = CSVFormat.DEFAULT.builder()
            .setDelimiter(delimiter)
            .build()

        // The byte order mark is written only when the charset can encode it, so read and query
        // see it and skip it on the way back.
        FileWriter(File(path), Charset.forName(encoding)).use { w ->
            // Byte order mark
            if (Charset.forName(encoding).newEncoder().canEncode('\ufeff')) w.write('\ufeff'.code.toChar().toString())

            val printer = CSVPrinter(w, format)

            if (writeHeader) {
                printer.printRecord(headers)
            }

            for (element in json) {
                val obj = element.jsonObject
                val values = headers.map { h ->
                    val v = obj[h]
                    when {
                        v == null || v is JsonNull -> ""
                        v is JsonPrimitive -> v.content
                        else -> v.toString()
                    }
                }
                printer.printRecord(values)
            }
            // Pushes output buffered by the printer into the writer before use closes it.
            printer.flush()
        }
    }

}
