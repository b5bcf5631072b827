/*
 * Boots the server module in Ktor's in-process test host and checks that a plain GET of the root
 * path answers 200 with the version text.
 */
package io.soltemex.server

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals

class ApplicationTest {

    @Test
    fun `root answers the version text when there is no dist folder`() = testApplication {
        application { module() }
        val response = client.get("/")
        assertEquals(HttpStatusCode.OK, response.status)
        assertEquals("soltemex v2.2.5403 API", response.bodyAsText())
    }
}
