package io.soltemex.governor.aia

import io.soltemex.governor.aia.Billing.DeviceLevel.HIGH
import io.soltemex.governor.aia.Billing.DeviceLevel.LOW
import io.soltemex.governor.aia.Billing.DeviceLevel.MID
import java.util.concurrent.ConcurrentHashMap

/**
 * 프로필 × 부품 키 → 실제 사용 모델.
 *
 * 각 부품 키에 중요도(부품 등급)를 정하고, **프로필**이 중요도→모델을 정한다.
 * 등급·모델·프로필은 환경변수로 덮어쓸 수 있다.
 */
object Billing {
    /** 부품 키 → 중요도 층. 목록에 없는 키는 MID. */
    private val keyLevels: Map<String, DeviceLevel> = mapOf(
        "AIA_SCOPE" to HIGH,
        "AIA_FINAL_CHECK" to HIGH,
        "AIA_PLAN_GROUND" to HIGH,
        "AIA_PLAN_FACTCHECK" to HIGH,
        "AIA_CITED_SOURCE_KIND" to HIGH,
        "AIA_CITE_CHECK" to HIGH,
        "AIA_R1_WEB_STRUCTURE" to HIGH,
        "AIA_R2_INTEGRATE" to HIGH,
        "AIA_R1_LLM_ENRICH" to HIGH,
        "AIA_R_PART" to HIGH,
        "AIA_R1_WEB_QUERIES" to LOW,
        "AIA_R1_ACADEMIC_QUERIES" to LOW,
        "AIA_R1_ACTIVE_QUERIES" to LOW,
        "AIA_R1_WIKI_QUERIES" to LOW,
        "AIA_PROOF_TRANSLATE" to LOW,
        "AIA_R_SUMMARY" to LOW,
    )

    /** 매트릭스가 쓰는 기본 모델 ID. */
    private const val DEFAULT_MODEL: String = "qwen3.7-plus"

    /** 프로필 → 중요도별 모델 매트릭스. 빈 맵 = 매트릭스 미정의(FREE/USER_KEY/LOCAL). */
    private val modelsByProfile: Map<Profile, Map<DeviceLevel, String>> =
        Profile.entries.associateWith { profile ->
            when (profile) {
                // Only HIGH is mapped here, so MID and LOW keys under PAID get the caller's
                // fallback.
                Profile.PAID -> mapOf(HIGH to DEFAULT_MODEL)
                Profile.PAID_PREMIUM -> mapOf(
                    HIGH to DEFAULT_MODEL,
                    MID to DEFAULT_MODEL,
                )
                Profile.INTERNAL_MAX -> DeviceLevel.entries.associateWith { DEFAULT_MODEL }
                else -> emptyMap()
            }
        }

    /**
     * 사용 모델 결정 — 부품 키 + 폴백 + 프로필 → 모델.
     * 순서: 환경변수 SOLTEMEX_AIA_LEVEL_MODELS(등급명=모델id) → 프로필 매트릭스 → fallback.
     * fallback과 다른 모델로 바뀐 (키, 모델) 조합은 처음 한 번만 로그를 남긴다.
     */
    fun selectModel(key: String?, fallback: String, profile: Profile): String {
        // 시험은 환경변수 SOLTEMEX_AIA_PROFILE 로 프로필 전환.
        val eff = resolveProfile(profile)
        val level = resolveDeviceLevel(key)
        // The level override is keyed by level name alone and beats every profile; if it and the
        // profile both give nothing, the fallback is returned without logging.
        val model = readEnvMap("SOLTEMEX_AIA_LEVEL_MODELS")[level.name]
            ?: resolveProfileModel(eff, level)
            ?: return fallback
        // add returns false for a pair already seen, so each key and model pair logs once; a null
        // key logs as "null".
        if (model != fallback && loggedRoutes.add("$key|$model")) {
            println("[AIA-LEVEL] $key → ${level.name} → $model (프로필 ${eff.name})")
        }
        return model
    }

    /**
     * 프로필 + 등급 → 모델 ID. 환경변수 SOLTEMEX_AIA_PROFILE_MODELS(`프로필명.등급명=모델id` 콤마구분)가
     * 매트릭스보다 우선하며, 그 값이 비어 있으면 null.
     */
    private fun resolveProfileModel(profile: Profile, level: DeviceLevel): String? {
        // Empty values are kept here, so an entry like "PAID.HIGH=" returns null and forces the
        // fallback instead of the matrix.
        readEnvMap("SOLTEMEX_AIA_PROFILE_MODELS", allowSingle = true)["${profile.name}.${level.name}"]
            ?.let { return it.takeIf { value -> value.isNotEmpty() } }
        return modelsByProfile[profile]?.get(level)
    }

    /**
     * env「K=V」콤마구분 맵 공용 파서. 키·값은 앞뒤 공백을 뗀다.
     * 키가 빈 항목은 버리고, `allowSingle`=false면 값이 빈 항목도 버린다.
     */
    private fun readEnvMap(envName: String, allowSingle: Boolean = false): Map<String, String> {
        // The variable is reread on every call; when unset, the lone empty entry fails the size
        // check and the map is empty.
        return System.getenv(envName).orEmpty().split(",").mapNotNull { entry ->
            val parts = entry.split("=", limit = 2).map { it.trim() }
            // With limit 2, "A=b=c" yields key A and value "b=c".
            if (parts.size == 2 && parts[0].isNotEmpty() && (allowSingle || parts[1].isNotEmpty()))
                parts[0] to parts[1]
            else null
        }.toMap()
    }

    /** SOLTEMEX_AIA_PROFILE(env) → 프로필(시험전환용). 미지정/일치 없음 = 인자로 받은 프로필. */
    fun resolveProfile(profile: Profile): Profile =
        System.getenv("SOLTEMEX_AIA_PROFILE")?.trim()?.uppercase()
            ?.let { raw -> Profile.entries.firstOrNull { it.name == raw } } ?: profile

    /** 부품 등급 = 부품의 중요도. */
    enum class DeviceLevel { HIGH, MID, LOW }

    /**
     * 부품 키 → 등급. env「SOLTEMEX_AIA_DEVICE_LEVELS」에 「KEY=HIGH|MID|LOW」(콤마구분)로 등록 시
     * 기본 [keyLevels] 매핑보다 우선. 키가 없거나 어디에도 없으면 MID.
     */
    fun resolveDeviceLevel(key: String?): DeviceLevel {
        if (key == null) return MID
        val raw = readEnvMap("SOLTEMEX_AIA_DEVICE_LEVELS", allowSingle = false)[key]
        // An unrecognised level name falls through to the built-in table rather than failing.
        return raw?.let { del -> DeviceLevel.entries.firstOrNull { it.name == del.uppercase() } }
            ?: keyLevels[key] ?: MID
    }

    /** 프로필 — 등급→모델 매트릭스를 고르는 단위. */
    enum class Profile { FREE, PAID, PAID_PREMIUM, INTERNAL_MAX, USER_KEY, LOCAL }

    /** 이미 로그를 남긴 「키|모델」 조합. */
    private val loggedRoutes: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()
}
