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
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Command execution in a session's sandbox (RouteGroupP2) and the token file download (RouteGroupN). */
class SandboxExecTest {

    @Test
    fun `a command runs in the owner's sandbox and a stranger is refused`() = testApplication {
        application { module() }
        startApplication()
        val sessionId = ServiceRegistry.sessionManager.createSession("9601").sessionId
        val response = client.post("/api/v2/sessions/$sessionId/exec") {
            bearerAuth(JwtConfig.generateToken("9601", listOf("user")))
            contentType(ContentType.Application.Json)
            setBody("""{"command":"echo $((2+3)); echo oops >&2; exit 3"}""")
        }
        assertEquals(HttpStatusCode.OK, response.status)
        val data = Json.parseToJsonElement(response.bodyAsText()).jsonObject["data"]!!.jsonObject
        assertEquals("5\n", data["stdout"]!!.jsonPrimitive.content)
        assertEquals("oops\n", data["stderr"]!!.jsonPrimitive.content)
        assertEquals(3, data["exitCode"]!!.jsonPrimitive.int)

        val stranger = client.post("/api/v2/sessions/$sessionId/exec") {
            bearerAuth(JwtConfig.generateToken("9602", listOf("user")))
            contentType(ContentType.Application.Json)
            setBody("""{"command":"id"}""")
        }
        assertEquals(HttpStatusCode.Forbidden, stranger.status)
    }

    @Test
    fun `a session file downloads with the owner's token and not with another's`() = testApplication {
        application { module() }
        startApplication()
        val sessionId = ServiceRegistry.sessionManager.createSession("9611").sessionId
        val home = ServiceRegistry.sandboxManager.getOrCreateUserHome("9611", sessionId).path
        val file = home.resolve("sessions").resolve(sessionId).resolve("notes.txt").toFile()
        file.parentFile.mkdirs()
        file.writeText("report body 9611")

        val owner = JwtConfig.generateToken("9611", listOf("user"))
        val ok = client.get("/api/v2/files/download?id=$sessionId&path=notes.txt&token=$owner")
        assertEquals(HttpStatusCode.OK, ok.status)
        assertEquals("report body 9611", ok.bodyAsText())

        val other = JwtConfig.generateToken("9612", listOf("user"))
        assertEquals(HttpStatusCode.Forbidden, client.get("/api/v2/files/download?id=$sessionId&path=notes.txt&token=$other").status)
        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/v2/files/download?id=$sessionId&path=notes.txt").status)
    }
}
