package io.soltemex.governor.tools

import io.soltemex.governor.GovernorPrompt
import io.soltemex.governor.KnowledgeProvider
import io.soltemex.knowledge.KnowledgeDocument
import io.soltemex.platform.store.PlatformStore
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Soltemex Tool Executor
 *
 * Local execution of agent tools.
 */
class SoltemexToolExecutor(
    private val knowledgeProvider: KnowledgeProvider?,
    private val platformStore: PlatformStore?,
    private val onKnowledgeLoaded: ((String) -> Unit)?
) {

    // =========================================================================
    // KNOWLEDGE SYSTEM TOOL HANDLERS
    // =========================================================================

    private fun executeKnowledgeRead(input: JsonObject): ToolResult {
        if (knowledgeProvider == null) {
            return ToolResult("Knowledge system is disabled.", isError = true)
        }

        val documentIds = input["document_ids"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'document_ids' parameter required", isError = true)

        // Splitting on commas, then trimming and dropping blanks, turns " a, ,b " into [a, b].
        // Duplicate ids are kept.
        val ids = documentIds.split(",").map { it.trim() }.filter { it.isNotBlank() }
        if (ids.isEmpty()) {
            return ToolResult("ERROR: document_ids is empty.", isError = true)
        }

        // KnowledgeProvider.loadDocuments() 사용 — 문서 단위 텍스트 반환
        val content = knowledgeProvider.loadDocuments(ids)
        if (content.isBlank()) {
            return ToolResult("Specified documents not found: $documentIds", isError = true)
        }

        // This counts characters, not bytes, and uses integer division, so 1500 characters log as
        // 1KB.
        val sizeKB = content.length / 1024
        println("[KNOWLEDGE-TOOL] Read: ${ids.size} docs, ${sizeKB}KB")

        onKnowledgeLoaded?.invoke(content)

        // The model receives at most the first 60000 characters, while the callback above still
        // gets the full loaded text.
        return ToolResult(content.take(60000), isError = false)
    }

    private fun executeKnowledgeBrowse(input: JsonObject): ToolResult {
        if (knowledgeProvider == null) {
            return ToolResult("Knowledge system is disabled.", isError = true)
        }

        val level = input["level"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'level' parameter required (categories | documents)", isError = true)

        val filter = input["filter"]?.jsonPrimitive?.contentOrNull
        val dateFrom = input["date_from"]?.jsonPrimitive?.contentOrNull
        val dateTo = input["date_to"]?.jsonPrimitive?.contentOrNull

        return when (level) {
            "categories" -> {
                val allCategories = knowledgeProvider.getCategoryIndex()
                if (allCategories.isEmpty()) {
                    // An empty index is a normal result, not an error.
                    return ToolResult("No registered categories. Use knowledge_list.", isError = false)
                }
                // The filter matches case-insensitively against the name, summary or id. A blank
                // filter keeps every category.
                val categories = if (filter.isNullOrBlank()) allCategories
                    else allCategories.filter { cat ->
                        cat.name.contains(filter, ignoreCase = true) ||
                        cat.summary.contains(filter, ignoreCase = true) ||
                        cat.categoryId.contains(filter, ignoreCase = true)
                    }
                val result = knowledgeProvider.formatCategoryIndex(categories)
                println("[KNOWLEDGE-TOOL] Browse categories: ${categories.size}/${allCategories.size}")
                ToolResult(result, isError = false)
            }
            "documents" -> {
                val categoryId = input["category_id"]?.jsonPrimitive?.contentOrNull
                    ?: return ToolResult("ERROR: 'category_id' parameter required for level=documents", isError = true)
                // Only this level needs the store. The categories level works with the knowledge
                // provider alone.
                if (platformStore == null) {
                    return ToolResult("ERROR: PlatformStore not available", isError = true)
                }

                // 날짜 범위 또는 키워드가 있으면 search 사용
                val docs = if (dateFrom != null || dateTo != null) {
                    platformStore.searchKnowledgeDocuments(filter, categoryId, dateFrom, dateTo, limit = 50)
                } else if (!filter.isNullOrBlank()) {
                    platformStore.searchKnowledgeDocuments(filter, categoryId, dateFrom, dateTo, limit = 50)
                } else {
                    platformStore.listKnowledgeDocumentsByCategory(categoryId)
                }

                if (docs.isEmpty()) {
                    return ToolResult("No matching documents in category '$categoryId'.", isError = false)
                }
                val result = formatDocumentTable(docs, "Category '$categoryId'")
                println("[KNOWLEDGE-TOOL] Browse documents in '$categoryId': ${docs.size} docs")
                ToolResult(result, isError = false)
            }
            else -> ToolResult("ERROR: level must be 'categories' or 'documents', got: $level", isError = true)
        }
    }

    private fun executeKnowledgeSearch(input: JsonObject): ToolResult {
        // Search depends only on the store, so it runs even when the knowledge provider is null.
        if (platformStore == null) {
            return ToolResult("Knowledge system is disabled.", isError = true)
        }

        val keyword = input["keyword"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'keyword' parameter required", isError = true)

        val categoryId = input["category_id"]?.jsonPrimitive?.contentOrNull
        val dateFrom = input["date_from"]?.jsonPrimitive?.contentOrNull
        val dateTo = input["date_to"]?.jsonPrimitive?.contentOrNull
        // The limit falls back to 20 when it is missing or not an integer.
        val limit = input["limit"]?.jsonPrimitive?.intOrNull ?: 20

        val docs = platformStore.searchKnowledgeDocuments(keyword, categoryId, dateFrom, dateTo, limit = limit)

        if (docs.isEmpty()) {
            return ToolResult("No results for '$keyword'.", isError = false)
        }

        val result = formatDocumentTable(docs, "Search: '$keyword'")
        println("[KNOWLEDGE-TOOL] Search '$keyword': ${docs.size} results (category=$categoryId, date=$dateFrom~$dateTo)")
        return ToolResult(result, isError = false)
    }

    private fun formatDocumentTable(docs: List<KnowledgeDocument>, header: String): String {
        return buildString {
            appendLine("$header (${docs.size}):")
            appendLine(GovernorPrompt.loadSection("tool-executor-sections", "TE_DOC_TABLE_HEADER"))
            for (doc in docs) {
                // This prints one decimal, so 1536 bytes becomes "1.5KB".
                val sizeKB = "%.1fKB".format(doc.contentSize / 1024.0)
                // The summary is cut to 60 characters. Only a null summary falls back to the note,
                // cut to 40, and then to an empty cell.
                val summary = doc.summary?.take(60) ?: doc.note?.take(40) ?: ""
                // Only the first 10 characters of the published value are shown.
                val date = doc.publishedAt?.take(10) ?: "-"
                appendLine("| ${doc.documentId} | ${doc.title} | $summary | $date | $sizeKB |")
            }
            appendLine()
            appendLine(GovernorPrompt.loadSection("tool-executor-sections", "TE_DOC_TABLE_FOOTER"))
        }
    }
}
