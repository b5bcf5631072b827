package io.soltemex.governor.aia

import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.LlmResponse
import io.soltemex.platform.model.ModelInfo
import java.time.LocalDate

/** Decorator that prepends today's date context to each request's prompt and fills in
 *  model, area, level and premium flag before delegating. */
class DateAwareLlmProvider(
    private val delegate: LlmProvider,
    private val pinnedModel: String? = null, // model whose requests get a tier-selected model
    private val tier: Billing.Profile = Billing.Profile.PAID, // billing mode
) : LlmProvider {
    override val defaultModel: String get() = delegate.defaultModel
    override val defaultMaxTokens: Int get() = delegate.defaultMaxTokens
    override val supportsStreaming: Boolean get() = delegate.supportsStreaming
    override val supportsCacheableSystemPrompt: Boolean get() = delegate.supportsCacheableSystemPrompt
    override val isRpmLimited: Boolean get() = delegate.isRpmLimited

    /**
     * Runs on every call, so the date stays current in a long-lived provider. The date text goes
     * into the prompt itself, ahead of the request, separated by a blank line.
     */
    private fun withSystemPrompt(request: LlmRequest): LlmRequest {
        val dated = systemPrompt() + "\n\n" + request.prompt
        // Only requests for the pinned model get a model selected by tier;
        // any other model passes through untouched.
        val model = if (pinnedModel != null && request.model == pinnedModel)
            Billing.selectModel(request.perfTag, request.model, tier)
        else request.model
        // Area and level already set by the caller are kept. Premium can only be turned on here,
        // never cleared.
        return request.copy(
            prompt = dated,
            model = model,
            llmArea = request.llmArea ?: "aia",
            llmLevel = request.llmLevel ?: Billing.resolveDeviceLevel(request.perfTag).name.lowercase(),
            llmPremium = request.llmPremium || tier == Billing.Profile.PAID_PREMIUM
        )
    }

    override suspend fun call(request: LlmRequest) = delegate.call(withSystemPrompt(request))
    override suspend fun callStreaming(request: LlmRequest, onToken: (String) -> Unit) =
        delegate.callStreaming(withSystemPrompt(request), onToken)
    /**
     * Calls that carry no prompt pass through unchanged.
     */
    override suspend fun preCallWaitMs() = delegate.preCallWaitMs()
    override suspend fun cancel(executionId: String) = delegate.cancel(executionId)
    override suspend fun listModels() = delegate.listModels()

    companion object {
        /** Date context prepended to every prompt so dated material is read relative to today. */
        fun systemPrompt(): String {
            // Uses the system default time zone. The date prints in ISO form (yyyy-mm-dd).
            val today = LocalDate.now()
            return "[As of $today] Today is $today. Anything dated before today is past: " +
                "write it in the past tense, never as upcoming. " +
                "Policies, laws, officeholders, products and figures change — when the " +
                "material you are given and your own memory disagree about anything " +
                "recent, the material wins; when neither covers it, say it is uncertain " +
                "instead of presenting remembered information as current."
        }
    }
}
