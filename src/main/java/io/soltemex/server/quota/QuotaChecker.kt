/*
 * Decides whether a request may go ahead by comparing usage counted in the audit store with limits
 * from the project policy or an environment default. Every check fails open: a missing repository,
 * audit store, policy or limit gives an allowed result. Windows start at midnight UTC of the
 * server's current date, or of the first of the month for monthly credits. checkProjectQuotas
 * tests daily, monthly, per-member credit and per-member request limits in that order and stops at
 * the first exceeded one; checkDailyRequestLimit sends project callers to
 * checkProjectDailyRequests and otherwise counts the user's audit events.
 */
package io.soltemex.server.quota

import io.soltemex.audit.AuditFilter2
import io.soltemex.audit.AuditStore2
import io.soltemex.platform.store.PlatformRepository
import java.time.LocalDate
import java.time.ZoneOffset

object QuotaChecker {

    /**
     * Read once when the object initialises; an unset or non-numeric SOLTEMEX_DEFAULT_DAILY_LIMIT
     * falls back to 500 events per user per day.
     */
    private val DEFAULT_DAILY_LIMIT: Int = System.getenv("SOLTEMEX_DEFAULT_DAILY_LIMIT")?.toIntOrNull() ?: 500

    /**
     * Check project-level daily request limit from the project policy.
     */
    fun checkProjectDailyRequests(
        projectId: Long, store: PlatformRepository?, audit: AuditStore2?,
        korean: Boolean = true
    ): PolicyCheckResult {
        // The repository, policy and daily limit are resolved before the audit store is checked,
        // and any missing one allows the request.
        if (store == null) return PolicyCheckResult(allowed = true)

        val policy = store.getProjectPolicy(projectId) ?: return PolicyCheckResult(allowed = true)
        val maxPerDay = policy.maxRequestsPerDay ?: return PolicyCheckResult(allowed = true)
        if (audit == null) return PolicyCheckResult(allowed = true)

        // LocalDate.now() uses the JVM default zone, so the window starts at midnight UTC of that
        // local date.
        val startOfDay = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant()
        val todayCount = audit.countProjectRequests(projectId, startOfDay)

        // Reaching the limit already blocks: with maxPerDay 100, 100 requests counted today deny
        // the next one, while 99 still allow it.
        if (todayCount >= maxPerDay) {
            return PolicyCheckResult(
                allowed = false,
                message = if (korean) "일일 요청 한도 초과 (${todayCount}/${maxPerDay})"
                          else "Daily request limit exceeded (${todayCount}/${maxPerDay})",
                currentCount = todayCount,
                limit = maxPerDay
            )
        }

        return PolicyCheckResult(allowed = true, currentCount = todayCount, limit = maxPerDay)
    }

    /**
     * Check project-level credit limits (daily, monthly, per-member) and per-member request limit.
     */
    fun checkProjectQuotas(
        projectId: Long, userId: String?, store: PlatformRepository?, audit: AuditStore2?,
        korean: Boolean = true
    ): PolicyCheckResult {
        // Here a missing audit store short-circuits before the policy is even read.
        if (store == null || audit == null) return PolicyCheckResult(allowed = true)

        val policy = store.getProjectPolicy(projectId) ?: return PolicyCheckResult(allowed = true)
        val startOfDay = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant()
        // withDayOfMonth(1) on the same date gives the month window; a date of the 17th counts
        // from the 1st at 00:00 UTC.
        val startOfMonth = LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneOffset.UTC).toInstant()

        // Daily credit
        policy.maxCreditsPerDay?.let { maxDaily ->
            val usedDaily = audit.countProjectCredits(projectId, startOfDay)
            // The return inside let leaves the whole function, so the first exceeded limit decides
            // and later limits are never counted.
            if (usedDaily >= maxDaily) {
                // The comparison uses the full policy value, while the result carries it narrowed
                // with toInt.
                return PolicyCheckResult(
                    allowed = false,
                    message = if (korean) "프로젝트 일일 크레딧 한도 초과 (Ⓦ $usedDaily / $maxDaily)"
                              else "Project daily credit limit exceeded (Ⓦ $usedDaily / $maxDaily)",
                    currentCount = usedDaily,
                    limit = maxDaily.toInt()
                )
            }
        }

        // Monthly credit
        policy.maxCreditsPerMonth?.let { maxMonthly ->
            val usedMonthly = audit.countProjectCredits(projectId, startOfMonth)
            if (usedMonthly >= maxMonthly) {
                return PolicyCheckResult(
                    allowed = false,
                    message = if (korean) "프로젝트 월간 크레딧 한도 초과 (Ⓦ $usedMonthly / $maxMonthly)"
                              else "Project monthly credit limit exceeded (Ⓦ $usedMonthly / $maxMonthly)",
                    currentCount = usedMonthly,
                    limit = maxMonthly.toInt()
                )
            }
        }

        // Per-member daily credit
        if (userId != null) {
            // Per-member limits need a user id; with a null userId only the project-wide credit
            // limits apply.
            policy.maxCreditsPerDayPerMember?.let { maxMember ->
                val usedMember = audit.countMemberCredits(projectId, userId, startOfDay)
                if (usedMember >= maxMember) {
                    return PolicyCheckResult(
                        allowed = false,
                        message = if (korean) "멤버 일일 크레딧 한도 초과 (Ⓦ $usedMember / $maxMember)"
                                  else "Member daily credit limit exceeded (Ⓦ $usedMember / $maxMember)",
                        currentCount = usedMember,
                        limit = maxMember.toInt()
                    )
                }
            }
        }

        // Per-member daily request
        if (userId != null) {
            // This block counts requests rather than credits, in the same UTC day window.
            policy.maxRequestsPerDayPerMember?.let { maxMember ->
                val usedMember = audit.countMemberRequests(projectId, userId, startOfDay)
                if (usedMember >= maxMember) {
                    return PolicyCheckResult(
                        allowed = false,
                        message = if (korean) "멤버 일일 요청 한도 초과 ($usedMember/$maxMember)"
                                  else "Member daily request limit exceeded ($usedMember/$maxMember)",
                        currentCount = usedMember,
                        limit = maxMember
                    )
                }
            }
        }

        return PolicyCheckResult(allowed = true)
    }

    /**
     * Check per-user daily request limit.
     */
    fun checkDailyRequestLimit(
        userId: String, projectId: Long?,
        store: PlatformRepository?, audit: AuditStore2?,
        korean: Boolean = true
    ): PolicyCheckResult {
        // Project mode: delegate to project policy enforcement
        if (projectId != null && store != null) {
            // With a project and repository, the per-user default is skipped entirely, and a
            // project with no daily request policy is allowed.
            return checkProjectDailyRequests(projectId, store, audit, korean)
        }

        // No project: apply default per-user daily limit
        if (audit == null) return PolicyCheckResult(allowed = true)
        val startOfDay = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant()
        audit.findAuditEvents(AuditFilter2(userId = userId, from = startOfDay, limit = 1))
        audit.refresh()
        // Counts by fetching every event of the user since the window start, with no cap, and
        // taking the list size.
        val todayCount = audit.findAuditEvents(AuditFilter2(userId = userId, from = startOfDay, limit = Int.MAX_VALUE)).size.toLong()
        // Same inclusive rule: with the default 500, a user with 500 events today is refused.
        if (todayCount >= DEFAULT_DAILY_LIMIT) {
            return PolicyCheckResult(
                allowed = false,
                message = if (korean) "일일 요청 한도 초과 ($todayCount/$DEFAULT_DAILY_LIMIT)"
                          else "Daily request limit exceeded ($todayCount/$DEFAULT_DAILY_LIMIT)",
                currentCount = todayCount, limit = DEFAULT_DAILY_LIMIT
            )
        }
        return PolicyCheckResult(allowed = true, currentCount = todayCount, limit = DEFAULT_DAILY_LIMIT)
    }

}
