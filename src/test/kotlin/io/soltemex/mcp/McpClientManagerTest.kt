/*
 * Tests the MCP client pool against a real stdio server run with node. A server record is saved to
 * the JDBC store, and the manager opens a client for it by id. The tests then end the server
 * process to see the pool replace the client. The database comes from environment variables, and
 * the AES key is loaded or created through the meta store before any record is saved. Each test
 * closes its server and deletes its record in finally, so a failed assertion leaves no process or
 * row behind.
 */
package io.soltemex.mcp

import io.soltemex.platform.crypto.AesEncryption
import io.soltemex.platform.crypto.JdbcMetaStore
import io.soltemex.server.config.HikariConnectionProvider
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The client pool's connection rules, on the npm server-everything over stdio. */
class McpClientManagerTest {

    /**
     * AesEncryption is initialised only if it is not yet available, with the key the meta store
     * fetches or creates, so tests sharing the JVM use one key.
     */
    private val db = HikariConnectionProvider(
        System.getenv("SOLTEMEX_PLATFORM_DB_URL"), System.getenv("SOLTEMEX_DB_USER"), System.getenv("SOLTEMEX_DB_PASSWORD"), 2, 0
    ).also { if (!AesEncryption.isAvailable()) AesEncryption.init(JdbcMetaStore(it).getOrCreateEncryptionKey()) }
    private val store = JdbcMcpServerStore(db)
    private val manager = McpClientManager(store)

    /**
     * Saves a USER-scoped STDIO record that launches node on the installed script with the stdio
     * argument, and returns the serverId carried by the saved record.
     */
    private fun register(): String {
        // Fails before anything is saved if the npm package was not installed.
        val script = File("target/mcp-servers/node_modules/@modelcontextprotocol/server-everything/dist/index.js").absoluteFile
        check(script.isFile) { "MCP test server missing: run npm install --prefix target/mcp-servers @modelcontextprotocol/server-everything@2026.8.31" }
        return store.save(
            McpServerRecord("", "USER", 1L, null, "pool", McpTransportType.STDIO, null, "node", listOf(script.path, "stdio"),
                emptyMap(), emptyMap(), null, true, "NONE", null, null, null, null, null, null, null, null, 0L, 0L)
        ).serverId
    }

    /**
     * Calls the echo tool and flattens the result to text, which the server answers as "Echo:
     * <message>".
     */
    private suspend fun echo(serverId: String, text: String) =
        manager.callTool(serverId, "echo", buildJsonObject { put("message", text) }).toText()

    @Test
    fun `a server process that died is started again on the next use`() = runBlocking {
        val serverId = register()
        try {
            assertEquals("Echo: one", echo(serverId, "one"))
            val first = manager.getClient(serverId)
            // Closing only the transport makes the process look dead while the pool still holds
            // the client, so the next getClient must notice this and start a new one.
            first.transport.close()

            val second = manager.getClient(serverId)
            assertNotSame(first, second)
            assertEquals("Echo: two", echo(serverId, "two"))
        } finally {
            manager.closeServer(serverId)
            store.delete(serverId)
        }
    }

    @Test
    fun `the idle reaper stops a local server nobody used for the idle time`() = runBlocking {
        val serverId = register()
        try {
            assertEquals("Echo: one", echo(serverId, "one"))
            val idle = manager.getClient(serverId)

            // A clock one millisecond past the idle timeout makes the client that was just used
            // count as idle, with no real waiting.
            manager.reapIdle(System.currentTimeMillis() + manager.idleTimeoutMs + 1)
            // The cast holds because the record uses the STDIO transport, and the reaper must have
            // ended its process.
            assertFalse((idle.transport as StdioMcpTransport).isAlive())
            assertNotSame(idle, manager.getClient(serverId))
        } finally {
            manager.closeServer(serverId)
            store.delete(serverId)
        }
    }
}
