package io.soltemex.util

/**
 * ChildEnv - Child-process environment scrubbing.
 *
 * Decides which environment variables must not be inherited by child
 * processes, and removes them from an environment map.
 *
 * soltemex-owned variables (`SOLTEMEX_*`) whose name contains a secret marker,
 * and every `SOLTEMEX_DB_*` variable, are treated as sensitive in every mode.
 * Outside desktop mode, any variable whose name contains a secret marker
 * is treated as sensitive as well.
 */
object ChildEnv {

    /** Name markers that make a variable look like a secret. */
    private val SECRET_MARKERS = listOf(
        "PASSWORD", "PASSWD", "SECRET", "TOKEN", "API_KEY", "APIKEY",
        "PRIVATE_KEY", "ACCESS_KEY", "CREDENTIAL"
    )

    /**
     * True if [name] must not be handed to a child process.
     */
    fun isSensitive(name: String, desktop: Boolean = PlatformUtil.isDesktop()): Boolean {
        // Upper-casing makes matching case-insensitive, so "soltemex_db_url" is caught by the
        // SOLTEMEX_DB_ rule and "github_token" by the TOKEN marker.
        val u = name.uppercase()
        // Anything soltemex-owned that smells like a secret, and all DB settings,
        // are removed in every mode.
        if (u.startsWith("SOLTEMEX_") && (SECRET_MARKERS.any { it in u } || u.startsWith("SOLTEMEX_DB_"))) {
            return true
        }
        // Outside desktop mode, generic secret-sounding variables are scrubbed too.
        return !desktop && SECRET_MARKERS.any { it in u }
    }

    /** Removes every sensitive entry from a mutable environment map; returns the count. */
    fun scrub(env: MutableMap<String, String>): Int {
        // Keys are collected first because removing entries while iterating the live key view
        // would throw ConcurrentModificationException.
        val victims = env.keys.filter { isSensitive(it) }
        victims.forEach { env.remove(it) }
        return victims.size
    }
}
