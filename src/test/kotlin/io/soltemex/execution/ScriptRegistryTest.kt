/*
 * Checks re-registration in the script registry started by ServiceRegistry. Registering an
 * existing id replaces the hash and the version, clears the approval and keeps the first owner. A
 * random project id keeps list() down to this test's single row.
 */
package io.soltemex.execution

import io.soltemex.sandbox.ScriptRecord
import io.soltemex.server.registry.ServiceRegistry
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The approved-script registry on the platform database (MariaDB). */
class ScriptRegistryTest {

    @Test
    fun `a re-registered script keeps its owner, takes the new hash and needs approval again`() {
        ServiceRegistry.start()
        val registry = assertNotNull(ServiceRegistry.scriptRegistry)
        val project = Random.nextLong(1_000_000, 9_999_999)
        val id = "scr-$project"
        registry.register(ScriptRecord(id, "report", filename = "report.py", fileHash = "a".repeat(64), projectId = project, ownerUserId = 7))
        assertTrue(registry.approve(id, approvedBy = 1))

        registry.register(ScriptRecord(id, "report", version = 2, filename = "report.py", fileHash = "b".repeat(64), projectId = project, ownerUserId = 99))
        val stored = assertNotNull(registry.find(id))
        assertEquals("b".repeat(64), stored.fileHash)
        assertEquals(2, stored.version)
        assertFalse(stored.approved)
        assertEquals(7, stored.ownerUserId)
        assertEquals(listOf(id), registry.list(project).map { it.scriptId })

        assertTrue(registry.delete(id))
        // The second delete finds no row, so it returns false, and the test leaves nothing behind.
        assertFalse(registry.delete(id))
    }
}
