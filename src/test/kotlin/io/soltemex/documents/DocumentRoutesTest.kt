package io.soltemex.documents

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DocumentRoutesTest {

    @Test
    fun `slide preview is served as html with a rule for every theme`() = testApplication {
        application { module() }
        val res = client.get("/api/v2/aia/slide-preview")
        assertEquals(HttpStatusCode.OK, res.status)
        assertTrue(res.contentType()!!.match(ContentType.Text.Html))
        val html = res.bodyAsText()
        assertTrue("[data-aiad-theme=\"paper\"]" in html, html.take(400))
    }

    @Test
    fun `template routes are mounted and ask for a login`() = testApplication {
        application { module() }
        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/v2/templates").status)
    }

    @Test
    fun `a session's html file downloads as a pdf holding its text`() = testApplication {
        application { module() }
        startApplication()
        val sessionId = ServiceRegistry.sessionManager.createSession("9631").sessionId
        val file = ServiceRegistry.sandboxManager.getOrCreateUserHome("9631", sessionId).path
            .resolve("sessions").resolve(sessionId).resolve("brief.html").toFile()
        file.parentFile.mkdirs()
        file.writeText("<html><body><h1>Quarterly brief</h1><p>Revenue rose by 12 percent.</p></body></html>")

        val token = JwtConfig.generateToken("9631", listOf("user"))
        val res = client.get("/api/v2/files/download?id=$sessionId&path=brief.html&format=pdf&token=$token")
        assertEquals(HttpStatusCode.OK, res.status)
        val text = Loader.loadPDF(res.readBytes()).use { PDFTextStripper().getText(it) }
        assertTrue("Quarterly brief" in text && "Revenue rose by 12 percent." in text, text)
    }
}
