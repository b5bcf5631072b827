/*
 * Orders map entries by string key alone, so entries with equal keys compare as 0.
 */
package io.soltemex.governor

class ToolUseKeyComparator2 : Comparator<Map.Entry<String, *>> {
    override fun compare(first: Map.Entry<String, *>, second: Map.Entry<String, *>): Int {
        return compareValues(first.key, second.key)
    }
}
