/*
 * Checks a session's problem reports against a Python account stub started by StubServer, with
 * SOLTEMEX_ACCOUNT_URL pointing the server at the stub's /api path. The first test creates a
 * session with two messages, plants an engine log under a temporary user.home, previews the report
 * as its owner, and sees a stranger refused. It then fetches an access token from the stub, sends
 * a report with it, and reads the stub's list of received reports to find the returned id. The
 * second test calls ProblemReportBuilder.sliceLog directly to show that log lines take their day
 * from the file name.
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
import io.ktor.server.testing.testApplication
import io.soltemex.plugins.StubServer
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.report.ProblemReportBuilder
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Problem reports of a session (ProblemReportRoutes): preview, and sending to the account stand-in (stubs/account). */
class ProblemReportTest {

    /**
     * Started when the test class is constructed; close() stops it after each test.
     */
    private val stub = StubServer("stubs/account/account_stub.py")

    /**
     * Set in the constructor so it is already in place when module() reads its configuration
     * inside the test.
     */
    init { System.setProperty("SOLTEMEX_ACCOUNT_URL", stub.baseUrl + "/api") }

    @AfterTest
    fun close() {
        System.clearProperty("SOLTEMEX_ACCOUNT_URL")
        stub.close()
    }

    /**
     * Posts straight to the stub, bypassing the server, with no body and a bearer header, and
     * returns the response text unparsed.
     */
    private fun stubPost(path: String, bearer: String): String = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(stub.baseUrl + path)).header("Authorization", "Bearer $bearer")
            .POST(HttpRequest.BodyPublishers.noBody()).build(),
        HttpResponse.BodyHandlers.ofString()
    ).body()

    @Test
    fun `a session's report is previewed by its owner only and sent to the account server`() = testApplication {
        application { module() }
        // Forces the module to start now, so ServiceRegistry holds its services before the session
        // is created directly through it.
        startApplication()
        // The session belongs to user 9501; only a token with that subject may preview or send its
        // report.
        val session = ServiceRegistry.sessionManager.createSession("9501")
        session.addUserMessage("why did it fail?")
        // With the user message above this gives the messageCount of 2 checked below.
        session.addGovernorMessage("the file was missing")
        val owner = JwtConfig.generateToken("9501", listOf("user"))

        // The engine log of the session: its own tagged line is taken, another session's is not.
        val home = Files.createTempDirectory("soltemex-report-home").toFile()
        // The log folder is looked up under user.home, so it is built inside the temporary home.
        val logs = File(home, ".soltemex/data/logs").apply { mkdirs() }
        // The first line carries this session's tag, the first 8 characters of its id; the second
        // carries another session's tag, so engineLogLines must be 1.
        File(logs, "soltemex-server-20261214.log").writeText(
            "10:00:00.000 [CHAT] session=${session.sessionId.take(8)} answered\n10:00:01.000 [CHAT] session=0badf00d other\n"
        )
        val realHome = System.getProperty("user.home")
        // user.home is JVM-wide, so it is swapped only around the preview request and restored in
        // finally even if the request throws.
        System.setProperty("user.home", home.path)
        val preview = try {
            client.get("/api/v2/sessions/${session.sessionId}/report/preview?kind=session") { bearerAuth(owner) }
        } finally {
            System.setProperty("user.home", realHome)
            home.deleteRecursively()
        }
        assertEquals(HttpStatusCode.OK, preview.status)
        // The preview's counts sit under data.items.
        val items = Json.parseToJsonElement(preview.bodyAsText()).jsonObject["data"]!!.jsonObject["items"]!!.jsonObject
        assertEquals(2, items["messageCount"]!!.jsonPrimitive.int)
        assertEquals(1, items["engineLogLines"]!!.jsonPrimitive.int)

        // A valid token for another user, 9502, gets 403 rather than an empty preview.
        val stranger = JwtConfig.generateToken("9502", listOf("user"))
        assertEquals(HttpStatusCode.Forbidden,
            client.get("/api/v2/sessions/${session.sessionId}/report/preview") { bearerAuth(stranger) }.status)

        // The stub trades the sign-in bearer for an accessToken, which the report carries as its
        // cloudToken.
        val access = Json.parseToJsonElement(stubPost("/api/auth/engine-token", "sign-in-9501"))
            .jsonObject["accessToken"]!!.jsonPrimitive.content
        val sent = client.post("/api/v2/sessions/${session.sessionId}/report") {
            bearerAuth(owner)
            contentType(ContentType.Application.Json)
            // This sends kind turn, while the preview above asked for kind session.
            setBody("""{"kind":"turn","note":"please look","cloudToken":"$access"}""")
        }
        assertEquals(HttpStatusCode.OK, sent.status, sent.bodyAsText())
        // The stub's /stub/received lists every report it has taken in; the one just sent must
        // appear by the reportId the server returned.
        val received = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(stub.baseUrl + "/stub/received")).build(), HttpResponse.BodyHandlers.ofString()
        ).body()
        val reportId = Json.parseToJsonElement(sent.bodyAsText()).jsonObject["data"]!!.jsonObject["reportId"]!!.jsonPrimitive.content
        assertTrue(Json.parseToJsonElement(received).jsonObject["reports"]!!.jsonArray.any { it.jsonObject["id"]!!.jsonPrimitive.content == reportId })
    }

    @Test
    fun `morning log lines keep the day of their log file`() {
        // The file name carries the day; the lines themselves carry only a time of day.
        val logs = Files.createTempDirectory("soltemex-report-logs").toFile()
        File(logs, "soltemex-server-20261214.log").writeText("08:00:00.000 [CHAT] first\n08:00:01.000 [CHAT] second\n")
        // Start of the window: 07:59 UTC on the day in the file name; the window below spans
        // 120,000 ms, up to 08:01.
        val from = LocalDateTime.of(2026, 12, 14, 7, 59).toInstant(ZoneOffset.UTC).toEpochMilli()
        val slice = try {
            // Both lines, at 08:00:00 and 08:00:01 on that day, fall inside 07:59 to 08:01 only if
            // their day comes from the file name; the UTC zone keeps the file's times equal to the
            // window's.
            ProblemReportBuilder.sliceLog(logs, "0123456789", listOf(from..from + 120_000), false, ZoneOffset.UTC)
        } finally {
            logs.deleteRecursively()
        }
        // Lines come back whole, timestamp and tag included, in file order.
        assertEquals(listOf("08:00:00.000 [CHAT] first", "08:00:01.000 [CHAT] second"), slice.lines)
    }
}
