/*
 * Orders files by last name component alone, case-sensitively, ignoring parent directories.
 */
package io.soltemex.governor

private val FileNameComparator = java.util.Comparator<java.io.File> { a, b -> compareValues(a.name, b.name) }
