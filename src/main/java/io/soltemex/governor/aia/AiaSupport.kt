package io.soltemex.governor.aia

import io.soltemex.execution.impl.GeminiProvider
import io.soltemex.execution.impl.LlmProvider
import java.io.File

// AIA 공용 헬퍼 — provider 해석, 차단 응답 판별, 필터 대상 도메인 목록.

// ─── provider (처음 접근할 때 한 번만 해석) ───

// 모델은 SOLTEMEX_AIA_G_MODEL env("gemini-" 로 시작해야 함)에서, key 는 SOLTEMEX_AIA_G_GEMINI_KEYFILE 이
// 가리키는 파일에서 읽는다. 어느 하나라도 없거나 읽을 수 없거나 key 가 비어 있으면 provider 는 null.
private val geminiLazy: Lazy<GeminiProvider?> = lazy {
    // Any other model name yields null before the key file is read.
    val model = System.getenv("SOLTEMEX_AIA_G_MODEL")?.takeIf { it.startsWith("gemini-") }
        ?: return@lazy null
    val keyFile = System.getenv("SOLTEMEX_AIA_G_GEMINI_KEYFILE")
    // A missing or unreadable key file becomes null through runCatching; surrounding whitespace is
    // trimmed.
    val key = keyFile?.let { runCatching { File(it).readText().trim() }.getOrNull() }
        ?.takeIf { it.isNotBlank() } ?: return@lazy null
    println("[AIA-G] 측정: 본문을 ${model} 로 쓴다")
    GeminiProvider.fromConfig(model, 8000, key)
}

/**
 * The lazy value is computed once, so a null result is kept too and later env changes are not
 * seen.
 */
private fun resolveGeminiProvider(): LlmProvider? = geminiLazy.value

// AIA 경로가 쓰는 provider. 설정이 없으면 null.
fun getProvider(): LlmProvider? = resolveGeminiProvider()

// ─── blocked fallback ───

/**
 * LLM 응답(또는 오류) 문자열에 콘텐츠 차단 표지가 들어 있는지.
 * null 이면 false.
 */
fun isBlockedResponse(s: String?): Boolean {
    if (s == null) return false
    val markers = listOf(
        "content_filter", "SAFETY", "blocked", "RECITATION",
        "sensitive", "DataInspectionFailed", "inappropriate content"
    )
    // Plain case-sensitive substring match: "blocked" hits any text containing it, but "Blocked"
    // does not.
    return markers.any { s.contains(it) }
}

// ─── 필터 도메인 ───

/** 필터 대상 도메인(블로그·커뮤니티·SNS 등). */
val blogDomains = listOf(
    "blog.naver.com", "cafe.naver.com", "kin.naver.com", "post.naver.com", "contents.premium.naver.com", "in.naver.com",
    "blog.daum.net", "cafe.daum.net", "brunch.co.kr",
    "velog.io", "egloos.com", "namu.wiki",
    "medium.com", "substack.com",
    "blogspot.com", "wordpress.com",
    "reddit.com", "quora.com", "youtube.com", "youtu.be",
    "instagram.com", "facebook.com", "threads.net", "threads.com", "x.com", "twitter.com", "tiktok.com", "linkedin.com",
    "note.com", "ameblo.jp", "hatenablog.com", "chiebukuro.yahoo.co.jp",
    "linkareer.com", "wikidocs.net", "catch.co.kr",
)

/** 티스토리는 서브도메인 기반이라 별도 엔트리. */
val tistoryDomains = listOf(".tistory.com")
