/*
 * Joins a string map entry as key=value, copying both sides unchanged with no quoting or escaping.
 */
package io.soltemex.governor

// "key=value"
private object ToKeyValuePair : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(
        it: Map.Entry<String, String>,
    ): CharSequence {
        return "${it.key}=${it.value}"
    }
}
