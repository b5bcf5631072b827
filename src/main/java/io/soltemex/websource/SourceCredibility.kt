package io.soltemex.websource

import java.net.URI

/**
 * SourceCredibility — 출처 신뢰도 분류
 *
 * 미검증 UGC(블로그·카페·지식인 등)와 일반 웹을 정부(.go.kr)·학술(.ac.kr, DOI)·
 * 국제기구(europa.eu, un.org 등)와 구분한다.
 */
object SourceCredibility {

    const val OFFICIAL = 0
    const val STANDARD = 1
    const val USER_GENERATED = 2

    private val officialSuffixes = listOf(
        ".go.kr", ".gov", ".mil", ".ac.kr", ".re.kr", ".or.kr",
        ".edu", ".int", "europa.eu", "un.org", "oecd.org",
        "worldbank.org", "imf.org", "iea.org", "irena.org", "wto.org",
        "doi.org", "ncbi.nlm.nih.gov", "arxiv.org", "nature.com",
        "science.org", "sciencedirect.com", "springer.com", "wiley.com",
        "ieee.org", "jstor.org", "ssrn.com",
    )

    private val userGeneratedHosts = listOf(
        "blog.naver.com", "m.blog.naver.com", "cafe.naver.com", "m.cafe.naver.com",
        "kin.naver.com", "post.naver.com", "tistory.com", "brunch.co.kr",
        "velog.io", "namu.wiki", "blogspot.com", "wordpress.com", "medium.com",
        "dcinside.com", "fmkorea.com", "clien.net", "ruliweb.com", "theqoo.net",
        "reddit.com", "quora.com", "youtube.com", "youtu.be", "instagram.com",
        "facebook.com", "x.com", "twitter.com", "threads.net", "cafe.daum.net",
        "blog.daum.net", "egloos.com", "steemit.com", "substack.com",
    )

    /** @return [OFFICIAL] 정부/학술/국제기구, [STANDARD] 일반 기업·매체, [USER_GENERATED] 미검증 UGC */
    fun tier(url: String): Int {
        // A URL that fails to parse or has no host falls back to STANDARD.
        val host = runCatching { URI(url).host?.lowercase()?.removePrefix("www.") }.getOrNull()
            ?: return STANDARD
        // Matches the exact host or a subdomain, so m.foo.tistory.com counts but notistory.com
        // does not.
        if (userGeneratedHosts.any { host == it || host.endsWith(".$it") }) return USER_GENERATED
        // For example, data.gov.uk ends in .gov.uk and is official.
        if (Regex("\\.gov\\.[^.]+$").containsMatchIn(host)) return OFFICIAL
        // Leading dots are dropped, so go.kr and moe.go.kr both match.
        if (officialSuffixes.any { host == it.removePrefix(".") || host.endsWith("." + it.removePrefix(".")) }) return OFFICIAL
        return STANDARD
    }
}
