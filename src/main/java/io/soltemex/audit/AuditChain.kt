/*
 * Wraps another AuditStore2 and turns its appends into a hash chain: each record is stamped with
 * the previous record's hash and its own SHA-256 hash before the wrapped store saves it, while
 * lookups and token or cost sums pass straight through. lastHash carries the chain head from one
 * append to the next, and the method-level lock makes each read, hash, store and advance sequence
 * atomic per instance. verifyChain and append share computeHash, so changing its payload changes
 * both.
 */
package io.soltemex.audit

import java.security.MessageDigest
import java.time.Instant

/**
 * AuditChain -- 해시 체인 감사 저장소 (Tamper-Evidence Layer)
 *
 * Hash(N) = SHA256(auditId | timestamp | executionPath | userId | status | dacsRiskLevel | userOverrideReason | Hash(N-1))
 */
class AuditChain(
    private val store: AuditStore2
) : AuditStore2 {

    /**
     * Head of the chain. It starts at the newest stored record's hash, so a restart continues the
     * chain, or at "GENESIS", the same seed verifyChain expects before the first record, while the
     * store is empty; it is volatile so other threads read the latest hash.
     */
    @Volatile
    var lastHash: String = store.findAll(AuditFilter2(limit = 1)).firstOrNull()?.recordHash ?: "GENESIS"
        private set

    @Synchronized
    override fun append(record: AuditRecord2) {
        // LLM 사용 시 credit 자동 계산
        val credit = record.llmCredit
            ?: CostEstimator.estimateCost(
                record.llmModel,
                record.llmPromptTokens,
                record.llmCompletionTokens
            )
        // A missing credit is estimated, e.g. model "gpt-4o" with 100 prompt and 50 completion
        // tokens gives 150 × 15 = 2250; a zero estimate keeps the original value, and credit is
        // never part of the hash payload.
        val enriched = record.copy(llmCredit = credit.takeIf { it > 0 } ?: record.llmCredit)

        val previousHash = lastHash
        val hash = computeHash(enriched, previousHash)
        val chainedRecord = enriched.copy(
            previousHash = previousHash,
            recordHash = hash
        )
        // The store is written before lastHash advances, so if append throws, the head still
        // matches the last stored record.
        store.append(chainedRecord)
        lastHash = hash

        // [AUDIT_CHAIN] 로그
        val riskLevel = record.dacsRiskLevel ?: "-"
        // Only shortened prefixes of the id and hashes are printed.
        println("[AUDIT-CHAIN] Inserted: ${record.auditId.take(8)} | risk=$riskLevel | hash=${hash.take(12)}... | prev=${previousHash.take(12)}...")
    }

    /**
     * Reads pass straight through without any chain check.
     */
    override fun findById(id: String): AuditRecord2? = store.findById(id)

    override fun findAll(filter: AuditFilter2): List<AuditRecord2> = store.findAll(filter)

    override fun getSummary(): AuditSummary = store.getSummary()

    override fun sumTokensSince(projectId: Long, since: Instant): Long =
        store.sumTokensSince(projectId, since)

    override fun sumTokensSinceForModel(projectId: Long, model: String, since: Instant): Long =
        store.sumTokensSinceForModel(projectId, model, since)

    override fun sumCostSince(projectId: Long, since: Instant): Long =
        store.sumCostSince(projectId, since)

    override fun sumCostSinceForModel(projectId: Long, model: String, since: Instant): Long =
        store.sumCostSinceForModel(projectId, model, since)

    /**
     * 체인 무결성 검증
     */
    fun verifyChain(records: List<AuditRecord2>): Pair<Boolean, String> {
        if (records.isEmpty()) return true to "Empty chain"

        // Records must run oldest first from the chain's start; a list beginning mid-chain fails
        // at #0.
        var expectedPrevHash = "GENESIS"
        for ((i, record) in records.withIndex()) {
            // A record with no stored previousHash skips this link check.
            if (record.previousHash != null && record.previousHash != expectedPrevHash) {
                return false to "Chain broken at record #$i (${record.auditId.take(8)}): expected prevHash=${expectedPrevHash.take(12)}, got=${record.previousHash.take(12)}"
            }
            if (record.recordHash != null) {
                // Only the payload fields and the expected previous hash feed the digest, so the
                // stored link fields don't change the result.
                val recomputed = computeHash(record.copy(previousHash = expectedPrevHash, recordHash = null), expectedPrevHash)
                if (recomputed != record.recordHash) {
                    return false to "Hash mismatch at record #$i (${record.auditId.take(8)}): stored=${record.recordHash.take(12)}, recomputed=${recomputed.take(12)}"
                }
                expectedPrevHash = record.recordHash
            } else {
                // An unhashed record still gets a derived hash so the next record's link can be
                // checked.
                expectedPrevHash = computeHash(record, expectedPrevHash)
            }
        }
        return true to "Chain verified: ${records.size} records"
    }

    companion object {
        fun computeHash(record: AuditRecord2, previousHash: String): String {
            val payload = buildString {
                append(record.auditId)
                append("|")
                append(record.timestamp)
                append("|")
                append(record.executionPath)
                append("|")
                // Null and empty strings produce the same payload.
                append(record.userId ?: "")
                append("|")
                append(record.status)
                append("|")
                append(record.dacsRiskLevel ?: "")
                append("|")
                append(record.userOverrideReason ?: "")
                append("|")
                append(previousHash)
            }

            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(payload.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            return hashBytes.joinToString("") { "%02x".format(it) }
        }
    }
}
