/*
 * Runs an OAuth authorization-code flow with PKCE for one user against an HTTP MCP server, then
 * keeps and refreshes the resulting tokens in three database tables. beginAuthorization discovers
 * protected-resource and authorization-server metadata, gets a client registration, stores an
 * encrypted pending record under a random state and returns the URL to send the user to.
 * completeAuthorization must come after it: it consumes that record, checks the issuer, exchanges
 * the code and saves the tokens. ensureAccessToken later reads the saved row, refreshes it through
 * the same token request near expiry and writes it back. Every database helper takes its own
 * connection and releases it in a finally block.
 */
package io.soltemex.mcp

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.http.contentType
import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.platform.crypto.AesCipher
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
 * Per-user OAuth client for secured HTTP MCP servers.
 *
 * Flow: protected-resource discovery → authorization-server discovery → client registration
 * (stored → CIMD → DCR) → authorization-code + PKCE (with resource parameter) → token
 * persistence / refresh.
 *
 * Token material is encrypted at rest (AesCipher) and stored per (server, user).
 * The OAuth `state` is a single-use, expiring key into a pending record.
 */
class OAuthManager(private val db: DbConnectionProvider) {

    /**
     * Lenient parsing that ignores unknown keys, so discovery, registration and token responses
     * with extra members still parse.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Used for the PKCE verifier and the state value, both of which must be unpredictable.
     */
    private val random = SecureRandom()
    /**
     * One shared CIO client serves every discovery, registration and token request made by this
     * instance.
     */
    private val httpClient = HttpClient(CIO)

    /** soltemex's client identifier used for CIMD, if configured. */
    @Volatile var clientId: String? = null

    /**
     * Runs in the constructor, so building an OAuthManager needs a reachable database and creates
     * any missing tables.
     */
    init { createSchema() }

    /**
     * Creates the tables only if they are absent, so rows written by earlier runs survive
     * restarts.
     */
    private fun createSchema() {
        // Each helper gets its own connection; the finally block returns it even when a statement
        // fails.
        val conn = db.getConnection(null)
        try {
            conn.createStatement().use { st ->
                st.execute("""
                    CREATE TABLE IF NOT EXISTS mcp_oauth_clients (
                        reg_key        VARCHAR(128)  PRIMARY KEY,
                        issuer         VARCHAR(1024) NOT NULL,
                        redirect_uri   VARCHAR(1024) NOT NULL,
                        client_id      VARCHAR(1024) NOT NULL,
                        secret_data    TEXT          NULL,
                        auth_method    VARCHAR(64)   NULL,
                        created_at     BIGINT        NOT NULL
                    )""")
                // Pending authorization records, keyed by state; payload holds the encrypted
                // verifier and endpoint data.
                st.execute("""
                    CREATE TABLE IF NOT EXISTS mcp_oauth_pending (
                        state          VARCHAR(128)  PRIMARY KEY,
                        server_id      VARCHAR(64)   NOT NULL,
                        user_id        BIGINT        NOT NULL,
                        payload        TEXT          NOT NULL,
                        created_at     BIGINT        NOT NULL
                    )""")
                // One row per server and user pair, because token_key is "serverId:userId" and
                // saveToken deletes before inserting.
                st.execute("""
                    CREATE TABLE IF NOT EXISTS mcp_oauth_tokens (
                        token_key      VARCHAR(128)  PRIMARY KEY,
                        server_id      VARCHAR(64)   NOT NULL,
                        user_id        BIGINT        NOT NULL,
                        payload        TEXT          NOT NULL,
                        expires_at     BIGINT        NULL,
                        updated_at     BIGINT        NOT NULL
                    )""")
            }
        } finally { db.releaseConnection(conn) }
    }

    /** Result of [beginAuthorization]: where to send the user and the pending state. */
    data class Start(
        val authorizationUrl: String,
        val state: String,
        val issuer: String,
        val registration: String,
    )

    /**
     * Start the authorization-code flow for [server]. Performs discovery + client registration,
     * persists a pending record keyed by a fresh `state`, and returns the URL to send the user
     * to. [redirectUri] is the callback the authorization server redirects back to.
     */
    suspend fun beginAuthorization(
        server: ServerRecord,
        userId: Long,
        redirectUri: String,
        resourceMetadataUrl: String? = null,
        scope: String? = null,
    ): Start {
        /**
         * A server without a url cannot take part in this flow, so the call fails before any
         * network request.
         */
        val serverUrl = server.url ?: error("OAuth needs an HTTP server url")
        /**
         * This resource indicator is sent in the authorization URL and kept for every later token
         * request.
         */
        val resource = normalize(serverUrl)

        /**
         * May return null; the flow still continues by falling back to the server's origin as the
         * issuer.
         */
        val prUrl = discoverProtectedResource(serverUrl, resourceMetadataUrl)
        val authServerList = prUrl?.get("authorization_servers") as? JsonArray
        val issuerCandidate = authServerList?.firstOrNull()?.jsonPrimitive?.contentOrNull
            ?: origin(serverUrl)

        /**
         * Discovery rejects metadata whose advertised issuer differs from the candidate, so a null
         * here can also mean every candidate mismatched.
         */
        val meta = discoverAuthServer(issuerCandidate)
            ?: error("authorization server metadata not found for $issuerCandidate")
        /**
         * Metadata without an issuer member keeps the candidate; this value is later compared with
         * the callback's iss.
         */
        val issuer = meta["issuer"]?.jsonPrimitive?.contentOrNull ?: issuerCandidate
        val authEndpoint = meta["authorization_endpoint"]?.jsonPrimitive?.contentOrNull
            ?: error("authorization_endpoint missing")
        val tokenEndpoint = meta["token_endpoint"]?.jsonPrimitive?.contentOrNull
            ?: error("token_endpoint missing")

        /**
         * Reuses a stored registration, the configured CIMD client id, or a new dynamic
         * registration, in that order.
         */
        val reg = obtainClientRegistration(issuer, meta, redirectUri)
        /**
         * An explicit scope wins. Otherwise the advertised scopes are joined with spaces, so
         * ["read","write"] becomes "read write", and a blank result means no scope is sent.
         */
        val effectiveScope = scope ?: prUrl?.get("scopes_supported")
            ?.let { (it as? JsonArray)?.joinToString(" ") { el -> el.jsonPrimitive.content } }
            ?.takeIf { it.isNotBlank() }

        // PKCE: high-entropy verifier + S256 challenge.
        val verifier = randomToken(48)
        /**
         * S256 challenge: base64url of the SHA-256 of the verifier's ASCII bytes, without padding.
         * The verifier is 48 random bytes, which makes 64 base64url characters.
         */
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        /**
         * 24 random bytes give a 32-character state, which becomes the primary key of the pending
         * row.
         */
        val state = randomToken(24)
        /**
         * Recorded so completeAuthorization can reject a callback without iss when the server
         * promised to send one.
         */
        val issParam = (meta["authorization_response_iss_parameter_supported"] as? JsonPrimitive)?.booleanOrNull == true

        /**
         * Holds everything needed to finish the flow later. requestToken reads these camelCase
         * keys, and saveToken copies most of them into the token row for refreshes.
         */
        val pending = buildJsonObject {
            put("issuer", issuer)
            put("clientId", reg.clientId)
            reg.clientSecret?.let { put("clientSecret", it) }
            reg.authMethod?.let { put("authMethod", it) }
            put("verifier", verifier)
            put("redirectUri", redirectUri)
            put("tokenEndpoint", tokenEndpoint)
            put("resource", resource)
            effectiveScope?.let { put("scope", it) }
            put("issRequired", issParam)
        }
        /**
         * Saved before the URL is returned, so the callback can find the record however quickly
         * the user comes back.
         */
        savePending(state, server.serverId, userId, pending)

        /**
         * The same resource value must reach the token endpoint; requestToken appends it from the
         * saved payload.
         */
        val params = buildList {
            add("response_type" to "code")
            add("client_id" to reg.clientId)
            add("redirect_uri" to redirectUri)
            add("code_challenge" to challenge)
            add("code_challenge_method" to "S256")
            add("state" to state)
            add("resource" to resource)
            effectiveScope?.let { add("scope" to it) }
        }
        /**
         * Keeps any query already in the authorization endpoint and appends to it with '&'.
         */
        val sep = if (authEndpoint.contains('?')) "&" else "?"
        /**
         * Each value is form-encoded with UTF-8; the keys are fixed ASCII and are not encoded.
         */
        val authUrl = authEndpoint + sep + params.joinToString("&") { (k, v) -> "$k=${urlEncode(v)}" }
        println("[MCP-OAUTH] start server=${server.serverId} issuer=$issuer registration=${reg.via}")
        return Start(authUrl, state, issuer, reg.via)
    }

    /** Finish the flow: validate state, exchange the code, persist tokens. */
    suspend fun completeAuthorization(state: String, code: String, iss: String?): Completed {
        // Consuming deletes the row first, so a state works only once, even if the checks below
        // then fail.
        val pending = consumePending(state) ?: error("unknown or expired state")
        val (serverId, userId, payload) = pending
        // The payload was written by beginAuthorization, so the required keys are present.
        val issuer = payload["issuer"]!!.jsonPrimitive.content
        val issRequired = (payload["issRequired"] as? JsonPrimitive)?.booleanOrNull == true
        // A given iss must match the stored issuer exactly, with no trailing-slash tolerance here.
        if (iss != null) {
            if (iss != issuer) error("issuer mismatch")
        } else if (issRequired) {
            // A missing iss is accepted only when the server did not advertise support for it.
            error("iss missing in authorization response")
        }
        // The redirect URI and verifier come from the pending record, so they match what was sent
        // in the authorization request.
        val form = mapOf(
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to payload["redirectUri"]!!.jsonPrimitive.content,
            "code_verifier" to payload["verifier"]!!.jsonPrimitive.content,
        )
        // The pending payload is passed as metadata because it holds tokenEndpoint, clientId, the
        // secret and resource.
        val tok = requestToken(payload, form)
        // The new row replaces any earlier tokens for this server and user.
        saveToken(serverId, userId, payload, tok)
        println("[MCP-OAUTH] connected server=$serverId user=$userId")
        return Completed(serverId, userId)
    }

    data class Completed(val serverId: String, val userId: Long)

    /** Ensure a valid access token for (server,user); refreshes if expired. null when none stored. */
    suspend fun ensureAccessToken(serverId: String, userId: Long): String? {
        /**
         * Returns null only when no row exists; a row without access_token gives a null access
         * below.
         */
        val stored = loadToken(serverId, userId) ?: return null
        val (obj, expiresAt) = stored
        val access = obj["access_token"]?.jsonPrimitive?.contentOrNull
        /**
         * Refreshes 60 seconds early. For expires_in 3600, saved at time T, the token counts as
         * expired from T+3,540,000 ms. A null expiry is never treated as expired.
         */
        val isExpired = expiresAt != null && expiresAt - 60_000 <= System.currentTimeMillis()
        if (!isExpired) return access
        val refresh = obj["refresh_token"]?.jsonPrimitive?.contentOrNull
            ?: return access // no refresh token; return what we have
        return try {
            // The stored token object serves as metadata: saveToken copied tokenEndpoint,
            // clientId, the secret and resource into it.
            val tok = requestToken(obj, mapOf("grant_type" to "refresh_token", "refresh_token" to refresh))
            // The response's values override the stored ones, while stored keys the response
            // lacks, such as an old refresh_token or the endpoint data, carry over.
            val merged = JsonObject(obj + tok.filter { it.key != "refresh_token" || tok["refresh_token"] != null })
            // The old object supplies the metadata keys again, and a missing expires_in in the
            // response leaves expires_at null.
            saveToken(serverId, userId, obj, merged)
            merged["access_token"]?.jsonPrimitive?.contentOrNull
        } catch (e: Exception) {
            println("[MCP-OAUTH] refresh failed server=$serverId: ${e.message}")
            // On any refresh failure the old access token is returned rather than an error.
            access
        }
    }

    /**
     * Decrypts and parses the whole payload just to report that a row exists.
     */
    fun hasStoredToken(serverId: String, userId: Long): Boolean = loadToken(serverId, userId) != null

    /**
     * Only deletes the local row; no request is sent to the authorization server.
     */
    fun revokeToken(serverId: String, userId: Long) {
        runUpdate("DELETE FROM mcp_oauth_tokens WHERE token_key = ?", tokenKey(serverId, userId))
    }

    // ── Discovery ──

    private suspend fun fetchJsonObject(url: String): JsonObject? = try {
        // Used for discovery only. It returns null on a non-2xx status, a network error or a body
        // that is not a JSON object.
        val response = httpClient.request(url) {
            headers.append(HttpHeaders.Accept, "application/json")
            method = HttpMethod.Get
        }
        // The catch below also turns parse failures and non-object JSON into null.
        if (response.status.value !in 200..299) null
        else json.parseToJsonElement(response.bodyAsText()).jsonObject
    } catch (e: Exception) { null }

    /**
     * Tries, in order, the explicit metadata URL, then the path-specific well-known URL, then the
     * root well-known URL, and returns the first one that fetches.
     */
    suspend fun discoverProtectedResource(serverUrl: String, resourceMetadataUrl: String?): JsonObject? {
        if (resourceMetadataUrl != null) fetchJsonObject(resourceMetadataUrl)?.let { return it }
        val uri = URI(serverUrl)
        val origin = "${uri.scheme}://${uri.authority}"
        val path = uri.rawPath.orEmpty().trimEnd('/')
        // For a server path "/mcp/", trimmed to "/mcp", this tries origin +
        // "/.well-known/oauth-protected-resource/mcp".
        if (path.isNotEmpty()) fetchJsonObject("$origin/.well-known/oauth-protected-resource$path")?.let { return it }
        return fetchJsonObject("$origin/.well-known/oauth-protected-resource")
    }

    /**
     * Builds well-known candidates from the issuer's origin and path and returns the first one
     * whose issuer matches.
     */
    suspend fun discoverAuthServer(issuerUrl: String): JsonObject? {
        val uri = URI(issuerUrl)
        val origin = "${uri.scheme}://${uri.authority}"
        val path = uri.rawPath.orEmpty().trimEnd('/')
        // With a path there are three candidates: two insert the well-known segment before the
        // path and one appends it after. A bare origin has two candidates.
        val candidates = if (path.isNotEmpty()) listOf(
            "$origin/.well-known/oauth-authorization-server$path",
            "$origin/.well-known/openid-configuration$path",
            "$origin$path/.well-known/openid-configuration",
        ) else listOf(
            "$origin/.well-known/oauth-authorization-server",
            "$origin/.well-known/openid-configuration",
        )
        for (url in candidates) {
            val meta = fetchJsonObject(url) ?: continue
            val advertised = meta["issuer"]?.jsonPrimitive?.contentOrNull
            // Trailing slashes are ignored on both sides. Metadata that omits issuer is accepted
            // as is.
            if (advertised != null && advertised.trimEnd('/') != issuerUrl.trimEnd('/')) {
                println("[MCP-OAUTH] issuer mismatch at $url: $advertised != $issuerUrl")
                continue
            }
            return meta
        }
        return null
    }

    // ── Client registration ──

    private data class Client(
        val clientId: String,
        val clientSecret: String?,
        val authMethod: String?,
        val via: String,
    )

    /**
     * Registrations are cached per issuer and redirect URI pair. Only DCR results are saved; the
     * CIMD path is checked again on every call.
     */
    private suspend fun obtainClientRegistration(
        issuer: String, meta: JsonObject, redirectUri: String,
    ): Client {
        /**
         * A SHA-256 hex digest is 64 characters, so take(64) keeps all of it and the key fits
         * reg_key.
         */
        val regKey = sha256Hex("$issuer|$redirectUri").take(64)
        /**
         * A stored registration wins even if the server's metadata has since changed.
         */
        loadClient(regKey)?.let { return it }

        // 1) Configured soltemex client id, when the authorization server supports CIMD.
        val knownClientId = clientId
        /**
         * CIMD is used only when both a client id is configured and the server advertises support,
         * with no secret and auth method "none".
         */
        val cimdSupported = (meta["client_id_metadata_document_supported"] as? JsonPrimitive)?.booleanOrNull == true
        if (!knownClientId.isNullOrBlank() && cimdSupported) {
            return Client(knownClientId, null, "none", "CIMD")
        }
        // 2) Dynamic Client Registration.
        val registrationEndpoint = meta["registration_endpoint"]?.jsonPrimitive?.contentOrNull
        if (registrationEndpoint != null) {
            // A loopback redirect host registers as a native application; any other host, or an
            // unparseable URI, registers as web.
            val isLoopback = runCatching { URI(redirectUri).host in setOf("127.0.0.1", "localhost", "::1") }.getOrDefault(false)
            val reqBody = buildJsonObject {
                put("client_name", "soltemex")
                putJsonArray("redirect_uris") { add(redirectUri) }
                putJsonArray("grant_types") { add("authorization_code"); add("refresh_token") }
                putJsonArray("response_types") { add("code") }
                put("token_endpoint_auth_method", "none")
                put("application_type", if (isLoopback) "native" else "web")
            }
            // Requests a public client with token_endpoint_auth_method "none". The server may
            // still assign another method, which is read back below.
            val resp = httpClient.request(registrationEndpoint) {
                contentType(ContentType.Application.Json)
                setBody(reqBody.toString())
                method = HttpMethod.Post
            }
            // The body is read before the status check so error responses can be classified and
            // quoted.
            val text = resp.bodyAsText()
            if (resp.status.value !in 200..299) {
                // Failures to parse the error body are swallowed, which leaves err null.
                val err = runCatching {
                    (json.parseToJsonElement(text) as? JsonObject)?.get("error")?.jsonPrimitive?.contentOrNull
                }.getOrNull()
                // Only an invalid_redirect_uri error is reported separately; every other failure
                // is REGISTRATION_FAILED.
                val code = if (err == "invalid_redirect_uri") "REDIRECT_REJECTED" else "REGISTRATION_FAILED"
                // The message quotes at most 300 characters of the response body.
                throw OAuthException(code, "dynamic client registration failed (${resp.status.value}): ${text.take(300)}")
            }
            val out = json.parseToJsonElement(text).jsonObject
            // Throws if a successful response has no client_id.
            val cid = out["client_id"]!!.jsonPrimitive.content
            val secret = out["client_secret"]?.jsonPrimitive?.contentOrNull
            // When the server does not say, the client is treated as public.
            val authMethod = out["token_endpoint_auth_method"]?.jsonPrimitive?.contentOrNull ?: "none"
            val result = Client(cid, secret, authMethod, "DCR")
            // Saved under the issuer and redirect URI key, so later flows for the same pair skip
            // registration.
            saveClient(regKey, issuer, redirectUri, result)
            return result
        }
        /**
         * Reached when no stored client, usable CIMD id or registration endpoint exists.
         */
        throw OAuthException("NEEDS_PREREGISTERED_CLIENT",
            "server needs a pre-registered OAuth client (no dynamic registration / CIMD)")
    }

    // ── Token exchange ──

    private suspend fun requestToken(metadata: JsonObject, form: Map<String, String>): JsonObject {
        // Serves both code exchange and refresh. The metadata comes either from the pending
        // payload or from a stored token row, and both hold these keys.
        val tokenEndpoint = metadata["tokenEndpoint"]!!.jsonPrimitive.content
        val logicalClientId = metadata["clientId"]!!.jsonPrimitive.content
        val secret = metadata["clientSecret"]?.jsonPrimitive?.contentOrNull
        // A missing method means a public client, which sends only client_id.
        val authMethod = metadata["authMethod"]?.jsonPrimitive?.contentOrNull ?: "none"
        val resp = httpClient.submitForm(url = tokenEndpoint, formParameters = Parameters.build {
            form.forEach { (k, v) -> append(k, v) }
            // The resource indicator is sent on every token request, including refreshes.
            append("resource", metadata["resource"]!!.jsonPrimitive.content)
            // Identify the client in the body unless it's using HTTP Basic auth.
            if (authMethod != "client_secret_basic") append("client_id", logicalClientId)
            // The secret goes in the body only for client_secret_post. For client_secret_basic it
            // goes in the Authorization header below, and for "none" it is never sent.
            if (secret != null && authMethod == "client_secret_post") append("client_secret", secret)
        }) {
            // HTTP Basic client authentication.
            if (secret != null && authMethod == "client_secret_basic") {
                // The id and secret are form-encoded before joining them with ':', so a ':' inside
                // either value cannot break the pair.
                val basic = Base64.getEncoder().encodeToString(
                    "${urlEncode(logicalClientId)}:${urlEncode(secret)}".toByteArray(Charsets.UTF_8)
                )
                header(HttpHeaders.Authorization, "Basic $basic")
            }
        }
        val text = resp.bodyAsText()
        // A non-2xx status throws with up to 300 characters of the body. ensureAccessToken catches
        // this, while completeAuthorization lets it propagate.
        if (resp.status.value !in 200..299) error("token request failed (${resp.status.value}): ${text.take(300)}")
        return json.parseToJsonElement(text).jsonObject
    }

    // ── Persistence (encrypted) ──

    private fun tokenKey(serverId: String, userId: Long) = "$serverId:$userId"

    /**
     * Replaces the row with the token response plus the metadata needed for refresh, encrypted as
     * a whole.
     */
    private fun saveToken(serverId: String, userId: Long, metadata: JsonObject, tokenJson: JsonObject) {
        val expiresIn = (tokenJson["expires_in"] as? JsonPrimitive)?.longOrNull
        val merged = buildJsonObject {
            // Response keys go in first. A metadata key with the same name, such as scope, is
            // written later and takes its place.
            tokenJson.forEach { (k, v) -> put(k, v) }
            // keep metadata needed for refresh
            for (key in listOf("issuer", "clientId", "clientSecret", "authMethod", "tokenEndpoint", "resource", "scope")) {
                metadata[key]?.let { put(key, it) }
            }
        }
        val expiresAt = when {
            // For expires_in 900 saved at time T, expires_at becomes T+900,000 ms.
            expiresIn != null -> System.currentTimeMillis() + expiresIn * 1000
            else -> (metadata["__expiresAt"] as? JsonPrimitive)?.longOrNull
        }
        // Deleting first makes this a replace. The delete and the insert use separate connections,
        // with no shared transaction.
        runUpdate("DELETE FROM mcp_oauth_tokens WHERE token_key = ?", tokenKey(serverId, userId))
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement(
                "INSERT INTO mcp_oauth_tokens (token_key, server_id, user_id, payload, expires_at, updated_at) VALUES (?,?,?,?,?,?)"
            ).use {
                it.setString(1, tokenKey(serverId, userId)); it.setString(2, serverId); it.setLong(3, userId)
                // setObject lets a null expiry be stored as SQL NULL.
                it.setString(4, AesCipher.encrypt(merged.toString())); it.setObject(5, expiresAt)
                it.setLong(6, System.currentTimeMillis()); it.executeUpdate()
            }
        } finally { db.releaseConnection(conn) }
    }

    /**
     * Returns the decrypted payload and the expiry, or null when no row exists. A decrypt or parse
     * failure throws.
     */
    private fun loadToken(serverId: String, userId: Long): Pair<JsonObject, Long?>? {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("SELECT payload, expires_at FROM mcp_oauth_tokens WHERE token_key = ?").use {
                it.setString(1, tokenKey(serverId, userId))
                it.executeQuery().use { rs ->
                    if (!rs.next()) return null
                    val plain = AesCipher.decrypt(rs.getString(1))
                    val obj = json.parseToJsonElement(plain).jsonObject
                    // Converting through Number accepts whichever numeric type the driver returns
                    // for BIGINT.
                    return obj to rs.getObject(2)?.let { (it as Number).toLong() }
                }
            }
        } finally { db.releaseConnection(conn) }
    }

    /**
     * Stores the encrypted pending payload under state. Rows older than 30 minutes, 1,800,000 ms,
     * are purged on each call.
     */
    private fun savePending(state: String, serverId: String, userId: Long, payload: JsonObject) {
        // purge stale rows opportunistically
        runUpdate("DELETE FROM mcp_oauth_pending WHERE created_at < ?", System.currentTimeMillis() - 30 * 60_000)
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement(
                "INSERT INTO mcp_oauth_pending (state, server_id, user_id, payload, created_at) VALUES (?,?,?,?,?)"
            ).use {
                it.setString(1, state); it.setString(2, serverId); it.setLong(3, userId)
                it.setString(4, AesCipher.encrypt(payload.toString())); it.setLong(5, System.currentTimeMillis())
                it.executeUpdate()
            }
        } finally { db.releaseConnection(conn) }
    }

    /**
     * Reads, deletes and then checks age, so a state found in the table is removed whether it is
     * valid or expired.
     */
    private fun consumePending(state: String): Triple<String, Long, JsonObject>? {
        val conn = db.getConnection(null)
        try {
            val row: List<Any>? = conn.prepareStatement(
                "SELECT server_id, user_id, payload, created_at FROM mcp_oauth_pending WHERE state = ?"
            ).use {
                it.setString(1, state); it.executeQuery().use { rs ->
                    if (rs.next()) listOf(rs.getString(1), rs.getLong(2), rs.getString(3), rs.getLong(4)) else null
                }
            }
            // An unknown state returns null, and completeAuthorization reports it as unknown or
            // expired.
            if (row == null) return null
            conn.prepareStatement("DELETE FROM mcp_oauth_pending WHERE state = ?").use {
                it.setString(1, state); it.executeUpdate()
            }
            val createdAt = row[3] as Long
            // Rows older than 30 minutes return null, even though they have already been deleted
            // above.
            if (createdAt < System.currentTimeMillis() - 30 * 60_000) return null // expired
            return Triple(row[0] as String, row[1] as Long,
                json.parseToJsonElement(AesCipher.decrypt(row[2] as String)).jsonObject)
        } finally { db.releaseConnection(conn) }
    }

    /**
     * Replaces any registration under regKey. Only the client secret is encrypted; the other
     * columns are plain text.
     */
    private fun saveClient(regKey: String, issuer: String, redirectUri: String, reg: Client) {
        runUpdate("DELETE FROM mcp_oauth_clients WHERE reg_key = ?", regKey)
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement(
                "INSERT INTO mcp_oauth_clients (reg_key, issuer, redirect_uri, client_id, secret_data, auth_method, created_at) VALUES (?,?,?,?,?,?,?)"
            ).use {
                it.setString(1, regKey); it.setString(2, issuer); it.setString(3, redirectUri)
                it.setString(4, reg.clientId)
                it.setString(5, reg.clientSecret?.let { s -> AesCipher.encrypt(s) })
                it.setString(6, reg.authMethod)
                it.setLong(7, System.currentTimeMillis()); it.executeUpdate()
            }
        } finally { db.releaseConnection(conn) }
    }

    /**
     * Rebuilds a Client marked "stored". A null secret column stays null rather than being
     * decrypted.
     */
    private fun loadClient(regKey: String): Client? {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("SELECT client_id, secret_data, auth_method FROM mcp_oauth_clients WHERE reg_key = ?").use {
                it.setString(1, regKey)
                it.executeQuery().use { rs ->
                    if (!rs.next()) return null
                    return Client(
                        rs.getString(1),
                        rs.getString(2)?.let { s -> AesCipher.decrypt(s) },
                        rs.getString(3), "stored"
                    )
                }
            }
        } finally { db.releaseConnection(conn) }
    }

    /**
     * Binds the arguments in order to 1-based parameter positions with setObject and runs the
     * statement on its own connection.
     */
    private fun runUpdate(sql: String, vararg args: Any?) {
        val conn = db.getConnection(null)
        try { conn.prepareStatement(sql).use { ps -> args.forEachIndexed { i, a -> ps.setObject(i + 1, a) }; ps.executeUpdate() } }
        finally { db.releaseConnection(conn) }
    }

    // ── Utils ──

    private fun randomToken(bytes: Int): String {
        // URL-safe base64 without padding: every 3 bytes become 4 characters, so 24 bytes give 32
        // characters.
        val buf = ByteArray(bytes)
        random.nextBytes(buf)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buf)
    }

    /**
     * Form encoding with UTF-8, which turns spaces into '+'.
     */
    private fun urlEncode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)

    /**
     * Lowercase hex of the SHA-256 digest: 32 bytes give 64 characters.
     */
    private fun sha256Hex(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Static helpers; they need no database or HTTP state.
     */
    companion object {
        /** Resource indicator: absolute URI with lowercase scheme/host, no trailing slash, no fragment. */
        fun normalize(url: String): String {
            // Throws if the URL has no host. User-info and fragment are dropped.
            val u = URI(url)
            val path = u.rawPath.orEmpty().trimEnd('/')
            // Only an explicit port is kept, so a URL with no port gives no ":port" part.
            val port = if (u.port == -1) "" else ":${u.port}"
            // The raw query is kept without change, so the resource keeps the server URL's
            // parameters.
            val query = u.rawQuery?.let { "?$it" }.orEmpty()
            return "${u.scheme.lowercase()}://${u.host.lowercase()}$port$path$query"
        }
        /**
         * Unlike normalize, this keeps the authority exactly as written, including its case and
         * any user-info.
         */
        fun origin(url: String): String { val u = URI(url); return "${u.scheme}://${u.authority}" }
    }
}
