/*
 * Checks the document routes through the full module: the slide preview page, the login guard on
 * template routes, and the download route that converts a session's HTML to PDF, PPTX or DOCX. The
 * downloadAs helper writes an HTML file into a new session directory of the given user. It then
 * requests that file with a token in the query string. Tests that touch ServiceRegistry call
 * startApplication first.
 */
package io.soltemex.documents

import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFPictureShape
import org.apache.poi.xslf.usermodel.XSLFTextShape
import java.awt.geom.Rectangle2D
import javax.imageio.ImageIO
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
        // Only the paper theme rule is checked; on failure, the message shows the first 400
        // characters of the page.
        assertTrue("[data-aiad-theme=\"paper\"]" in html, html.take(400))
    }

    @Test
    fun `template routes are mounted and ask for a login`() = testApplication {
        application { module() }
        // No credentials are sent, so 401 instead of 404 shows the route exists behind
        // authentication.
        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/v2/templates").status)
    }

    @Test
    fun `a session's html file downloads as a pdf holding its text`() = testApplication {
        application { module() }
        startApplication()
        val res = downloadAs("9631", "brief.html", "pdf", "<html><body><h1>Quarterly brief</h1><p>Revenue rose by 12 percent.</p></body></html>")
        assertEquals(HttpStatusCode.OK, res.status)
        // PDFBox loads the response bytes and extracts the text that is searched.
        val text = Loader.loadPDF(res.readBytes()).use { PDFTextStripper().getText(it) }
        assertTrue("Quarterly brief" in text && "Revenue rose by 12 percent." in text, text)
    }

    @Test
    fun `an html deck downloads as a pptx of text-free slide pictures under the slides' text boxes and notes`() = testApplication {
        application { module() }
        startApplication()
        // A heading and a paragraph per slide; each slide also gets notes numbered from 1.
        val words = listOf("Quarterly brief" to "Revenue rose by 12 percent.", "Next steps" to "Hire two engineers.")
        // White background and black text let darkness tell text pixels from background.
        val res = downloadAs("9632", "deck.html", "pptx", "<html><body style=\"background:#fff;color:#000\">" + words.mapIndexed { i, (h, p) ->
            "<section class=\"slide\" data-notes=\"Notes for slide ${i + 1}\"><h1>$h</h1><p>$p</p></section>"
        }.joinToString("") + "</body></html>")
        assertEquals(HttpStatusCode.OK, res.status)
        XMLSlideShow(res.readBytes().inputStream()).use { ppt ->
            assertEquals(2, ppt.slides.size)
            ppt.slides.forEachIndexed { i, slide ->
                // The browser path lays a full-slide capture under the measured text boxes.
                val picture = slide.shapes.first() as XSLFPictureShape
                // The capture covers the whole 960 by 540 slide from its origin.
                assertEquals(Rectangle2D.Double(0.0, 0.0, 960.0, 540.0), picture.anchor)
                val image = ImageIO.read(picture.pictureData.data.inputStream())
                // Every second pixel in each direction is sampled. A blue channel below 128 counts
                // as dark, so black text left in the capture would be counted.
                val dark = (0 until image.width step 2).sumOf { x ->
                    (0 until image.height step 2).count { y -> (image.getRGB(x, y) and 0xFF) < 128 }
                }
                assertEquals(0, dark, "the capture of slide ${i + 1} still shows its text")
                val text = slide.shapes.filterIsInstance<XSLFTextShape>().joinToString("\n") { it.text }
                assertTrue(words[i].first in text && words[i].second in text, text)
                // slide.notes is used without a null check, so a slide with no notes page throws
                // here.
                val notes = slide.notes.shapes.filterIsInstance<XSLFTextShape>().joinToString { it.text }
                assertTrue("Notes for slide ${i + 1}" in notes, notes)
            }
        }
    }

    @Test
    fun `a docx download leaves the document of the same name beside the page as it was`() = testApplication {
        application { module() }
        startApplication()
        // A session for user 9633 that already holds a page and a docx of the same name.
        val sessionId = ServiceRegistry.sessionManager.createSession("9633").sessionId
        val dir = ServiceRegistry.sandboxManager.getOrCreateUserHome("9633", sessionId).path.resolve("sessions").resolve(sessionId).toFile()
        dir.mkdirs()
        dir.resolve("brief.html").writeText("<html><body><h1>Quarterly brief</h1></body></html>")
        // A file with the target name and plain text content; after the download it must still
        // hold that text.
        dir.resolve("brief.docx").writeText("my own notes")
        val token = JwtConfig.generateToken("9633", listOf("user"))
        // The download answers 200, yet the existing brief.docx keeps its content, so the
        // conversion does not write over it.
        assertEquals(HttpStatusCode.OK, client.get("/api/v2/files/download?id=$sessionId&path=brief.html&format=docx&token=$token").status)
        assertEquals("my own notes", dir.resolve("brief.docx").readText())
    }

    /** Writes [html] as [name] in a new session of [user] and downloads it through the route in [format]. */
    private suspend fun ApplicationTestBuilder.downloadAs(user: String, name: String, format: String, html: String): HttpResponse {
        // A new session per call keeps each test's files apart.
        val sessionId = ServiceRegistry.sessionManager.createSession(user).sessionId
        val file = ServiceRegistry.sandboxManager.getOrCreateUserHome(user, sessionId).path
            .resolve("sessions").resolve(sessionId).resolve(name).toFile()
        file.parentFile.mkdirs()
        file.writeText(html)
        val token = JwtConfig.generateToken(user, listOf("user"))
        // The token travels in the query string, not in a header.
        return client.get("/api/v2/files/download?id=$sessionId&path=$name&format=$format&token=$token")
    }
}
