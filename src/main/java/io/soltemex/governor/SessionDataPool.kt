package io.soltemex.governor

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Session Data Pool — 구조화 데이터 저장소
 *
 * 이름별로 엔티티 컬렉션(JSON 배열)을 저장한다.
 *
 * 핵심 역할:
 *   1. 컨텍스트 변수 팩토리 — 각 컬렉션이 개별 변수로 주입됨
 *   2. Governor 카탈로그 제공 — "무슨 데이터가 있는지" 요약
 */
class SessionDataPool {

    companion object {
        /** 컬렉션당 최대 항목 수 (초과 시 truncate) */
        const val MAX_ITEMS_PER_COLLECTION = 500

        /** Pool당 최대 컬렉션 수 */
        const val MAX_COLLECTIONS = 10
    }

    private val collections: MutableMap<String, DataCollection> = mutableMapOf()

    // ──────────────────────────────────────────────
    //  1. 쓰기
    // ──────────────────────────────────────────────

    /**
     * 데이터 컬렉션 저장.
     *
     * 상한 초과 시 참조가 가장 적고 오래된 컬렉션을 제거한다.
     * 항목 수가 MAX를 초과하면 앞에서부터 자른다.
     *
     * @param name 컬렉션 이름
     * @param domain Pool 네임스페이스
     * @param items 원본 JSON 배열
     * @param entityType 엔티티 타입
     */
    fun put(
        name: String,
        domain: String,
        items: JsonArray,
        entityType: String,
        sourceWorkflowId: String? = null,
        sourceType: String = "HLW"
    ) {
        // 항목 수 상한 적용
        val truncated = if (items.size > MAX_ITEMS_PER_COLLECTION) {
            // This keeps the first 500 items and drops the rest, so 750 items are stored as items
            // 0 to 499.
            JsonArray(items.take(MAX_ITEMS_PER_COLLECTION))
        } else {
            items
        }

        // The schema is inferred after truncation, from the first element only.
        val schema = inferSchema(truncated)

        // 상한 초과 시 가장 오래된/참조 적은 컬렉션 제거
        if (collections.size >= MAX_COLLECTIONS && !collections.containsKey(name)) {
            val evictee = collections.entries
                .minByOrNull { it.value.accessCount * 1_000_000L + it.value.lastAccessedAt.epochSecond }
            evictee?.let {
                collections.remove(it.key)
                println("[DATA-POOL] Evicted '${it.key}' (accessCount=${it.value.accessCount}, LRU)")
            }
        }

        // A new DataCollection replaces any entry with the same name, and the old entry's access
        // stats are not passed on.
        collections[name] = DataCollection(
            name = name,
            domain = domain,
            entityType = entityType,
            items = truncated,
            schema = schema,
            sourceWorkflowId = sourceWorkflowId,  // 데이터를 생산한 워크플로우 ID
            sourceType = sourceType               // 출처 구분
        )

        println("[DATA-POOL] Stored '$name': ${truncated.size} items (schema: ${schema.joinToString(",")})")
    }

    // ──────────────────────────────────────────────
    //  2. 읽기
    // ──────────────────────────────────────────────

    /** 이름으로 컬렉션 조회 */
    fun get(name: String): DataCollection? {
        val col = collections[name]
        col?.let { touch(it) }
        return col
    }

    /** 도메인별 컬렉션 조회 */
    fun byDomain(domain: String): List<DataCollection> {
        return collections.values
            .filter { it.domain == domain }
            .also { cols -> cols.forEach { touch(it) } }
    }

    /** 저장된 컬렉션 수 */
    val size: Int get() = collections.size

    val isEmpty: Boolean get() = collections.isEmpty()

    /** 모든 컬렉션 반환 */
    fun allCollections(): List<DataCollection> = collections.values.toList()

    // ──────────────────────────────────────────────
    //  3. 카탈로그 (Governor 프롬프트 주입용)
    // ──────────────────────────────────────────────

    /**
     * 카탈로그 문자열 생성 (Governor 프롬프트용)
     */
    fun buildCatalog(): String? {
        if (collections.isEmpty()) return null

        // The catalog has three tiers. The full form has samples; the compact form has no samples
        // and caps field lists at 200 chars; the last resort is a hard cut.
        val MAX_CATALOG_CHARS = 5000

        // 풀 카탈로그
        val full = buildString {
            appendLine(GovernorPrompt.loadSection("governor-sections", "SDP_CATALOG_HEADER"))
            collections.values.forEach { col ->
                val schemaPreview = col.schema.joinToString(", ")
                val varName = collectionToVarName(col.name)
                appendLine("- ${col.name}: ${col.items.size}건 (fields: $schemaPreview)")
                appendLine("  → context variable: \"$varName\"")

                // 첫 2건 샘플 (Governor가 구조 파악용)
                val sampleItems = col.items.take(2)
                if (sampleItems.isNotEmpty()) {
                    // Each sample's JSON text is capped at 80 chars, so two samples add at most
                    // about 160 chars.
                    val sampleStr = sampleItems.joinToString(", ") { item ->
                        item.toString().take(80)
                    }
                    appendLine("  → sample: $sampleStr")
                }
            }
            appendLine()
            appendLine(GovernorPrompt.loadSection("governor-sections", "SDP_CATALOG_WARN_REUSE"))
            // The multi-dataset hint only applies when at least two collections exist.
            if (collections.size >= 2) {
                appendLine(GovernorPrompt.loadSection("governor-sections", "SDP_CATALOG_MULTI_DATASET"))
            }
        }.trimEnd()

        if (full.length <= MAX_CATALOG_CHARS) return full

        // 샘플 생략 축소
        val compact = buildString {
            appendLine(GovernorPrompt.loadSection("governor-sections", "SDP_COMPACT_HEADER")
                .replace("%COUNT%", "${collections.size}"))
            collections.values.forEach { col ->
                val schemaPreview = col.schema.joinToString(", ").take(200)
                val varName = collectionToVarName(col.name)
                appendLine("- ${col.name}: ${col.items.size}건 (fields: $schemaPreview)")
                appendLine("  → context variable: \"$varName\"")
            }
            appendLine()
            appendLine(GovernorPrompt.loadSection("governor-sections", "SDP_COMPACT_WARN"))
        }.trimEnd()

        return if (compact.length > MAX_CATALOG_CHARS) {
            // The text is cut to 4,800 chars so that the truncation notice still fits within the
            // 5,000 budget.
            compact.take(MAX_CATALOG_CHARS - 200) + "\n... (catalog truncated for context size)"
        } else {
            compact
        }
    }

    // ──────────────────────────────────────────────
    //  4. 컨텍스트 변수 변환 (Execution Runtime 주입용)
    // ──────────────────────────────────────────────

    /**
     * ExecutionContext.variables 형태로 변환 (non-destructive)
     *
     * 각 컬렉션을 "pool_" 접두어 변수명(collection name의 "."/"-" → "_")으로 매핑한다.
     */
    fun toContextVariables(): Map<String, JsonElement> {
        if (collections.isEmpty()) return emptyMap()

        return buildMap {
            // Every collection is touched here, so an injection raises all access counts equally
            // and leaves their eviction order by count unchanged.
            collections.forEach { (name, collection) ->
                // accessedAt/accessCount 갱신
                touch(collection)

                // context variable name: "pool_" + "."/"-" → "_"
                val varName = collectionToVarName(name)
                // Names such as "a.b" and "a-b" map to the same "pool_a_b". The one iterated later
                // overwrites the earlier one in this map.
                put(varName, collection.items)
            }
        }
    }

    // ──────────────────────────────────────────────
    //  5. 관리
    // ──────────────────────────────────────────────

    fun clear() {
        collections.clear()
    }

    private fun touch(col: DataCollection) {
        col.lastAccessedAt = Instant.now()
        col.accessCount++
    }

    private fun inferSchema(items: JsonArray): List<String> {
        // An empty array, or one whose first element is not a JSON object, yields an empty schema.
        if (items.isEmpty()) return emptyList()
        val first = items[0]
        if (first !is JsonObject) return emptyList()
        return first.keys.toList()
    }

    /** "my.items-v2" → "pool_my_items_v2" */
    private fun collectionToVarName(name: String): String {
        return "pool_" + name.replace('.', '_').replace('-', '_')
    }
}
