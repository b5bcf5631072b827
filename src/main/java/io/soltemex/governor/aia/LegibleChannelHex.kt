package io.soltemex.governor.aia

/** 채널(0..1) → 두 자리 HEX, 범위 밖은 0..255 로 자른다. */
private fun channelHex(v: Double): String = "%02X".format((v * 255).toInt().coerceIn(0, 255))
