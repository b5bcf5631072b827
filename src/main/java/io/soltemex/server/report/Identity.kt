package io.soltemex.server.report

/** Identity masker: returns its input unchanged. */
internal object Identity : (String) -> String {

    /**
     * Returns the same string instance, so it fits wherever a (String) -> String masker is
     * expected.
     */
    override fun invoke(s: String): String = s
}
