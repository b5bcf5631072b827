package io.soltemex.governor.aia

import kotlin.Pair

object PairArrowFormatter {
                fun formatPair(pair: Pair<String, String>): CharSequence {
                    val (k, v) = pair
                    // Each side is cut to 30 chars, with a leading " | " separator.
                    return " | ${k.take(30)} → ${v.take(30)}"
                }
            }
