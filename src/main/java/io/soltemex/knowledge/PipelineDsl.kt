package io.soltemex.knowledge

/**
 * Pipeline DSL 진입점
 *
 * @param block PipelineBuilder 설정 람다
 * @return 구축된 KnowledgeIndexer
 */
fun knowledgePipeline(block: PipelineBuilder.() -> Unit): KnowledgeIndexer {
    // The block runs before build(), so an unset provider throws from here.
    return PipelineBuilder().apply(block).build()
}
