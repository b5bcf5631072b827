package io.soltemex.server.policy

import io.soltemex.audit.AuditFilter
import io.soltemex.audit.AuditStore
import io.soltemex.platform.store.PlatformStore

import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Checks project policy limits.
 */
object ProjectPolicyChecker {

    /** System default daily limit (env: SOLTEMEX_DEFAULT_DAILY_LIMIT) */
    private val SYSTEM_DEFAULT_DAILY_LIMIT = System.getenv("SOLTEMEX_DEFAULT_DAILY_LIMIT")?.toIntOrNull() ?: 500

    // =========================================================================
    // Project-side Ⓦ credit ceilings
    // =========================================================================

    /**
     * Check project-side Ⓦ credit ceilings (day/month/member) and the
     * per-member daily request ceiling.
     *
     * Compares used credits (from the audit store) against the ceilings in the project policy.
     */
    fun checkCreditLimit(
        projectId: Long,
        userId: String?,
        platformStore: PlatformStore?,
        auditStore: AuditStore?,
        isKorean: Boolean = true
    ): PolicyCheckResult {
        // With no stores or no project policy there are no ceilings to compare, so the request is
        // allowed.
        if (platformStore == null || auditStore == null) return PolicyCheckResult(true)
        val policy = platformStore.getPolicy(projectId) ?: return PolicyCheckResult(true)

        // Windows start at midnight UTC of LocalDate.now()'s date and of the 1st of that month;
        // usage is summed from those instants on.
        val todayStart = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant()
        val monthStart = LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneOffset.UTC).toInstant()

        // 1. Project daily credit ceiling
        policy.maxCreditsPerDay?.let { limit ->
            val used = auditStore.sumCreditsByProject(projectId, todayStart)
            // Checks run in order and the first ceiling hit is returned; later sums are not
            // queried. ">=" denies once the ceiling is reached: with limit 100 and 100 credits
            // used, the request is refused.
            if (used >= limit) {
                return PolicyCheckResult(
                    allowed = false,
                    message = if (isKorean)
                        "프로젝트 일일 크레딧 한도 초과 (Ⓦ $used / $limit)"
                    else
                        "Project daily credit limit exceeded (Ⓦ $used / $limit)",
                    currentCount = used,
                    limit = limit.toInt()
                )
            }
        }
        // 2. Project monthly credit ceiling
        policy.maxCreditsPerMonth?.let { limit ->
            val used = auditStore.sumCreditsByProject(projectId, monthStart)
            if (used >= limit) {
                return PolicyCheckResult(
                    allowed = false,
                    message = if (isKorean)
                        "프로젝트 월간 크레딧 한도 초과 (Ⓦ $used / $limit)"
                    else
                        "Project monthly credit limit exceeded (Ⓦ $used / $limit)",
                    currentCount = used,
                    limit = limit.toInt()
                )
            }
        }
        // 3. Per-member daily credit ceiling
        if (userId != null) {
            // Member ceilings apply only when userId is known; without it, only the project
            // ceilings are checked.
            policy.maxCreditsPerDayPerMember?.let { limit ->
                val used = auditStore.sumCreditsByProjectAndUser(projectId, userId, todayStart)
                if (used >= limit) {
                    return PolicyCheckResult(
                        allowed = false,
                        message = if (isKorean)
                            "멤버 일일 크레딧 한도 초과 (Ⓦ $used / $limit)"
                        else
                            "Member daily credit limit exceeded (Ⓦ $used / $limit)",
                        currentCount = used,
                        limit = limit.toInt()
                    )
                }
            }
        }
        // 4. Per-member daily request ceiling
        if (userId != null) {
            policy.maxRequestsPerDayPerMember?.let { limit ->
                val used = auditStore.countByProjectAndUser(projectId, userId, todayStart)
                // This counts audit entries, that is requests, not credits.
                if (used >= limit) {
                    return PolicyCheckResult(
                        allowed = false,
                        message = if (isKorean)
                            "멤버 일일 요청 한도 초과 ($used/$limit)"
                        else
                            "Member daily request limit exceeded ($used/$limit)",
                        currentCount = used,
                        limit = limit
                    )
                }
            }
        }

        // Unlike checkDailyLimit, a passing result carries no count or limit.
        return PolicyCheckResult(true)
    }

    // =========================================================================
    // Request-count daily limit
    // =========================================================================

    /**
     * Check if a request is within the project's daily request limit.
     *
     * Flow:
     *   1. No platform store, no policy, no maxRequestsPerDay or no audit store → allowed
     *   2. Count today's audit logs for this project
     *   3. Return allowed/denied with current/limit counts
     *
     * @param projectId Project ID for policy scoping
     * @param platformStore PlatformStore for policy lookups
     * @param auditStore AuditStore for counting requests
     * @return PolicyCheckResult with allowed status and count info
     */
    fun checkDailyLimit(
        projectId: Long,
        platformStore: PlatformStore?,
        auditStore: AuditStore?,
        isKorean: Boolean = true
    ): PolicyCheckResult {
        // Lookups run as store, then policy limit, then audit store; a missing audit store allows
        // the request even when a limit is configured.
        val store = platformStore ?: return PolicyCheckResult(allowed = true)
        val policy = store.getPolicy(projectId)

        // No daily limit configured → allowed
        val dailyLimit = policy?.maxRequestsPerDay ?: return PolicyCheckResult(allowed = true)

        val audit = auditStore ?: return PolicyCheckResult(allowed = true)

        // Count today's requests for this project
        val todayStart = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant()
        val todayCount = audit.countByProject(projectId, todayStart)

        // Example: limit 500 with 500 entries today is denied; 499 is allowed and reports
        // currentCount 499.
        return if (todayCount >= dailyLimit) {
            PolicyCheckResult(
                allowed = false,
                message = if (isKorean)
                    "일일 요청 한도 초과 ($todayCount/$dailyLimit)"
                else
                    "Daily request limit exceeded ($todayCount/$dailyLimit)",
                currentCount = todayCount,
                limit = dailyLimit
            )
        } else {
            // Allowed results still carry the count and the limit.
            PolicyCheckResult(
                allowed = true,
                currentCount = todayCount,
                limit = dailyLimit
            )
        }
    }

    /**
     * Check daily limit using user + optional project context.
     *
     * @param userId User ID for user-level fallback lookup
     * @param projectId Optional project ID (null → System Default)
     * @param platformStore PlatformStore for policy lookups
     * @param auditStore AuditStore for counting requests
     * @return PolicyCheckResult with allowed status
     */
    fun checkDailyLimitForSession(
        userId: String,
        projectId: Long?,
        platformStore: PlatformStore?,
        auditStore: AuditStore?,
        isKorean: Boolean = true
    ): PolicyCheckResult {
        // If projectId given, use project-scoped policy
        if (projectId != null && platformStore != null) {
            // With a project, its policy decides entirely: if it sets no maxRequestsPerDay, the
            // system default is not applied either.
            return checkDailyLimit(projectId, platformStore, auditStore, isKorean)
        }

        // Fallback: user-level audit count vs system default
        val audit = auditStore ?: return PolicyCheckResult(allowed = true)
        // Without a project or platform store, all of this user's audit entries since midnight UTC
        // are counted against SYSTEM_DEFAULT_DAILY_LIMIT. That limit is the env value, or 500 when
        // the env value is unset or not an integer.
        val todayStart = LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant()

        // Count today's audit logs for this user; the first lookup and the stats are not used
        val todayCount = run {
            audit.findAll(
                AuditFilter(
                    userId = userId,
                    from = todayStart,
                    limit = 1
                )
            )
            audit.stats()
            audit.findAll(
                AuditFilter(userId = userId, from = todayStart)
            ).size.toLong()
        }

        // Same ">=" rule: reaching the default limit already denies.
        return if (todayCount >= SYSTEM_DEFAULT_DAILY_LIMIT) {
            PolicyCheckResult(
                allowed = false,
                message = if (isKorean)
                    "일일 요청 한도 초과 ($todayCount/$SYSTEM_DEFAULT_DAILY_LIMIT)"
                else
                    "Daily request limit exceeded ($todayCount/$SYSTEM_DEFAULT_DAILY_LIMIT)",
                currentCount = todayCount,
                limit = SYSTEM_DEFAULT_DAILY_LIMIT
            )
        } else {
            PolicyCheckResult(
                allowed = true,
                currentCount = todayCount,
                limit = SYSTEM_DEFAULT_DAILY_LIMIT
            )
        }
    }
}
