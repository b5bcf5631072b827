/*
 * Runs the server's main class in a child JVM against a freshly created database and watches its
 * merged console output. Each test instance creates its own database in init and drops it in
 * close, while startServer and stopServer wrap the process and the lines it prints. awaitLine and
 * awaitTrue poll the log, or an HTTP or SQL check, until a deadline. With them a test can wait for
 * boot steps, restart the process and inspect the tables the server created.
 */
package io.soltemex.server

import io.soltemex.plugins.StubServer
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.sql.Connection
import java.sql.DriverManager
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * The server as `main` starts it, in a process of its own, on a database of its own that starts
 * empty; the account stand-in takes its telemetry.
 */
class BootTest {

    /**
     * Required: construction fails if the variable is unset.
     */
    private val rootUrl = System.getenv("SOLTEMEX_PLATFORM_DB_URL")!!
    /**
     * A random 8-character suffix, for example soltemex_boot_1a2b3c4d, keeps concurrent or
     * leftover runs from sharing a database.
     */
    private val dbName = "soltemex_boot_" + UUID.randomUUID().toString().take(8)
    private val dbUrl = rootUrl.substringBeforeLast('/') + "/" + dbName
    private val stub = StubServer("stubs/account/account_stub.py")
    /**
     * Binding port 0 lets the OS pick a free port, and the socket is closed again so the child
     * process can bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private var server: Process? = null
    /**
     * The reader thread appends to it and the test thread reads it, hence a synchronized list.
     */
    private val output: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        // Runs when each test instance is constructed, so every test starts on an empty database
        // of its own.
        sql(rootUrl) { it.createStatement().execute("CREATE DATABASE $dbName") }
    }

    @AfterTest
    fun close() {
        // The server is stopped before the drop so it no longer has the database open.
        stopServer()
        stub.close()
        sql(rootUrl) { it.createStatement().execute("DROP DATABASE IF EXISTS $dbName") }
    }

    /**
     * Opens a connection with the environment's credentials and closes it once the block returns.
     */
    private fun <T> sql(url: String, block: (Connection) -> T): T =
        DriverManager.getConnection(url, System.getenv("SOLTEMEX_DB_USER"), System.getenv("SOLTEMEX_DB_PASSWORD")).use(block)

    private fun startServer() {
        // Starts the same java binary with the test's class path, so the child runs the compiled
        // main under test; stderr is merged so one reader captures everything.
        val pb = ProcessBuilder(
            ProcessHandle.current().info().command().orElse("java"),
            "-cp", System.getProperty("java.class.path"), "io.soltemex.server.ApplicationKt"
        ).redirectErrorStream(true)
        // Points the child at its own port and database, and sends both account calls and
        // telemetry to the stub.
        pb.environment().putAll(mapOf(
            "SOLTEMEX_PORT" to port.toString(),
            "SOLTEMEX_PLATFORM_DB_URL" to dbUrl,
            "SOLTEMEX_ACCOUNT_URL" to stub.baseUrl + "/api",
            "SOLTEMEX_TELEMETRY_SERVER" to stub.baseUrl + "/api/v1/telemetry",
        ))
        val process = pb.start()
        server = process
        // A daemon thread cannot keep the test JVM alive, and runCatching absorbs the read error
        // when the stream closes on destroy.
        Thread {
            runCatching { process.inputStream.bufferedReader().forEachLine { output += it } }
        }.apply { isDaemon = true; start() }
    }

    private fun stopServer() {
        // Waits up to 20 s for the exit so a following start does not overlap the old process.
        server?.let { it.destroy(); it.waitFor(20, TimeUnit.SECONDS) }
        server = null
        // Cleared so that after a restart awaitLine matches only lines of the new run.
        output.clear()
    }

    private fun awaitLine(text: String, seconds: Long = 90) {
        val until = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < until) {
            // Iterating a synchronized list needs its lock held explicitly.
            if (synchronized(output) { output.any { text in it } }) return
            // Fails at once with the captured output if the process has exited, instead of waiting
            // out the deadline.
            check(server?.isAlive == true) { "server exited:\n" + output.joinToString("\n") }
            Thread.sleep(200)
        }
        throw AssertionError("no line with \"$text\" in:\n" + output.joinToString("\n"))
    }

    private fun awaitTrue(seconds: Long, what: String, check: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < until) {
            // A check that throws, such as a refused connection before the server listens, counts
            // as not yet true.
            if (runCatching(check).getOrDefault(false)) return
            Thread.sleep(500)
        }
        throw AssertionError("$what: not within $seconds s\n" + output.joinToString("\n"))
    }

    private fun call(path: String, method: String = "GET", json: String? = null, token: String? = null): HttpResponse<String> {
        // The JSON content type is sent on every request, with an empty body when json is null.
        val request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:$port$path")).header("Content-Type", "application/json")
            .method(method, json?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        token?.let { request.header("Authorization", "Bearer $it") }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * Responses wrap their payload in a data object; a missing one throws.
     */
    private fun data(response: HttpResponse<String>) = Json.parseToJsonElement(response.body()).jsonObject["data"]!!.jsonObject

    /** Registers the database's first user, its administrator; the access token. */
    private fun admin(): String = data(call("/api/v2/auth/register", "POST",
        """{"email":"boot@test.example","password":"boot-pw-1","displayName":"Boot"}"""))["accessToken"]!!.jsonPrimitive.content

    /**
     * SHOW TABLES returns the table names in its first column.
     */
    private fun tables(url: String = dbUrl): Set<String> = sql(url) { c ->
        c.createStatement().executeQuery("SHOW TABLES").use { rs -> buildSet { while (rs.next()) add(rs.getString(1)) } }
    }

    @Test
    fun `the server starts on an empty database, creates its tables and starts its boot jobs`() {
        startServer()
        // The first start may be slow while the schema is created, hence the default 90 s; the
        // other lines get 5 s because they come with it or soon after.
        awaitLine("[REGISTRY] boot jobs started")
        for (line in listOf("[REGISTRY] platform services started", "[EDITION] Initialized", "[SCHEDULER] Started",
            "[BRIDGE-HEALTH] Started", "[TELEMETRY] Started")) awaitLine(line, 5)
        // The log lines may appear before the listener is up, so the root call is retried.
        awaitTrue(30, "GET /") { call("/").body() == "soltemex v2.2.5403 API" }
        assertTrue(data(call("/api/v2/system/info"))["uptime"]!!.jsonPrimitive.long > 0)

        // The engine log a problem report reads holds the server's own lines about the session.
        val token = admin()
        val sessionId = data(call("/api/v2/sessions", "POST", token = token))["sessionId"]!!.jsonPrimitive.content
        assertEquals(200, call("/api/v2/sessions/$sessionId", token = token).statusCode())
        val preview = data(call("/api/v2/sessions/$sessionId/report/preview?kind=session", token = token))
        assertTrue(preview["items"]!!.jsonObject["engineLogLines"]!!.jsonPrimitive.int > 0, preview.toString())

        // Shows the server built its schema on the empty database.
        assertTrue(tables().containsAll(listOf("soltemex_meta", "platform_users", "projects", "project_policies",
            "credentials", "sessions", "session_messages", "soltemex_jobs", "soltemex_scheduled_jobs", "hlw_workflows")))
        // The stub lists what it received; a body naming instanceId shows a telemetry heartbeat
        // reached it.
        awaitTrue(20, "telemetry heartbeat") {
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(stub.baseUrl + "/stub/received")).build(),
                HttpResponse.BodyHandlers.ofString()).body().contains("\"instanceId\"")
        }
    }

    @Test
    fun `after a restart jobs left running are interrupted and a due reminder is delivered`() {
        // A first run creates the tables the rows below go into; the server is then stopped so the
        // rows are inserted while nothing runs.
        startServer()
        awaitLine("[REGISTRY] boot jobs started")
        stopServer()
        val now = System.currentTimeMillis()
        // The job claims to have run for 60 s and the reminder fell due 30 s ago, so at the next
        // start one is stale and the other overdue with late_policy DELIVER.
        sql(dbUrl) { c ->
            c.createStatement().execute(
                "INSERT INTO soltemex_jobs (id, user_id, kind, name, command, started_at, status) " +
                    "VALUES ('j-boot1', '7', 'TASK', 'long build', 'make', ${now - 60_000}, 'RUNNING')"
            )
            c.createStatement().execute(
                "INSERT INTO soltemex_scheduled_jobs (id, user_id, kind, text, run_at, timezone, late_policy, status, created_at, lang) " +
                    "VALUES ('r-boot1', '7', 'REMIND', 'water the plants', ${now - 30_000}, 'UTC', 'DELIVER', 'ACTIVE', $now, 'en')"
            )
        }

        startServer()
        // Exactly one job, the inserted one, is expected to be interrupted.
        awaitLine("[JOB] 1 job(s) marked INTERRUPTED on startup")
        fun status(table: String, id: String) = sql(dbUrl) { c ->
            c.prepareStatement("SELECT status FROM $table WHERE id = ?").use { ps ->
                ps.setString(1, id); ps.executeQuery().use { rs -> rs.next(); rs.getString(1) }
            }
        }
        // The status is already set by the time the log line above appears.
        assertEquals("INTERRUPTED", status("soltemex_jobs", "j-boot1"))
        // Delivery is asynchronous, so the status is polled until it reads DONE.
        awaitTrue(30, "reminder delivered") { status("soltemex_scheduled_jobs", "r-boot1") == "DONE" }
        awaitLine("[NOTIFY] REMINDER user=7", 5)
    }

    @Test
    fun `a database setting saved through the API is used from the next start on`() {
        val savedName = dbName + "_saved"
        val savedUrl = rootUrl.substringBeforeLast('/') + "/" + savedName
        // A second empty database on the same server, separate from the one the environment names.
        sql(rootUrl) { it.createStatement().execute("CREATE DATABASE $savedName") }
        try {
            startServer()
            awaitTrue(90, "GET /") { call("/").statusCode() == 200 }
            // Saved with the token of a freshly registered first user, who is its administrator.
            val saved = call("/api/v2/system/db", "PUT", """{"type":"mysql","url":"$savedUrl",
                "user":"${System.getenv("SOLTEMEX_DB_USER")}","password":"${System.getenv("SOLTEMEX_DB_PASSWORD")}"}""", admin())
            assertEquals(200, saved.statusCode(), saved.body())
            // Saving only records the setting; the target stays without tables until a start uses
            // it.
            assertTrue(tables(savedUrl).isEmpty())
            stopServer()

            // The environment still names the first database, so tables appearing in the saved one
            // show that the stored setting is used on start.
            startServer()
            awaitLine("[REGISTRY] boot jobs started")
            assertTrue(tables(savedUrl).containsAll(listOf("platform_users", "sessions", "soltemex_jobs", "hlw_workflows")), tables(savedUrl).toString())
        } finally {
            stopServer()
            // Only this database is dropped here; close drops the first one.
            sql(rootUrl) { it.createStatement().execute("DROP DATABASE IF EXISTS $savedName") }
        }
    }
}
