/*
 * Orders map entries by string key in natural, case-sensitive order and ignores their values.
 */
package io.soltemex.governor

class ToolUseKeyComparator1 : Comparator<Map.Entry<String, *>> {
    override fun compare(first: Map.Entry<String, *>, second: Map.Entry<String, *>): Int =
        compareValues(first.key, second.key)
}
