/*
 * Exercises a session's sandbox through the exec route, the environment it gives commands, the OCR
 * command on the desktop edition, and file download with the token in the query string. Sessions
 * are created directly through ServiceRegistry after the module has started, each under a numeric
 * user id that the request token's subject must match. The OCR test runs a real Netty server on
 * the port in SOLTEMEX_PORT and needs SOLTEMEX_OCR_MODELS set by the test environment; it turns
 * the desktop flag on, re-initialises Edition, and undoes both in finally.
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
import io.ktor.server.application.Application
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.testing.testApplication
import io.soltemex.server.config.Edition
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Command execution in a session's sandbox (RouteGroupP2), the local OCR command it carries and the
 * token file download (RouteGroupN).
 */
class SandboxExecTest {

    @Test
    fun `a command runs in the owner's sandbox and a stranger is refused`() = testApplication {
        application { module() }
        // Starts the module so ServiceRegistry holds the session manager before it is used
        // directly.
        startApplication()
        val sessionId = ServiceRegistry.sessionManager.createSession("9601").sessionId
        val response = client.post("/api/v2/sessions/$sessionId/exec") {
            bearerAuth(JwtConfig.generateToken("9601", listOf("user")))
            contentType(ContentType.Application.Json)
            // $((2+3)) is not a Kotlin template, since a template needs a name or a brace after $,
            // so the shell evaluates it and prints 5; the command also writes to stderr and exits
            // with 3.
            setBody("""{"command":"echo $((2+3)); echo oops >&2; exit 3"}""")
        }
        // A nonzero exit still answers 200; the exit code is reported inside data.
        assertEquals(HttpStatusCode.OK, response.status)
        val data = Json.parseToJsonElement(response.bodyAsText()).jsonObject["data"]!!.jsonObject
        assertEquals("5\n", data["stdout"]!!.jsonPrimitive.content)
        assertEquals("oops\n", data["stderr"]!!.jsonPrimitive.content)
        // stdout, stderr and exitCode come back separately, each with its trailing newline kept.
        assertEquals(3, data["exitCode"]!!.jsonPrimitive.int)

        // Another user's token is refused even for a harmless command.
        val stranger = client.post("/api/v2/sessions/$sessionId/exec") {
            bearerAuth(JwtConfig.generateToken("9602", listOf("user")))
            contentType(ContentType.Application.Json)
            setBody("""{"command":"id"}""")
        }
        assertEquals(HttpStatusCode.Forbidden, stranger.status)
    }

    @Test
    fun `a command's python user packages are looked up under the sandbox home it runs in`() = testApplication {
        application { module() }
        startApplication()
        val sessionId = ServiceRegistry.sessionManager.createSession("9603").sessionId
        val response = client.post("/api/v2/sessions/$sessionId/exec") {
            bearerAuth(JwtConfig.generateToken("9603", listOf("user")))
            contentType(ContentType.Application.Json)
            // ${'$'} writes a literal $ into the raw string, so the shell and not Kotlin expands
            // HOME and PYTHONPATH, one per output line.
            setBody("""{"command":"echo \"${'$'}HOME\"; echo \"${'$'}PYTHONPATH\""}""")
        }
        // lines() splits the two echoes: the first is the sandbox HOME, the second the PYTHONPATH.
        val (home, pythonPath) = Json.parseToJsonElement(response.bodyAsText()).jsonObject["data"]!!.jsonObject["stdout"]!!.jsonPrimitive.content.lines()
        // PYTHONPATH must point into the user-site folder under that same sandbox HOME.
        assertTrue(pythonPath.startsWith("$home/.local/lib/python"), "HOME=$home PYTHONPATH=$pythonPath")
    }

    @Test
    fun `on the desktop the session's shell reads an image's text with the OCR command`() {
        // The model folder (SOLTEMEX_OCR_MODELS) holds blank placeholders: the tesseract stand-in reads none.
        val models = File(System.getenv("SOLTEMEX_OCR_MODELS")).apply { mkdirs() }
        listOf("det.onnx", "rec.onnx").forEach { File(models, it).writeText("") }
        val image = Files.createTempFile("ocr", ".png").toFile()
        // A 900 by 200 white image with the text in black 64-point bold sans serif, baseline at y
        // 120.
        ImageIO.write(BufferedImage(900, 200, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().run {
                color = Color.WHITE; fillRect(0, 0, 900, 200)
                color = Color.BLACK; font = Font(Font.SANS_SERIF, Font.BOLD, 64); drawString("HELLO OCR 2026", 40, 120); dispose()
            }
        }, "png", image)
        // The port is taken from SOLTEMEX_PORT; toInt throws if it is unset or not a number.
        val port = System.getenv("SOLTEMEX_PORT").toInt()
        val server = embeddedServer(Netty, port = port, host = "127.0.0.1", module = Application::module).start(wait = false)
        ServiceRegistry.metaStore.setDesktopApp(true)
        // Must follow setDesktopApp, since the edition is initialised from the meta store's
        // current flag.
        Edition.initialize(ServiceRegistry.metaStore)
        try {
            val sessionId = ServiceRegistry.sessionManager.createSession("9621").sessionId
            // Runs $SOLTEMEX_OCR on a path in the session's shell and returns the exec result's
            // stdout; the expansion is quoted so the shell keeps it as one word.
            val ocr = { path: String ->
                val request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:$port/api/v2/sessions/$sessionId/exec"))
                    .header("Authorization", "Bearer ${JwtConfig.generateToken("9621", listOf("user"))}")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("""{"command":"\"${'$'}SOLTEMEX_OCR\" $path"}""")).build()
                val body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
                Json.parseToJsonElement(body).jsonObject["data"]!!.jsonObject["stdout"]!!.jsonPrimitive.content
            }
            val read = ocr(image.path)
            // Any line equal to the drawn text after trimming is enough, so extra lines or padding
            // do not fail the check.
            assertTrue(read.lines().any { it.trim() == "HELLO OCR 2026" }, read)
            val missing = ocr("${image.path}.missing")
            // A missing file is reported on stdout as a line starting with ERROR: file not found
            // and the path.
            assertTrue(missing.startsWith("ERROR: file not found: ${image.path}.missing"), missing)
        } finally {
            // Flag and edition are restored before the server stops, so later tests start as the
            // non-desktop edition.
            ServiceRegistry.metaStore.setDesktopApp(false)
            Edition.initialize(ServiceRegistry.metaStore)
            server.stop(100, 1000)
            image.delete()
        }
    }

    @Test
    fun `a session file downloads with the owner's token and not with another's`() = testApplication {
        application { module() }
        startApplication()
        val sessionId = ServiceRegistry.sessionManager.createSession("9611").sessionId
        // The download below resolves path against sessions/<sessionId> under this user home, so
        // notes.txt lands there.
        val home = ServiceRegistry.sandboxManager.getOrCreateUserHome("9611", sessionId).path
        val file = home.resolve("sessions").resolve(sessionId).resolve("notes.txt").toFile()
        file.parentFile.mkdirs()
        file.writeText("report body 9611")

        val owner = JwtConfig.generateToken("9611", listOf("user"))
        // The token travels as a query parameter and id is the session id.
        val ok = client.get("/api/v2/files/download?id=$sessionId&path=notes.txt&token=$owner")
        assertEquals(HttpStatusCode.OK, ok.status)
        assertEquals("report body 9611", ok.bodyAsText())

        val other = JwtConfig.generateToken("9612", listOf("user"))
        // A valid token for another user gets 403, while no token at all gets 401.
        assertEquals(HttpStatusCode.Forbidden, client.get("/api/v2/files/download?id=$sessionId&path=notes.txt&token=$other").status)
        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/v2/files/download?id=$sessionId&path=notes.txt").status)
    }
}
