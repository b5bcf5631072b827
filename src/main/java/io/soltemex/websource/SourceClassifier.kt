/*
 * Maps a URL's host to one of three integer tiers. Social and user-generated sites are checked
 * first, so a host matching both lists is a forum. Government, academic and international-body
 * hosts are trusted, and everything else is general, including URLs that fail to parse or have no
 * host.
 */
package io.soltemex.websource

import java.net.URI

/**
 * Classifies URLs by source trust level.
 */
object SourceClassifier {
    val instance: SourceClassifier get() = this

    const val TIER_TRUSTED = 0
    const val TIER_GENERAL = 1
    const val TIER_FORUM = 2

    private val TRUSTED_DOMAINS = listOf(
        ".go.kr", ".gov", ".mil", ".ac.kr", ".re.kr", ".or.kr", ".edu", ".int",
        "europa.eu", "un.org", "oecd.org", "worldbank.org", "imf.org", "iea.org",
        "irena.org", "wto.org", "doi.org", "ncbi.nlm.nih.gov",
        "arxiv.org", "nature.com", "science.org", "sciencedirect.com",
        "springer.com", "wiley.com", "ieee.org", "jstor.org", "ssrn.com",
    )

    private val SOCIAL_DOMAINS = listOf(
        "blog.naver.com", "m.blog.naver.com", "cafe.naver.com", "m.cafe.naver.com",
        "kin.naver.com", "post.naver.com", "tistory.com", "brunch.co.kr",
        "velog.io", "namu.wiki", "blogspot.com", "wordpress.com", "medium.com",
        "dcinside.com", "fmkorea.com", "clien.net", "ruliweb.com", "theqoo.net",
        "reddit.com", "quora.com",
        "youtube.com", "youtu.be",
        "instagram.com", "facebook.com", "x.com", "twitter.com", "threads.net",
        "cafe.daum.net", "blog.daum.net",
        "egloos.com", "steemit.com", "substack.com",
    )

    fun classify(url: String): Int {
        val host = try {
            URI(url).host?.lowercase()?.removePrefix("www.") ?: return TIER_GENERAL
        } catch (e: Throwable) {
            return TIER_GENERAL
        }

        return when {
            // Matches the exact host or any subdomain: "old.reddit.com" ends with ".reddit.com",
            // but "notreddit.com" does not.
            SOCIAL_DOMAINS.any { host == it || host.endsWith(".$it") } -> TIER_FORUM
            // A ".gov." label just before the last label counts, e.g. "data.gov.uk"; leading-dot
            // entries also match the bare suffix, so "go.kr" is trusted.
            Regex("\\.gov\\.[^.]+$").containsMatchIn(host) ||
                TRUSTED_DOMAINS.any { host == it.removePrefix(".") || host.endsWith(if (it.startsWith(".")) it else ".$it") } -> TIER_TRUSTED
            else -> TIER_GENERAL
        }
    }
}
