/*
 * Holds process-wide callbacks that other code installs to intercept searches, gate the pipeline
 * and format results. The fields are volatile, so a hook installed on one thread is seen by
 * readers on other threads.
 */
package io.soltemex.websource

/**
 * Global hooks for the web search pipeline.
 */
object SearchHooks {
    @Volatile
    var searchHook: (suspend (query: String, maxResults: Int, country: String?, language: String?) -> WebSourceResult?)? = null
    @Volatile
    var enabledCheck: () -> Boolean = { false }
    @Volatile
    var formatHook: ((query: String, source: String?, items: Int) -> Pair<Int, String>)? = null

    /**
     * Each installer needs a distinct JVM name because the var's generated setter would otherwise
     * have the same signature.
     */
    @JvmName("installEnabledCheck")
    fun setEnabledCheck(check: () -> Boolean) { enabledCheck = check }

    @JvmName("installSearchHook")
    fun setSearchHook(hook: suspend (query: String, maxResults: Int, country: String?, language: String?) -> WebSourceResult?) {
        searchHook = hook
    }

    @JvmName("installFormatHook")
    fun setFormatHook(hook: (query: String, source: String?, items: Int) -> Pair<Int, String>) { formatHook = hook }
}
