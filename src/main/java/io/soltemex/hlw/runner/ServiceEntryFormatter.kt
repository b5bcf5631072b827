package io.soltemex.hlw.runner

import io.soltemex.governor.ServiceProfile

/** map 항목을 "  - name: profile" 한 줄로 포맷한다 (profile 문자열은 최대 200자). */
object ServiceEntryFormatter {
    /**
     * The 200-character cap counts UTF-16 chars; shorter profile strings pass unchanged.
     */
    fun formatEntry(entry: Map.Entry<String, ServiceProfile>): CharSequence =
        "  - ${entry.key}: ${entry.value.toString().take(200)}"
}
