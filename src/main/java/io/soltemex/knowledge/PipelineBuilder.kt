package io.soltemex.knowledge

import io.soltemex.knowledge.chunk.Chunker2
import io.soltemex.knowledge.chunk.MarkdownSectionChunker2
import io.soltemex.knowledge.chunk.TextChunker
import io.soltemex.knowledge.embedding.EmbeddingProvider2
import io.soltemex.knowledge.vector.InMemoryVectorStore2
import io.soltemex.knowledge.vector.VectorStore2

/**
 * Pipeline DSL Builder
 *
 * Kotlin DSL 스타일로 파이프라인을 구축합니다.
 *
 * ## 사용 예시
 *
 * ```kotlin
 * val pipeline = knowledgePipeline {
 *     withEmbeddingProvider(provider)
 *     withVectorStore(store)
 *     withChunker(MarkdownSectionChunker2())
 *     withBatchSize(50)
 * }
 * ```
 */
class PipelineBuilder {
    private var embeddingProvider: EmbeddingProvider2? = null
    private var vectorStore: VectorStore2? = null
    private var chunker: Chunker2? = null
    /**
     * Used when withBatchSize is not called. Any Int is accepted, including zero or negatives.
     */
    private var batchSize: Int = 100

    /**
     * 임베딩 제공자 설정
     */
    fun withEmbeddingProvider(provider: EmbeddingProvider2): PipelineBuilder {
        this.embeddingProvider = provider
        return this
    }

    /**
     * Vector Store 설정
     */
    fun withVectorStore(store: VectorStore2): PipelineBuilder {
        this.vectorStore = store
        return this
    }

    /**
     * 청커 설정
     */
    fun withChunker(chunker: Chunker2): PipelineBuilder {
        this.chunker = chunker
        return this
    }

    /**
     * 고정 크기 청킹 설정 (편의 메서드)
     */
    fun withFixedSizeChunking(chunkSize: Int = 500, overlap: Int = 50): PipelineBuilder {
        // Replaces any earlier chunker with TextChunker rather than MarkdownSectionChunker2. The
        // last chunker call wins.
        this.chunker = TextChunker(chunkSize, overlap)
        return this
    }

    /**
     * 배치 크기 설정
     */
    fun withBatchSize(size: Int): PipelineBuilder {
        this.batchSize = size
        return this
    }

    /**
     * 파이프라인 빌드
     */
    fun build(): KnowledgeIndexer {
        // Only the embedding provider is required. build() throws IllegalStateException without
        // it.
        val embedding = embeddingProvider
            ?: throw IllegalStateException("EmbeddingProvider is required")
        // Each build() without a set store gets its own empty InMemoryVectorStore2, so separately
        // built indexers share nothing.
        val store = vectorStore
            ?: InMemoryVectorStore2()  // 기본값: InMemory
        val chunkerInstance = chunker
            ?: MarkdownSectionChunker2()  // 기본값: MarkdownSection

        return KnowledgeIndexer(
            embeddingProvider = embedding,
            vectorStore = store,
            chunker = chunkerInstance,
            batchSize = batchSize
        )
    }
}
