/*
 * Drives the host tools routes through the module in the in-process test host, signing tokens
 * directly with JwtConfig for an administrator and for a plain user. Tests that touch the file
 * system point the user.home system property at a temporary folder for their duration and restore
 * it afterwards. The recycle bin test also stores the desktop-app flag and reinitializes the
 * edition. It then switches both back so later tests again see a server install.
 */
package io.soltemex.system

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.server.config.Edition
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * The host tools (RouteGroupD) through the server's module on a server install (not the desktop
 * app), where AccessGate lets only administrators in.
 */
class HostToolsTest {

    private fun app(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application { module() }
        // Started first so routes and services exist before the block runs; the bin test uses
        // ServiceRegistry inside it.
        startApplication()
        block()
    }

    /**
     * Both tokens come from the same signing helper and differ only in the user id and in whether
     * admin is among the roles.
     */
    private fun admin() = JwtConfig.generateToken("9001", listOf("user", "admin"))
    private fun user() = JwtConfig.generateToken("9002", listOf("user"))

    /**
     * Payloads sit in the data object of the response envelope.
     */
    private fun data(body: String): JsonObject = Json.parseToJsonElement(body).jsonObject["data"]!!.jsonObject

    @Test
    fun `the process list includes the test's own JVM`() = app {
        val response = client.get("/api/v2/processes") { bearerAuth(admin()) }
        assertEquals(HttpStatusCode.OK, response.status)
        val pids = data(response.bodyAsText())["processes"]!!.jsonArray.map { it.jsonObject["pid"]!!.jsonPrimitive.long }
        // The module runs inside the test JVM, so that JVM's pid must be among those listed.
        assertTrue(ProcessHandle.current().pid() in pids)
    }

    @Test
    fun `a host-tool call by a non-admin outside desktop mode is refused`() = app {
        val asUser = client.get("/api/v2/processes") { bearerAuth(user()) }
        assertEquals(HttpStatusCode.Forbidden, asUser.status)
        assertTrue("FORBIDDEN" in asUser.bodyAsText())
        // A request carrying no token at all is also answered with 403 here, not 401.
        assertEquals(HttpStatusCode.Forbidden, client.get("/api/v2/disk") .status)
    }

    @Test
    fun `ending the server's own process is refused as protected`() = app {
        val response = client.post("/api/v2/processes/kill") {
            bearerAuth(admin())
            contentType(ContentType.Application.Json)
            // The test JVM's pid is the server's own process, which must be refused with 409.
            setBody("""{"pid":${ProcessHandle.current().pid()}}""")
        }
        assertEquals(HttpStatusCode.Conflict, response.status)
        assertTrue("PROTECTED" in response.bodyAsText())
    }

    @Test
    fun `a disk scan of a folder the test made reports its files' sizes`() {
        val home = Files.createTempDirectory("soltemex-home").toFile()
        File(home, "Projects/alpha").mkdirs()
        File(home, "Projects/alpha/a.bin").writeBytes(ByteArray(3000))
        File(home, "Projects/b.bin").writeBytes(ByteArray(5000))
        File(home, "Music").mkdirs()
        File(home, "Music/c.bin").writeBytes(ByteArray(700))
        val realHome = System.getProperty("user.home")
        // Set before the app starts so that the scan root resolves to the temporary folder.
        System.setProperty("user.home", home.path)
        try {
            app {
                val started = client.post("/api/v2/disk/scan") { bearerAuth(admin()) }
                assertEquals(HttpStatusCode.OK, started.status)
                var scan: JsonObject? = null
                // The scan runs in the background and is polled up to 100 times at 200 ms, about
                // 20 s. A result counts only when the scan has finished and is rooted at the
                // temporary folder, so a result for another root is ignored.
                for (i in 0 until 100) {
                    val status = data(client.get("/api/v2/disk/scan") { bearerAuth(admin()) }.bodyAsText())
                    val s = status["scan"] as? JsonObject
                    if (status["running"]!!.jsonPrimitive.content == "false" && s?.get("root")?.jsonPrimitive?.content == home.path) {
                        scan = s; break
                    }
                    delay(200)
                }
                assertNotNull(scan, "the scan did not finish")
                val tree = scan["tree"]!!.jsonArray.map { it.jsonObject }
                val projects = tree.first { it["name"]!!.jsonPrimitive.content == "Projects" }
                // Folder sizes include nested files: 3000 in alpha plus 5000 directly in Projects
                // gives 8000.
                assertEquals(8000, projects["sizeBytes"]!!.jsonPrimitive.long)
                val alpha = projects["children"]!!.jsonArray.map { it.jsonObject }.first { it["name"]!!.jsonPrimitive.content == "alpha" }
                assertEquals(3000, alpha["sizeBytes"]!!.jsonPrimitive.long)
                assertEquals(700, tree.first { it["name"]!!.jsonPrimitive.content == "Music" }["sizeBytes"]!!.jsonPrimitive.long)
            }
        } finally {
            // Restored and cleaned up in finally even if the app block throws.
            System.setProperty("user.home", realHome)
            home.deleteRecursively()
        }
    }

    @Test
    fun `emptying the desktop's recycle bin deletes what it holds and keeps the bin`() {
        val home = Files.createTempDirectory("soltemex-home").toFile()
        // The bin is the freedesktop Trash files folder under the faked home.
        val bin = File(home, ".local/share/Trash/files").apply { mkdirs() }
        File(bin, "b.txt").writeBytes(ByteArray(300))
        val realHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        try {
            app {
                // The flag is stored first and the edition is initialized from the store
                // afterwards, so desktop mode takes effect.
                ServiceRegistry.metaStore.setDesktopApp(true)
                Edition.initialize(ServiceRegistry.metaStore)
                try {
                    // Emptied twice: the second time the bin is empty and nothing is deleted.
                    val deleted = (1..2).map {
                        val response = client.post("/api/v2/disk/clean") {
                            bearerAuth(admin())
                            contentType(ContentType.Application.Json)
                            setBody("""{"targets":["recycle"]}""")
                        }
                        assertEquals(HttpStatusCode.OK, response.status, response.bodyAsText())
                        data(response.bodyAsText())["targets"]!!.jsonArray.single().jsonObject["deletedFiles"]!!.jsonPrimitive.int
                    }
                    // One file is deleted on the first clean and none on the second.
                    assertEquals(listOf(1, 0), deleted)
                    // The bin folder itself remains, now empty.
                    assertTrue(bin.isDirectory && bin.list()!!.isEmpty())
                } finally {
                    // Reset even on failure, so other tests run as a server install.
                    ServiceRegistry.metaStore.setDesktopApp(false)
                    Edition.initialize(ServiceRegistry.metaStore)
                }
            }
        } finally {
            System.setProperty("user.home", realHome)
            home.deleteRecursively()
        }
    }
}
