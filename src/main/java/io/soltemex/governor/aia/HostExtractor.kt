/*
 * Returns the url text between "://" and the next slash, and throws when url is null.
 */
package io.soltemex.governor.aia

private object HostExtractor : (SourceRef) -> CharSequence {
    override fun invoke(s: SourceRef): CharSequence = run { s.url!!.substringAfter("://").substringBefore('/') }
}
