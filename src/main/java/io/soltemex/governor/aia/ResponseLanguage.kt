package io.soltemex.governor.aia

import java.util.Locale

/**
 * 응답 언어 지시 — 「사용자가 쓴 언어로 응답 내용을 쓴다」의 단일 원천.
 *
 * 지시의 형식은 각 경로가 정하고, **언어명 산출**만 여기 공유한다.
 */
object ResponseLanguage {

    /**
     * 꼬리에 붙일 응답 언어 지정 한 줄.
     *  - [languageTag] 명시(브라우저 Accept-Language 등)가 있으면 그 언어명으로 고정(영어 사용자→「English」).
     *  - 없으면 원문 앞부분 인용으로 모델이 언어를 스스로 읽게 한다.
     */
    fun languageDirective(languageTag: String?, request: String): String {
        // Only the first two letters count, so "en-US" becomes "en" and yields "English".
        val tag = languageTag?.lowercase()?.take(2)
        if (!tag.isNullOrBlank()) {
            val name = Locale(tag).getDisplayLanguage(Locale.ENGLISH)
            // 알 수 없는 코드(Locale이 코드를 그대로 돌려줌)는 인용 경로로 — 무효 언어명으로 지시를 만들지 않는다.
            if (name.isNotBlank() && !name.equals(tag, ignoreCase = true)) return name
        }
        // Double quotes become apostrophes so the 80-character excerpt cannot close the
        // surrounding quotation.
        return "the same language as this request: \"${request.take(80).replace("\"", "'")}\""
    }
}
