package io.soltemex.governor.aia

/** Returns a new empty mutable list of strings. */
private object EmptyListProvider {
    /**
     * The argument is ignored, and each call returns a new list.
     */
    @Suppress("UnusedParameter")
    fun emptyList(ignored: String): List<String> = ArrayList()
}
