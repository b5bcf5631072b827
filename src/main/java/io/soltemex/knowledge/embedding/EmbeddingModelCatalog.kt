package io.soltemex.knowledge.embedding

/**
 * 임베딩 모델별 벡터 차원 (Ollama + Gemini)
 */
class EmbeddingModelCatalog(
    val modelDimensions: Map<String, Int>
) {
    companion object {
        val shared = EmbeddingModelCatalog(OllamaEmbeddingModels.DIMENSIONS + GeminiEmbeddingModels.DIMENSIONS)
    }
}
