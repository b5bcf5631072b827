/*
 * Keeps a catalog store filled with MCP server entries from two sources: paged JSON fetched over
 * HTTP from the registry, and a bundled JSON resource. sync walks the registry pages by cursor.
 * fetchPage gets each page with retries, parse turns each item into an entry, and store.upsert
 * saves the entries page by page. The start time is written as meta only if every page saved, and
 * syncIfStale reads that meta to decide whether to sync and whether the sync is full. running,
 * lastError and progress are volatile status fields that a sync updates and other threads may
 * read. loadCurated runs on its own and upserts the resource entries with their array rank.
 */
package io.soltemex.mcp

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.io.InputStreamReader
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.CancellationException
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

/**
 * MCP catalog syncer.
 *
 *  - Fetches the official MCP Registry API with cursor pagination
 *    (`https://registry.modelcontextprotocol.io/v0.1/servers`) and upserts
 *    the parsed entries page by page.
 *  - Incremental by default: `updated_since` = last sync − 5 min overlap.
 *    A `full` sync drops the bound and lists `version=latest`.
 *  - Plus the hand-curated list from `resources/mcp/mcp-curated.json`.
 */
class McpRegistrySync(private val store: JdbcMcpCatalogStore) {

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Each attempt in fetchPage is bounded by these timeouts, so a stalled request ends in an
     * exception that the retry loop catches.
     */
    private val http = HttpClient(CIO) {
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 30_000
        }
    }

    /**
     * Set for the whole of sync and cleared in its finally block, so a sync call made while
     * another is active returns at once.
     */
    @Volatile
    var running: Boolean = false
        private set

    @Volatile
    var lastError: String? = null
        private set

    @Volatile
    var progress: Int = 0
        private set

    /** Sync only when the last successful sync is older than [intervalMs]. */
    suspend fun syncIfStale(intervalMs: Long = 60 * 60_000L) {
        // Missing or non-numeric meta gives null, which forces a full sync. With the default
        // 3,600,000 ms interval, a sync 1,800,000 ms ago returns early.
        val last = store.getMeta(META_LAST_SYNC)?.toLongOrNull()
        if (last != null && System.currentTimeMillis() - last < intervalMs) return
        sync(full = last == null)
    }

    suspend fun sync(full: Boolean) {
        if (running) return
        running = true
        lastError = null
        progress = 0
        // Captured before the first fetch and later stored as the last-sync time, so items updated
        // during this run fall inside the next incremental window.
        val started = System.currentTimeMillis()
        try {
            // Stepping back 300,000 ms gives the overlap: a last sync at 1,000,000,000 ms yields
            // updated_since at 999,700,000 ms. With no stored meta, since stays null and the query
            // falls back to version=latest.
            val since = if (full) null else {
                store.getMeta(META_LAST_SYNC)?.toLongOrNull()
                    ?.let { Instant.ofEpochMilli(it - 5 * 60_000L).toString() }
            }
            var cursor: String? = null
            var pages = 0
            var failed = false
            while (true) {
                val url = buildString {
                    append(BASE).append("?limit=100")
                    // The URL carries either version=latest or updated_since, never both.
                    if (since == null) append("&version=latest")
                    else append("&updated_since=").append(URLEncoder.encode(since, Charsets.UTF_8))
                    if (cursor != null) append("&cursor=").append(URLEncoder.encode(cursor, Charsets.UTF_8))
                }
                // null means all three attempts failed. The throw ends the whole sync through the
                // outer catch, and the last-sync meta is not advanced.
                val page = fetchPage(url) ?: throw IllegalStateException("page fetch failed: $lastError")
                val entries = page.first.mapNotNull { parse(it) }
                // A failed save is recorded and paging goes on. The failed flag keeps the
                // last-sync time from advancing, so the next incremental run covers these pages
                // again.
                try {
                    store.upsert(entries)
                    progress += entries.size
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    lastError = e.message
                    failed = true
                    println("[MCP-CATALOG] page save failed (skipped): ${e.message}")
                }
                cursor = page.second
                pages++
                if (cursor == null) break
                // 2000 pages at limit=100 caps one run at about 200,000 items.
                if (pages >= 2000) break   // ~200k entries — guard against a stuck cursor
            }
            // Stored as epoch milliseconds in text, the form that syncIfStale and the since
            // calculation read back with toLongOrNull.
            if (!failed) store.setMeta(META_LAST_SYNC, started.toString())
            println("[MCP-CATALOG] registry sync ${if (full) "full" else "incremental"}: " +
                "$progress entries, $pages pages, ${(System.currentTimeMillis() - started) / 1000}s")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            lastError = e.message
            println("[MCP-CATALOG] registry sync failed: ${e.message}")
        } finally {
            running = false
        }
    }

    /** One page, up to 3 attempts with growing back-off. null = give up. */
    private suspend fun fetchPage(url: String): Pair<List<JsonObject>, String?>? {
        // After each failed attempt, including the last, the loop waits 2 s, then 4 s, then 6 s:
        // 12 s in all before null is returned.
        repeat(3) { attempt ->
            try {
                val resp = http.get(url)
                // A non-2xx status is recorded and retried, the same as a thrown exception.
                if (resp.status.value !in 200..299) {
                    lastError = "HTTP ${resp.status.value}"
                } else {
                    val d = json.parseToJsonElement(resp.bodyAsText()).jsonObject
                    // A missing or non-array servers field gives an empty page. A missing or
                    // JSON-null nextCursor gives null, which ends pagination in sync.
                    val servers = (d["servers"] as? JsonArray)
                        ?.mapNotNull { it as? JsonObject }.orEmpty()
                    val next = ((d["metadata"] as? JsonObject)?.get("nextCursor") as? JsonPrimitive)
                        ?.contentOrNull
                    return servers to next
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastError = e.message
            }
            delay(2000L * (attempt + 1))
        }
        return null
    }

    /** Registry item → entry. Items explicitly marked as not latest are skipped. */
    private fun parse(item: JsonObject): McpCatalogEntry? {
        val server = item["server"] as? JsonObject ?: return null
        val official = (item["_meta"] as? JsonObject)?.get(META_KEY) as? JsonObject
        // Only an explicit false skips the item; a missing isLatest flag keeps it.
        if ((official?.get("isLatest") as? JsonPrimitive)?.booleanOrNull == false) return null
        // The server name is required, and it doubles as the entryId.
        val name = server["name"]?.jsonPrimitive?.contentOrNull ?: return null
        // Prefer streamable-http remotes, otherwise take the first one.
        val remote = (server["remotes"] as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            ?.let { rs -> rs.find { it["type"]?.jsonPrimitive?.contentOrNull == "streamable-http" } ?: rs.firstOrNull() }
        val packages = server["packages"] as? JsonArray
        return McpCatalogEntry(
            entryId = name,
            source = "registry",
            name = name,
            title = (server["title"] as? JsonPrimitive)?.contentOrNull,
            description = (server["description"] as? JsonPrimitive)?.contentOrNull,
            descriptionKo = null,
            category = null,
            version = (server["version"] as? JsonPrimitive)?.contentOrNull,
            status = (official?.get("status") as? JsonPrimitive)?.contentOrNull,
            remoteUrl = remote?.get("url")?.jsonPrimitive?.contentOrNull,
            remoteType = remote?.get("type")?.jsonPrimitive?.contentOrNull,
            packagesJson = packages?.takeIf { it.isNotEmpty() }?.toString(),
            repositoryUrl = ((server["repository"] as? JsonObject)?.get("url") as? JsonPrimitive)?.contentOrNull,
            websiteUrl = (server["websiteUrl"] as? JsonPrimitive)?.contentOrNull,
            authHint = null,
            note = null,
            recommended = false,
            updatedAt = (official?.get("updatedAt") as? JsonPrimitive)?.contentOrNull
                ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        )
    }

    /** Hand-curated entries from `/mcp/mcp-curated.json`. */
    fun loadCurated() {
        // If the resource is missing, the method returns without upserting anything.
        val text = javaClass.getResourceAsStream("/mcp/mcp-curated.json")
            ?.let { InputStreamReader(it, Charsets.UTF_8).buffered().readText() } ?: return
        val arr = json.parseToJsonElement(text).jsonArray
        // rank is the element's index in the whole array, skipped elements included, so sortOrder
        // values can have gaps.
        val entries = arr.mapIndexedNotNull { rank, el ->
            val o = el as? JsonObject ?: return@mapIndexedNotNull null
            fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
            val id = s("id") ?: return@mapIndexedNotNull null
            McpCatalogEntry(
                entryId = "curated:$id",
                source = "curated",
                name = id,
                title = s("title"),
                description = s("description"),
                descriptionKo = s("descriptionKo"),
                category = s("category"),
                version = s("version"),
                status = s("status") ?: "active",
                remoteUrl = s("url"),
                remoteType = if (s("url") != null) "streamable-http" else null,
                packagesJson = (o["packages"] as? JsonArray)?.toString(),
                repositoryUrl = s("repositoryUrl"),
                websiteUrl = s("websiteUrl"),
                authHint = s("auth"),
                note = s("note"),
                recommended = true,
                updatedAt = null,
                sortOrder = rank
            )
        }
        // Unlike sync, this has no catch, so a parse or store failure propagates to the caller.
        store.upsert(entries)
        println("[MCP-CATALOG] curated entries loaded: ${entries.size}")
    }

    companion object {
        const val BASE = "https://registry.modelcontextprotocol.io/v0.1/servers"
        /**
         * The same key is read by syncIfStale and sync and written at the end of a sync with no
         * failed pages.
         */
        const val META_LAST_SYNC = "registry_last_sync"
        /**
         * Key under each item's _meta object that holds isLatest, status and updatedAt.
         */
        private const val META_KEY = "io.modelcontextprotocol.registry/official"
    }
}
