package io.soltemex.execution.impl

/**
 * An image sent with an LLM request.
 */
class LlmImage(
    val data: ByteArray,
    val mimeType: String,
    val fileName: String? = null
)
