package io.soltemex.governor

/** 작은따옴표 인용. */
internal fun String.quote(): String = "'$this'"
