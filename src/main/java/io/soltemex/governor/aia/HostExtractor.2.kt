package io.soltemex.governor.aia

private object HostExtractor : (SourceRef) -> CharSequence {
    override fun invoke(ref: SourceRef): CharSequence =
        ref.url!!.substringAfter("://").substringBefore('/')
}
