package io.soltemex.governor

import io.soltemex.BuildInfo

/**
 * PromptSectionStore — .wis 파일 기반 프롬프트 섹션 저장소
 *
 * 전체 파일을 한 번에 복호화하여 메모리에서 파싱. 개별 레코드 단위 복호화는 불필요.
 *
 * 로드 순서: classpath(.wis) → AES-GCM 복호화 → JSON 파싱 → 메모리 인덱스
 *
 * 3 Factory Methods:
 *   1. assembleForSet(setId)           — explicit
 *   2. assembleForIntent(intent, dom)  — routing table integrated
 *   3. assembleForContext(domain, tt)  — trigger index based
 */
object PromptSectionStore {

    private data class RoutingRule(
        val intent: String, val domain: String, val setId: String, val priority: Int
    )

    data class SectionInfo(
        val id: String, val category: String, val label: String,
        val charCount: Int, val enabled: Boolean, val alwaysLoad: Boolean,
        val displayOrder: Int, val health: String = "NORMAL"
    )

    // ─── State ─────────────────────────────────────────────────────────

    private val sections = mutableMapOf<String, SectionInfo>()
    private val content = mutableMapOf<String, String>()
    private val triggerIndex = mutableMapOf<String, MutableList<String>>()
    private val setMembers = mutableMapOf<String, List<String>>()
    private val routing = mutableListOf<RoutingRule>()
    private var alwaysLoadIds = emptyList<String>()

    @Volatile
    private var initialized = false

    // ─── Init ──────────────────────────────────────────────────────────

    /**
     * Load .wis file from classpath, decrypt, and build memory indices.
     * Thread-safe, idempotent.
     */
    fun init() {
        if (initialized) return
        // Double-checked locking. initialized is volatile and set only after parsing finishes, so
        // the unsynchronized fast path never sees half-built maps.
        synchronized(this) {
            if (initialized) return

            val json = loadAndDecryptWis()
            parseJson(json)

            initialized = true
            println("[PromptSectionStore] init: ${content.size} sections (${sections.values.count { it.health != "NORMAL" }} skipped by health), ${triggerIndex.values.sumOf { it.size }} triggers, ${setMembers.size} sets, ${routing.size} routes (from .wis)")
        }
    }

    private fun loadAndDecryptWis(): String {
        val stream = javaClass.classLoader.getResourceAsStream("prompts/prompt-sections.wis")
            ?: throw IllegalStateException("prompt-sections.wis not found in classpath")

        val encrypted = stream.readBytes()
        val key = WisKeyDeriver.deriveKey(BuildInfo.BUILD_NUMBER)

        // The file layout is a 12-byte IV followed by the ciphertext, with the 128-bit GCM tag at
        // its end. doFinal throws if the tag check fails, so a damaged file or a non-matching key
        // aborts init instead of yielding garbage text.
        val iv = encrypted.copyOfRange(0, 12)
        val ciphertext = encrypted.copyOfRange(12, encrypted.size)

        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            javax.crypto.Cipher.DECRYPT_MODE,
            javax.crypto.spec.SecretKeySpec(key, "AES"),
            javax.crypto.spec.GCMParameterSpec(128, iv)
        )
        val plaintext = cipher.doFinal(ciphertext)
        return String(plaintext, Charsets.UTF_8)
    }

    @Suppress("UNCHECKED_CAST")
    private fun parseJson(json: String) {
        val root = SimpleJsonParser.parseObject(json)

        // 1. Sections + content
        for (obj in root["sections"] as List<Map<String, Any?>>) {
            val id = obj["id"] as String
            // Flags are stored as numbers, and only 1 means true.
            val enabled = (obj["enabled"] as Number).toInt() == 1
            val health = obj["health"] as? String ?: "NORMAL"
            sections[id] = SectionInfo(
                id = id,
                category = obj["category"] as String,
                label = obj["label"] as String,
                charCount = (obj["char_count"] as Number).toInt(),
                enabled = enabled,
                alwaysLoad = (obj["always_load"] as Number).toInt() == 1,
                displayOrder = (obj["display_order"] as Number).toInt(),
                health = health
            )
            // health가 NORMAL이 아닌 섹션은 프롬프트 주입에서 제외
            if (enabled && health == "NORMAL") {
                // A missing content field is stored as an empty string, so the section still
                // counts as loaded.
                val raw = obj["content"] as? String ?: ""
                content[id] = stripRuleTags(raw)
            }
        }

        // 2. Triggers
        for (obj in root["triggers"] as List<Map<String, Any?>>) {
            // Lookups build "DOMAIN:X" and "TASK_TYPE:X" from uppercased input, so stored values
            // must be uppercase to be found.
            val key = "${obj["classifier"]}:${obj["value"]}"
            triggerIndex.getOrPut(key) { mutableListOf() }.add(obj["section_id"] as String)
        }

        // 3. Set members
        val membersBySet = mutableMapOf<String, MutableList<String>>()
        for (obj in root["set_members"] as List<Map<String, Any?>>) {
            membersBySet.getOrPut(obj["set_id"] as String) { mutableListOf() }.add(obj["section_id"] as String)
        }
        // Member order follows the input order, which is the order assembleForSet joins in.
        setMembers.putAll(membersBySet)

        // 4. Routing
        for (obj in root["routing"] as List<Map<String, Any?>>) {
            routing.add(RoutingRule(
                intent = obj["intent"] as String,
                domain = obj["domain"] as String,
                setId = obj["set_id"] as String,
                priority = (obj["priority"] as Number).toInt()
            ))
        }

        // 5. Always-load section IDs (order follows displayOrder)
        alwaysLoadIds = sections.values
            .filter { it.alwaysLoad && it.enabled && it.health == "NORMAL" }
            .sortedBy { it.displayOrder }
            .map { it.id }
    }

    // ─── Rule Tag Stripping ──────────────────────────────────────────

    /**
     * Strip rule tags such as [ABC-01-P1] from section content.
     * Only removes structured rule tags ([PREFIX-ID-PN]) and their trailing space.
     */
    private val RULE_TAG = Regex("""\[[A-Z][A-Z0-9]*(?:-[A-Z0-9]+)*-[A-Za-z0-9]{1,12}-P[0-9]\] ?""")

    /**
     * Example: "[ABC-01-P1] Do X" becomes "Do X". Brackets that do not end in -P plus a digit are
     * kept.
     */
    internal fun stripRuleTags(text: String): String {
        // Every rule tag contains "-P", so text without it cannot match and the regex is skipped.
        if (!text.contains("-P")) return text
        return text.replace(RULE_TAG, "")
    }

    // ─── Factory Methods ───────────────────────────────────────────────

    /** 1. Explicit set ID — assemble sections in set-member order */
    fun assembleForSet(setId: String): String {
        init()
        // Disabled sections and sections whose health is not NORMAL have no content entry. They
        // join as empty strings, which leaves blank lines.
        return sectionsForSet(setId).joinToString("\n") { content[it] ?: "" }
    }

    /** 2. Routing table integrated — always_load + sections of the resolved set */
    fun assembleForIntent(intent: String, domain: String = "*"): String {
        init()
        val setId = resolveSet(intent, domain)
        val sectionIds = (if (setId != null) sectionsForSet(setId) else emptyList())
        // Always-load sections come first. distinct keeps the first occurrence, so a section that
        // is both always-load and a set member appears once, at its always-load position.
        val allIds = (alwaysLoadIds + sectionIds).distinct()
        return allIds.joinToString("\n") { content[it] ?: "" }
    }

    /**
     * 3. Trigger index based — always_load + triggered sections.
     *
     * domain can combine several domains separated by '+'.
     */
    fun assembleForContext(
        domain: String?,
        taskType: String?,
    ): String {
        init()
        val triggered = triggeredSections(domain, taskType)
        val allIds = (alwaysLoadIds + triggered).distinct()
        return allIds.joinToString("\n") { content[it] ?: "" }
    }

    /**
     * Triggered sections만 반환 (ALWAYS는 호출자가 별도 관리).
     */
    fun triggeredSections(
        domain: String?,
        taskType: String?,
    ): List<String> {
        init()
        val ids = mutableSetOf<String>()

        // 멀티도메인 지원: "PHYSICS+LEGAL" 같은 복합 도메인 → 개별 파싱
        domain?.split('+')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.forEach { d ->
                triggerIndex["DOMAIN:${d.uppercase()}"]?.let { ids.addAll(it) }
            }

        taskType?.takeIf { it.isNotBlank() }?.let {
            triggerIndex["TASK_TYPE:${it.uppercase()}"]?.let { secs -> ids.addAll(secs) }
        }

        // The order is domains as given, then the task type. A section triggered more than once
        // appears once.
        return ids.toList()
    }

    /**
     * Triggered sections를 display_order 순서로 정렬하여 반환 (always_load 섹션 제외).
     */
    fun triggeredSectionsInOrder(domain: String?, taskType: String?): List<String> {
        init()
        val ids = triggeredSections(domain, taskType)
            .filter { it !in alwaysLoadIds }
        // Ids without metadata sort last. Ties fall back to the id, so the result is
        // deterministic.
        return ids.sortedWith(compareBy<String> { sections[it]?.displayOrder ?: Int.MAX_VALUE }.thenBy { it })
    }

    // ─── Accessors ─────────────────────────────────────────────────────

    fun resolveSet(intent: String, domain: String = "*"): String? {
        init()
        // Stored intent and domain must be lowercase to match, since only the arguments are
        // lowercased. The highest priority wins. On a tie, an exact intent beats "*", then an
        // exact domain beats "*".
        return routing
            .filter { it.intent == intent.lowercase() || it.intent == "*" }
            .filter { it.domain == domain.lowercase() || it.domain == "*" }
            .sortedWith(
                compareByDescending<RoutingRule> { it.priority }
                    .thenBy { if (it.intent == "*") 1 else 0 }
                    .thenBy { if (it.domain == "*") 1 else 0 }
            )
            .firstOrNull()?.setId
    }

    fun sectionsForSet(setId: String): List<String> {
        init()
        return setMembers[setId] ?: emptyList()
    }

    fun alwaysLoadSections(): List<String> { init(); return alwaysLoadIds }

    fun loadSection(sectionId: String): String { init(); return content[sectionId] ?: "" }

    fun allSections(): List<SectionInfo> { init(); return sections.values.sortedBy { it.displayOrder } }

    fun estimateSize(intent: String, domain: String = "*"): Int {
        init()
        val setId = resolveSet(intent, domain)
        val sectionIds = (if (setId != null) sectionsForSet(setId) else emptyList())
        val allIds = (alwaysLoadIds + sectionIds).distinct()
        // This sums the stored char_count, not the length of the tag-stripped content, so it is an
        // estimate.
        return allIds.sumOf { sections[it]?.charCount ?: 0 }
    }

    /**
     * No-op: .wis 데이터는 한 번만 로드되며 런타임 리로드는 지원하지 않음.
     */
    fun clearCache() {
        // .wis 파일은 classpath 리소스로 고정. 런타임 리로드 불가.
    }

    fun close() {
        // 연결 없음 (in-memory only)
    }
}
