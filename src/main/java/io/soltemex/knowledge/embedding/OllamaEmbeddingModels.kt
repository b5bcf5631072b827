/*
 * Names three Ollama embedding models and maps each name to its vector length.
 */
package io.soltemex.knowledge.embedding

/**
 * Ollama 임베딩 모델
 */
object OllamaEmbeddingModels {
    const val NOMIC_EMBED_TEXT = "nomic-embed-text" // 768 차원
    const val MXBAI_EMBED_LARGE = "mxbai-embed-large" // 1024 차원
    const val ALL_MINILM = "all-minilm" // 384 차원

    /**
     * Looking up any other name with get returns null.
     */
    val DIMENSIONS = mapOf(
        NOMIC_EMBED_TEXT to 768,
        MXBAI_EMBED_LARGE to 1024,
        ALL_MINILM to 384
    )
}
