package io.soltemex.hlw.store

import java.time.ZoneId

object ZoneIdResolver {
    /**
     * 시간대 문자열을 ZoneId로 안전하게 변환.
     *
     * 잘못된 ID("fake/zone"), blank, null이면 system default으로 fallback.
     */
    fun parseZoneId(s: String?): ZoneId =
        if (s.isNullOrBlank()) ZoneId.systemDefault()
        else runCatching { ZoneId.of(s) }.getOrNull() ?: ZoneId.systemDefault()
}
