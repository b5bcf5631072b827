/*
 * Keeps an in-memory list of app templates read from an index.json, fetched over HTTP first and
 * otherwise from a local file or the classpath, and serves template HTML the same way. Every
 * public catalog lookup first calls ensureLoaded, which reloads the list on first use and whenever
 * more than ten minutes have passed since the last attempt. The index text is parsed with regular
 * expressions into entries with id, keywords, per-language labels and category. These entries feed
 * prompt text, label lookups and a client listing, while template HTML is fetched on every call,
 * has its LANG constant rewritten, and can be written into a sandbox directory.
 */
package io.soltemex.governor

/**
 * SoltemexAppTemplateResolver — SoltemexApp 템플릿 카탈로그 + 로드
 *
 * 템플릿 CDN에서 실시간 로드.
 * - index.json → 시스템 프롬프트용 카탈로그 (CDN 우선, 장애 시 로컬)
 * - {templateId}.html → 템플릿 소스 (CDN 우선, 장애 시 로컬)
 *
 * 개발모드: CDN이 안 되면 자동으로 로컬 파일 사용.
 * 10분 주기로 카탈로그 자동 갱신.
 */
object SoltemexAppTemplateResolver {

    /**
     * One parsed index entry; label maps a language code such as "ko" to display text, and
     * category is empty when the index has none.
     */
    private data class CatalogEntry(
        val id: String,
        val keywords: List<String>,
        val label: Map<String, String>,
        val category: String,
    )

    /** 템플릿 CDN URL */
    const val TEMPLATE_CDN = "https://templates.example/app-templates"

    private const val INDEX_URL = "$TEMPLATE_CDN/index.json"
    /**
     * 10 × 60 × 1000 = 600000 ms.
     */
    private const val REFRESH_INTERVAL_MS = 10 * 60 * 1000L // 10분

    /**
     * Replaced only by a non-empty load result, so a failed refresh keeps serving the previous
     * list.
     */
    private var catalog: List<CatalogEntry> = emptyList()
    private var lastRefreshMs: Long = 0
    private var initialized: Boolean = false

    /** 카탈로그 lazy 초기화 + 10분 자동 갱신. */
    fun ensureLoaded() {
        val now = System.currentTimeMillis()
        // With the last attempt at 0 ms, a call at 600001 ms refreshes, but a call at exactly
        // 600000 ms does not.
        if (!initialized || (now - lastRefreshMs) > REFRESH_INTERVAL_MS) {
            refreshCatalog()
        }
    }

    private fun refreshCatalog() {
        // The local copy is tried only when the HTTP load returns null; an HTTP index that parses
        // to an empty list skips the local copy and leaves the catalog unchanged.
        val fresh = loadCatalogFromCdn() ?: loadCatalogFromLocal()
        if (fresh != null && fresh.isNotEmpty()) {
            catalog = fresh
            println("[TEMPLATE-RESOLVER] Catalog loaded: ${catalog.size} templates (${if (initialized) "refresh" else "init"})")
        } else if (!initialized) {
            println("[TEMPLATE-RESOLVER] WARNING: catalog empty, CDN and local both failed")
        }
        // Stamped even when both sources failed, so the next attempt waits another ten minutes.
        lastRefreshMs = System.currentTimeMillis()
        initialized = true
    }

    /** CDN에서 카탈로그 로드 */
    private fun loadCatalogFromCdn(): List<CatalogEntry>? {
        return try {
            val conn = java.net.URL(INDEX_URL).openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 5000
            // Any status other than 200 counts as a failure, and the local fallback is used.
            if (conn.responseCode != 200) return null
            val json = conn.inputStream.bufferedReader().readText()
            parseCatalog(json)
        } catch (_: Exception) { null }
    }

    /** 로컬에서 카탈로그 로드 (개발모드 fallback) */
    private fun loadCatalogFromLocal(): List<CatalogEntry>? {
        return try {
            // 1) 파일시스템 (개발 환경)
            val basePath = System.getProperty("user.dir") ?: "."
            val devFile = java.io.File("$basePath/soltemex-backend/soltemex-server/src/main/resources/wiiivapp/index.json")
            // A file under the working directory takes precedence over the classpath resource.
            val json = if (devFile.exists()) {
                devFile.readText()
            } else {
                // 2) classpath (패키징된 빌드)
                Thread.currentThread().contextClassLoader
                    .getResourceAsStream("wiiivapp/index.json")
                    ?.bufferedReader()?.readText()
            }
            if (json != null) parseCatalog(json) else null
        } catch (_: Exception) { null }
    }

    /** CDN/로컬 index.json에서 카탈로그 파싱 */
    private fun parseCatalog(json: String): List<CatalogEntry> {
        val result = mutableListOf<CatalogEntry>()
        // Without a "templates" key, the result is an empty list, which refreshCatalog treats as a
        // failed load.
        val templatesMatch = Regex("""\"templates\"\s*:\s*\[""").find(json) ?: return result
        val arrayStart = templatesMatch.range.last + 1

        // Matches only objects that contain exactly one inner {...} block, such as
        // {"id":"a","label":{"ko":"b"}}; the scan starts after the array bracket and is not
        // bounded by the array's end.
        val objectPattern = Regex("""\{[^{}]*\{[^}]*}[^}]*}""")
        for (m in objectPattern.findAll(json, arrayStart)) {
            val obj = m.value
            // Objects without an id are skipped.
            val id = Regex("""\"id\"\s*:\s*\"([^\"]+)\"""").find(obj)?.groupValues?.get(1) ?: continue
            val category = Regex("""\"category\"\s*:\s*\"([^\"]+)\"""").find(obj)?.groupValues?.get(1) ?: ""

            val keywords = mutableListOf<String>()
            val kwMatch = Regex("""\"keywords\"\s*:\s*\[([^\]]*)]""").find(obj)
            if (kwMatch != null) {
                for (it in Regex("""\"([^\"]+)\"""").findAll(kwMatch.groupValues[1])) {
                    keywords.add(it.groupValues[1])
                }
            }

            val label = mutableMapOf<String, String>()
            val labelMatch = Regex("""\"label\"\s*:\s*\{([^}]*)}""").find(obj)
            if (labelMatch != null) {
                // Label keys must be word characters, and values must be non-empty strings without
                // quotes.
                for (it in Regex("""\"(\w+)\"\s*:\s*\"([^\"]+)\"""").findAll(labelMatch.groupValues[1])) {
                    label[it.groupValues[1]] = it.groupValues[2]
                }
            }

            result.add(CatalogEntry(id, keywords, label, category))
        }
        return result
    }

    /** 시스템 프롬프트용 카탈로그 텍스트 */
    fun catalogForPrompt(): String {
        ensureLoaded()
        return catalog.joinToString("\n") { entry ->
            val kw = entry.keywords.joinToString(", ")
            // With id "notes", keywords ["memo","diary"] and no "ko" label, this yields "notes →
            // memo, diary (notes)".
            val ko = entry.label["ko"] ?: entry.id
            "${entry.id} → $kw ($ko)"
        }
    }

    fun hasTemplate(templateId: String): Boolean {
        ensureLoaded()
        return catalog.any { it.id == templateId }
    }

    /**
     * 템플릿 HTML 로드 — CDN 우선, 장애 시 로컬 fallback.
     * LANG 치환 포함.
     */
    fun loadTemplate(templateId: String, lang: String = "ko"): String? {
        // Strips every character outside letters, digits, underscore and hyphen, so "../my app"
        // becomes "myapp".
        val safe = templateId.replace(Regex("[^a-zA-Z0-9_-]"), "")
        val html = loadFromCdn(safe) ?: loadFromLocal(safe)
        // Only the exact text "const LANG = 'ko';" is rewritten; lang is cut to five characters
        // and its single quotes are dropped, so "en-US-x" becomes "en-US".
        return html?.replace("const LANG = 'ko';", "const LANG = '${lang.take(5).replace("'", "")}';")
    }

    /** CDN에서 템플릿 로드 */
    private fun loadFromCdn(safe: String): String? {
        return try {
            val conn = java.net.URL("$TEMPLATE_CDN/$safe.html")
                .openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 5000
            if (conn.responseCode == 200) conn.inputStream.bufferedReader().readText() else null
        } catch (_: Exception) { null }
    }

    /** 로컬에서 템플릿 로드 (개발모드 fallback) */
    private fun loadFromLocal(safe: String): String? {
        val basePath = System.getProperty("user.dir") ?: "."
        // Same lookup order as the local index: working-directory file first, then the classpath.
        val devFile = java.io.File("$basePath/soltemex-backend/soltemex-server/src/main/resources/wiiivapp/templates/$safe.html")
        return if (devFile.exists()) {
            devFile.readText()
        } else {
            Thread.currentThread().contextClassLoader
                .getResourceAsStream("wiiivapp/templates/$safe.html")
                ?.bufferedReader()?.readText()
        }
    }

    /** 템플릿 라벨 (로그/UI용) */
    fun getTemplateLabel(templateId: String, lang: String = "ko"): String {
        ensureLoaded()
        val entry = catalog.find { it.id == templateId } ?: return templateId
        // Falls back from the requested language to "ko" and then to the id; unknown ids return
        // themselves.
        return entry.label[lang] ?: entry.label["ko"] ?: templateId
    }

    /** 클라이언트용 전체 카탈로그 */
    fun getTemplateCatalog(): List<Map<String, String>> {
        ensureLoaded()
        return catalog.map { entry ->
            mapOf(
                "id" to entry.id,
                "label" to (entry.label["ko"] ?: entry.id),
                "category" to entry.category,
            )
        }
    }

    /** 템플릿을 샌드박스 세션 디렉토리에 복사. 복사된 파일 경로 반환. */
    fun copyTemplateToSandbox(templateId: String, lang: String, sandboxSessionDir: String): String? {
        // No catalog check happens here, so any id whose HTML can be loaded is copied.
        val source = loadTemplate(templateId, lang) ?: return null
        val targetDir = java.io.File(sandboxSessionDir)
        if (!targetDir.exists()) targetDir.mkdirs()
        // Applies the same filter as loadTemplate so the file name matches the fetched template.
        val safe = templateId.replace(Regex("[^a-zA-Z0-9_-]"), "")
        val targetFile = java.io.File(targetDir, "$safe.html")
        // An existing file with the same name is overwritten.
        targetFile.writeText(source)
        return targetFile.absolutePath
    }
}
