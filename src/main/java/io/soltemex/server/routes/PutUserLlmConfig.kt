/*
 * Updates a user's LLM settings from a PUT request: it validates the caller and the tier, merges
 * the request with the saved config, encrypts a new API key, then verifies any changed model names
 * before saving. Each field is taken from the request if present; otherwise it falls back to the
 * saved config or, when the provider is changing, to the key row stored for the target provider.
 * Every failure sends an error response and returns before anything is written. On success it
 * stores the config and the per-provider key row, then responds with the merged values and every
 * connected provider.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.soltemex.platform.crypto.AesCipher
import io.soltemex.platform.model.UserLlmConfig
import io.soltemex.platform.model.UserProviderKey
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.platform.ConnectedProvider
import io.soltemex.server.dto.platform.UserLlmConfigRequest
import io.soltemex.server.dto.platform.UserLlmConfigResponse
import io.soltemex.server.quota.LimitResponses
import io.soltemex.server.quota.TierLimits
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.AiModelSetting
import io.soltemex.server.service.ModelVerificationService
import io.soltemex.server.service.SoltemexLlmKeyResolver
import kotlin.reflect.typeOf

/**
 * 사용자 LLM 설정 upsert (모델 검증 + 키 저장).
 *
 * 흐름:
 *   1. 변경된 모델(governorModel / generatorModel) 만 ModelVerifier 로 실호출 확인
 *   2. NOT_FOUND / UNAUTHORIZED 시 400 + MODEL_VERIFY_FAILED
 *   3. 통과 시 설정 저장
 *   4. provider 전환 시 저장된 provider 키 복원
 */
suspend fun ApplicationCall.putUserLlmConfig() {
    val principal = authentication.principal<UserPrincipal>()!!
    // A missing platform store yields 503 before the body is read, so nothing is parsed or
    // written.
    val store = ServiceRegistry.platformRepository() ?: run {
        respond(
            HttpStatusCode.ServiceUnavailable,
            io.soltemex.server.dto.common.ApiResponse.failure<Unit>(
                io.soltemex.server.dto.common.ApiError(
                    "PLATFORM_UNAVAILABLE", "Platform store not initialized"
                )
            )
        )
        return
    }
    // The principal carries the id as a string, and the store is keyed by Long, so a non-numeric
    // id is rejected with 400.
    val userId = principal.userId.toLongOrNull() ?: run {
        respond(
            HttpStatusCode.BadRequest,
            io.soltemex.server.dto.common.ApiResponse.failure<Unit>(
                io.soltemex.server.dto.common.ApiError("INVALID_USER", "User ID not numeric")
            )
        )
        return
    }

    // A null body is turned into the same exception a malformed body raises, so both reach the
    // route's shared content-error handling.
    val request = receiveNullable<UserLlmConfigRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<UserLlmConfigRequest>())
    // Trimmed here so that a whitespace-only key counts as absent in the key logic below.
    val newApiKey = request.apiKey?.trim()

    // 클라우드 키 provider 등록 tier 게이트. 허용되지 않으면 402 응답.
    val cloudProvider = request.llmProvider?.trim()
    // The tier gate runs before any store read; the check receives the trimmed provider, which may
    // be null.
    val cloudChk = TierLimits.checkCloudKeyProvider(cloudProvider)
    if (!cloudChk.allowed) {
        respond(HttpStatusCode(402, "Payment Required"),
            io.soltemex.server.dto.common.ApiResponse.failure<Unit>(LimitResponses.toApiError(cloudChk)))
        return
    }

    // Null for a user with no saved config, so every fallback below goes through saved?.
    val saved = store.getUserLlmConfig(userId)

    // Provider 전환 감지
    val providerChanging = request.llmProvider?.isNotBlank() == true &&
        request.llmProvider.trim().uppercase() != saved?.llmProvider?.trim()?.uppercase()
    // Switching is detected on trimmed, upper-cased names: saved "openai" and request " OpenAI "
    // is no switch, while saved "OPENAI" and request "ollama" is one, and the key row is looked up
    // under "OLLAMA".
    val storedKey = if (providerChanging) {
        store.findUserProviderKey(userId, request.llmProvider!!.trim().uppercase())
    } else null

    // API 키 처리: 새 키는 암호화, 없으면 기존 키 유지
    val encryptedKey: String? = when {
        // With no new key, a switch takes the target provider's stored key (null if none is
        // stored), and otherwise the current key is kept.
        newApiKey.isNullOrBlank() -> if (providerChanging) storedKey?.apiKeyEnc else saved?.llmApiKeyEnc
        else -> {
            // Checked only when a new key must be encrypted, so requests that reuse a stored key
            // work without the encryption key.
            if (!AesCipher.isAvailable()) {
                respond(
                    HttpStatusCode.BadRequest,
                    io.soltemex.server.dto.common.ApiResponse.failure<Unit>(
                        io.soltemex.server.dto.common.ApiError(
                            "ENCRYPTION_UNAVAILABLE",
                            "SOLTEMEX_ENCRYPTION_KEY not set. Cannot store API keys."
                        )
                    )
                )
                return
            }
            AesCipher.encrypt(newApiKey)
        }
    }

    // 요청값 우선, 없으면 기존 설정(또는 전환 대상 provider 의 저장 키)으로 폴백
    val newGovernorModel = (request.governorModel
        ?: if (providerChanging) storedKey?.governorModel else saved?.governorModel
    )?.trim()
    // The governor model above follows the same rule as the API key: request value, then the
    // stored key row on a switch, otherwise the saved config.
    val newLlmProvider = (request.llmProvider ?: saved?.llmProvider)?.trim()
    // On a switch the old provider's URL is never carried over; a blank stored URL becomes null.
    val newBaseUrl = if (providerChanging) {
        request.llmBaseUrl?.trim() ?: storedKey?.baseUrl?.takeIf { it.isNotBlank() }
    } else {
        (request.llmBaseUrl ?: saved?.llmBaseUrl)?.trim()
    }
    // On a switch with no requested generator, it copies the resolved governor model, for example
    // a stored "m1" becomes the generator "m1" too.
    val newGeneratorModel = (request.generatorModel
        ?: if (providerChanging) newGovernorModel
        else (saved?.generatorModel ?: newGovernorModel)
    )?.trim()
    val newEmbeddingModel = (request.embeddingModel ?: saved?.embeddingModel)?.trim()

    // activeSource is always taken from the saved config; this endpoint never changes it.
    val config = UserLlmConfig(
        userId = userId,
        llmProvider = newLlmProvider,
        llmBaseUrl = newBaseUrl,
        llmApiKeyEnc = encryptedKey,
        governorModel = newGovernorModel,
        generatorModel = newGeneratorModel,
        embeddingModel = newEmbeddingModel,
        activeSource = saved?.activeSource,
    )

    // 모델명이 변경된 경우에만 ModelVerifier 로 실호출 확인.
    //   provider/baseUrl/apiKey 변경만 있는 경우는 검증 skip.
    val governorChanged = !request.governorModel.isNullOrBlank() &&
        request.governorModel != saved?.governorModel
    // A change is judged on the raw request string against the saved value, so a name that differs
    // only by whitespace still triggers verification.
    val generatorChanged = !request.generatorModel.isNullOrBlank() &&
        request.generatorModel != saved?.generatorModel
    // distinct() makes a name shared by governor and generator get verified with one call, not
    // two.
    val changedModels = listOfNotNull(
        request.governorModel.takeIf { governorChanged },
        request.generatorModel.takeIf { generatorChanged }
    ).distinct()

    // Verification needs a provider; provider, URL or key changes alone skip it.
    if (changedModels.isNotEmpty() && newLlmProvider != null) {
        // UserLlmConfig → AiModelSetting 변환 후 user-bound Provider 합성
        val userBoundSetting = AiModelSetting(
            "VERIFY",
            newLlmProvider,
            config.llmBaseUrl,
            if (!encryptedKey.isNullOrBlank()) AesCipher.decrypt(encryptedKey) else "",
            config.governorModel,
            config.generatorModel,
            config.embeddingModel,
        )
        // The first failing model returns 400, so the config and the key row are left unchanged.
        for (mid in changedModels) {
            // Provider 생성 가능 여부 확인
            val llmProvider = try {
                // A provider that cannot be built is reported as a verification failure and not as
                // a server error.
                SoltemexLlmKeyResolver.createProvider(userBoundSetting, mid)
            } catch (e: Exception) {
                respond(
                    HttpStatusCode.BadRequest,
                    io.soltemex.server.dto.common.ApiResponse.failure<Unit>(
                        io.soltemex.server.dto.common.ApiError(
                            "MODEL_VERIFY_FAILED",
                            "Provider 자체 instantiate 실패 (model='$mid'): ${e.message}"
                        )
                    )
                )
                return
            }
            // 실호출 1회로 모델 검증
            val verifyResult = ModelVerificationService.verify(llmProvider, mid)
            // Only NOT_FOUND and UNAUTHORIZED reject; any other status lets the save proceed.
            when (verifyResult.status) {
                ModelVerificationService.VerifyStatus.NOT_FOUND,
                ModelVerificationService.VerifyStatus.UNAUTHORIZED -> {
                    respond(
                        HttpStatusCode.BadRequest,
                        io.soltemex.server.dto.common.ApiResponse.failure<Unit>(
                            io.soltemex.server.dto.common.ApiError(
                                "MODEL_VERIFY_FAILED",
                                verifyResult.message
                            )
                        )
                    )
                    return
                }
                else -> { /* 그 외 상태는 통과 */ }
            }
        }
        println("[LLM-CONFIG][VERIFY] userId=$userId models=$changedModels all verified")
    }

    // Saved only after every changed model has passed verification.
    store.saveUserLlmConfig(config)

    // Provider 전환 로그
    if (providerChanging) {
        val oldProvider = saved?.llmProvider
        println("[LLM-CONFIG] userId=$userId provider switch via PUT: $oldProvider → $newLlmProvider " +
            "(storedKey=${storedKey != null}, newKey=${!newApiKey.isNullOrBlank()})")
    }

    // 멀티 키 테이블에도 갱신 (OLLAMA 는 키 없이도 저장)
    if (!newLlmProvider.isNullOrBlank() &&
        (newLlmProvider.uppercase() in setOf("OLLAMA") || !encryptedKey.isNullOrBlank())
    ) {
        // Upserts the row for the upper-cased provider; for OLLAMA with no key the encrypted key
        // is stored as an empty string.
        store.saveUserProviderKey(
            UserProviderKey(
                userId = userId,
                provider = newLlmProvider.uppercase(),
                apiKeyEnc = encryptedKey ?: "",
                baseUrl = config.llmBaseUrl,
                governorModel = config.governorModel
            )
        )
    }

    // Read after both saves, so the list includes the row just written.
    val allKeys = store.listUserProviderKeys(userId)
    respond(
        io.soltemex.server.dto.common.ApiResponse.success(
            UserLlmConfigResponse(
                llmProvider = newLlmProvider,
                llmBaseUrl = config.llmBaseUrl,
                hasApiKey = !encryptedKey.isNullOrBlank(),
                governorModel = config.governorModel,
                generatorModel = config.generatorModel,
                embeddingModel = config.embeddingModel,
                activeSource = config.activeSource,
                connectedProviders = allKeys.map {
                    ConnectedProvider(provider = it.provider, governorModel = it.governorModel)
                }
            )
        )
    )
}
