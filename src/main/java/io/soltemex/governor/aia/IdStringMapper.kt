/*
 * Turns a sentence into the string form of its id.
 */
package io.soltemex.governor.aia

object IdStringMapper {
    fun idString(d: SectionRunner.Sentence): CharSequence {
        return d.id.toString()
    }
}
