/*
 * Formats a slide place as the list line `- slide <n>: <text>`.
 */
package io.soltemex.governor.aia

private object SlideLineFormatter {
    fun formatSlide(it: SlidePlace): CharSequence = "- slide " + it.slide.toString() + ": " + it.text
}
