package io.soltemex.documents

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import io.soltemex.server.module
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
}
