package io.soltemex.websource

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Yahoo Finance 2 — pilot/web-harvest/finance_bridge.py 브리지 경유
 *
 * Python 스크립트를 subprocess로 호출하여 금융 데이터를 수집.
 *
 * finance_bridge.py 응답:
 *   - 마지막 JSON 줄: success, ticker, summary, csv, rows, info 포함
 */
class YahooFinanceSource2 : WebSearchProvider {

    override val name = "yahoo-finance"
    override val mode = SearchMode.S0F
    override val rank = 90

    /**
     * Resolved once at construction, so isEnabled never changes afterwards.
     */
    private val bridgeDir: File? = findBridgeDir()

    override val isEnabled: Boolean
        get() = bridgeDir != null

    private var ready = false
    override val isReady: Boolean get() = ready

    /** web-harvest 디렉토리 탐색 */
    private fun findBridgeDir(): File? {
        val candidates = listOf(
            File(System.getProperty("user.dir"), "pilot/web-harvest"),
            File(System.getenv("SOLTEMEX_HOME") ?: "", "pilot/web-harvest"),
            File("/home/user/projects/ai/soltemex/pilot/web-harvest"),
        )
        // The first candidate holding finance_bridge.py wins, so the working directory outranks
        // SOLTEMEX_HOME.
        return candidates.firstOrNull { File(it, "finance_bridge.py").exists() }
    }

    override suspend fun search(query: String, limit: Int): WebSourceResult2 {
        val dir = bridgeDir ?: return WebSourceResult2(
            success = false, source = name, error = "bridge not found",
        )

        return withContext(Dispatchers.IO) { runFinanceBridge(query, dir, name) }
    }
}

/**
 * finance_bridge.py를 [dir]에서 실행하고 마지막 JSON 줄을 결과로 변환한다 (블로킹; IO 디스패처에서 호출).
 */
internal fun runFinanceBridge(query: String, dir: File, sourceName: String): WebSourceResult2 {
    val t0 = System.currentTimeMillis()
    return try {
        val process = ProcessBuilder("python3", "finance_bridge.py", "--query", query).apply {
            directory(dir)
            // Stderr is merged into stdout, so log lines can come before the JSON; that is
            // why only the last brace-led line is used.
            redirectErrorStream(true)
        }.start()

        // Output is drained while the process runs, so a full pipe cannot stall it.
        val stdoutFuture = CompletableFuture.supplyAsync {
            process.inputStream.bufferedReader().readText()
        }

        // Hard 30-second cap; on timeout the process is killed and its output is
        // discarded.
        val completed = process.waitFor(30, TimeUnit.SECONDS)
        if (!completed) {
            process.destroyForcibly()
            return WebSourceResult2(
                success = false, source = sourceName, error = "Timeout (30s)",
                elapsed = System.currentTimeMillis() - t0,
            )
        }

        val stdout = stdoutFuture.get()
        val elapsed = System.currentTimeMillis() - t0

        // Find JSON line
        val jsonLine = stdout.lines().lastOrNull { it.trimStart().startsWith("{") }
            ?: stdout

        // With no line starting with "{", the whole output is parsed, and text that is not
        // JSON throws and ends up in the catch below.
        val obj = Json.parseToJsonElement(jsonLine).jsonObject
        // A missing or non-boolean success flag counts as failure.
        val ok = obj["success"]?.jsonPrimitive?.booleanOrNull ?: false

        if (ok) {
            val ticker  = obj["ticker"]?.jsonPrimitive?.contentOrNull ?: "?"
            val summary = obj["summary"]?.jsonPrimitive?.contentOrNull ?: ""
            val csv     = obj["csv"]?.jsonPrimitive?.contentOrNull ?: ""
            val rows    = obj["rows"]?.jsonPrimitive?.intOrNull ?: 0
            val info    = obj["info"]?.jsonObject
            // Falls back to the ticker when info or its name is absent.
            val coName  = info?.get("name")?.jsonPrimitive?.contentOrNull ?: ticker

            val wsItems = mutableListOf<WebSourceItem2>()

            // Primary item: OHLCV daily summary + CSV string
            // Ticker-based CSV filename
            val safeTicker = ticker.replace(Regex("[^A-Za-z0-9._-]"), "_")
            // Characters other than letters, digits, dot, underscore and hyphen become
            // "_", e.g. "^GSPC" gives "_GSPC_ohlcv_daily.csv".
            val downloadFile = "${safeTicker}_ohlcv_daily.csv"
            wsItems.add(
                WebSourceItem2(
                    title        = "$coName ($ticker) OHLCV Daily Data — ${rows} rows",
                    url          = "https://finance.yahoo.com/quote/$ticker",
                    content      = summary,
                    dataCsv      = if (rows > 0 && csv.isNotBlank()) csv else null,  // CSV only when rows exist
                    dataFileName = downloadFile,
                )
            )

            WebSourceResult2(
                success    = true,
                source     = sourceName,
                items      = wsItems,
                aiSummary  = summary,
                elapsed = elapsed,
            )
        } else {
            WebSourceResult2(
                success    = false,
                source     = sourceName,
                items      = emptyList(),
                elapsed = elapsed,
            )
        }
    } catch (e: Exception) {
        // Process start and JSON parse failures become a failed result with the exception
        // message instead of propagating.
        WebSourceResult2(
            success    = false,
            source     = sourceName,
            error      = e.message,
            elapsed = System.currentTimeMillis() - t0,
        )
    }
}
