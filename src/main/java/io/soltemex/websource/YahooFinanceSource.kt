/*
 * Exposes a finance bridge script as a web source that is skipped by general search. The script
 * directory is searched for once, at construction, and its presence alone decides availability;
 * search hands the query to runFinanceBridge on the IO dispatcher.
 */
package io.soltemex.websource

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * YahooFinanceSource — finance_bridge.py 스크립트 기반 Source
 *
 * 스크립트 디렉터리를 찾지 못하면 available()=false.
 */
class YahooFinanceSource : WebSource {
    override val name = "yahoo-finance"
    override val type = WebSourceType.S0F
    override val priority = 90
    // 카테고리 전용 — 일반 검색에는 쓰지 않음
    override val generalSearch = false

    /**
     * Resolved once per instance, so a script added later is not seen until a new instance is
     * built.
     */
    private val scriptDir: File? = findScriptDir()

    private fun findScriptDir(): File? {
        val candidates = listOf(
            File(System.getProperty("user.dir"), "pilot/web-harvest"),
            File(System.getenv("SOLTEMEX_HOME") ?: "", "pilot/web-harvest"),
            File("/home/devuser/projects/ai/soltemex/pilot/web-harvest")
        )
        // Candidates are checked in list order, and the first one holding finance_bridge.py wins.
        return candidates.firstOrNull { File(it, "finance_bridge.py").exists() }
    }

    override fun available(): Boolean = scriptDir != null

    override suspend fun search(query: String, limit: Int): WebSourceResult {
        val dir = scriptDir ?: return WebSourceResult(
            success = false, source = name, error = "bridge not found"
        )

        // Runs the bridge call on Dispatchers.IO instead of the caller's dispatcher.
        return withContext(Dispatchers.IO) {
            runFinanceBridge(query, dir, name)
        }
    }
}
