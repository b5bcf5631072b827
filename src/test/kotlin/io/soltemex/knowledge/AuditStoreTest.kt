/*
 * Checks the JDBC audit store on the platform database named by environment variables.
 * HashChainAuditStore links each inserted record to the hash of the one before it, and the project
 * queries filter by project, user and time. Every record carries a session id unique to the test
 * instance, so lookups see only this test's rows. Each instance opens a two-connection Hikari
 * pool, which is closed after each test.
 */
package io.soltemex.knowledge

import io.soltemex.audit.AuditFilter
import io.soltemex.audit.AuditRecord
import io.soltemex.audit.ExecutionPath
import io.soltemex.audit.HashChainAuditStore
import io.soltemex.audit.JdbcAuditStore
import io.soltemex.server.config.HikariConnectionProvider
import java.time.Instant
import java.util.UUID
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The hash-chained JDBC audit store on the test MariaDB. */
class AuditStoreTest {

    private val db = HikariConnectionProvider(
        System.getenv("SOLTEMEX_PLATFORM_DB_URL"), System.getenv("SOLTEMEX_DB_USER"), System.getenv("SOLTEMEX_DB_PASSWORD"),
        maxPoolSize = 2, minimumIdle = 0
    )
    private val session = "audit-test-" + UUID.randomUUID()

    @AfterTest
    fun close() = db.close()

    private fun record(status: String, credit: Long? = null, projectId: Long? = null) = AuditRecord(
        executionPath = ExecutionPath.DIRECT_HLW_API, sessionId = session, userId = "u-$session", status = status,
        llmCredit = credit, projectId = projectId, dacsRiskLevel = "CAUTION"
    )

    @Test
    fun `records read back from the database still verify as one chain, across a restart too`() {
        val store = HashChainAuditStore(JdbcAuditStore(db))
        repeat(2) { store.insert(record("COMPLETED")) }
        // A second wrapper over the same database acts as a restart. Its insert must continue the
        // chain from the stored last hash.
        HashChainAuditStore(JdbcAuditStore(db)).insert(record("COMPLETED"))

        // The table holds earlier records too, so each record is checked against its own link.
        val stored = store.findAll(AuditFilter(sessionId = session)).reversed()
        assertEquals(3, stored.size)
        // For records r0, r1 and r2: r1.previousHash equals r0.recordHash, and r2.previousHash
        // equals r1.recordHash.
        assertEquals(stored.dropLast(1).map { it.recordHash }, stored.drop(1).map { it.previousHash })
        // Recomputes each hash from the record's own fields and its stored previousHash. The !!
        // requires every stored record to have a predecessor hash.
        fun intact(records: List<AuditRecord>) = records.all { HashChainAuditStore.computeHash(it, it.previousHash!!) == it.recordHash }
        assertTrue(intact(stored))

        // Changes the middle record's status without recomputing its hash, so its stored hash no
        // longer matches.
        val tampered = stored.mapIndexed { i, r -> if (i == 1) r.copy(status = "FAILED") else r }
        assertFalse(intact(tampered))
    }

    @Test
    fun `counts and credit sums take only the project's records since the given instant`() {
        val store = JdbcAuditStore(db)
        val project = Random.nextLong(1_000_000, 9_000_000)
        // A minute in the past, so all three inserts below fall after it.
        val since = Instant.now().minusSeconds(60)
        store.insert(record("COMPLETED", credit = 7, projectId = project))
        store.insert(record("FAILED", credit = 5, projectId = project))
        store.insert(record("COMPLETED", credit = 100, projectId = project + 1))

        assertEquals(2, store.countByProject(project, since))
        // 7 + 5 = 12. The credit of 100 belongs to project + 1 and is left out.
        assertEquals(12, store.sumCreditsByProject(project, since))
        assertEquals(12, store.sumCreditsByProjectAndUser(project, "u-$session", since))
        // A start one minute in the future leaves nothing to count.
        assertEquals(0, store.countByProject(project, Instant.now().plusSeconds(60)))
    }
}
