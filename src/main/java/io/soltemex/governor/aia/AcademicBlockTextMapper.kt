/*
 * Prefixes a source block's content with the academic channel tag, dropping its other fields.
 */
package io.soltemex.governor.aia

internal object AcademicBlockTextMapper : kotlin.jvm.functions.Function1<SourceBlock, CharSequence> {
    fun formatAcademicBlock(b: SourceBlock): CharSequence = "[ACADEMIC] ${b.content}"
    override fun invoke(block: SourceBlock): CharSequence = formatAcademicBlock(block)
}
