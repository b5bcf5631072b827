/*
 * Drives the server's own module through Ktor's test host, registering fresh users over HTTP and
 * reading tokens and ids out of the JSON data envelope. Every e-mail and project name carries the
 * run number, so repeated runs against the same persistent store do not collide. Most checks are
 * on status codes. The settings test restores the stored settings in finally.
 */
package io.soltemex.auth

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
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
import kotlinx.serialization.json.long
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Sign-up, login, the two providers and the account routes, through the server's own module on
 * the MariaDB platform store.
 */
class AuthRoutesTest {

    /**
     * Random.nextInt excludes its upper bound, so the number always falls in 100000..999998 and
     * always has six digits, e.g. 123456.
     */
    private val run = Random.nextInt(100_000, 999_999)

    /**
     * Each test builds a new test application running module(), so routes and authentication are
     * the server's own.
     */
    private fun app(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application { module() }
        block()
    }

    /**
     * Unwraps the response envelope. The body must hold an object under "data", otherwise the !!
     * throws and the test fails.
     */
    private fun data(body: String): JsonObject =
        Json.parseToJsonElement(body).jsonObject["data"]!!.jsonObject

    /**
     * A bearer header is added only when a token is given, so one helper serves both anonymous and
     * signed-in posts.
     */
    private suspend fun ApplicationTestBuilder.postJson(path: String, json: String, token: String? = null): HttpResponse =
        client.post(path) {
            contentType(ContentType.Application.Json)
            setBody(json)
            if (token != null) bearerAuth(token)
        }

    /** Registers a user of this run and returns its access token. */
    private suspend fun ApplicationTestBuilder.register(name: String, password: String = "pw-$run"): String {
        // The e-mail puts the run number after the name. Registration must answer 201, and its
        // data must carry accessToken.
        val response = postJson("/api/v2/auth/register",
            """{"email":"$name-$run@test.example","password":"$password","displayName":"$name"}""")
        assertEquals(HttpStatusCode.Created, response.status)
        return data(response.bodyAsText())["accessToken"]!!.jsonPrimitive.content
    }

    @Test
    fun `register, log in and call a protected route with and without the token`() = app {
        register("ann")
        // Logging in proves the stored password works; the token used below comes from the login,
        // not from the registration.
        val login = postJson("/api/v2/auth/login", """{"email":"ann-$run@test.example","password":"pw-$run"}""")
        assertEquals(HttpStatusCode.OK, login.status)
        val token = data(login.bodyAsText())["accessToken"]!!.jsonPrimitive.content

        val me = client.get("/api/v2/platform/me") { bearerAuth(token) }
        assertEquals(HttpStatusCode.OK, me.status)
        assertEquals("ann-$run@test.example", data(me.bodyAsText())["email"]!!.jsonPrimitive.content)

        // With no token at all, the same route answers 401.
        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/v2/platform/me").status)
    }

    @Test
    fun `a wrong password or unknown e-mail is refused`() = app {
        register("bob")
        // A known e-mail with a wrong password gives 401 with INVALID_CREDENTIALS in the body, and
        // an unknown e-mail also gives 401.
        val wrong = postJson("/api/v2/auth/login", """{"email":"bob-$run@test.example","password":"nope"}""")
        assertEquals(HttpStatusCode.Unauthorized, wrong.status)
        assertTrue("INVALID_CREDENTIALS" in wrong.bodyAsText())
        val unknown = postJson("/api/v2/auth/login", """{"email":"nobody-$run@test.example","password":"pw-$run"}""")
        assertEquals(HttpStatusCode.Unauthorized, unknown.status)
        // The same e-mail can't be registered twice.
        val again = postJson("/api/v2/auth/register", """{"email":"bob-$run@test.example","password":"x","displayName":"Bob"}""")
        assertEquals(HttpStatusCode.Conflict, again.status)
    }

    @Test
    fun `an API key made through the account routes authenticates until it is revoked`() = app {
        val token = register("cid")
        // The test expects a newly registered user to already see a project; first() throws if the
        // list is empty.
        val projects = client.get("/api/v2/platform/projects") { bearerAuth(token) }
        val projectId = Json.parseToJsonElement(projects.bodyAsText()).jsonObject["data"]!!.jsonArray
            .first().jsonObject["projectId"]!!.jsonPrimitive.long

        val created = postJson("/api/v2/platform/projects/$projectId/api-keys", """{"label":"ci"}""", token)
        assertEquals(HttpStatusCode.Created, created.status)
        val key = data(created.bodyAsText())
        val rawKey = key["apiKey"]!!.jsonPrimitive.content

        // The X-API-Key header alone, with no bearer token, must resolve to the key creator's
        // account.
        val me = client.get("/api/v2/auth/me") { header("X-API-Key", rawKey) }
        assertEquals(HttpStatusCode.OK, me.status)
        assertEquals("cid-$run@test.example", data(me.bodyAsText())["email"]!!.jsonPrimitive.content)

        // Once the delete by keyId answers 200, the same raw key must get 401 on the very next
        // request.
        val revoke = client.delete("/api/v2/platform/projects/$projectId/api-keys/${key["keyId"]!!.jsonPrimitive.long}") { bearerAuth(token) }
        assertEquals(HttpStatusCode.OK, revoke.status)
        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/v2/auth/me") { header("X-API-Key", rawKey) }.status)
    }

    @Test
    fun `a token not signed with the installation's secret, or expired, is refused`() = app {
        // This token claims user 1 with the admin role but is signed with an HMAC secret of its
        // own; the server must answer 401.
        val forged = JWT.create().withIssuer("soltemex").withAudience("soltemex-api").withClaim("userId", "1")
            .withClaim("roles", listOf("user", "admin")).sign(Algorithm.HMAC256("not-the-secret"))
        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/v2/platform/me") { bearerAuth(forged) }.status)
        // A lifetime of -60 seconds yields a token properly made by JwtConfig that was already
        // expired when issued, so the expiry is what must refuse it.
        val expired = io.soltemex.server.config.JwtConfig.generateToken("1", listOf("user"), expiresInSeconds = -60)
        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/v2/platform/me") { bearerAuth(expired) }.status)
    }

    @Test
    fun `another user's project, its keys and the user list stay closed`() = app {
        val owner = register("dee")
        val other = register("eve")
        val created = postJson("/api/v2/platform/projects", """{"name":"p-$run"}""", owner)
        assertEquals(HttpStatusCode.Created, created.status)
        val projectId = data(created.bodyAsText())["projectId"]!!.jsonPrimitive.long

        // To a non-member, the project answers 404 rather than 403, both for reading it and for
        // creating a key in it.
        assertEquals(HttpStatusCode.NotFound, client.get("/api/v2/platform/projects/$projectId") { bearerAuth(other) }.status)
        assertEquals(HttpStatusCode.NotFound, postJson("/api/v2/platform/projects/$projectId/api-keys", "{}", other).status)

        // Added as a viewer, the other user sees the project but may not make keys in it.
        val added = postJson("/api/v2/platform/projects/$projectId/members", """{"email":"eve-$run@test.example","role":"VIEWER"}""", owner)
        assertEquals(HttpStatusCode.Created, added.status)
        // As a viewer, the user can read the project (200), but key creation now gives 403 instead
        // of 404.
        assertEquals(HttpStatusCode.OK, client.get("/api/v2/platform/projects/$projectId") { bearerAuth(other) }.status)
        assertEquals(HttpStatusCode.Forbidden, postJson("/api/v2/platform/projects/$projectId/api-keys", "{}", other).status)

        assertEquals(HttpStatusCode.Forbidden, client.get("/api/v2/platform/users") { bearerAuth(other) }.status)
    }

    @Test
    fun `the system settings an administrator saves decide who may create projects`() = app {
        val member = register("gus")
        // The admin flag is set directly in the store. The login afterwards yields a token issued
        // after that change, and it is this token that is used for the admin's saves.
        val adminId = data(postJson("/api/v2/auth/register",
            """{"email":"fay-$run@test.example","password":"pw-$run","displayName":"fay"}""").bodyAsText())["userId"]!!.jsonPrimitive.long
        val store = ServiceRegistry.platformStore!!
        store.updateUser(adminId, isAdmin = true)
        val admin = data(postJson("/api/v2/auth/login", """{"email":"fay-$run@test.example","password":"pw-$run"}""").bodyAsText())["accessToken"]!!.jsonPrimitive.content
        // The settings in force before the test are kept so that finally can put them back
        // whatever the assertions do.
        val before = store.getSystemSettings()
        suspend fun save(mode: String, token: String) = client.put("/api/v2/system/settings") {
            contentType(ContentType.Application.Json); setBody("""{"projectCreationMode":"$mode"}"""); bearerAuth(token)
        }
        try {
            // A plain member may not change the settings: the settings group's AccessGate check
            // answers 403.
            assertEquals(HttpStatusCode.Forbidden, save("ALL", member).status)
            assertTrue("ADMIN_ONLY" in save("ADMIN_ONLY", admin).bodyAsText())
            // Under ADMIN_ONLY, the member's project creation gets 403; once the admin saves ALL,
            // the same call succeeds with 201.
            assertEquals(HttpStatusCode.Forbidden, postJson("/api/v2/platform/projects", """{"name":"q-$run"}""", member).status)
            save("ALL", admin)
            assertEquals(HttpStatusCode.Created, postJson("/api/v2/platform/projects", """{"name":"s-$run"}""", member).status)
        } finally {
            // Restoring the earlier settings keeps this test from changing who may create projects
            // in later tests on the same store.
            store.upsertSystemSettings(before)
        }
    }
}
