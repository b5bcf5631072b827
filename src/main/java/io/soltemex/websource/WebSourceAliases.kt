package io.soltemex.websource

/** The B-side name of [WebSourceItem]. */
typealias WebSourceItem2 = WebSourceItem

/** The B-side name of [WebSourceResult]. */
typealias WebSourceResult2 = WebSourceResult
