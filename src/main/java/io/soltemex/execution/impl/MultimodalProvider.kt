/*
 * Declares the contract for a multimodal backend: an id, a check for which actions it handles, and
 * five operations that take raw bytes, a MIME type and a millisecond timeout, and return a
 * MultimodalResponse.
 */
package io.soltemex.execution.impl

import io.soltemex.execution.MultimodalAction

/**
 * Multimodal AI backend interface.
 */
interface MultimodalProvider {
    val id: String
    fun supports(action: MultimodalAction): Boolean
    /**
     * The prompt is nullable here, unlike the question that visionQA requires.
     */
    fun analyzeImage(imageData: ByteArray, mimeType: String, prompt: String?, timeoutMs: Long): MultimodalResponse
    fun extractText(imageData: ByteArray, mimeType: String, timeoutMs: Long): MultimodalResponse
    fun parseDocument(documentData: ByteArray, mimeType: String, outputFormat: String, timeoutMs: Long): MultimodalResponse
    fun visionQA(imageData: ByteArray, mimeType: String, question: String, timeoutMs: Long): MultimodalResponse
    fun transcribeAudio(audioData: ByteArray, mimeType: String, timeoutMs: Long): MultimodalResponse
}
