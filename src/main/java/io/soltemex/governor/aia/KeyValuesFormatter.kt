/*
 * Writes an entry as key=values, keeping at most four values, so values a,b,c,d,e give k=a,b,c,d.
 */
package io.soltemex.governor.aia

object KeyValuesFormatter : (Map.Entry<String, List<String>>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, List<String>>): CharSequence =
        "${entry.key}=${entry.value.take(4).joinToString(",")}"
}
