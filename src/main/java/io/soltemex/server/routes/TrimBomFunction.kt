/*
 * Trims before removing the BOM, so spaces after a leading BOM survive.
 */
package io.soltemex.server.routes

internal object TrimBomFunction : (String) -> String {
    override fun invoke(s: String): String = s.trim().removePrefix("\ufeff")
}
