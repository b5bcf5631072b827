package io.soltemex.jobs

/** The v2 name of [JobRecord]: the same fields and defaults. */
typealias JobRecordData = JobRecord
