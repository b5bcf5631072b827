/*
 * Cuts a string to its first 80 characters; shorter strings come back whole.
 */
package io.soltemex.governor

object CurrentErrorSigTake {
    fun takeLeading(s: String): CharSequence {
        return s.take(80)
    }
}
