package io.soltemex.jobs

/** The v2 name of [JobKind]: the same constants. */
typealias JobKindEnum = JobKind
