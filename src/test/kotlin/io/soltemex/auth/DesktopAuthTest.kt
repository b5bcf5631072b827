package io.soltemex.auth

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import io.soltemex.server.config.Edition
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The desktop sign-in hand-off (DesktopAuthRoutesKt2), registered only in desktop mode. */
class DesktopAuthTest {

    @Test
    fun `the browser's code is handed to the app once, in desktop mode only`() {
        val code = "code_abcdefghijklmnopqrstuv"
        val state = "state-0123456789abcd"
        testApplication {
            application { module() }
            assertEquals(HttpStatusCode.NotFound, client.get("/desktop-auth?code=$code&state=$state").status)
        }
        ServiceRegistry.metaStore.setDesktopApp(true)
        try {
            testApplication {
                application { module() }
                assertEquals(HttpStatusCode.BadRequest, client.get("/desktop-auth?code=short&state=$state").status)
                assertEquals(HttpStatusCode.OK, client.get("/desktop-auth?code=$code&state=$state").status)
                assertTrue("\"pending\":false" in client.get("/api/v2/desktop-auth/pending?state=state-other-0123456").bodyAsText())
                val first = client.get("/api/v2/desktop-auth/pending?state=$state").bodyAsText()
                assertTrue("\"code\":\"$code\"" in first, first)
                assertTrue("\"pending\":false" in client.get("/api/v2/desktop-auth/pending?state=$state").bodyAsText())
            }
        } finally {
            ServiceRegistry.metaStore.setDesktopApp(false)
            Edition.initialize(ServiceRegistry.metaStore)
        }
    }
}
