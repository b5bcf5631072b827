package io.soltemex.server.routes

import io.soltemex.governor.PendingMessage2

/** Formats one mid-turn message line `· "…"` (bullet marker + the message, capped at 120 chars). */
internal fun PendingMessage2.formatBulletLine(): String = "· " + message.take(120)
