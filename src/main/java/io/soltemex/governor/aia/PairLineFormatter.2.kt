package io.soltemex.governor.aia

import kotlin.text.take

/**
 * 원하는 슬롯 설명과 저장된 후보 설명(비어 있으면 라벨)을 번호가 붙은 두 줄로 만든다.
 */
internal fun formatPairLine(wanted: List<String>) = { pair: Pair<Int, ImageBankClient.Candidate> ->
    val (index, cand) = pair
    val stored = cand.descKo.ifBlank { cand.labelKo }.take(200)
    "${index + 1}. wanted: ${wanted[index].take(200)}\n   stored: $stored"
}
