/*
 * Configures a new KnowledgePipelineBuilder through the lambda, then builds it.
 */
package io.soltemex.knowledge

/**
 * DSL 진입점
 */
fun knowledgePipeline(block: KnowledgePipelineBuilder.() -> Unit): KnowledgePipeline {
    return KnowledgePipelineBuilder().apply(block).build()
}
