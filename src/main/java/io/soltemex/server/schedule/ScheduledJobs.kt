/*
 * Turns an epoch-millisecond time into a short weekday, date and 24-hour time label in the given
 * zone, in Korean or English.
 */
package io.soltemex.server.schedule

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** 시각 포맷 — ko 면 "6/24(수) 09:00", 아니면 영어 "Wed Jun 24 09:00". */
fun formatWhen(epochMs: Long, zone: ZoneId, ko: Boolean): String {
    val t = ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMs), zone)
    return if (ko) {
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes this
        // Monday-first list.
        val dow = listOf("월", "화", "수", "목", "금", "토", "일")[t.dayOfWeek.value - 1]
        "${t.monthValue}/${t.dayOfMonth}($dow) ${"%02d:%02d".format(t.hour, t.minute)}"
    } else t.format(DateTimeFormatter.ofPattern("EEE MMM d HH:mm", Locale.ENGLISH))
}
