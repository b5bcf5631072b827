/*
 * Two kinds of job a JobRecord can record: TASK or SERVICE.
 */
package io.soltemex.jobs

enum class JobKind { TASK, SERVICE }
