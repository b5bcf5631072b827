/*
 * Turns captured credential fields into a typed auth descriptor, maps service profiles to numbered
 * environment variable names, and uses those names both to fill shell environments and to write
 * instructions. indexOf is the shared numbering: domains sorted alphabetically get 1-based
 * numbers, so shellEnv, authLines and secretToForeignHost agree only when they are given the same
 * profile map. applyStaticAuth puts real credentials into tool params by host and path match.
 * guessedPassword, literalSecrets and secretToForeignHost scan command text with regexes. All
 * state is constant regexes and sets, and nothing is cached between calls.
 */
package io.soltemex.governor

import java.net.URLEncoder
import java.util.Base64

/**
 * ApiAuthVault — service-auth helpers.
 *
 * Builds auth descriptors from captured credential fields, numbers service
 * profiles into `SOLTEMEX_API_n_*` variable names, renders the `Auth:` lines,
 * binds static auth to tool params by host/path match, and detects literal
 * passwords, key-shaped literals and secrets sent to foreign hosts.
 */
object ApiAuthVault {

    // ── auth-type constants ──

    const val LOGIN = "LOGIN"
    const val API_KEY_HEADER = "API_KEY_HEADER"
    const val BEARER = "BEARER"
    const val BASIC = "BASIC"
    const val QUERY_KEY = "QUERY_KEY"
    const val NONE = "NONE"

    /**
     * Whitelist for a declared authType in fromFields; any other value is dropped and the type is
     * inferred instead.
     */
    private val TYPES = setOf(LOGIN, API_KEY_HEADER, BEARER, BASIC, QUERY_KEY, NONE)

    // ── redaction patterns ──

    /** Plaintext password literals inside a command (JSON field, query param, curl -u). */
    private val PASSWORD_LITERALS = listOf(
        Regex("""\\?"password\\?"\s*:\s*\\?"([^"\\$]{1,200})\\?""""),
        Regex("""[?&\s'"]password=([^&\s'"$]{1,200})"""),
        Regex("""(?:^|\s)(?:-u|--user)\s+['"]?[^:\s'"$]+:([^\s'"@$]{1,200})"""),
    )

    /** Key/token-shaped literals carried in headers, query params, or assignments. */
    private val SECRET_LITERALS = listOf(
        Regex("""(?i)(?:x-[a-z0-9-]*(?:key|token)|authorization|private-token|api-key)\s*:\s*(?:bearer\s+|token\s+|basic\s+)?([A-Za-z0-9._~+/=\-]{12,})"""),
        Regex("""(?i)[?&](?:key|api_key|apikey|token|access_token|servicekey)=([A-Za-z0-9._~%+/=\-]{12,})"""),
        Regex("""(?i)\b(?:api_?key|token|secret|access_?token)\s*=\s*["']([A-Za-z0-9._~+/=\-]{12,})["']"""),
    )

    // ── credential fields → auth descriptor ──

    /**
     * Build the auth descriptor from captured credential fields.
     * An explicit, *recognised* authType declaration wins; otherwise the type is
     * inferred from which fields were captured. A declaration that is not one of
     * the known constants (e.g. "Token") is ignored and falls back to inference.
     */
    fun fromFields(f: Map<String, String>): Auth {
        // Each lookup takes the first listed key whose trimmed value is non-empty, so "apiKey"
        // beats "api_key" when both are filled.
        val apiKey = firstValue(f, "apiKey", "api_key")
        val token = firstValue(f, "token", "bearerToken", "apiToken", "accessToken")
        val headerName = firstValue(f, "headerName")
        val paramName = firstValue(f, "paramName")
        val username = firstValue(f, "username")
        val password = firstValue(f, "password")

        // uppercase lets "bearer" count as BEARER; "Token" becomes "TOKEN", which is not in TYPES,
        // so declared is null.
        val declared = firstValue(f, "authType")?.uppercase()?.takeIf { it in TYPES }

        // Order matters: username plus password beats any token, a token beats an apiKey, and an
        // apiKey with a paramName means a query key. Example: {apiKey="abc", paramName="k"} gives
        // QUERY_KEY with param "k". With no recognised field, the type is LOGIN.
        val type = declared ?: when {
            username != null && password != null -> LOGIN
            token != null -> BEARER
            apiKey != null && paramName != null -> QUERY_KEY
            apiKey != null -> API_KEY_HEADER
            else -> LOGIN
        }

        // Key types fall back to the token when no apiKey was captured, and BEARER falls back to
        // the apiKey, so a declared type still carries whichever secret exists. LOGIN, BASIC and
        // NONE carry neither param nor secret.
        return when (type) {
            API_KEY_HEADER -> Auth(type, headerName, apiKey ?: token)
            QUERY_KEY -> Auth(type, paramName, apiKey ?: token)
            BEARER -> Auth(type, null, token ?: apiKey)
            else -> Auth(type, null, null) // LOGIN / BASIC / NONE
        }
    }

    /**
     * authParam is the header name for API_KEY_HEADER and the query parameter name for QUERY_KEY;
     * it is null for the other types.
     */
    data class Auth(val authType: String, val authParam: String?, val secret: String?)

    // ── vault indexing: domains sorted → 1-based SOLTEMEX_API_n_* names ──

    fun indexOf(profiles: Map<String, ServiceProfile>): Map<String, Int> =
        profiles.keys.sorted().withIndex().associate { it.value to it.index + 1 }

    /**
     * Example: profile keys "b.io" and "a.io" number as a.io→1 and b.io→2, so keyVar(2) names
     * b.io's key. Adding a domain that sorts earlier renumbers every later one.
     */
    fun keyVar(n: Int) = "SOLTEMEX_API_${n}_KEY"
    fun tokenVar(n: Int) = "SOLTEMEX_API_${n}_TOKEN"
    fun userVar(n: Int) = "SOLTEMEX_API_${n}_USER"
    fun passVar(n: Int) = "SOLTEMEX_API_${n}_PASS"

    /**
     * Vault env-refs for shell child processes.
     * Only BASIC, API_KEY_HEADER, QUERY_KEY and BEARER services produce entries.
     */
    fun shellEnv(profiles: Map<String, ServiceProfile>): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // Keys are variable names prefixed with "env:"; the LinkedHashMap keeps the sorted-domain
        // order of indexOf.
        for ((domain, n) in indexOf(profiles)) {
            val sp = profiles[domain] ?: continue
            when (sp.authType) {
                // A BASIC profile without credentials yields no entries rather than empty values.
                BASIC -> sp.credentials?.let {
                    out["env:${userVar(n)}"] = it.username
                    out["env:${passVar(n)}"] = it.password
                }
                // Header keys and query keys share the _KEY variable; only the way they are sent
                // differs, which authLines spells out.
                API_KEY_HEADER, QUERY_KEY ->
                    sp.secret?.let { out["env:${keyVar(n)}"] = it }
                BEARER ->
                    sp.secret?.let { out["env:${tokenVar(n)}"] = it }
                else -> {} // LOGIN / NONE — no refs
            }
        }
        return out
    }

    /**
     * Every secret value of the profiles: their secrets plus BASIC passwords,
     * keeping only values of at least 3 characters.
     */
    fun secrets(profiles: Map<String, ServiceProfile>): List<String> =
        profiles.values.flatMap { sp ->
            listOfNotNull(
                sp.secret,
                if (sp.authType == BASIC) sp.credentials?.password else null,
            )
        }.filter { it.length >= 3 }

    /**
     * The `Auth:` lines describing how to authenticate against a service.
     * Type-aware: a password ref is Basic auth, an API key is a header/param.
     * An unregistered header name is not improvised; the line points to the
     * service's documentation instead.
     */
    fun authLines(sp: ServiceProfile, n: Int): List<String> = when (sp.authType) {
        // Every line refers to a variable by $NAME and never to the secret value itself, and uses
        // the same n as shellEnv so the names resolve.
        NONE -> listOf(
            "- Auth: none — this API needs no authentication.",
        )
        BASIC -> listOf(
            "- Auth: HTTP Basic. Use `curl -s -u \"\$${userVar(n)}:\$${passVar(n)}\" \"${sp.baseUrl}/...\"`. " +
                "In Python use os.environ[\"${userVar(n)}\"] and os.environ[\"${passVar(n)}\"].",
        )
        // A blank authParam means no header name was captured, so the text gives the variable but
        // leaves the sending method to documentation.
        API_KEY_HEADER -> if (!sp.authParam.isNullOrBlank()) {
            listOf(
                "- Auth: API key. Send the header `${sp.authParam}: \$${keyVar(n)}` on every request, " +
                    "e.g. `curl -s -H \"${sp.authParam}: \$${keyVar(n)}\" \"${sp.baseUrl}/...\"`. " +
                    "In Python use os.environ[\"${keyVar(n)}\"].",
            )
        } else {
            listOf(
                "- Auth: API key in \$${keyVar(n)}. How it is sent (header name or parameter) " +
                    "was not registered — use this service's documented way (see the docs below or the " +
                    "product's official API docs). In Python use os.environ[\"${keyVar(n)}\"].",
            )
        }
        QUERY_KEY -> {
            // With no registered param, the name "key" is assumed; applyStaticAuth uses the same
            // default, so the instructions and the binding agree.
            val p = sp.authParam ?: "key"
            listOf(
                "- Auth: API key as the query parameter `$p`: add `$p=\$${keyVar(n)}` to every request URL. " +
                    "In Python use os.environ[\"${keyVar(n)}\"].",
            )
        }
        BEARER -> listOf(
            "- Auth: token. Send `Authorization: Bearer \$${tokenVar(n)}` on every request " +
                "(if this service's docs use another scheme such as `token`, follow the docs). " +
                "In Python use os.environ[\"${tokenVar(n)}\"].",
        )
        else -> emptyList()
    }

    /**
     * Static-tool params with the matching service's declared auth added.
     * The profile must match the URL's host and declare an auth type other than
     * LOGIN/NONE; the longest matching base path wins. An existing Basic
     * Authorization header is kept unless it is a `{...}` placeholder, and an
     * existing query key is kept. No matching profile, no binding.
     */
    fun applyStaticAuth(
        params: MutableMap<String, String>,
        profiles: Collection<ServiceProfile>,
    ): MutableMap<String, String> {
        // Header params are keyed "header:<Name>"; the case-insensitive compare treats
        // "header:authorization" as an existing Authorization header.
        fun hasHeader(out: Map<String, String>, name: String) =
            out.keys.any { it.equals("header:$name", ignoreCase = true) }
        // Without a "url" param nothing can be matched, and the caller's map is returned
        // unchanged.
        val url = params["url"] ?: return params
        val uh = hostOf(url)
        // Candidates share the host, have a usable type, and have a base path that is a string
        // prefix of the URL path; the longest prefix wins. Example: bases /api and /api/v2 for
        // /api/v2/users pick /api/v2. If no base path is a prefix, the first same-host candidate
        // is used.
        val sp = profiles.filter {
            it.baseUrl.isNotBlank() && hostOf(it.baseUrl) == uh && it.authType !in setOf(LOGIN, NONE)
        }.filter { pathOf(url).startsWith(pathOf(it.baseUrl)) }
            .maxByOrNull { pathOf(it.baseUrl).length }
            ?: profiles.filter { it.baseUrl.isNotBlank() && hostOf(it.baseUrl) == uh && it.authType !in setOf(LOGIN, NONE) }.firstOrNull()
            ?: return params
        // Credentials go only into this copy; the caller's map keeps its original entries.
        val out = params.toMutableMap()
        when (sp.authType) {
            // An existing Authorization header is replaced only when its value contains "{", i.e.
            // a template placeholder; a concrete header is left as given.
            BASIC -> if (!hasHeader(out, "Authorization") || out.entries.any { it.key.equals("header:Authorization", true) && it.value.contains("{") }) {
                sp.credentials?.let {
                    // The Basic value is the base64 of the UTF-8 bytes of "user:password".
                    val b64 = Base64.getEncoder().encodeToString("${it.username}:${it.password}".toByteArray())
                    out["header:Authorization"] = "Basic $b64"
                }
            }
            // Unlike BASIC, this overwrites an existing header of the same name.
            API_KEY_HEADER -> if (!sp.authParam.isNullOrBlank() && !sp.secret.isNullOrBlank())
                out["header:${sp.authParam}"] = sp.secret
            QUERY_KEY -> {
                val p = sp.authParam ?: "key"
                // The key is appended only if the URL has no "p=" parameter yet; Regex.escape
                // keeps characters in the name from acting as regex syntax. Example: ".../x?a=1"
                // with p "key" becomes ".../x?a=1&key=<encoded secret>".
                if (!sp.secret.isNullOrBlank() && !Regex("[?&]${Regex.escape(p)}=").containsMatchIn(url))
                    // URLEncoder uses form encoding, so a space in the secret becomes "+".
                    out["url"] = url + (if (url.contains('?')) "&" else "?") + "$p=" + URLEncoder.encode(sp.secret, "UTF-8")
            }
            // BEARER overwrites any existing Authorization header.
            BEARER -> if (!sp.secret.isNullOrBlank())
                out["header:Authorization"] = "Bearer ${sp.secret}"
        }
        // The log prints only the type and domain, and it is printed even when the branch added
        // nothing, e.g. for a blank secret.
        println("[HLW-VAULT] ${sp.authType} auth added for ${sp.domain}")
        return out
    }

    /**
     * Secret-to-foreign-host block. Secrets may reach the service's own host
     * or the local engine only. Returns the violation (secret-owning service
     * domain, foreign host) or null.
     */
    fun secretToForeignHost(
        command: String,
        profiles: Map<String, ServiceProfile>,
    ): Pair<String, String>? {
        /** SOLTEMEX_API_n_* vars a command references. */
        fun usedIndexes(cmd: String): Set<Int> =
            Regex("""WIIIV_API_(\d+)_(?:KEY|TOKEN|USER|PASS)""").findAll(cmd)
                .map { it.groupValues[1].toInt() }.toSet()
        // used holds the numeric indexes that usedIndexes pulls from the command; if it is empty,
        // the check ends with null.
        val used = usedIndexes(command)
        if (used.isEmpty()) return null
        val idx = indexOf(profiles)
        // Inverts indexOf so that each referenced index leads back to its domain; indexes with no
        // profile are dropped later by mapNotNull.
        val byN = idx.entries.associate { (d, n) -> n to d }   // n → domain
        // A URL ends at whitespace, a quote, a backtick, an angle bracket or a closing
        // parenthesis.
        val urls = Regex("""https?://[^\s'"`<>)]+""").findAll(command).map { m -> m.value }.toList()
        val enginePort = System.getenv("SOLTEMEX_PORT") ?: "8777"
        // ONLY the services referenced in THIS command; allowed host = that
        // index's own registered domain.
        fun isForeign(h: String, own: Set<String>) =
            h !in own && h != "127.0.0.1:$enginePort" && h != "localhost:$enginePort"
        // Allowed hosts are only those of the referenced services' base URLs, not those of every
        // profile.
        val ownHosts = used.mapNotNull { byN[it]?.let { d -> profiles[d]?.baseUrl?.let(::hostOf) } }.toSet()
        // leading indexed key wins
        val firstIndexedDomain = used.mapNotNull { byN[it] }.firstOrNull() ?: return null
        // First rule: a URL that itself contains a vault variable name and points to a foreign
        // host is reported at once, blaming the first referenced domain.
        urls.firstOrNull { "SOLTEMEX_API_" in it && isForeign(hostOf(it), ownHosts) }?.let { return firstIndexedDomain to hostOf(it) }
        // every URL on a host that is not this command's own service/loopback
        val hosts = urls.map(::hostOf).toSet()
        if (hosts.isNotEmpty() && hosts.all { isForeign(it, ownHosts) }) {
            // toSet keeps insertion order, so first() is the host of the earliest URL.
            return firstIndexedDomain to hosts.first()
        }
        return null
    }

    // ── host & path helpers ──

    private fun hostOf(u: String) = u.substringAfter("://").substringBefore("/").substringBefore("?").lowercase()

    /** Path of a URL (`/api/v1/chat` of `http://host:8080/api/v1/chat`) — no query, no trailing slash. */
    private fun pathOf(u: String) = ("/" + u.substringAfter("://").substringAfter("/", "")).substringBefore("?").trimEnd('/')

    /**
     * Blank values count as absent, so a field holding only spaces falls through to the next key.
     */
    private fun firstValue(f: Map<String, String>, vararg keys: String): String? {
        for (k in keys) f[k]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return null
    }

    /**
     * Literal-password check: a password written into a request command.
     * A literal is accepted if it is a known secret or appears in the user's
     * own texts; otherwise it is returned.
     */
    fun guessedPassword(
        command: String,
        userTexts: List<String>,
        known: Collection<String>,
    ): String? {
        // Patterns run in order: JSON field, query param, then curl -u. The first literal that is
        // not accepted is returned, so at most one is reported per call.
        for (re in PASSWORD_LITERALS) {
            for (m in re.findAll(command)) {
                val v = m.groupValues[1].trim()
                // Values starting with "{" or containing "auth_ref" are skipped. The patterns
                // exclude "$", so shell variable references never match.
                if (v.isEmpty() || v.startsWith("{") || "auth_ref" in v) continue
                if (v in known) continue
                // A literal counts as supplied if it is a substring of any user text. Example: the
                // user text "my pass is hunter22" accepts the password "hunter22".
                if (userTexts.any { v in it }) continue
                return v
            }
        }
        return null
    }

    /**
     * Key/token-shaped literals in a free-text field. Purely syntactic.
     * $VAR env-references pass.
     */
    fun literalSecrets(text: String): Set<String> {
        // Text under 20 characters is skipped; a match needs a name plus at least 12 value
        // characters.
        if (text.length < 20) return emptySet()
        val out = LinkedHashSet<String>()
        for (re in SECRET_LITERALS) {
            for (m in re.findAll(text)) {
                val v = m.groupValues[1]
                if (v.startsWith("$")) continue        // $SOLTEMEX_API_n_* env-ref — fine
                // Values made only of letters are ignored, so a value needs a digit or symbol to
                // count. Example: "abcdefghijklm" passes, "abc123def456" is reported.
                if (v.all { it.isLetter() }) continue  // letters-only words
                out.add(v)
            }
        }
        // Values come back in discovery order without duplicates.
        return out
    }
}
