package io.soltemex.server.report

/** 항등 매핑: 문자열을 그대로 돌려준다. */
val IdentityMapper: (String) -> String = { it }
