/*
 * Holds the process-wide policy that maps each LLM request to a model. parse turns a policy JSON
 * object into an immutable Snapshot, or returns null if it is invalid. apply swaps a new Snapshot
 * into the volatile current field under the object lock, and saves copies from the server through
 * the injected persister. restore sends a saved string back through apply. route reads current,
 * infers an area, picks a grade from the rule section, then picks a model from the grades table,
 * falling back to the "*" row. replaceable decides whether a requested model name may give way to
 * a provider default.
 */
package io.soltemex.execution.policy

import io.soltemex.execution.impl.LlmRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object ModelPolicy {

    const val ALL = "*"

    // Area — 능력 영역.
    object Area {
        const val GENERAL = "general"
        const val API = "agent.api"
        const val WORKFLOW = "agent.workflow"
        const val DATA = "agent.data"
        const val DB = "agent.db"
        const val HOST = "agent.host"
        const val AIA = "aia"
        const val APP = "app"
        const val MICRO = "micro"
    }

    /**
     * gradeOf accepts only these names; any other rule value becomes "base".
     */
    val GRADES = listOf("base", "next", "top")
    /**
     * A level outside this list, or a missing level, is treated as "mid" by gradeOf.
     */
    val LEVELS = listOf("high", "mid", "low")

    const val BUILT_IN_BASE_MODEL = "qwen3.7-flash"

    /**
     * of never returns fallback; fallback is reachable only through all(), so it counts as a known
     * model but is never routed to.
     */
    data class GradeSet(val base: String?, val next: String?, val top: String?, val fallback: String?) {
        fun of(grade: String): String? = when (grade) {
            "base" -> base
            "next" -> next
            "top" -> top
            else -> null
        }
        fun all(): List<String> = listOfNotNull(base, next, top, fallback)
    }

    /**
     * raw is kept so that apply can compare an incoming policy with the current one by JSON
     * equality.
     */
    class Snapshot(
        val version: Long, val plan: String?, val ruleFrom: String?,
        val grades: Map<String, GradeSet>, val rule: JsonObject, val premium: Boolean,
        val models: Map<String, String>, val raw: JsonObject,
        val receivedAtMs: Long, val origin: String,
    ) {
        /**
         * This is every model named in any grade row, fallback included, plus every key of models;
         * replaceableName checks against it.
         */
        val knownModels: Set<String> =
            (grades.values.flatMap { it.all() } + models.keys).toSet()
    }

    data class Route(val area: String, val grade: String, val model: String, val premium: Boolean, val version: Long)

    /**
     * Version -1 marks the built-in policy, which makes replaceable always answer false. The !!
     * holds because this object has a version and grades["*"].base, the only fields parse
     * requires.
     */
    val BUILT_IN: Snapshot =
        parse(
            buildJsonObject {
                put("version", -1L)
                put("grades", buildJsonObject { put(ALL, buildJsonObject { put("base", BUILT_IN_BASE_MODEL) }) })
                put("rule", buildJsonObject { put(ALL, "base") })
                put("premium", false)
                put("models", buildJsonObject { put(BUILT_IN_BASE_MODEL, "dashscope") })
            },
            0L,
            "built-in",
        )!!

    /**
     * This is read without the lock by route, replaceable and summary; writes happen only in the
     * synchronized apply and resetForTest.
     */
    @Volatile var current: Snapshot = BUILT_IN
        private set

    private val json = Json { ignoreUnknownKeys = true }

    // null이면 로컬 영속 생략(메모리 적용 유지).
    @Volatile var persister: ((String) -> Unit)? = null

    // built-in 이 아닌 현재 정책과 version·plan·raw 가 모두 같으면 무시.
    @Synchronized
    fun apply(raw: JsonObject, origin: String): Boolean {
        // A rejected policy leaves current unchanged.
        val parsed = parse(raw, System.currentTimeMillis(), origin) ?: return false
        val prev = current
        // Any valid policy replaces the built-in one, even an identical one; otherwise a policy
        // equal in version, plan and raw to the current one is skipped, so it is neither logged
        // nor persisted again.
        if (prev.origin != "built-in" && parsed.version == prev.version &&
            parsed.plan == prev.plan && parsed.raw == prev.raw
        ) return false
        current = parsed
        println(
            "[MODEL-POLICY] v${parsed.version} plan=${parsed.plan} rule=${parsed.ruleFrom} premium=${parsed.premium}" +
                " from=$origin base=${parsed.grades[ALL]?.base} (was v${prev.version}/${prev.origin})",
        )
        // 로컬 영속 — 서버에서 받은 것만.
        if (origin == "server") {
            try {
                // The saved text is raw's JSON string, which restore can parse back; a failure
                // here is swallowed so that the policy already applied in memory stays in effect.
                persister?.invoke(raw.toString())
            } catch (e: Exception) {
                println("[MODEL-POLICY] local save failed (kept in memory): ${e.message}")
            }
        }
        return true
    }

    // 로컬 영속본 복원 — 파일 I/O 안 함(주입된 문자열).
    fun restore(text: String?) {
        if (text.isNullOrBlank()) return
        val parsed =
            try {
                json.parseToJsonElement(text).jsonObject
            } catch (e: Exception) {
                println("[MODEL-POLICY] local copy unreadable — using built-in: ${e.message}")
                return
            }
        // The origin is not "server", so a restored copy is applied without being written back.
        apply(parsed, "local-db")
    }

    @Synchronized
    fun resetForTest() {
        current = BUILT_IN
    }

    private fun gradeModel(o: JsonObject, key: String): String? {
        // Non-primitives, JSON null and blank strings all yield null, which lets modelOf fall
        // through to the "*" row.
        val prim = o[key] as? JsonPrimitive ?: return null
        return prim.contentOrNull.takeUnless { it.isNullOrBlank() }
    }

    fun parse(raw: JsonObject, atMs: Long, origin: String): Snapshot? {
        return try {
            // error throws an IllegalStateException, which the catch below turns into a logged
            // rejection and a null result.
            val version = raw["version"]?.jsonPrimitive?.longOrNull ?: error("version 없음")
            val gradesObj = raw["grades"] as? JsonObject ?: error("grades 없음")
            val grades =
                buildMap {
                    gradesObj.forEach { (role, el) ->
                        val o = el as? JsonObject ?: error("grades 칸이 객체가 아님")
                        put(
                            role,
                            GradeSet(
                                gradeModel(o, "base"),
                                gradeModel(o, "next"),
                                gradeModel(o, "top"),
                                gradeModel(o, "fallback"),
                            ),
                        )
                    }
                }
            // This is required because modelOf's final fallback dereferences grades["*"].base with
            // !!.
            if (grades[ALL]?.base == null) error("grades['*'].base 없음")
            // A missing or non-object rule becomes empty, so gradeOf resolves every area to
            // "base".
            val rule = raw["rule"] as? JsonObject ?: JsonObject(emptyMap())
            val models =
                (raw["models"] as? JsonObject)?.mapValues {
                    (it.value as? JsonPrimitive)?.contentOrNull ?: ""
                } ?: emptyMap()
            Snapshot(
                version,
                (raw["plan"] as? JsonPrimitive)?.contentOrNull,
                (raw["ruleFrom"] as? JsonPrimitive)?.contentOrNull,
                grades,
                rule,
                (raw["premium"] as? JsonPrimitive)?.booleanOrNull ?: false,
                models,
                raw,
                atMs,
                origin,
            )
        } catch (e: Exception) {
            println("[MODEL-POLICY] rejected policy from $origin: ${e.message}")
            null
        }
    }

    // ── category resolution ──────────────────────────────────────
    private val TAG_WORKFLOW =
        listOf("HLW_", "WO_", "NODE_", "PATCH_", "CRYSTALLIZE")
    private val TAG_MICRO =
        listOf(
            "CLASSIFY_",
            "EXTRACT_",
            "CHECK_",
            "JUDGE_",
            "SELECT_",
            "PICK_",
            "LANG_",
            "V3_INTENT",
            "NEUTRAL_",
            "MOUNT_",
            "KNOWLEDGE_CHECK",
            "STAT_GUARD",
            "DACS_",
            "FACT_DACS_",
            "PATCH_CLASSIFY",
        )

    /**
     * Example: with no llmArea and perfTag "CLASSIFY_X", no earlier branch matches, so the result
     * is "micro".
     */
    fun areaOf(request: LlmRequest): String {
        // 1) 호출자가 명시한 영역 우선.
        request.llmArea?.takeIf { it.isNotBlank() }?.let { return it }
        // 2) 없으면 perf-tag 접두로 추론.
        val tag = request.perfTag ?: return Area.GENERAL
        // The first matching branch wins, so the AIA_ and APP_ prefixes are tested before the two
        // prefix lists.
        return when {
            tag.startsWith("AIA_") -> Area.AIA
            tag.startsWith("APP_") -> Area.APP
            TAG_WORKFLOW.any { tag.startsWith(it) } -> Area.WORKFLOW
            TAG_MICRO.any { tag.startsWith(it) } -> Area.MICRO
            else -> Area.GENERAL
        }
    }

    /**
     * An SSH label of "SSH_CONNECT" decides the area whatever the domain label is.
     */
    fun agentArea(
        domainLabel: String?,
        sshLabel: String?,
    ): String =
        when {
            sshLabel == "SSH_CONNECT" -> Area.HOST
            domainLabel == "API" || domainLabel == "EXTERNAL_SYSTEM" -> Area.API
            domainLabel == "DB_ANALYSIS" -> Area.DB
            domainLabel == "DATA_REQUEST" -> Area.DATA
            else -> Area.GENERAL
        }

    // ── resolution ───────────────────────────────────────────────
    // grade 단독 값 또는 {high, mid, low} 객체 → level로 등급 결정(level 없으면 mid).
    private fun ruleValue(
        s: Snapshot,
        area: String,
        premium: Boolean,
    ): JsonElement? {
        // Premium rules are used only when both the caller and the snapshot enable premium. If the
        // premium object has neither the area nor "*", the normal rules apply.
        if (premium && s.premium) {
            (s.rule["premium"] as? JsonObject)?.let { prem ->
                (prem[area] ?: prem[ALL])?.let { return it }
            }
        }
        return s.rule[area] ?: s.rule[ALL]
    }

    fun gradeOf(
        s: Snapshot,
        area: String,
        level: String?,
        premium: Boolean,
    ): String =
        when (val rv = ruleValue(s, area, premium)) {
            null -> "base"
            is JsonPrimitive -> rv.contentOrNull?.takeIf { it in GRADES } ?: "base"
            is JsonObject -> {
                val lv = level?.lowercase()?.takeIf { it in LEVELS } ?: "mid"
                ((rv[lv] as? JsonPrimitive)?.contentOrNull ?: (rv["mid"] as? JsonPrimitive)?.contentOrNull)
                    ?.takeIf { it in GRADES } ?: "base"
            }
            else -> "base"
        }

    /**
     * Example: for area "agent.db" and grade "top", this tries grades["agent.db"].top, then
     * grades["*"].top, then grades["*"].base.
     */
    fun modelOf(
        s: Snapshot,
        area: String,
        grade: String,
    ): String = s.grades[area]?.of(grade) ?: s.grades[ALL]?.of(grade) ?: s.grades[ALL]!!.base!!

    fun route(
        request: LlmRequest,
        s: Snapshot = current,
    ): Route {
        val area = areaOf(request)
        // A premium request counts only if the snapshot allows premium; the combined flag goes
        // into both the rule lookup and the returned Route.
        val premium = request.llmPremium && s.premium
        val grade = gradeOf(s, area, request.llmLevel, premium)
        // The snapshot version is carried in the Route, so callers can tell which policy chose the
        // model.
        return Route(area, grade, modelOf(s, area, grade), premium, s.version)
    }

    // ── replaceable-model discipline ─────────────────────────────
    //
    // 요청된 모델을 provider 기본으로 대체해도 되는지 판정한다.
    fun replaceable(
        requested: String,
        providerDefault: String,
        s: Snapshot = current,
    ): Boolean {
        // This gate also applies to any loaded policy whose version is 0 or below.
        if (s.version <= 0) return false // built-in — 게이트 없음
        return replaceableName(requested, providerDefault, s)
    }

    // 버전 게이트 없이 이름만 판정.
    private fun replaceableName(
        requested: String,
        providerDefault: String,
        s: Snapshot,
    ): Boolean {
        // A blank request, or one equal to the provider default, is always replaceable, before any
        // name lookup.
        if (requested.isBlank() || requested == providerDefault) return true
        if (requested == BUILT_IN_BASE_MODEL) return true
        if (requested in s.knownModels) return true
        if (requested in LEGACY_ENGINE_MODELS) return true
        return false
    }

    private val LEGACY_ENGINE_MODELS = setOf("qwen3.7-plus")

    /**
     * plan and ruleFrom are left out when null rather than written as JSON null; baseModel is an
     * empty string if the "*" base is missing.
     */
    fun summary(s: Snapshot = current): JsonObject =
        buildJsonObject {
            put("version", s.version)
            s.plan?.let { put("plan", it) }
            s.ruleFrom?.let { put("ruleFrom", it) }
            put("premium", s.premium)
            put("origin", s.origin)
            put("receivedAtMs", s.receivedAtMs)
            put("baseModel", s.grades[ALL]?.base ?: "")
        }
}
