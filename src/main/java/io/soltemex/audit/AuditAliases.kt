package io.soltemex.audit

/** The B-side name of [AuditRecord]. */
typealias AuditRecord2 = AuditRecord

/** The B-side name of [AuditStats]. */
typealias AuditSummary = AuditStats

/** The B-side name of [AuditStore]. */
typealias AuditStore2 = AuditStore
