/*
 * Holds a fixed list of user-content hosts, a suffix list, a content-filter check for error
 * messages, and an AiaChain object that hands session restore to AiaDocumentEditor.restoreSpec.
 */
package io.soltemex.governor.aia

/** 사용자 생산(UGC) 콘텐츠 host 목록. */
val USER_CONTENT_HOSTS: List<String> = listOf(
    "blog.naver.com", "cafe.naver.com", "kin.naver.com", "post.naver.com",
    "contents.premium.naver.com", "in.naver.com", "blog.daum.net", "cafe.daum.net",
    "brunch.co.kr", "velog.io", "egloos.com", "namu.wiki",
    "medium.com", "substack.com", "blogspot.com", "wordpress.com",
    "reddit.com", "quora.com", "youtube.com", "youtu.be",
    "instagram.com", "facebook.com", "threads.net", "threads.com",
    "x.com", "twitter.com", "tiktok.com", "linkedin.com",
    "note.com", "ameblo.jp", "hatenablog.com", "chiebukuro.yahoo.co.jp",
    "linkareer.com", "wikidocs.net", "catch.co.kr"
)

val USER_CONTENT_HOST_SUFFIX: List<String> = listOf(".tistory.com")

/**
 * 에러 메시지가 Provider 콘텐츠 필터 차단을 나타내는지 판별한다.
 */
fun isProviderContentFilter(msg: String?): Boolean {
    // A null message is never treated as a filter block.
    if (msg == null) return false
    // Matching is a case-sensitive substring test, so "SAFETY" does not match "safety", while any
    // message containing "blocked" returns true.
    return listOf(
        "content_filter", "SAFETY", "blocked", "RECITATION",
        "sensitive", "DataInspectionFailed", "inappropriate content"
    ).any { msg.contains(it) }
}

/** 세션 복원 쪽 이름 — [AiaDocumentEditor.restoreSpec] 과 같다. */
object AiaChain {
    /**
     * Passes both arguments through unchanged and returns restoreSpec's result as is.
     */
    fun restoreAiaState(spec: io.soltemex.governor.DraftSpec, json: String): io.soltemex.governor.DraftSpec =
        AiaDocumentEditor.restoreSpec(spec, json)
}
