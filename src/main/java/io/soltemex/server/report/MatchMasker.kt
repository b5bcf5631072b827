package io.soltemex.server.report

import kotlin.text.MatchResult

/** 일치한 값 마스킹 (앞 4자 + ***). */
val MatchMasker: (MatchResult) -> CharSequence = { r -> r.value.take(4) + "***" }
