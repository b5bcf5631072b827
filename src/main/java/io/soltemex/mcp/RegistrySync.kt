/*
 * Builds the MCP catalog in CatalogStore from two sources: paged JSON listings fetched over HTTP
 * from the registry, and a JSON array bundled as a classpath resource. syncIfDue reads the last
 * sync time from store metadata and calls syncRegistry. syncRegistry loops fetchPage, then
 * parseServer on each row, then store.replaceAll for each page. It records a new sync time only
 * when every page was saved. The volatile fields running, lastError and entryCount are the state
 * other callers can read; both syncRegistry and fetchPage write lastError.
 */
package io.soltemex.mcp

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * Keeps the MCP catalog current from the official registry and the curated seed.
 *
 * - REGISTRY: paginated sync of registry.modelcontextprotocol.io, run at most
 *   once per [syncIfDue] interval. Full run when no previous sync is recorded;
 *   afterwards an incremental pass filtered by `updated_since` (5-minute overlap).
 * - CURATED: bundled `/mcp/mcp-curated.json`.
 *
 * Registry v0.1: cursor paging via `metadata.nextCursor`, `updated_since`, and
 * latest-only rows (`version=latest` without `updated_since`, `isLatest` check on every row).
 */
class RegistrySync(
    private val store: CatalogStore,
) {
    private val json = Json { ignoreUnknownKeys = true }

    private val httpClient = HttpClient(CIO) {
        install(HttpTimeout) {
            connectTimeoutMillis = 30_000
            requestTimeoutMillis = 120_000
        }
        // Non-2xx responses do not throw, so fetchPage checks the status code itself and retries
        // on it.
        expectSuccess = false
    }

    /**
     * Set for the length of one sync and cleared in a finally block, so a failed or cancelled run
     * still releases it.
     */
    @Volatile var running: Boolean = false
        private set
    /**
     * Reset only when a sync starts, so a page fetch that succeeds on a retry leaves the earlier
     * attempt's message in place.
     */
    @Volatile var lastError: String? = null
        private set
    /**
     * Running total of parsed entries saved during the current sync, counted page by page.
     */
    @Volatile var entryCount: Int = 0
        private set

    companion object {
        const val SERVERS_URL = "https://registry.modelcontextprotocol.io/v0.1/servers"
        const val LAST_SYNC_KEY = "registry_last_sync"
        private const val OFFICIAL_META_KEY = "io.modelcontextprotocol.registry/official"
    }

    /** Registry sync only if the interval has elapsed since the last run. */
    suspend fun syncIfDue(intervalMs: Long = 60 * 60 * 1000L) {
        // The stored value is epoch millis as text; a missing or non-numeric value gives null,
        // which forces a full sync.
        val last = store.getMetaValue(LAST_SYNC_KEY)?.toLongOrNull()
        // With the default interval of 3,600,000 ms, a sync recorded 1,000,000 ms ago returns here
        // without fetching.
        if (last != null && System.currentTimeMillis() - last < intervalMs) return
        syncRegistry(full = last == null)
    }

    /** Runs one registry sync; does nothing while another sync is running. */
    suspend fun syncRegistry(full: Boolean) {
        if (running) return
        running = true
        lastError = null
        entryCount = 0
        // Taken before the first request, so the next incremental pass also covers rows that
        // changed while this run was paging.
        val startedAt = System.currentTimeMillis()
        try {
            // Subtracts 300,000 ms from the stored time. If full is false but no time is stored,
            // this is null and the run pages the latest-only listing like a full sync.
            val updatedSince = if (full) null
            else store.getMetaValue(LAST_SYNC_KEY)?.toLongOrNull()
                ?.let { Instant.ofEpochMilli(it - 5 * 60 * 1000).toString() }
            var cursor: String? = null
            var pages = 0
            var failed = false
            while (true) {
                // First full-sync URL: SERVERS_URL?limit=100&version=latest. Incremental URLs omit
                // version=latest, so old versions are dropped only by the isLatest check in
                // parseServer.
                val url = buildString {
                    append(SERVERS_URL).append("?limit=100")
                    if (updatedSince == null) append("&version=latest")
                    else append("&updated_since=").append(URLEncoder.encode(updatedSince, Charsets.UTF_8))
                    if (cursor != null) append("&cursor=").append(URLEncoder.encode(cursor, Charsets.UTF_8))
                }
                // Null means all three attempts failed. Paging stops without recording a sync time,
                // and pages already saved stay in the store.
                val page = fetchPage(url) ?: throw IllegalStateException(lastError ?: "page fetch failed")
                // Rows that parseServer rejects are dropped; a page where every row is rejected
                // still reaches replaceAll with an empty list.
                val entries = page.first.mapNotNull { parseServer(it) }
                try {
                    store.replaceAll(entries)
                    entryCount += entries.size
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A page that fails to save is logged and skipped; the sync continues.
                    lastError = e.message
                    // Blocks the sync-time update, so the next syncIfDue runs again from the
                    // previous recorded time, or as a full sync if none exists.
                    failed = true
                    println("[MCP-CATALOG] page save failed (skipped): ${e.message}")
                }
                cursor = page.second
                pages++
                if (cursor == null || pages >= 2000) break // last page reached or page cap hit
            }
            // Written only when no page save failed; fetch failures never reach here because they
            // throw to the outer catch.
            if (!failed) store.setMetaValue(LAST_SYNC_KEY, startedAt.toString())
            println("[MCP-CATALOG] registry sync ${if (full) "full" else "incremental"}: $entryCount entries, $pages pages, ${(System.currentTimeMillis() - startedAt) / 1000}s")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            lastError = e.message
            println("[MCP-CATALOG] registry sync failed: ${e.message}")
        } finally {
            running = false
        }
    }

    /** Fetch one page with bounded retry/backoff. Returns (servers, nextCursor) or null. */
    private suspend fun fetchPage(url: String): Pair<List<JsonObject>, String?>? {
        // Waits 2 s, 4 s and 6 s after the first, second and third failures. This includes a wait
        // after the last attempt, so a page that keeps failing costs 12 s of delay before null is
        // returned.
        repeat(3) { attempt ->
            try {
                val response = httpClient.get(url)
                if (response.status.value !in 200..299) {
                    lastError = "HTTP ${response.status.value}"
                } else {
                    val root = json.parseToJsonElement(response.bodyAsText()).jsonObject
                    // A missing or non-array servers field gives an empty page; non-object
                    // elements are dropped.
                    val servers = (root["servers"] as? JsonArray)
                        ?.mapNotNull { it as? JsonObject } ?: emptyList()
                    // A missing metadata object, a missing cursor or a JSON null cursor all give
                    // null, which ends paging.
                    val nextCursor = ((root["metadata"] as? JsonObject)
                        ?.get("nextCursor") as? JsonPrimitive)?.contentOrNull
                    return servers to nextCursor
                }
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                lastError = e.message
            }
            delay(2_000L * (attempt + 1))
        }
        return null
    }

    // ==================== Registry parsing ====================

    /** Map one v0.1 `servers[]` element to a catalog entry. Null = skip. */
    private fun parseServer(obj: JsonObject): McpCatalogEntry2? {
        // Rows without a server object are skipped.
        val server = obj["server"] as? JsonObject ?: return null
        val meta = obj["_meta"] as? JsonObject
        val official = meta?.get(OFFICIAL_META_KEY) as? JsonObject

        // skip rows the registry marks as not latest
        val isLatest = (official?.get("isLatest") as? JsonPrimitive)?.booleanOrNull
        // Only an explicit false skips the row; a missing or non-boolean isLatest keeps it.
        if (isLatest == false) return null

        // The name becomes the entry id. If name is present but not a primitive, jsonPrimitive
        // throws; the exception leaves parseServer and ends the sync through the outer catch.
        val name = server["name"]?.jsonPrimitive?.contentOrNull ?: return null
        val remotes = (server["remotes"] as? JsonArray)?.mapNotNull { it as? JsonObject }
        // Prefers a streamable-http remote and otherwise takes the first remote. For example,
        // [sse] yields that remote's URL with transport "sse".
        val streamableHttp = remotes?.firstOrNull {
            it["type"]?.jsonPrimitive?.contentOrNull == "streamable-http"
        } ?: remotes?.firstOrNull()
        val packages = (server["packages"] as? JsonArray)

        return McpCatalogEntry2(
            id = name,
            source = "registry",
            name = name,
            title = (server["title"] as? JsonPrimitive)?.contentOrNull,
            description = (server["description"] as? JsonPrimitive)?.contentOrNull,
            descriptionKo = null,
            category = null,
            version = (server["version"] as? JsonPrimitive)?.contentOrNull,
            status = (official?.get("status") as? JsonPrimitive)?.contentOrNull,
            remoteUrl = streamableHttp?.get("url")?.jsonPrimitive?.contentOrNull,
            transport = streamableHttp?.get("type")?.jsonPrimitive?.contentOrNull,
            packagesJson = packages?.takeIf { it.isNotEmpty() }?.toString(),
            repositoryUrl = ((server["repository"] as? JsonObject)?.get("url") as? JsonPrimitive)?.contentOrNull,
            websiteUrl = (server["websiteUrl"] as? JsonPrimitive)?.contentOrNull,
            authHint = null,
            note = null,
            recommended = false,
            updatedAt = (official?.get("updatedAt") as? JsonPrimitive)?.contentOrNull?.let {
                // A timestamp that is not a valid ISO-8601 instant becomes null instead of failing
                // the row.
                runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
            },
        )
    }

    // ==================== Curated seed ====================

    /** Load the bundled curated list. */
    fun loadCuratedCatalog() {
        // A missing resource leaves the store untouched and logs nothing.
        val stream = javaClass.getResourceAsStream("/mcp/mcp-curated.json") ?: return
        val text = stream.bufferedReader().readText()
        // The index counts every array element, including skipped ones, so sortOrder can have gaps
        // but keeps file order.
        val entries = json.parseToJsonElement(text).jsonArray.mapIndexedNotNull { index, element ->
            val obj = element as? JsonObject ?: return@mapIndexedNotNull null
            // Ids get the prefix curated:, which keeps them apart from registry ids, where the
            // server name is the id.
            val id = obj.str("id") ?: return@mapIndexedNotNull null
            // Entries without a status default to active.
            val status = obj.str("status") ?: "active"
            val remoteUrl = obj.str("url")
            McpCatalogEntry2(
                id = "curated:$id",
                source = "curated",
                name = id,
                title = obj.str("title"),
                description = obj.str("description"),
                descriptionKo = obj.str("descriptionKo"),
                category = obj.str("category"),
                version = obj.str("version"),
                status = status,
                remoteUrl = remoteUrl,
                // entries with a url are streamable-http remotes
                transport = if (remoteUrl != null) "streamable-http" else null,
                packagesJson = (obj["packages"] as? JsonArray)?.toString(),
                repositoryUrl = obj.str("repositoryUrl"),
                websiteUrl = obj.str("websiteUrl"),
                authHint = obj.str("auth"),
                note = obj.str("note"),
                recommended = true,
                updatedAt = null,
                sortOrder = index,
            )
        }
        // All curated entries go to the store in one call. A malformed file throws to the caller
        // here, because this method has no catch.
        store.replaceAll(entries)
        println("[MCP-CATALOG] curated entries loaded: ${entries.size}")
    }

    /**
     * Returns null for a missing key, a non-primitive value or JSON null.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull
}
