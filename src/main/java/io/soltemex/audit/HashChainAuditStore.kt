package io.soltemex.audit

import java.security.MessageDigest
import java.time.Instant

/**
 * HashChainAuditStore - SHA-256 Hash Chain으로 감사 기록의 무결성 보장.
 *
 * 각 레코드의 해시 = SHA-256(auditId|timestamp|executionPath|userId|status|dacsRiskLevel|userOverrideReason|previousHash)
 */
class HashChainAuditStore(
    private val delegate: AuditStore
) : AuditStore {

    // 체인의 마지막 해시, starting at the newest stored record's so a restart continues the chain
    // (GENESIS = 첫 레코드의 previousHash, while the store is empty)
    @Volatile
    private var lastHash: String = delegate.findAll(AuditFilter(limit = 1)).firstOrNull()?.recordHash ?: "GENESIS"

    @Synchronized
    override fun insert(record: AuditRecord) {
        // 모델별 Credit 계산 (llmCredit이 없을 때만)
        val credit = record.llmCredit
            ?: ModelCreditWeight.calculate(record.llmModel, record.llmPromptTokens, record.llmCompletionTokens)
        // A result of zero or less keeps the original llmCredit, which is null when it was absent,
        // so a zero credit is never stored.
        val recordWithCredit = record.copy(llmCredit = credit.takeIf { it > 0 } ?: record.llmCredit)

        val previousHash = lastHash
        // computeHash reads the previous hash only from its argument, so the record's own hash
        // fields need not be set yet.
        val recordHash = computeHash(recordWithCredit, previousHash)

        // 해시 + credit 포함 레코드로 삽입
        val chainedRecord = recordWithCredit.copy(
            previousHash = previousHash,
            recordHash = recordHash
        )
        // lastHash moves only after the delegate insert returns; if the insert throws, the next
        // record chains to the same previous hash.
        delegate.insert(chainedRecord)

        // 마지막 해시 갱신
        lastHash = recordHash

        println("[AUDIT-CHAIN] Inserted: ${record.auditId.take(8)} | risk=${record.dacsRiskLevel ?: "-"} | hash=${recordHash.take(12)}... | prev=${previousHash.take(12)}...")
    }

    override fun findById(auditId: String): AuditRecord? {
        return delegate.findById(auditId)
    }

    override fun findAll(filter: AuditFilter): List<AuditRecord> {
        return delegate.findAll(filter)
    }

    override fun stats(): AuditStats {
        return delegate.stats()
    }

    // 카운트 위임
    override fun countByProject(projectId: Long, from: java.time.Instant): Long {
        return delegate.countByProject(projectId, from)
    }

    override fun countByProjectAndUser(projectId: Long, userId: String, from: java.time.Instant): Long {
        return delegate.countByProjectAndUser(projectId, userId, from)
    }

    // Credit 합산 위임
    override fun sumCreditsByProject(projectId: Long, from: java.time.Instant): Long {
        return delegate.sumCreditsByProject(projectId, from)
    }

    override fun sumCreditsByProjectAndUser(projectId: Long, userId: String, from: java.time.Instant): Long {
        return delegate.sumCreditsByProjectAndUser(projectId, userId, from)
    }

    /**
     * 전체 해시 체인 무결성 검증
     * @return Pair(isValid, message)
     */
    fun verifyChain(records: List<AuditRecord>): Pair<Boolean, String> {
        if (records.isEmpty()) return true to "Empty chain"

        // Records must be passed in insertion order starting from the first record, because a list
        // starting mid-chain fails at #0.
        var expectedPrev = "GENESIS"
        for ((i, record) in records.withIndex()) {
            // previousHash 검증
            if (record.previousHash != null && record.previousHash != expectedPrev) {
                return false to "Chain broken at record #$i (${record.auditId.take(8)}): " +
                        "expected prevHash=${expectedPrev.take(12)}, got=${record.previousHash!!.take(12)}"
            }

            // recordHash 검증
            if (record.recordHash != null) {
                // The hash is rebuilt from expectedPrev, not from the stored previousHash.
                val recomputed = computeHash(record.copy(previousHash = expectedPrev, recordHash = null), expectedPrev)
                if (recomputed != record.recordHash) {
                    return false to "Hash mismatch at record #$i (${record.auditId.take(8)}): " +
                            "stored=${record.recordHash!!.take(12)}, recomputed=${recomputed.take(12)}"
                }
                expectedPrev = record.recordHash!!
            } else {
                // 해시가 없는 레코드는 체인 검증에서 건너뛰되, 다음 연결은 계속 추적
                expectedPrev = computeHash(record, expectedPrev)
            }
        }
        return true to "Chain verified: ${records.size} records"
    }

    /** 현재 체인 마지막 해시 반환 */
    fun getLatestHash(): String = lastHash

    companion object {
        /**
         * 레코드의 결정론적 SHA-256 해시 계산.
         * 해시 대상 필드: auditId, timestamp, executionPath, userId, status, dacsRiskLevel, userOverrideReason, previousHash
         */
        fun computeHash(record: AuditRecord, previousHash: String): String {
            val payload = buildString {
                append(record.auditId)
                append('|')
                append(record.timestamp)
                append('|')
                append(record.executionPath)
                append('|')
                // Null and empty values hash identically.
                append(record.userId ?: "")
                append('|')
                append(record.status)
                append('|')
                append(record.dacsRiskLevel ?: "")
                append('|')
                append(record.userOverrideReason ?: "")
                append('|')
                append(previousHash)
            }

            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(payload.toByteArray(Charsets.UTF_8))
            // A 32-byte digest gives 64 lowercase hex characters; a byte of -1 formats as "ff".
            return hashBytes.joinToString("") { "%02x".format(it) }
        }
    }
}
