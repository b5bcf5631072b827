package io.soltemex.governor

/**
 * WisKeyDeriver — the key source [PromptSectionStore] asks for when it opens
 * `prompts/prompt-sections.wis`.
 *
 * The section file and the way its key is made belong to the product's hidden prompt resources,
 * which this tree does not hold. This object exists so the store compiles: it derives no working
 * key, and every call fails, so the store stays empty and its callers take their own path for a
 * missing prompt.
 */
object WisKeyDeriver {

    /** Always throws: no key derivation is part of this tree. */
    fun deriveKey(buildNo: Int): ByteArray =
        throw UnsupportedOperationException("prompt-sections.wis key for build $buildNo is not available in this build")
}
