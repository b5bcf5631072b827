/*
 * Rewrites one matched opening tag per call, using a shared slide counter to pick that slide's
 * design from the palette, then adds a card-style attribute and swaps any backdrop attribute.
 */
package io.soltemex.governor.aia

import kotlin.jvm.internal.Ref
import kotlin.text.MatchResult

internal class CardStyleBackdropReplacer(
    private val counter: Ref.IntRef,
    private val palette: AiaPptxConverter.CustomPalette,
    private val defaultBackdrop: String,
) : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        // Surgically update data-backdrop and data-card-style — replace in-place
        val tag = match.groupValues[1]
        val close = match.groupValues[2]
        // The counter is incremented before the lookup, so calls must follow slide order; with no
        // design, card style is left as is and defaultBackdrop applies.
        counter.element++
        val s = palette.slideDesigns[counter.element]
        var newTag = tag
        s?.cardStyle?.let { cs ->
            if (!tag.contains("data-card-style")) {
                newTag += " data-card-style=\"${cs.name.lowercase()}\""
            }
        }
        // Remove existing data-backdrop if present
        newTag = newTag.replace(Regex("""\s*data-backdrop="[^"]*""""), "")
        // Inject backdrop unless clean
        val bd = s?.backdropOverride?.name?.lowercase()?.replace("_", "-") ?: defaultBackdrop
        // A value of clean leaves the tag with no backdrop, because the old one was already
        // removed.
        if (bd != "clean") {
            newTag += " data-backdrop=\"$bd\""
        }
        return newTag + close
    }
}
