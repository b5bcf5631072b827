/*
 * Collects pipeline settings through chainable setters that each return the same builder, then
 * turns them into a KnowledgePipeline in build(). Only the embedding provider is required; the
 * store, chunker and batch size fall back to defaults. Because withChunker and
 * withFixedSizeChunking write the same field, whichever is called last wins.
 */
package io.soltemex.knowledge

import io.soltemex.knowledge.chunk.Chunker
import io.soltemex.knowledge.chunk.FixedSizeChunker
import io.soltemex.knowledge.chunk.MarkdownSectionChunker
import io.soltemex.knowledge.embedding.EmbeddingProvider
import io.soltemex.knowledge.vector.InMemoryVectorStore
import io.soltemex.knowledge.vector.VectorStore

/**
 * KnowledgePipelineBuilder - DSL 스타일 빌더
 *
 * 사용 예시 (Kotlin):
 * ```
 * val pipeline = KnowledgePipelineBuilder()
 *     .withEmbeddingProvider(localEmbeddingProvider)
 *     .withVectorStore(vectorStore)  // 없으면 InMemoryVectorStore 자동
 *     .withChunker(MarkdownSectionChunker())
 *     .withBatchSize(50)
 *     .build()
 * ```
 */
class KnowledgePipelineBuilder {

    private var embeddingProvider: EmbeddingProvider? = null
    private var vectorStore: VectorStore? = null
    private var chunker: Chunker? = null
    /**
     * Used when withBatchSize is never called; the value is passed on unchecked.
     */
    private var batchSize: Int = 100

    /**
     * 임베딩 제공자 설정
     */
    fun withEmbeddingProvider(provider: EmbeddingProvider) = apply {
        this.embeddingProvider = provider
    }

    /**
     * Vector Store 설정
     */
    fun withVectorStore(store: VectorStore) = apply {
        this.vectorStore = store
    }

    /**
     * 청커 설정
     */
    fun withChunker(chunker: Chunker) = apply {
        this.chunker = chunker
    }

    /**
     * 고정 크기 청킹 설정 (간편 설정)
     */
    fun withFixedSizeChunking(chunkSize: Int = 500, overlap: Int = 50) = apply {
        // Replaces any chunker from withChunker; with no arguments this is FixedSizeChunker(500,
        // 50).
        this.chunker = FixedSizeChunker(chunkSize, overlap)
    }

    /**
     * 배치 크기 설정
     */
    fun withBatchSize(size: Int) = apply {
        this.batchSize = size
    }

    /**
     * 파이프라인 빌드
     */
    fun build(): KnowledgePipeline {
        // Throws IllegalStateException when no provider was set, before any default is created.
        val provider = embeddingProvider
            ?: throw IllegalStateException("EmbeddingProvider is required")
        // Each build without a store creates a new InMemoryVectorStore instance.
        val store = vectorStore ?: InMemoryVectorStore()
        val chunkerImpl = chunker ?: MarkdownSectionChunker()

        return KnowledgePipeline(
            embeddingProvider = provider,
            vectorStore = store,
            chunker = chunkerImpl,
            batchSize = batchSize
        )
    }
}
