/*
 * Exercises the MCP server routes under /api/v2, with tokens from JwtConfig. The servers are the
 * server-everything package run by node over stdio, over streamable HTTP and from an uploaded mcpb
 * bundle, plus an embedded Netty server that answers every call with 401. Each test instance picks
 * a random user id; its .admin form adds the admin role, so ownership and permission checks have
 * distinct callers. Each test registers its servers through send, acts on them and deletes them.
 * The restart test runs mcpApp twice to see the list persist. Tests that need the script fail
 * early with the npm install command when it is absent.
 */
package io.soltemex.mcp

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.application.call
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.execution.LlmStub
import io.soltemex.execution.impl.OpenAIProvider
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The MCP server routes against a real stdio MCP server from npm (server-everything), installed by
 * `npm install --prefix target/mcp-servers @modelcontextprotocol/server-everything@2026.8.31`.
 */
class McpServerRoutesTest {

    /**
     * Resolved against the working directory and made absolute, because the path is sent to node
     * as an argument.
     */
    private val serverScript: File =
        File("target/mcp-servers/node_modules/@modelcontextprotocol/server-everything/dist/index.js").absoluteFile

    /** A user of its own per test run, so each test sees only the servers it added. */
    private val user = Random.nextInt(100_000, 999_999).toString()

    /** An administrator: on a server install only they start local (stdio) servers. */
    private val admin = "$user.admin"

    /** The MCP routes as the start module mounts them under `/api/v2`, behind its JWT check. */
    private fun mcpApp(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        // The module is started before block runs, so its start-up work is done before the first
        // request.
        application { module() }
        startApplication()
        block()
    }

    /** A signed access token for `userId[.role,...]`. */
    private fun jwt(user: String) = JwtConfig.generateToken(user.substringBefore('.'),
        listOf("user") + user.substringAfter('.', "").split(',').filter { it.isNotEmpty() })

    /**
     * Any method other than GET, DELETE or PUT is sent as a POST. A missing body becomes an empty
     * JSON object. Callers pass a user only when they need to act as the admin or as someone else.
     */
    private suspend fun ApplicationTestBuilder.send(method: String, path: String, body: String? = null, user: String = this@McpServerRoutesTest.user): HttpResponse {
        val url = "/api/v2/mcp/servers$path"
        val token = jwt(user)
        return when (method) {
            "GET" -> client.get(url) { bearerAuth(token) }
            "DELETE" -> client.delete(url) { bearerAuth(token) }
            "PUT" -> client.put(url) { bearerAuth(token); contentType(ContentType.Application.Json); setBody(body ?: "{}") }
            else -> client.post(url) { bearerAuth(token); contentType(ContentType.Application.Json); setBody(body ?: "{}") }
        }
    }

    /**
     * Returns the data object of the response envelope; the test fails when data is absent.
     */
    private suspend fun HttpResponse.data(): JsonObject =
        Json.parseToJsonElement(bodyAsText()).jsonObject["data"]!!.jsonObject

    /**
     * Builds a registration body that runs node on the script in stdio mode. The name and path are
     * inserted as they stand, with no JSON escaping.
     */
    private fun stdioServer(name: String, test: Boolean, scope: String = "SYSTEM"): String {
        check(serverScript.isFile) { "MCP test server missing: run npm install --prefix target/mcp-servers @modelcontextprotocol/server-everything@2026.8.31" }
        return """{"name":"$name","scope":"$scope","transport":"STDIO","command":"node","args":["${serverScript.path}","stdio"],"test":$test}"""
    }

    @Test
    fun `the start module mounts the MCP routes behind auth-jwt`() = testApplication {
        application { module() }
        // No token, so the JWT check answers 401 before any MCP route runs.
        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/v2/mcp/servers").status)
    }

    @Test
    fun `a stdio server is registered, lists its tools and runs one`() = mcpApp {
        val created = send("POST", "", stdioServer("everything", test = true), admin)
        assertEquals(HttpStatusCode.Created, created.status)
        val serverId = created.data()["server"]!!.jsonObject["serverId"]!!.jsonPrimitive.content

        // The test route replies with a status and the server's tool list, read here by name.
        val tested = send("POST", "/$serverId/test", user = admin).data()
        assertEquals("OK", tested["status"]!!.jsonPrimitive.content)
        val tools = tested["tools"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content }
        assertTrue("echo" in tools, "tools: $tools")

        val message = "hello ${Random.nextInt()}"
        // Called by the plain user on a SYSTEM server the admin added, and expected to succeed.
        val called = send("POST", "/$serverId/call", """{"tool":"echo","arguments":{"message":"$message"}}""")
        assertEquals(HttpStatusCode.OK, called.status)
        // The echo tool answers with "Echo: " followed by the message.
        assertEquals("Echo: $message", called.data()["text"]!!.jsonPrimitive.content)
        send("DELETE", "/$serverId", user = admin)
    }

    @Test
    fun `a chat turn calls a tool of the user's MCP server`() = mcpApp {
        val name = "echo-$user"
        // The server is named after the run, so the tool's prefixed name below is unique.
        val serverId = send("POST", "", stdioServer(name, test = true), admin).data()["server"]!!.jsonObject["serverId"]!!.jsonPrimitive.content
        LlmStub().use { stub ->
            val governor = ServiceRegistry.governor()
            val session = governor.startSession()
            // An OpenAI-style provider pointed at the stub's /v1 path, using the key "k".
            val provider = OpenAIProvider.fromEnv("gpt-4o", apiKey = "k", baseUrl = "${stub.baseUrl}/v1")
            // The message spells the tool as mcp_<server name>__echo with its argument. The test
            // relies on the turn turning it into a call to the echo tool.
            val answer = governor.chat(session.sessionId, "mcp_${name}__echo 'hi $user'", userId = user, provider = provider).message
            assertTrue("Echo: hi $user" in answer, answer)
        }
        send("DELETE", "/$serverId", user = admin)
    }

    @Test
    fun `a disabled server refuses calls`() = mcpApp {
        // dropLast(1) removes the closing brace of the stdio body so that "enabled": false can be
        // appended inside the object.
        val serverId = send("POST", "", stdioServer("off", test = false).dropLast(1) + ""","enabled":false}""", admin)
            .data()["server"]!!.jsonObject["serverId"]!!.jsonPrimitive.content
        val called = send("POST", "/$serverId/call", """{"tool":"echo","arguments":{"message":"x"}}""")
        // A call on the disabled server answers 502, and its body says the server is disabled.
        assertEquals(HttpStatusCode.BadGateway, called.status)
        assertTrue("is disabled" in called.bodyAsText(), called.bodyAsText())
        send("DELETE", "/$serverId", user = admin)
    }

    @Test
    fun `a server with a bad command fails its test with the start error`() = mcpApp {
        // A command that doesn't exist and no args, so starting the server fails.
        val body = """{"name":"broken","scope":"SYSTEM","transport":"STDIO","command":"soltemex-no-such-mcp-server","test":false}"""
        val serverId = send("POST", "", body, admin).data()["server"]!!.jsonObject["serverId"]!!.jsonPrimitive.content

        val tested = send("POST", "/$serverId/test", user = admin).data()
        assertEquals("ERROR", tested["status"]!!.jsonPrimitive.content)
        // The error starts with the failed command in quotes.
        assertTrue(tested["error"]!!.jsonPrimitive.content.startsWith("failed to start 'soltemex-no-such-mcp-server'"), tested.toString())
        // The failed test is stored on the server record as lastStatus.
        assertEquals("ERROR", send("GET", "/$serverId").data()["lastStatus"]!!.jsonPrimitive.content)
        send("DELETE", "/$serverId", user = admin)
    }

    @Test
    fun `a user's local server is not started on a server install`() = mcpApp {
        // The plain user's USER-scoped stdio server is still created, but its status is ERROR, and
        // the returned record is deleted afterwards.
        val tested = send("POST", "", stdioServer("local", test = true, scope = "USER")).data()
        assertEquals("ERROR", tested["status"]!!.jsonPrimitive.content)
        assertTrue("can only be added by an administrator" in tested["error"]!!.jsonPrimitive.content, tested.toString())
        send("DELETE", "/${tested["server"]!!.jsonObject["serverId"]!!.jsonPrimitive.content}")
    }

    @Test
    fun `the server list survives a restart`() {
        // Holds the id across the two separate applications.
        var serverId = ""
        mcpApp { serverId = send("POST", "", stdioServer("kept", test = false, scope = "USER")).data()["server"]!!.jsonObject["serverId"]!!.jsonPrimitive.content }
        mcpApp {
            val listed = Json.parseToJsonElement(send("GET", "").bodyAsText()).jsonObject["data"]!!.jsonArray
            val kept = listed.map { it.jsonObject }.single { it["serverId"]!!.jsonPrimitive.content == serverId }
            assertEquals("kept", kept["name"]!!.jsonPrimitive.content)
            // The args are read back exactly as they were registered.
            assertEquals(listOf(serverScript.path, "stdio"), kept["args"]!!.jsonArray.map { it.jsonPrimitive.content })
            send("DELETE", "/$serverId")
        }
    }

    @Test
    fun `a blocked tool is refused and an unknown tool can't be given a policy`() = mcpApp {
        val serverId = send("POST", "", stdioServer("policy", test = true), admin).data()["server"]!!.jsonObject["serverId"]!!.jsonPrimitive.content

        // A policy for a tool the server doesn't offer is rejected with 400, while one for echo is
        // accepted.
        assertEquals(HttpStatusCode.BadRequest, send("PUT", "/$serverId/tools/policy", """{"policy":{"no-such-tool":"block"}}""", admin).status)
        assertEquals(HttpStatusCode.OK, send("PUT", "/$serverId/tools/policy", """{"policy":{"echo":"block"}}""", admin).status)

        val called = send("POST", "/$serverId/call", """{"tool":"echo","arguments":{"message":"x"}}""")
        // The blocked tool answers 403 with MCP_TOOL_BLOCKED.
        assertEquals(HttpStatusCode.Forbidden, called.status)
        assertTrue("MCP_TOOL_BLOCKED" in called.bodyAsText())
        send("DELETE", "/$serverId", user = admin)
    }

    @Test
    fun `only the owner or an admin acts on a user's server, and only admins add system servers`() = mcpApp {
        val serverId = send("POST", "", stdioServer("mine", test = false, scope = "USER")).data()["server"]!!.jsonObject["serverId"]!!.jsonPrimitive.content
        // Appending 9 gives a user id different from the owner's.
        val stranger = "${user}9"

        assertEquals(HttpStatusCode.Forbidden, send("DELETE", "/$serverId", user = stranger).status)
        assertEquals(HttpStatusCode.Forbidden, send("POST", "/$serverId/call", """{"tool":"echo","arguments":{"message":"x"}}""", stranger).status)
        assertEquals(HttpStatusCode.Forbidden, send("GET", "/$serverId/tools", user = stranger).status)
        // A plain user posting a SYSTEM-scoped server gets 403.
        assertEquals(HttpStatusCode.Forbidden, send("POST", "", stdioServer("shared", test = false)).status)
        // A different admin may delete the user's server, and the owner then gets 404 for it.
        assertEquals(HttpStatusCode.OK, send("DELETE", "/$serverId", user = "$stranger.admin").status)
        assertEquals(HttpStatusCode.NotFound, send("GET", "/$serverId").status)
    }

    @Test
    fun `a remote streamable-HTTP server is tested and called over HTTP`() {
        check(serverScript.isFile) { "MCP test server missing: run npm install --prefix target/mcp-servers @modelcontextprotocol/server-everything@2026.8.31" }
        // Asks the OS for a free port and releases it for node to bind.
        val port = ServerSocket(0).use { it.localPort }
        // stderr is merged into stdout, so the "listening" line is found whichever stream it goes
        // to. The port is given through PORT.
        val process = ProcessBuilder("node", serverScript.path, "streamableHttp").redirectErrorStream(true)
            .apply { environment()["PORT"] = port.toString() }.start()
        try {
            // Blocks until a line contains "listening". If node exits first, first() throws and
            // the test fails.
            process.inputStream.bufferedReader().lineSequence().first { "listening" in it }
            mcpApp {
                // Registered with the HTTP transport and no scope, by the plain user. The create
                // reply already holds the connection status.
                val created = send("POST", "", """{"name":"remote","transport":"HTTP","url":"http://127.0.0.1:$port/mcp"}""")
                assertEquals("OK", created.data()["status"]!!.jsonPrimitive.content, created.bodyAsText())
                val serverId = created.data()["server"]!!.jsonObject["serverId"]!!.jsonPrimitive.content

                val called = send("POST", "/$serverId/call", """{"tool":"echo","arguments":{"message":"over http"}}""")
                assertEquals("Echo: over http", called.data()["text"]!!.jsonPrimitive.content)
                send("DELETE", "/$serverId")
            }
        } finally {
            // Stops node even when an assertion fails.
            process.destroy()
        }
    }

    @Test
    fun `a remote server asking for authorization is marked OAUTH and its OAuth start reports discovery failure`() {
        val port = ServerSocket(0).use { it.localPort }
        val metadata = "http://127.0.0.1:$port/.well-known/oauth-protected-resource/mcp"
        // Stands in for a remote MCP server that wants a token: every request gets 401 with a challenge.
        val remote = embeddedServer(Netty, port) {
            routing {
                post("/mcp") {
                    // The WWW-Authenticate challenge points at the metadata URL built above.
                    call.response.header(HttpHeaders.WWWAuthenticate, "Bearer resource_metadata=\"$metadata\"")
                    call.respond(HttpStatusCode.Unauthorized)
                }
            }
        }.start()
        try {
            mcpApp {
                val created = send("POST", "", """{"name":"locked","transport":"HTTP","url":"http://127.0.0.1:$port/mcp"}""").data()
                assertEquals("AUTH_REQUIRED", created["status"]!!.jsonPrimitive.content)
                // The create reply passes the challenge's resource_metadata URL back unchanged.
                assertEquals(metadata, created["resourceMetadataUrl"]!!.jsonPrimitive.content)
                val server = created["server"]!!.jsonObject
                assertEquals("OAUTH", server["authType"]!!.jsonPrimitive.content)

                val start = send("POST", "/${server["serverId"]!!.jsonPrimitive.content}/oauth/start")
                // The embedded server routes only POST /mcp, so nothing answers at the metadata
                // URL. The start therefore answers 502 with MCP_OAUTH_START_FAILED.
                assertEquals(HttpStatusCode.BadGateway, start.status)
                assertTrue("MCP_OAUTH_START_FAILED" in start.bodyAsText())

                // The authorization server sends the browser back to the redirect URI the start gives.
                val callback = client.get("/api/v2/mcp/oauth/callback?state=unknown&code=c")
                assertTrue("unknown or expired state" in callback.bodyAsText(), callback.bodyAsText())
                send("DELETE", "/${server["serverId"]!!.jsonPrimitive.content}")
            }
        } finally {
            // Zero grace and zero timeout stop the server at once.
            remote.stop(0, 0)
        }
    }

    @Test
    fun `an uploaded mcpb bundle runs as a local server and goes with it`() = mcpApp {
        check(serverScript.isFile) { "MCP test server missing: run npm install --prefix target/mcp-servers @modelcontextprotocol/server-everything@2026.8.31" }
        // ${'$'} leaves a literal ${__dirname} in the manifest, and trimMargin drops the leading |
        // margin.
        val manifest = """{"name":"Echo Bundle","version":"1.0","server":{"type":"node","entry_point":"server.mjs",
            |"mcp_config":{"command":"node","args":["${'$'}{__dirname}/server.mjs","stdio"]}}}""".trimMargin()
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z ->
                z.putNextEntry(ZipEntry("manifest.json")); z.write(manifest.toByteArray())
                // The bundle's entry point only imports the installed script by its file URI, so
                // it runs the same server.
                z.putNextEntry(ZipEntry("server.mjs")); z.write("import '${serverScript.toURI()}';".toByteArray())
            }
        }.toByteArray()
        // Sent as multipart field "file" with an .mcpb filename, using the admin's token.
        val uploaded = client.submitFormWithBinaryData("/api/v2/mcp/bundles", formData {
            append("file", zip, Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"echo.mcpb\"") })
        }) { bearerAuth(jwt(admin)) }.data()
        val dir = File(uploaded["workingDir"]!!.jsonPrimitive.content)
        // The ${__dirname} placeholder must come back replaced by the unpacked directory, joined
        // with "/".
        assertEquals("${dir.path}/server.mjs", uploaded["args"]!!.jsonArray[0].jsonPrimitive.content)

        val body = buildJsonObject {
            put("name", "bundle"); put("scope", "SYSTEM"); put("transport", "STDIO")
            // Copies command, args, workingDir and catalogId from the upload reply into the
            // registration.
            listOf("command", "args", "workingDir", "catalogId").forEach { put(it, uploaded[it]!!) }
        }
        val created = send("POST", "", body.toString(), admin).data()
        assertEquals("OK", created["status"]!!.jsonPrimitive.content, created.toString())

        send("DELETE", "/${created["server"]!!.jsonObject["serverId"]!!.jsonPrimitive.content}", user = admin)
        // Deleting the server is expected to remove the unpacked bundle directory as well.
        assertFalse(dir.exists())
    }
}
