package io.soltemex.governor.aia

import java.util.concurrent.ConcurrentHashMap

/**
 * AIA 디바이스 티어링 — 모델명 대신 "수준"으로 태깅하고, 수준→모델은 여기서 조립한다.
 *
 * 결정 규칙 (오버라이드 우선):
 *  - 태그별 수준: 환경 `SOLTEMEX_AIA_DEVICE_LEVELS` 오버라이드 > [deviceLevel] 기본값.
 *  - 수준→모델 (우선순위):
 *    1. 환경 `SOLTEMEX_AIA_LEVEL_MODELS`.
 *    2. 매트릭스 [profileModel] `[프로파일][수준]` — 환경 `SOLTEMEX_AIA_PROFILE_MODELS`(`PROFILE.LEVEL=MODEL`,
 *       `,`구분, 빈값=해당 칸 무시)로 재정의.
 *    3. 해석 없음 → 호출부 [given] 그대로.
 */
object AiaModelLevels {

    enum class Level { HIGH, MID, LOW }

    /** 프로파일 티어 — [defaultProfileModels] 매트릭스의 행. */
    enum class Profile { FREE, PAID, PAID_PREMIUM, INTERNAL_MAX, USER_KEY, LOCAL }

    /** 태그 → 기본 수준. 여기 없는 태그는 MID. */
    private val deviceLevel: Map<String, Level> = mapOf(
        "AIA_SCOPE" to Level.HIGH,
        "AIA_FINAL_CHECK" to Level.HIGH,
        "AIA_PLAN_GROUND" to Level.HIGH,
        "AIA_PLAN_FACTCHECK" to Level.HIGH,
        "AIA_CITED_SOURCE_KIND" to Level.HIGH,
        "AIA_CITE_CHECK" to Level.HIGH,
        "AIA_R1_WEB_STRUCTURE" to Level.HIGH,
        "AIA_R2_INTEGRATE" to Level.HIGH,
        "AIA_R1_LLM_ENRICH" to Level.HIGH,
        "AIA_R_PART" to Level.HIGH,
        "AIA_R1_WEB_QUERIES" to Level.LOW,
        "AIA_R1_ACADEMIC_QUERIES" to Level.LOW,
        "AIA_R1_ACTIVE_QUERIES" to Level.LOW,
        "AIA_R1_WIKI_QUERIES" to Level.LOW,
        "AIA_PROOF_TRANSLATE" to Level.LOW,
        "AIA_R_SUMMARY" to Level.LOW,
    )

    /** PAID·PAID_PREMIUM·INTERNAL_MAX 매트릭스 칸의 기본 모델. 환경 `SOLTEMEX_AIA_LEVEL_MODELS` 가 우선한다. */
    private const val PLUS = "qwen3.7-plus"
    /**
     * Every profile gets a row. A level missing from a row yields null, so the caller keeps given.
     */
    private val defaultProfileModels: Map<Profile, Map<Level, String>> = Profile.entries.associateWith { p ->
        when (p) {
            Profile.PAID -> mapOf(Level.HIGH to PLUS)
            Profile.PAID_PREMIUM -> mapOf(Level.HIGH to PLUS, Level.MID to PLUS)
            Profile.INTERNAL_MAX -> Level.entries.associateWith { PLUS }
            else -> emptyMap() // FREE·USER_KEY·LOCAL — 호출자(given) 라우팅 그대로
        }
    }

    /**
     * 최종 모델 = 대상 수준의 모델을 조립. 환경 고정(`SOLTEMEX_AIA_LEVEL_MODELS`) 우선, 그다음 프로파일 매트릭스
     * [profileModel], 최후 [given]. 태그|모델 조합마다 처음 한 번만 로그를 남긴다.
     */
    fun modelFor(tag: String?, given: String, sessionProfile: Profile): String {
        val profile = effectiveProfile(sessionProfile)
        val level = levelOf(tag)
        // The level override applies to every profile, FREE and LOCAL included. If neither source
        // resolves a model, given is returned unchanged and nothing is logged.
        val resolved = parse("SOLTEMEX_AIA_LEVEL_MODELS")[level.name] ?: profileModel(profile, level) ?: return given
        // Logs only when the model differs from given. The key is tag|model, so a tag that later
        // resolves to a different model logs again.
        if (resolved != given && logged.add("$tag|$resolved")) println("[AIA-LEVEL] $tag → ${level.name} → $resolved (프로필 ${profile.name})")
        return resolved
    }

    /** 유효 티어 = 환경 `SOLTEMEX_AIA_PROFILE` 스위치 우선, 없거나 인식 불가면 세션 프로파일. */
    fun effectiveProfile(sessionProfile: Profile): Profile =
        System.getenv("SOLTEMEX_AIA_PROFILE")?.trim()?.uppercase()?.let { s -> Profile.entries.firstOrNull { it.name == s } }
            ?: sessionProfile

    /** 프로파일×수준 매트릭스 — 환경 `SOLTEMEX_AIA_PROFILE_MODELS`(`PROF.LEVEL=모델`) 오버라이드 > [defaultProfileModels]. 빈 값 = 명시 무시(라우팅). */
    private fun profileModel(profile: Profile, level: Level): String? {
        // 빈 값("")은 "이 칸 무시" 센티넬 → 하류 given 으로 넘김.
        val env = parse("SOLTEMEX_AIA_PROFILE_MODELS", keepEmpty = true)[profile.name + "." + level.name]
        // An empty value means skip this cell. It falls straight through to given and never
        // reaches the default matrix: PAID.HIGH= switches off the default for that cell.
        if (env != null) return env.ifEmpty { null }
        return defaultProfileModels[profile]?.get(level)
    }

    /** 환경 오버라이드 > [deviceLevel] 기본값(미등록 태그는 MID). */
    fun levelOf(tag: String?): Level {
        if (tag == null) return Level.MID
        // An unrecognized level name in the override is ignored and the default map is used. The
        // inner return exits levelOf.
        parse("SOLTEMEX_AIA_DEVICE_LEVELS")[tag]?.uppercase()?.let { s -> Level.entries.firstOrNull { it.name == s }?.let { return it } }
        return deviceLevel[tag] ?: Level.MID
    }

    /** `태그=값,태그=값` 파서 — [keepEmpty]=false 면 빈 값 드롭, true 면 보존(프로파일 매트릭스용 센티넬). 깨진 항목은 조용히 제외. */
    private fun parse(env: String, keepEmpty: Boolean = false): Map<String, String> =
        (System.getenv(env) ?: "").split(",").mapNotNull {
            // limit = 2 keeps later '=' in the value: "A=b=c" gives A to "b=c".
            val p = it.split("=", limit = 2).map { x -> x.trim() }
            // Entries without '=' or with a blank key are dropped. With duplicate keys, toMap
            // keeps the last one.
            if (p.size == 2 && p[0].isNotEmpty() && (keepEmpty || p[1].isNotEmpty())) p[0] to p[1] else null
        }.toMap()

    /**
     * add returns true only on first insert, even across threads.
     */
    private val logged = ConcurrentHashMap.newKeySet<String>()
}
