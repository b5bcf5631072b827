/*
 * Maps the Gemini embedding model name to its vector length, 3072.
 */
package io.soltemex.knowledge.embedding

/**
 * Gemini 임베딩 모델
 */
object GeminiEmbeddingModels {
    const val GEMINI_EMBEDDING_001 = "gemini-embedding-001" // 3072 차원

    val DIMENSIONS = mapOf(
        GEMINI_EMBEDDING_001 to 3072
    )
}
