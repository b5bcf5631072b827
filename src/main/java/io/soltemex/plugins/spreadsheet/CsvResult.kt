/*
 * Carries CSV text in one string, together with a total row count and a returned row count.
 */
package io.soltemex.plugins.spreadsheet

data class CsvResult(
    val totalRows: Int,
    val returnedRows: Int,
    val data: String
)
