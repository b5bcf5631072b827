package io.soltemex.governor.aia

import kotlin.jvm.internal.Ref
import kotlin.text.MatchResult

/**
 * 매칭된 태그의 id(첫 그룹)에 해당하는 data URI를 `data-bg`와
 * `background-image:url(...)` inline style로 태그에 inject한다.
 *
 * Counts every tag it changes in [idxCounter].
 */
internal class DataBgInjector(
    private val dataUriById: Map<String, String>,
    private val idxCounter: Ref.IntRef,
) {
    fun MatchResult.injectDataBg(): String {
        val id = groupValues[1]
        // An id missing from the map returns the tag unchanged and uncounted.
        val dataUri = dataUriById[id] ?: return value
        // Tags that already carry data-bg are left unchanged.
        return if (value.contains("data-bg=")) {
            value
        } else {
            // The match must end in ">", which is dropped and added back after the new attributes.
            idxCounter.element++
            val inner = value.dropLast(1)
            "$inner data-bg=\"$dataUri\" style=\"background-image:url($dataUri)\">"
        }
    }
}
