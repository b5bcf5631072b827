package io.soltemex.governor

import java.net.URLEncoder
import java.util.Base64
import java.util.Locale

/**
 * Helpers for HTTP-task auth: resolving auth settings, env var naming for
 * vaulted credentials, header/query injection, and spotting literal secrets
 * in task specs.
 */
object ApiAuthSupport {

    const val LOGIN_TYPE = "LOGIN"
    const val API_KEY_HEADER_TYPE = "API_KEY_HEADER"
    const val BEARER_TYPE = "BEARER"
    const val BASIC_TYPE = "BASIC"
    const val QUERY_KEY_TYPE = "QUERY_KEY"
    const val NONE_TYPE = "NONE"

    private val AUTH_TYPES = setOf(
        LOGIN_TYPE, API_KEY_HEADER_TYPE, BEARER_TYPE, BASIC_TYPE, QUERY_KEY_TYPE, NONE_TYPE
    )

    /** password found in a spec (JSON body / query / `curl -u`) */
    private val PASSWORD_PATTERNS = listOf(
        Regex("\\\\?\"password\\\\?\"\\s*:\\s*\\\\?\"([^\"\\\\$]{1,200})\\\\?\""),
        Regex("[?&\\s'\"]password=([^&\\s'\"$]{1,200})"),
        Regex("(?:^|\\s)(?:-u|--user)\\s+['\"]?[^:\\s'\"$]+:([^\\s'\"@$]{1,200})"),
    )

    /** secrets written by hand (header, query parameter or assignment) */
    private val SECRET_PATTERNS = listOf(
        Regex("(?i)(?:x-[a-z0-9-]*(?:key|token)|authorization|private-token|api-key)\\s*:\\s*(?:bearer\\s+|token\\s+|basic\\s+)?([A-Za-z0-9._~+/=\\-]{12,})"),
        Regex("(?i)[?&](?:key|api_key|apikey|token|access_token|servicekey)=([A-Za-z0-9._~%+/=\\-]{12,})"),
        Regex("(?i)\\b(?:api_?key|token|secret|access_?token)\\s*=\\s*[\"']([A-Za-z0-9._~+/=\\-]{12,})[\"']"),
    )

    // ── auth spec parsing ────────────────────────────────────────────

    data class Auth(val authType: String, val authParam: String?, val secret: String?)

    /**
     * Credential map → (authType, authParam, secret).
     *
     * Without a known authType it is inferred from the fields:
     * username+password→LOGIN, token→BEARER, apiKey+paramName→QUERY_KEY,
     * apiKey→API_KEY_HEADER, otherwise LOGIN.
     */
    fun resolveAuth(map: Map<String, String>): Auth {
        fun first(vararg k: String) = k.firstNotNullOfOrNull { map[it]?.trim()?.takeIf(String::isNotEmpty) }
        val apiKey = first("apiKey", "api_key")
        val token = first("token", "bearerToken", "apiToken", "accessToken")
        val headerName = first("headerName")
        val paramName = first("paramName")
        val username = first("username")
        val password = first("password")
        val rawType = first("authType")?.uppercase()

        val authType = rawType?.takeIf { it in AUTH_TYPES } ?: when {
            username != null && password != null -> LOGIN_TYPE
            token != null -> BEARER_TYPE
            apiKey != null && paramName != null -> QUERY_KEY_TYPE
            apiKey != null -> API_KEY_HEADER_TYPE
            else -> LOGIN_TYPE
        }
        return when (authType) {
            API_KEY_HEADER_TYPE -> Auth(authType, headerName, apiKey ?: token)
            QUERY_KEY_TYPE -> Auth(authType, paramName, apiKey ?: token)
            BEARER_TYPE -> Auth(authType, null, token ?: apiKey)
            else -> Auth(authType, null, null) // LOGIN / BASIC / NONE
        }
    }

    // ── env var vaulting ─────────────────────────────────────────────
    //
    // Env keys are derived from the API index (1-based, sorted domain order),
    // so the vault and the doc builder compute the SAME key independently.

    fun serviceIndex(map: Map<String, ServiceProfile>): Map<String, Int> =
        map.keys.sorted().withIndex().associate { (i, domain) -> domain to i + 1 }

    fun apiKeyEnvName(i: Int) = "SOLTEMEX_API_${i}_KEY"   // API key ($SOLTEMEX_API_N_KEY)
    fun tokenEnvName(i: Int) = "SOLTEMEX_API_${i}_TOKEN"  // bearer token
    fun userEnvName(i: Int) = "SOLTEMEX_API_${i}_USER"
    fun passEnvName(i: Int) = "SOLTEMEX_API_${i}_PASS"

    /**
     * Build the `env:` map: user/password for BASIC, the key for
     * API_KEY_HEADER/QUERY_KEY and the token for BEARER.
     */
    fun buildEnvironment(serviceProfiles: Map<String, ServiceProfile>): Map<String, String> {
        val index = serviceIndex(serviceProfiles)
        val env = mutableMapOf<String, String>()
        for ((domain, i) in index) {
            val profile = serviceProfiles[domain] ?: continue
            when (profile.authType) {
                BASIC_TYPE -> profile.credentials?.let {
                    env["env:${userEnvName(i)}"] = it.username
                    env["env:${passEnvName(i)}"] = it.password
                }
                API_KEY_HEADER_TYPE, QUERY_KEY_TYPE ->
                    profile.secret?.let { env["env:${apiKeyEnvName(i)}"] = it }
                BEARER_TYPE ->
                    profile.secret?.let { env["env:${tokenEnvName(i)}"] = it }
            }
        }
        return env
    }

    /** Secrets and BASIC passwords of all profiles that are at least 3 characters long. */
    fun collectSecrets(serviceProfiles: Map<String, ServiceProfile>): List<String> =
        serviceProfiles.values.flatMap { p ->
            listOfNotNull(
                p.secret,
                if (p.authType == BASIC_TYPE) p.credentials?.password else null,
            )
        }.filter { it.length >= 3 }

    /** Instruction lines telling how to authenticate to a service through its env variables. */
    fun authInstructions(profile: ServiceProfile, index: Int): List<String> {
        val c = "use os.environ[\"%s\"]."
        return when (profile.authType) {
            NONE_TYPE -> listOf("- Auth: none — this API needs no authentication.")
            BASIC_TYPE -> listOf(
                "- Auth: HTTP Basic. Use `curl -s -u \"\$${userEnvName(index)}:\$${passEnvName(index)}\" \"${profile.baseUrl}/...\"`. In Python use os.environ[\"${userEnvName(index)}\"] and os.environ[\"${passEnvName(index)}\"]."
            )
            API_KEY_HEADER_TYPE ->
                if (!profile.authParam.isNullOrBlank()) {
                    listOf(
                        "- Auth: API key. Send the header `${profile.authParam}: \$${apiKeyEnvName(index)}` on every request, e.g. `curl -s -H \"${profile.authParam}: \$${apiKeyEnvName(index)}\" \"${profile.baseUrl}/...\"`. In Python " + c.format(apiKeyEnvName(index))
                    )
                } else {
                    listOf("- Auth: API key in \$${apiKeyEnvName(index)}. How it is sent (header name or parameter) was not registered — use this service's documented way (see the docs below or the product's official API docs). In Python " + c.format(apiKeyEnvName(index)))
                }
            QUERY_KEY_TYPE ->
                listOf(
                    "- Auth: API key as the query parameter `${profile.authParam ?: "key"}`: add `${profile.authParam ?: "key"}=\$${apiKeyEnvName(index)}` to every request URL. In Python " + c.format(apiKeyEnvName(index))
                )
            BEARER_TYPE ->
                listOf(
                    "- Auth: token. Send `Authorization: Bearer \$${tokenEnvName(index)}` on every request (if this service's docs use another scheme such as `token`, follow the docs). In Python " + c.format(tokenEnvName(index)),
                )
            else -> emptyList()
        }
    }

    // ── HTTP API auth injection ──────────────────────────────────────

    /**
     * Inject the service's auth into an HTTP I/O spec from its registered profile.
     *
     * Matches the profile by host and path prefix, preferring the most specific
     * path match, else the first profile on the same host. LOGIN/NONE profiles
     * are ignored. Returns [spec] unchanged when it has no `url` or no profile matches.
     */
    fun applyAuth(spec: Map<String, String>, profiles: Collection<ServiceProfile>): Map<String, String> {
        val url = spec["url"] ?: return spec

        val candidates = profiles.filter { it.baseUrl.isNotBlank() && hostOf(it.baseUrl) == hostOf(url) && it.authType !in setOf(LOGIN_TYPE, NONE_TYPE) }
        val covering = candidates.filter { normalizedPath(url).startsWith(normalizedPath(it.baseUrl)) }
        val pr = covering.maxByOrNull { normalizedPath(it.baseUrl).length } ?: candidates.firstOrNull() ?: return spec
        val out = spec.toMutableMap()

        when (pr.authType) {
            BASIC_TYPE -> {
                val c = pr.credentials
                if (c != null) {
                    // an existing Authorization header is replaced only if it is still a template
                    if (!hasHeader(out, "Authorization") || out.any { it.key.equals("header:Authorization", true) && it.value.contains("{") }) {
                        val basic = Base64.getEncoder().encodeToString("${c.username}:${c.password}".toByteArray())
                        out["header:Authorization"] = "Basic $basic"
                    }
                }
            }

            API_KEY_HEADER_TYPE -> {
                val param = pr.authParam
                val secret = pr.secret
                if (!param.isNullOrBlank()) {
                    if (!secret.isNullOrBlank()) {
                        out["header:$param"] = secret
                    }
                }
            }

            QUERY_KEY_TYPE -> {
                val param = pr.authParam ?: "key"
                val secret = pr.secret
                if (!secret.isNullOrBlank() && !Regex("[?&]${Regex.escape(param)}=").containsMatchIn(url)) {
                    val sep = if ('?' in url) "&" else "?"
                    out["url"] = url + sep + param + "=" + URLEncoder.encode(secret, "UTF-8")
                }
            }

            BEARER_TYPE -> {
                val secret = pr.secret
                if (!secret.isNullOrBlank()) {
                    out["header:Authorization"] = "Bearer $secret"
                }
            }
        }
        println("[HLW-VAULT] ${pr.authType} auth added for ${pr.domain}")
        return out
    }

    // ── auth_ref resolution ─────────────────────────────────────────

    /**
     * Finds the first service whose `SOLTEMEX_API_N_*` variables [stepsSpec] uses and
     * a host it sends them to that is neither a referenced service's host nor
     * this server's own (`SOLTEMEX_PORT`). Returns (domain, host), or null.
     */
    fun resolveVaultRef(stepsSpec: String, serviceProfiles: Map<String, ServiceProfile>): Pair<String, String>? {
        val refs = Regex("WIIIV_API_(\\d+)_(?:KEY|TOKEN|USER|PASS)").findAll(stepsSpec).map { it.groupValues[1].toInt() }.toSet()
        if (refs.isEmpty()) return null
        val byIndex = serviceIndex(serviceProfiles).entries.associate { (d, i) -> i to d }
        val hosts = Regex("https?://[^\\s'\"`<>)]+").findAll(stepsSpec).map { it.value }.toList()
        val httpPort = System.getenv("SOLTEMEX_PORT") ?: "8777"
        val refHosts = refs.mapNotNull { byIndex[it]?.let { serviceProfiles[it]?.baseUrl }?.let(::normalizedHost) }.toSet()
        val domain = refs.mapNotNull { byIndex[it] }.firstOrNull() ?: return null
        hosts.firstOrNull { it.contains("SOLTEMEX_API_") && isForeignHost(refHosts, httpPort, normalizedHost(it)) }
            ?.let { return Pair(domain, normalizedHost(it)) }
        val plainHosts = hosts.map(::normalizedHost).toSet()
        if (plainHosts.isNotEmpty() && plainHosts.all { isForeignHost(refHosts, httpPort, it) }) {
            return Pair(domain, plainHosts.first())
        }
        return null
    }

    // ── secret presence / extraction helpers ─────────────────────────

    /**
     * Returns the first literal password in [stepsSpec] that is not a template,
     * not an auth_ref, not one of [profileSecrets] and not contained in any of
     * [plaintexts]; null if there is none.
     */
    fun findUnredactedSecret(stepsSpec: String, plaintexts: List<String>, profileSecrets: Collection<String>): String? {
        for (pattern in PASSWORD_PATTERNS) {
            for (m in pattern.findAll(stepsSpec)) {
                val value = m.groupValues[1].trim()
                if (value.isEmpty() || value.startsWith("{") || value.contains("auth_ref")) continue
                if (value in profileSecrets) continue // registered profile secret
                if (plaintexts.any { it.contains(value) }) continue // appears verbatim in a given text
                return value
            }
        }
        return null
    }

    /**
     * Literal API keys/tokens written into a steps-spec. Values starting with `$`
     * or made of letters only are skipped; specs shorter than 20 chars yield none.
     */
    fun extractSecretCandidates(stepsSpec: String): Set<String> {
        if (stepsSpec.length < 20) return emptySet()
        val out = mutableSetOf<String>()
        for (pattern in SECRET_PATTERNS) {
            for (m in pattern.findAll(stepsSpec)) {
                val candidate = m.groupValues[1]
                if (candidate.startsWith("$") || candidate.all { it.isLetter() }) continue
                out.add(candidate)
            }
        }
        return out
    }

    // ── internal helpers ─────────────────────────────────────────────

    private fun hostOf(url: String): String =
        url.substringAfter("://").substringBefore("/").substringBefore("?").lowercase()

    private fun normalizedPath(url: String): String =
        ("/" + url.substringAfter("://").substringAfter("/", "")).substringBefore("?").trimEnd('/')

    private fun hasHeader(spec: Map<String, String>, name: String): Boolean =
        spec.keys.any { it.equals("header:$name", ignoreCase = true) }

    // ── auth_ref binding helpers ─────────────────────────────────────

    /** Lower-cased `host[:port]` of a URL. */
    private fun normalizedHost(url: String): String =
        url.substringAfter("://").substringBefore("/").substringBefore("?").lowercase()

    private fun isForeignHost(refHosts: Set<String>, httpPort: String, host: String): Boolean =
        host !in refHosts && host != "127.0.0.1:$httpPort" && host != "localhost:$httpPort"
}
