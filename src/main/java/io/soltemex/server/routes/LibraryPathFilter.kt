package io.soltemex.server.routes

/** Metadata under macOS photo/music libraries — ignore. */
internal object LibraryPathFilter : (String) -> Boolean {
    /**
     * True keeps the path; matching is case-sensitive and needs the trailing slash.
     */
    override fun invoke(lp: String) =
        !lp.contains(".photoslibrary/") && !lp.contains(".musiclibrary/")
}
