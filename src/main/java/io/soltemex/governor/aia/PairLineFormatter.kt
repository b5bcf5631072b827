package io.soltemex.governor.aia

import kotlin.text.take

internal object PairLineFormatter : (Pair<String, String>) -> CharSequence {
    /**
     * Each side is cut to 20 characters, so a 30-character value shows only its first 20.
     */
    override fun invoke(pair: Pair<String, String>): CharSequence =
        " | ${pair.first.take(20)} → ${pair.second.take(20)}"
}

/**
 * 원하는 슬롯 설명과 저장된 후보 설명(비어 있으면 라벨)을 번호가 붙은 두 줄로 만든다.
 */
internal fun formatPairLine(wanted: List<String>) = { pair: Pair<Int, ImageBankClient.Candidate> ->
    val (index, cand) = pair
    val stored = cand.descKo.ifBlank { cand.labelKo }.take(200)
    "${index + 1}. wanted: ${wanted[index].take(200)}\n   stored: $stored"
}
