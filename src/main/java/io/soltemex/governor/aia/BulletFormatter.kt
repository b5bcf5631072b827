/*
 * Renders a JSON element as a dash bullet using its toString text.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonElement

internal object BulletFormatter {

    fun formatBullet(element: JsonElement): CharSequence =
        "- $element"
}
