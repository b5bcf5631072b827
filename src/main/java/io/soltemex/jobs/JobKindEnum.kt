package io.soltemex.jobs

/**
 * Has the same constants as JobKind, and JobRecordData's kind field uses this type.
 */
enum class JobKindEnum { TASK, SERVICE }
