package io.soltemex.server.schedule

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 절대 시각(epoch millis) → 사용자 친화 문자열.
 *
 * - 한국어: "7/9(목) 15:10"
 * - 영문:   "Thu Jul 9 15:10"
 *
 * 주입된 [zoneId](예: "Asia/Seoul") 기준으로 변환한다.
 */
fun formatEpochMillis(epochMillis: Long, zoneId: ZoneId, korean: Boolean): String {
    // The same instant shows a different date and time in each zone.
    val z = ZonedDateTime.ofInstant(
        Instant.ofEpochMilli(epochMillis), zoneId
    )
    return if (korean) {
        // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday). For example, Thursday is 4, which
        // gives index 3, "목".
        val dow = listOf("월", "화", "수", "목", "금", "토", "일")[z.dayOfWeek.value - 1]
        "${z.monthValue}/${z.dayOfMonth}($dow) ${"%02d:%02d".format(z.hour, z.minute)}"
    } else {
        // Locale.ENGLISH keeps the day and month names from following the default locale.
        z.format(DateTimeFormatter.ofPattern("EEE MMM d HH:mm", Locale.ENGLISH))
    }
}
