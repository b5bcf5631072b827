package io.soltemex.governor

import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.ModelOverrideLlmProvider

/** [ModelOverrideLlmProvider] 이면 그 base 를, 아니면 null 을 반환. */
internal fun LlmProvider.unwrapBase(): LlmProvider? = (this as? ModelOverrideLlmProvider)?.base
