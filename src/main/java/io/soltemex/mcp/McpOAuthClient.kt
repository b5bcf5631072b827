/*
 * Runs the client side of OAuth authorization for MCP servers. start finds the protected-resource
 * metadata and the authorization-server metadata, then picks or registers a client. It saves an
 * encrypted pending record under a random state and returns an authorization URL carrying a PKCE
 * S256 challenge and a resource value. complete takes that record back by state, checks the
 * returned issuer, exchanges the code and stores the tokens per server and user, and accessToken
 * later reads them and refreshes them near expiry. start must run before complete for a given
 * state, and a state can be completed at most once because reading the pending row deletes it.
 */
package io.soltemex.mcp

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.platform.crypto.AesEncryption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * McpOAuthClient — MCP authorization, client side.
 *
 * Discovery → protected-resource metadata → authorization-server metadata →
 * client (stored → CIMD → dynamic registration) →
 * authorization code + PKCE S256 + `resource` indicator →
 * token exchange → stored tokens (with refresh).
 *
 * Tables are plain; payloads and client secrets are encrypted via [AesEncryption].
 *
 * It performs no user-facing I/O itself (no browser, no HTTP server);
 * callers wire the redirects.
 */
class McpOAuthClient(private val db: DbConnectionProvider) {

    /**
     * Handed back to the caller, which sends the user to authorizationUrl and matches the later
     * callback by state.
     */
    data class Start(
        val authorizationUrl: String,
        val state: String,
        val issuer: String,
        /** Registration strategy used: "CIMD" | "stored" | "DCR". */
        val registration: String
    )

    /**
     * Names the server and user whose tokens complete has just stored.
     */
    data class Completed(val serverId: String, val userId: Long)

    /**
     * Parser for metadata documents, registration and token responses, and decrypted payloads read
     * from the database.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Source of the PKCE verifier and the state value, so neither can be predicted from earlier
     * values.
     */
    private val random = SecureRandom()
    /**
     * One client is shared by every discovery, registration and token request.
     */
    private val http = HttpClient(CIO) {
        install(ContentNegotiation) {
            json(Json { ignoreUnknownKeys = true; isLenient = true })
        }
        // A request that runs past 30 seconds throws; getJson turns that into null, while
        // registration and token calls let it propagate.
        install(HttpTimeout) { requestTimeoutMillis = 30_000 }
    }

    /** Client ID metadata document URL; used only when the authorization server supports it. */
    @Volatile
    var cimdClientId: String? = null

    /**
     * Building an instance needs a working database connection; IF NOT EXISTS makes repeated
     * construction harmless.
     */
    init { createTables() }

    /**
     * reg_key holds the SHA-256 hex of issuer and redirect URI, and token_key holds
     * "serverId:userId", so there is at most one client per issuer and redirect pair and one token
     * row per server and user.
     */
    private fun createTables() {
        val conn = db.getConnection(null)
        try {
            conn.createStatement().use { st ->
                st.execute(
                    """
                    CREATE TABLE IF NOT EXISTS mcp_oauth_clients (
                        reg_key        VARCHAR(128)  PRIMARY KEY,
                        issuer         VARCHAR(1024) NOT NULL,
                        redirect_uri   VARCHAR(1024) NOT NULL,
                        client_id      VARCHAR(1024) NOT NULL,
                        secret_data    TEXT          NULL,
                        auth_method    VARCHAR(64)   NULL,
                        created_at     BIGINT        NOT NULL
                    )"""
                )
                // One row per state value; created_at drives the 30-minute expiry in savePending
                // and takePending.
                st.execute(
                    """
                    CREATE TABLE IF NOT EXISTS mcp_oauth_pending (
                        state          VARCHAR(128)  PRIMARY KEY,
                        server_id      VARCHAR(64)   NOT NULL,
                        user_id        BIGINT        NOT NULL,
                        payload        TEXT          NOT NULL,
                        created_at     BIGINT        NOT NULL
                    )"""
                )
                // expires_at is in epoch milliseconds and is NULL when the token response had no
                // expires_in, in which case accessToken never refreshes.
                st.execute(
                    """
                    CREATE TABLE IF NOT EXISTS mcp_oauth_tokens (
                        token_key      VARCHAR(128)  PRIMARY KEY,
                        server_id      VARCHAR(64)   NOT NULL,
                        user_id        BIGINT        NOT NULL,
                        payload        TEXT          NOT NULL,
                        expires_at     BIGINT        NULL,
                        updated_at     BIGINT        NOT NULL
                    )"""
                )
            }
        } finally {
            // The connection goes back to the provider even when a CREATE statement throws.
            db.releaseConnection(conn)
        }
    }

    // ── Authorization (Start) ────────────────────────────────

    suspend fun start(
        server: McpServerRecord,
        userId: Long,
        redirectUri: String,
        resourceMetadataUrl: String? = null,
        scopeHint: String? = null
    ): Start {
        // A server record without a URL fails here with IllegalStateException before any network
        // call.
        val serverUrl = server.url ?: error("OAuth needs an HTTP server url")
        val resource = canonicalResource(serverUrl) // always bind the token to the resource

        // Null when no metadata URL answered with a JSON object; discovery carries on without it.
        val prm = fetchProtectedResourceMetadata(serverUrl, resourceMetadataUrl)
        val issuerCandidate = (prm?.get("authorization_servers") as? JsonArray)
            ?.firstOrNull()?.jsonPrimitive?.contentOrNull
            ?: originOf(serverUrl) // fallback: server hosts its own AS

        // The fetched document has already been matched against issuerCandidate, ignoring trailing
        // slashes, so the declared issuer can differ from it only by a trailing slash.
        val asMeta = fetchAuthServerMetadata(issuerCandidate)
            ?: error("authorization server metadata not found for $issuerCandidate")
        // Mix-up defense: everything below is bound to the issuer the
        // AS itself declares, and the callback's `iss` is matched against it.
        val issuer = asMeta["issuer"]?.jsonPrimitive?.contentOrNull ?: issuerCandidate
        val authEndpoint = asMeta["authorization_endpoint"]?.jsonPrimitive?.contentOrNull
            ?: error("authorization_endpoint missing")
        val tokenEndpoint = asMeta["token_endpoint"]?.jsonPrimitive?.contentOrNull
            ?: error("token_endpoint missing")

        // May return a stored client, a CIMD client or a newly registered one, or it may throw
        // McpOAuthException.
        val client = obtainClient(issuer, asMeta, redirectUri)

        // A caller hint wins. Otherwise every advertised scope is joined with spaces, and an empty
        // list gives a blank string, which becomes null so no scope parameter is sent.
        val scope = scopeHint
            ?: (prm?.get("scopes_supported") as? JsonArray)
                ?.joinToString(" ") { it.jsonPrimitive.content }?.takeIf { it.isNotBlank() }

        // 48 random bytes give a 64-character base64url verifier, and the S256 challenge is the
        // unpadded base64url SHA-256 of its ASCII bytes, which is 43 characters.
        val verifier = randomToken(48)
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray(Charsets.US_ASCII))
        )
        // 24 bytes give 32 characters, within the VARCHAR(128) state key.
        val state = randomToken(24)
        // True only when the server declares the flag as the JSON boolean true; a missing or
        // non-boolean value means false.
        val issParam = (asMeta["authorization_response_iss_parameter_supported"] as? JsonPrimitive)
            ?.booleanOrNull == true

        // The callback brings back only state, code and iss, so everything the exchange needs is
        // kept here and encrypted by savePending. clientSecret and authMethod are left out when
        // null.
        val payload = buildJsonObject {
            put("issuer", issuer)
            put("clientId", client.clientId)
            client.clientSecret?.let { put("clientSecret", it) }
            client.authMethod?.let { put("authMethod", it) }
            put("verifier", verifier)
            put("redirectUri", redirectUri)
            put("tokenEndpoint", tokenEndpoint)
            put("resource", resource)
            if (scope != null) put("scope", scope)
            put("issRequired", issParam)
        }
        // The pending row is written before the URL is returned, so a fast callback always finds
        // it.
        savePending(state, server.serverId, userId, payload)

        // An insertion-ordered map keeps the parameter order of the URL fixed.
        val params = linkedMapOf(
            "response_type" to "code",
            "client_id" to client.clientId,
            "redirect_uri" to redirectUri,
            "code_challenge" to challenge,
            "code_challenge_method" to "S256",
            "state" to state,
            "resource" to resource
        )
        if (scope != null) params["scope"] = scope
        // If the endpoint already has a query string, the parameters are added after it with '&'
        // instead of starting a second '?'.
        val sep = if (authEndpoint.contains('?')) "&" else "?"
        // Only the values are form-encoded (a space becomes '+'); the keys are fixed ASCII names.
        val url = authEndpoint + sep + params.entries.joinToString("&") { (k, v) -> "$k=${enc(v)}" }

        // The log line carries only the server id, issuer and registration strategy, not the
        // verifier, state or client secret.
        println("[MCP-OAUTH] start server=${server.serverId} issuer=$issuer registration=${client.via}")
        return Start(url, state, issuer, client.via)
    }

    // ── Callback complete ────────────────────────────────────

    suspend fun complete(state: String, code: String, iss: String?): Completed {
        // Null covers both an unknown state and one older than 30 minutes. In either case the row
        // is already gone, so replaying the same callback fails.
        val pending = takePending(state) ?: error("unknown or expired state")
        val (serverId, userId, p) = pending
        // start always writes issuer, redirectUri and verifier, so these non-null assertions hold
        // for payloads it wrote.
        val issuer = p["issuer"]!!.jsonPrimitive.content
        val issRequired = (p["issRequired"] as? JsonPrimitive)?.booleanOrNull == true
        // Mix-up check: the issuer the authorization AS declares in its own
        // metadata. Mismatch → attacker-influenced code, refuse.
        if (iss != null && iss != issuer)
            // The error text leaves out both issuer values on purpose.
            error("issuer mismatch") // generic — iss is attacker-influenced
        // A missing iss is accepted unless the authorization server declared that it sends one.
        if (iss == null && issRequired)
            error("iss missing in authorization response")

        // redirect_uri must equal the value sent in the authorization request, and code_verifier
        // must hash to the stored challenge.
        val tokens = tokenRequest(
            p, mapOf(
                "grant_type" to "authorization_code",
                "code" to code,
                "redirect_uri" to p["redirectUri"]!!.jsonPrimitive.content,
                "code_verifier" to p["verifier"]!!.jsonPrimitive.content
            )
        )
        // The token response is stored together with the client and endpoint details, so later
        // refreshes work without the pending record.
        saveToken(serverId, userId, p, tokens)
        println("[MCP-OAUTH] connected server=$serverId user=$userId")
        return Completed(serverId, userId)
    }

    // ── Token retrieval (with refresh) ───────────────────────

    /** Usable access token for (server, user); refreshes near expiry. Null = no stored token. */
    suspend fun accessToken(serverId: String, userId: Long): String? {
        // No row means no token, and the caller gets null.
        val (p, expiresAt) = loadToken(serverId, userId) ?: return null
        val access = p["access_token"]?.jsonPrimitive?.contentOrNull
        val now = System.currentTimeMillis()
        // Refresh starts 60 seconds early. For example, expiresAt = now + 30,000 ms passes the
        // test, while a null expiresAt never triggers it.
        if (expiresAt != null && expiresAt - 60_000 <= now) {
            // Without a refresh token the stored access token is returned even if it has expired.
            val refresh = p["refresh_token"]?.jsonPrimitive?.contentOrNull ?: return access
            try {
                val fresh = tokenRequest(
                    p, mapOf("grant_type" to "refresh_token", "refresh_token" to refresh)
                )
                // Keys in the new response replace stored ones, while stored keys the response
                // omits, such as an unrotated refresh_token, are kept.
                val merged = JsonObject(
                    p + fresh.filterKeys { it != "refresh_token" || fresh["refresh_token"] != null }
                )
                // saveToken recomputes the expiry from now using merged's expires_in, which comes
                // from the new response when present and otherwise from the old stored one.
                saveToken(serverId, userId, p, merged)
                return merged["access_token"]?.jsonPrimitive?.contentOrNull
            } catch (e: Exception) {
                println("[MCP-OAUTH] refresh failed server=$serverId: ${e.message}")
                return access
            }
        }
        return access
    }

    /**
     * This loads and decrypts the payload as well, so a row that cannot be decrypted throws
     * instead of returning false.
     */
    fun hasToken(serverId: String, userId: Long): Boolean = loadToken(serverId, userId) != null

    fun deleteToken(serverId: String, userId: Long) {
        // Deleting a key that is not stored is a no-op.
        exec("DELETE FROM mcp_oauth_tokens WHERE token_key = ?", tokenKey(serverId, userId))
    }

    // ── Discovery ────────────────────────────────────────────

    /** Canonical resource form and origin of a URL. */
    companion object {
        fun canonicalResource(url: String): String {
            val u = URI(url)
            val path = (u.rawPath ?: "").trimEnd('/')
            val port = if (u.port == -1) "" else ":${u.port}"
            val query = u.rawQuery?.let { "?$it" } ?: ""
            return "${u.scheme.lowercase()}://${u.host.lowercase()}$port$path$query"
        }

        /**
         * Unlike canonicalResource, this keeps the authority exactly as written, including its
         * case and any user info.
         */
        fun originOf(url: String): String {
            val u = URI(url)
            return "${u.scheme}://${u.authority}"
        }
    }

    /** GET a JSON document; null on any failure (callers fall back). */
    private suspend fun getJson(url: String): JsonObject? = try {
        // Any non-2xx status, network error, timeout, malformed JSON or non-object body yields
        // null.
        val r: HttpResponse = http.get(url) { header(HttpHeaders.Accept, "application/json") }
        if (r.status.value !in 200..299) null
        else json.parseToJsonElement(r.bodyAsText()).jsonObject
    } catch (_: Exception) { null }

    suspend fun fetchProtectedResourceMetadata(serverUrl: String, hinted: String?): JsonObject? {
        // A PRM without authorization_servers is tolerated: caller falls back to origin AS.
        if (hinted != null) getJson(hinted)?.let { return it }
        val u = URI(serverUrl)
        val base = "${u.scheme}://${u.authority}"
        val path = (u.rawPath ?: "").trimEnd('/')
        if (path.isNotEmpty()) getJson("$base/.well-known/oauth-protected-resource$path")?.let { return it }
        return getJson("$base/.well-known/oauth-protected-resource")
    }

    /**
     * Authorization-server metadata: OAuth AS well-known first, then OpenID
     * discovery (path-inserted and path-appended forms).
     */
    suspend fun fetchAuthServerMetadata(issuer: String): JsonObject? {
        val u = URI(issuer)
        val base = "${u.scheme}://${u.authority}"
        val path = (u.rawPath ?: "").trimEnd('/')
        val candidates = if (path.isNotEmpty()) listOf(
            "$base/.well-known/oauth-authorization-server$path",
            "$base/.well-known/openid-configuration$path",
            "$base$path/.well-known/openid-configuration"
        ) else listOf(
            "$base/.well-known/oauth-authorization-server",
            "$base/.well-known/openid-configuration"
        )
        // The first candidate that parses and passes the issuer check wins; later ones are not
        // fetched.
        for (c in candidates) {
            val m = getJson(c) ?: continue
            // The document's issuer must match the requested one (trailing slashes ignored).
            val docIssuer = m["issuer"]?.jsonPrimitive?.contentOrNull
            // A document with no issuer field is accepted as it is.
            if (docIssuer != null && docIssuer.trimEnd('/') != issuer.trimEnd('/')) {
                println("[MCP-OAUTH] issuer mismatch at $c: $docIssuer != $issuer")
                continue
            }
            return m
        }
        return null
    }

    // ── Client registration ──────────────────────────────────

    private data class Client(val clientId: String, val clientSecret: String?, val authMethod: String?, val via: String)

    /**
     * Order of preference: a stored registration, then CIMD, then dynamic registration. Only a
     * dynamic registration is saved.
     */
    private suspend fun obtainClient(issuer: String, asMeta: JsonObject, redirectUri: String): Client {
        /**
         * A full SHA-256 hex string is exactly 64 characters, so take(64) keeps all of it, and
         * each issuer and redirect URI pair gets its own registration.
         */
        val regKey = sha256Hex("$issuer|$redirectUri").take(64)
        loadClient(regKey)?.let { return it }

        // 1. Client ID Metadata Document, when configured and supported.
        val cimd = cimdClientId
        /**
         * A CIMD client is never stored, so this check runs on every start. A stored registration
         * for the same key still takes precedence over it.
         */
        if (!cimd.isNullOrBlank() &&
            (asMeta["client_id_metadata_document_supported"] as? JsonPrimitive)?.booleanOrNull == true) {
            return Client(cimd, null, "none", "CIMD")
        }
        // 2. DCR (only when advertised).
        val regEndpoint = asMeta["registration_endpoint"]?.jsonPrimitive?.contentOrNull
            ?: throw McpOAuthException("NEEDS_PREREGISTERED_CLIENT",
                "server needs a pre-registered OAuth client (no dynamic registration / CIMD)")

        // Loopback redirects register as `native`.
        val loopback = runCatching { URI(redirectUri).host in setOf("127.0.0.1", "localhost", "::1") }.getOrDefault(false)
        /**
         * Registers a public client that uses authentication method "none". Loopback redirect
         * hosts register as "native", and all other hosts, or an unparseable URI, register as
         * "web".
         */
        val reg = buildJsonObject {
            put("client_name", "soltemex")
            putJsonArray("redirect_uris") { add(redirectUri) }
            putJsonArray("grant_types") { add("authorization_code"); add("refresh_token") }
            putJsonArray("response_types") { add("code") }
            put("token_endpoint_auth_method", "none")
            put("application_type", if (loopback) "native" else "web")
        }
        /**
         * The body is sent as a pre-serialized JSON string with an explicit JSON content type.
         */
        val r: HttpResponse = http.post(regEndpoint) {
            contentType(ContentType.Application.Json)
            setBody(reg.toString())
        }
        val text = r.bodyAsText()
        /**
         * invalid_redirect_uri maps to REDIRECT_REJECTED. Every other error code, or a body that
         * is not JSON, maps to REGISTRATION_FAILED, with the body cut to 300 characters.
         */
        if (r.status.value !in 200..299) {
            // Classify by the provider's OAuth error code.
            val code = runCatching {
                json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.contentOrNull
            }.getOrNull()
            val reason = if (code == "invalid_redirect_uri") "REDIRECT_REJECTED" else "REGISTRATION_FAILED"
            throw McpOAuthException(reason, "dynamic client registration failed (${r.status.value}): ${text.take(300)}")
        }
        val body = json.parseToJsonElement(text).jsonObject
        /**
         * A 2xx response without client_id fails here with NullPointerException, and nothing is
         * stored.
         */
        val cid = body["client_id"]!!.jsonPrimitive.content
        val secret = body["client_secret"]?.jsonPrimitive?.contentOrNull
        /**
         * When the server does not say, "none" is assumed, so tokenRequest sends only client_id.
         */
        val method = body["token_endpoint_auth_method"]?.jsonPrimitive?.contentOrNull ?: "none"
        val client = Client(cid, secret, method, "DCR")
        /**
         * Later starts with the same issuer and redirect URI reuse this client through loadClient.
         */
        saveClient(regKey, issuer, redirectUri, client)
        return client
    }

    // ── Token endpoint ───────────────────────────────────────

    private suspend fun tokenRequest(p: JsonObject, form: Map<String, String>): JsonObject {
        // p is either a pending payload or a stored token payload; both carry these keys because
        // saveToken copies them over.
        val endpoint = p["tokenEndpoint"]!!.jsonPrimitive.content
        val clientId = p["clientId"]!!.jsonPrimitive.content
        val secret = p["clientSecret"]?.jsonPrimitive?.contentOrNull
        val authMethod = p["authMethod"]?.jsonPrimitive?.contentOrNull ?: "none"
        val resource = p["resource"]!!.jsonPrimitive.content

        val r: HttpResponse = http.submitForm(
            url = endpoint,
            formParameters = Parameters.build {
                form.forEach { (k, v) -> append(k, v) }
                // resource is added to every code exchange and refresh, binding each token to the
                // canonical server URL.
                append("resource", resource)
                // With client_secret_basic the client id travels only in the Authorization header.
                if (authMethod != "client_secret_basic") append("client_id", clientId)
                // client_secret is placed in the form body only for client_secret_post and only
                // when a secret exists.
                if (secret != null && authMethod == "client_secret_post") append("client_secret", secret)
            },
            encodeInQuery = false
        ) {
            if (secret != null && authMethod == "client_secret_basic") {
                // Id and secret are each form-encoded before being joined with ':' and
                // base64-encoded.
                val basic = Base64.getEncoder().encodeToString(
                    "${enc(clientId)}:${enc(secret)}"
                        .toByteArray()
                )
                header(HttpHeaders.Authorization, "Basic $basic")
            }
            header(HttpHeaders.Accept, ContentType.Application.Json.toString())
        }
        val text = r.bodyAsText()
        // A non-2xx status throws IllegalStateException showing the status and up to 300
        // characters of the body.
        if (r.status.value !in 200..299)
            error("token request failed (${r.status.value}): ${text.take(300)}")
        // A 2xx body that is not a JSON object throws here.
        return json.parseToJsonElement(text).jsonObject
    }

    // ── Persistence ──────────────────────────────────────────

    private fun tokenKey(serverId: String, userId: Long) = "$serverId:$userId"

    /**
     * Stores one encrypted row per server and user, replacing any earlier one.
     */
    private fun saveToken(serverId: String, userId: Long, p: JsonObject, token: JsonObject) {
        val expiresIn = (token["expires_in"] as? JsonPrimitive)?.longOrNull
        // The selected client and endpoint fields from p are put last, so they overwrite the same
        // keys in the token response, including scope.
        val merged = buildJsonObject {
            for ((k, v) in token) put(k, v)
            for (k in listOf("issuer", "clientId", "clientSecret", "authMethod", "tokenEndpoint", "resource", "scope"))
                p[k]?.let { put(k, it) }
        }
        // For example, expires_in 3600 gives now + 3,600,000 ms. Without it, a long "__expiresAt"
        // in p is used, and otherwise the expiry is null.
        val expiresAt = expiresIn?.let { System.currentTimeMillis() + it * 1000 }
            ?: (p["__expiresAt"] as? JsonPrimitive)?.longOrNull
        // The old row is deleted before the insert so the primary key on token_key is not
        // violated.
        exec(
            "DELETE FROM mcp_oauth_tokens WHERE token_key = ?", tokenKey(serverId, userId)
        )
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement(
                "INSERT INTO mcp_oauth_tokens (token_key, server_id, user_id, payload, expires_at, updated_at) VALUES (?,?,?,?,?,?)"
            ).use { ps ->
                ps.setString(1, tokenKey(serverId, userId))
                ps.setString(2, serverId)
                ps.setLong(3, userId)
                ps.setString(4, AesEncryption.encrypt(merged.toString()))
                ps.setObject(5, expiresAt)
                ps.setLong(6, System.currentTimeMillis())
                ps.executeUpdate()
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Returns the decrypted payload and expires_at, or null when no row exists. A failed
     * decryption or parse throws.
     */
    private fun loadToken(serverId: String, userId: Long): Pair<JsonObject, Long?>? {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("SELECT payload, expires_at FROM mcp_oauth_tokens WHERE token_key = ?").use { ps ->
                ps.setString(1, tokenKey(serverId, userId))
                ps.executeQuery().use { rs ->
                    if (!rs.next()) return null
                    val payload = json.parseToJsonElement(AesEncryption.decrypt(rs.getString(1))).jsonObject
                    // Reading the column through Number accepts whatever numeric type the driver
                    // returns for BIGINT.
                    val exp = rs.getObject(2)?.let { (it as Number).toLong() }
                    return payload to exp
                }
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    private fun savePending(state: String, serverId: String, userId: Long, payload: JsonObject) {
        // Pending rows older than 1,800,000 ms (30 minutes) are removed only here, when a new flow
        // starts.
        exec("DELETE FROM mcp_oauth_pending WHERE created_at < ?", System.currentTimeMillis() - 30 * 60_000)
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement(
                "INSERT INTO mcp_oauth_pending (state, server_id, user_id, payload, created_at) VALUES (?,?,?,?,?)"
            ).use { ps ->
                ps.setString(1, state)
                ps.setString(2, serverId)
                ps.setLong(3, userId)
                ps.setString(4, AesEncryption.encrypt(payload.toString()))
                ps.setLong(5, System.currentTimeMillis())
                ps.executeUpdate()
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * The row is deleted as soon as it has been read, before the age check, so an expired state is
     * consumed as well.
     */
    private fun takePending(state: String): Triple<String, Long, JsonObject>? {
        val conn = db.getConnection(null)
        try {
            val row = conn.prepareStatement(
                "SELECT server_id, user_id, payload, created_at FROM mcp_oauth_pending WHERE state = ?"
            ).use { ps ->
                ps.setString(1, state)
                ps.executeQuery().use { rs ->
                    if (!rs.next()) return null
                    // The values are copied into a list so they outlive the closed result set.
                    listOf<Any>(rs.getString(1), rs.getLong(2), rs.getString(3), rs.getLong(4))
                }
            }
            conn.prepareStatement("DELETE FROM mcp_oauth_pending WHERE state = ?").use { ps ->
                ps.setString(1, state); ps.executeUpdate()
            }
            // 30 × 60,000 = 1,800,000 ms, the same window savePending uses when purging.
            if ((row[3] as Long) < System.currentTimeMillis() - 30 * 60_000) return null
            return Triple(row[0] as String, row[1] as Long, json.parseToJsonElement(AesEncryption.decrypt(row[2] as String)).jsonObject)
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Replaces any registration already stored under regKey.
     */
    private fun saveClient(regKey: String, issuer: String, redirectUri: String, c: Client) {
        exec("DELETE FROM mcp_oauth_clients WHERE reg_key = ?", regKey)
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement(
                "INSERT INTO mcp_oauth_clients (reg_key, issuer, redirect_uri, client_id, secret_data, auth_method, created_at) VALUES (?,?,?,?,?,?,?)"
            ).use { ps ->
                ps.setString(1, regKey)
                ps.setString(2, issuer)
                ps.setString(3, redirectUri)
                ps.setString(4, c.clientId)
                // Only the secret is encrypted, and a null secret is stored as SQL NULL.
                ps.setString(5, c.clientSecret?.let { AesEncryption.encrypt(it) })
                ps.setString(6, c.authMethod)
                ps.setLong(7, System.currentTimeMillis())
                ps.executeUpdate()
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * A hit is marked "stored", which start reports as the registration strategy.
     */
    private fun loadClient(regKey: String): Client? {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement(
                "SELECT client_id, secret_data, auth_method FROM mcp_oauth_clients WHERE reg_key = ?"
            ).use { ps ->
                ps.setString(1, regKey)
                ps.executeQuery().use { rs ->
                    if (!rs.next()) return null
                    return Client(
                        rs.getString(1),
                        rs.getString(2)?.let { AesEncryption.decrypt(it) },
                        rs.getString(3),
                        "stored"
                    )
                }
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Each call binds its arguments by position starting at 1, on its own pooled connection.
     */
    private fun exec(sql: String, vararg args: Any?) {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement(sql).use { ps ->
                args.forEachIndexed { i, a -> ps.setObject(i + 1, a) }
                ps.executeUpdate()
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    // ── Utils ────────────────────────────────────────────────

    private fun randomToken(bytes: Int): String {
        // n bytes encode to ceil(4n/3) unpadded base64url characters: 48 bytes give 64 and 24
        // bytes give 32.
        val b = ByteArray(bytes)
        random.nextBytes(b)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    }

    /**
     * Form encoding in UTF-8, so a space becomes '+' rather than "%20".
     */
    private fun enc(s: String): String =
        URLEncoder.encode(s, Charsets.UTF_8)

    /**
     * Always 64 lowercase hex characters, two for each of the 32 digest bytes.
     */
    private fun sha256Hex(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

}
