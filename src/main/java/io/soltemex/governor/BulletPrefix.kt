/*
 * Prefixes a string with "- ", so "alpha" becomes "- alpha".
 */
package io.soltemex.governor

private val BulletPrefix = { s: String -> "- $s" }
