package io.soltemex.knowledge

/** The A-side name of [Document2]. */
typealias Document = Document2

/** The A-side name of [IngestionResult2]. */
typealias IngestionResult = IngestionResult2

/** The A-side name of [BatchIngestionResult2]. */
typealias BatchIngestionResult = BatchIngestionResult2

/** The A-side name of [KnowledgeIndexer]: ingest, chunk, embed, store and search. */
typealias KnowledgePipeline = KnowledgeIndexer
