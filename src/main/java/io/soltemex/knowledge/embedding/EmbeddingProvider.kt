package io.soltemex.knowledge.embedding

/**
 * EmbeddingProvider - 텍스트를 벡터로 변환하는 임베딩 제공자
 *
 * Ollama(로컬)와 Gemini(API 키) 구현이 있다. `model`이 null이면 [defaultModel]을 쓴다.
 */
interface EmbeddingProvider {
    /** 모델을 지정하지 않은 호출에 쓰이는 모델명 */
    val defaultModel: String

    /** 제공자 이름 (예: "ollama", "gemini") */
    val providerName: String

    /** 이 제공자가 아는 모델 목록 */
    val supportedModels: List<String>

    /** 모델의 벡터 차원 수 */
    fun getDimension(model: String? = null): Int

    /** 텍스트 1건 임베딩 */
    suspend fun embed(text: String, model: String? = null): Embedding

    /** 텍스트 여러 건 임베딩 (입력 순서대로) */
    suspend fun embedBatch(texts: List<String>, model: String? = null): EmbeddingResponse

    /** 제공자에 닿을 수 있는지 확인 */
    suspend fun isAvailable(): Boolean
}

/** The B-side name of [EmbeddingProvider]. */
typealias EmbeddingProvider2 = EmbeddingProvider
