package io.soltemex.governor.aia

import java.util.Locale

/**
 * 세션 language 코드(`ko`/`en`/...) → 출력용 언어명 — ISO 639-1 매핑을 내장하지 않고
 * [java.util.Locale] 의 영문 표시명을 쓴다. 해석할 수 없는 코드면 요청과 같은 언어로 쓰라는 지시문을 돌려준다.
 */
fun aiaLanguageName(sessionLanguage: String?, intent: String): String {
    val code = sessionLanguage?.lowercase()?.take(2)
    if (!code.isNullOrBlank()) {
        val name = Locale(code).getDisplayLanguage(Locale.ENGLISH)
        // For an unknown code Locale echoes the code back, so this check treats it as unresolved.
        if (name.isNotBlank() && !name.equals(code, ignoreCase = true)) return name
    }
    // The request is cut to 80 characters and '"' becomes "'", so the quoted text stays closed.
    return "the same language as this request: \"${intent.take(80).replace("\"", "'")}\""
}
