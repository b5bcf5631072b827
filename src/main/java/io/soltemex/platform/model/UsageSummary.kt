package io.soltemex.platform.model

/** The B-side name of [ProxyUsageSummary]. */
typealias UsageSummary = ProxyUsageSummary
