package io.soltemex.hlw.validation

/** The v2 name of [DryRunResult]: layers is non-null only when valid; warnings never change valid. */
typealias DryRunResult2 = DryRunResult
