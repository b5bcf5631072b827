package io.soltemex.governor.aia

/**
 * (번호, 원문, 수정문) 트리플을 ` | S번호: 원문 → 수정문` 형태로 만든다.
 * 원문과 수정문은 각각 앞 30자만 쓴다.
 */
internal object TriplePreviewFormatter : (Triple<Int, String, String>) -> CharSequence {
    override fun invoke(t: Triple<Int, String, String>): CharSequence {
        val (id, orig, new) = t
        // Shorter strings stay whole; longer ones are cut to 30 UTF-16 chars.
        return " | S$id: ${orig.take(30)} → ${new.take(30)}"
    }
}
