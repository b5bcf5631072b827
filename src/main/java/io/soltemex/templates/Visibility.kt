package io.soltemex.templates

import kotlinx.serialization.Serializable

/**
 * 템플릿 가시성.
 *
 * Alias 허용:
 * - ORG: "public" / "shared" / "all" / "org" / "organization"
 * - PERSONAL: "private" / "me" / "my" / "personal"
 * - PROJECT: "project" / "team"
 */
@Serializable
enum class Visibility {
    /**
     * Serialized by constant name, so renaming one breaks stored values.
     */
    PERSONAL,
    PROJECT,
    ORG;

    companion object {
        /**
         * Matching ignores case. Unknown input throws.
         */
        fun parse(s: String): Visibility = when (s.lowercase()) {
            "personal", "me", "my", "private" -> PERSONAL
            "project", "team" -> PROJECT
            "org", "organization", "all", "public", "shared" -> ORG
            else -> throw IllegalArgumentException(
                "Unknown visibility '$s'. Valid: personal | project | org"
            )
        }
    }
}
