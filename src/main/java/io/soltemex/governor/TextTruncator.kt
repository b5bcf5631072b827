/*
 * Keeps at most the first 80 characters; shorter strings stay unchanged.
 */
package io.soltemex.governor

private fun String.truncateText() = this.take(80)
