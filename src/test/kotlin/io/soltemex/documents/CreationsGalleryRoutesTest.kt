/*
 * Tests the creations and gallery routes through the server's module against files written
 * straight into a session's sandbox folder. The creations list should pick out one finished HTML
 * document, read its title and list its same-named siblings as formats, while leaving out drafts
 * and other files. The gallery should publish a session file, list it, serve it and delete it. It
 * should also refuse a file name that leaves the session folder, and let only the publisher
 * delete.
 */
package io.soltemex.documents

import com.auth0.jwt.JWT
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Creations (/creations/mine, sample convert) and the gallery, through the server's module. */
class CreationsGalleryRoutesTest {

    /**
     * A six-digit tag that keeps the registered emails and the published title apart from those of
     * other instances.
     */
    private val run = Random.nextInt(100_000, 999_999)

    /** Registers a user, opens a session for it; returns token and the session's directory. */
    private suspend fun ApplicationTestBuilder.userWithSession(name: String): Triple<String, String, File> {
        val res = client.post("/api/v2/auth/register") {
            contentType(ContentType.Application.Json)
            setBody("""{"email":"$name-$run@test.example","password":"pw-$run","displayName":"$name"}""")
        }
        // Registration has to answer 201 for the token read below to exist.
        assertEquals(HttpStatusCode.Created, res.status)
        val token = Json.parseToJsonElement(res.bodyAsText()).jsonObject["data"]!!.jsonObject["accessToken"]!!.jsonPrimitive.content
        val userId = JWT.decode(token).getClaim("userId").asString()
        // The session is made through the session manager instead of the sessions route. Its
        // folder is `home/<userId>/sessions/<sessionId>` under the sandbox root, created here so
        // the tests can write files where the routes read them.
        val sessionId = ServiceRegistry.sessionManager.createSession(userId).sessionId
        val dir = ServiceRegistry.sandboxManager.sandboxRoot.resolve("home").resolve(userId)
            .resolve("sessions").resolve(sessionId).toFile().apply { mkdirs() }
        return Triple(token, sessionId, dir)
    }

    /**
     * Returns the bare element, since the creations list and gallery list are arrays while publish
     * answers with an object.
     */
    private fun data(body: String) = Json.parseToJsonElement(body).jsonObject["data"]!!

    @Test
    fun `my creations bundle a document with its html and skip drafts`() = testApplication {
        application { module() }
        val (token, sessionId, dir) = userWithSession("cre")
        // Four files in `outputs`: a themed HTML report, a same-named docx, a `raw_`-prefixed HTML
        // and a text file; the test expects only the report to be listed.
        val out = File(dir, "outputs").apply { mkdirs() }
        File(out, "q3_report.html").writeText("<html data-aiad-theme=\"paper\"><title>Q3 Report</title><body>x</body></html>")
        File(out, "q3_report.docx").writeBytes(byteArrayOf(1))
        File(out, "raw_q3.html").writeText("<html>draft</html>")
        File(out, "notes.txt").writeText("not a creation")

        val res = client.get("/api/v2/creations/mine") { bearerAuth(token) }
        assertEquals(HttpStatusCode.OK, res.status)
        val items = data(res.bodyAsText()).jsonArray.map { it.jsonObject }
        assertEquals(1, items.size, items.toString())
        val item = items[0]
        assertEquals("report", item["kind"]!!.jsonPrimitive.content)
        assertEquals("Q3 Report", item["title"]!!.jsonPrimitive.content)
        // The path is relative to the user's home folder and starts at `sessions/`.
        assertEquals("sessions/$sessionId/outputs/q3_report.html", item["path"]!!.jsonPrimitive.content)
        // The docx sibling with the same stem shows up as the only extra format; the HTML itself
        // is not listed among the formats.
        assertEquals(listOf("docx"), item["formats"]!!.jsonArray.map { it.jsonPrimitive.content })

        // only the sample origin may be converted
        val convert = client.get("/api/v2/creations/sample/convert?url=http://127.0.0.1:9/x.html&format=docx") { bearerAuth(token) }
        assertEquals(HttpStatusCode.BadRequest, convert.status)
    }

    @Test
    fun `a session html published to the gallery is listed, served and removed`() = testApplication {
        application { module() }
        val (token, sessionId, dir) = userWithSession("gal")
        // The file sits directly in the session folder, not in `outputs`; publish names it only by
        // session id and file name.
        File(dir, "deck.html").writeText("<html><body><section class=\"slide\">Gallery $run</section></body></html>")

        val published = client.post("/api/v2/gallery/publish") {
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody("""{"title":"Deck $run","sessionId":"$sessionId","fileName":"deck.html"}""")
        }
        assertEquals(HttpStatusCode.Created, published.status)
        val id = (data(published.bodyAsText()) as JsonObject)["id"]!!.jsonPrimitive.content

        // The list and the HTML are read without a bearer token.
        val list = data(client.get("/api/v2/gallery?limit=100").bodyAsText()).jsonArray
        assertTrue(list.any { it.jsonObject["id"]!!.jsonPrimitive.content == id })
        assertTrue("Gallery $run" in client.get("/api/v2/gallery/$id/html").bodyAsText())

        // a file outside the caller's session is not published
        val escape = client.post("/api/v2/gallery/publish") {
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            // A file name that climbs out of the session folder is answered with 404, so no entry
            // is made for it.
            setBody("""{"title":"x","sessionId":"$sessionId","fileName":"../../../../gallery/gallery-index.json"}""")
        }
        assertEquals(HttpStatusCode.NotFound, escape.status)

        // another user can't remove it; its publisher can
        val (other, _, _) = userWithSession("oth")
        assertEquals(HttpStatusCode.Forbidden, client.delete("/api/v2/gallery/$id") { bearerAuth(other) }.status)
        // The refused delete left the entry in place.
        assertEquals(HttpStatusCode.OK, client.get("/api/v2/gallery/$id").status)
        assertEquals(HttpStatusCode.OK, client.delete("/api/v2/gallery/$id") { bearerAuth(token) }.status)
        // After the publisher's delete the entry is gone.
        assertEquals(HttpStatusCode.NotFound, client.get("/api/v2/gallery/$id").status)
    }
}
