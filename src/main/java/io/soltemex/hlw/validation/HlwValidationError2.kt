package io.soltemex.hlw.validation

/** The v2 name of [HlwValidationError]: the same path + message pair. */
typealias HlwValidationError2 = HlwValidationError
