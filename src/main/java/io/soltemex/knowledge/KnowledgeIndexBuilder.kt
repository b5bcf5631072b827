/*
 * Assigns each stored knowledge document a summary, category id and comma-separated tags, then
 * writes them back through the platform store. If a provider is configured and the content is not
 * blank, an LLM is prompted with the title, a content snippet and the known categories, and its
 * reply is parsed with regexes. Otherwise, or if that path throws, a heuristic fallback files the
 * document under the uncategorized category. indexAll indexes documents one after another and
 * refreshes category counts only at the end.
 */
package io.soltemex.knowledge

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.GovernorPrompt
import io.soltemex.platform.store.PlatformStore
import kotlin.coroutines.cancellation.CancellationException

/**
 * Both LLM settings are optional, and without a provider every document goes through the fallback.
 */
class KnowledgeIndexBuilder(
    private val platformStore: PlatformStore,
    private val llmProvider: LlmProvider? = null,
    private val llmModel: String? = null
) {
    companion object {
        /**
         * Applied with take, so content shorter than this is sent whole.
         */
        const val MAX_CONTENT_FOR_INDEX = 2000
        const val UNCATEGORIZED_ID = "uncategorized"
        const val MAX_TAGS = 5
    }

    data class IndexResult(
        val documentId: String,
        val summary: String?,
        val categoryId: String?,
        val tags: String?,
        val contentSize: Int,
        val success: Boolean,
        val error: String? = null
    )

    /**
     * A missing document gives success=false with contentSize 0. An exception from indexing or
     * from the store update reruns the fallback, and if that also throws, success=false carries
     * the second error's message.
     */
    suspend fun indexDocument(documentId: String): IndexResult {
        val doc = platformStore.getKnowledgeDocument(documentId)
            ?: return IndexResult(documentId, null, null, null, 0, false, "Document not found")

        /**
         * Records the full content length, not the length of the snippet.
         */
        val contentSize = doc.content?.length ?: 0

        try {
            val (summary, categoryId, tags) = if (llmProvider != null && !doc.content.isNullOrBlank()) {
                indexWithLlm(doc)
            } else {
                indexFallback(doc)
            }

            platformStore.updateKnowledgeDocumentIndex(
                documentId,
                categoryId,
                summary,
                contentSize,
                tags
            )

            return IndexResult(documentId, summary, categoryId, tags, contentSize, true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // LLM failed → try fallback
            return try {
                val (summary, categoryId, tags) = indexFallback(doc)
                platformStore.updateKnowledgeDocumentIndex(
                    documentId,
                    categoryId,
                    summary,
                    contentSize,
                    tags
                )
                // success is true here, but error keeps the first failure's message so callers can
                // see the fallback was used.
                IndexResult(documentId, summary, categoryId, tags, contentSize, true, "LLM failed, used fallback: ${e.message}")
            } catch (e2: Exception) {
                IndexResult(documentId, null, null, null, contentSize, false, e2.message)
            }
        }
    }

    suspend fun indexAll(scope: String? = null): List<IndexResult> {
        val docs = platformStore.listKnowledgeDocuments(scope)
        val results = docs.map { indexDocument(it.documentId) }
        // Runs once after the whole batch, including documents whose indexing failed.
        platformStore.refreshCategoryCounts()
        return results
    }

    private suspend fun indexWithLlm(doc: KnowledgeDocument): Triple<String?, String?, String?> {
        val contentSnippet = doc.content?.take(MAX_CONTENT_FOR_INDEX)
            ?: return Triple(null, null, null)

        val existingCats = platformStore.listKnowledgeCategories()
        // With no categories yet, a placeholder line asking the model to propose a new category is
        // sent instead of a list.
        val catListStr = if (existingCats.isEmpty()) {
            "(없음 — 새 카테고리를 제안하라)"
        } else {
            existingCats.joinToString("\n") { "- ${it.categoryId}: ${it.name}" }
        }

        // replace leaves the template unchanged for any token it does not contain.
        val prompt = GovernorPrompt.loadSection("knowledge-sections", "KIB_ANALYZE_PROMPT")
            .replace("%DOC_TITLE%", doc.title)
            .replace("%CONTENT_SNIPPET%", contentSnippet)
            .replace("%CATEGORY_LIST%", catListStr)
            .replace("%MAX_TAGS%", MAX_TAGS.toString())

        val provider = llmProvider!!
        val model = llmModel ?: "sonnet"

        val response = provider.call(
            LlmRequest(
            action = LlmAction.COMPLETE,
            prompt = prompt,
            model = model,
            maxTokens = 300,
            systemPrompt = "You are a document classifier. Return only valid JSON. No markdown fences."
            )
        )
        val content = response.content

        // JSON 파싱
        val jsonStr = extractJson(content)
        // Each field is read on its own, and an absent or empty value becomes null. tags must come
        // back as a quoted string, because extractField only matches quoted values and an array
        // yields null.
        val summary = extractField(jsonStr, "summary")
        val categoryId = extractField(jsonStr, "category_id")
        val categoryName = extractField(jsonStr, "category_name")
        val categorySummary = extractField(jsonStr, "category_summary")
        val tags = extractField(jsonStr, "tags")

        // 새 카테고리 생성 (기존에 없는 경우)
        if (!categoryId.isNullOrBlank()) {
            val existing = existingCats.find { it.categoryId == categoryId }
            if (existing == null) {
                platformStore.saveKnowledgeCategory(
                    KnowledgeCategory(
                        categoryId = categoryId,
                        scope = doc.scope,
                        name = categoryName ?: categoryId,
                        summary = categorySummary ?: "LLM 자동 생성 카테고리"
                    )
                )
            }
        }

        return Triple(summary, categoryId, tags)
    }

    private fun indexFallback(doc: KnowledgeDocument): Triple<String?, String?, String?> {
        // Example: content "\n  Intro line  \nmore" gives "Intro line", cut to 200 characters.
        // Null or all-blank content gives null.
        val summary = doc.content
            ?.lineSequence()
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.firstOrNull()
            ?.take(200)

        val categoryId = UNCATEGORIZED_ID
        // Makes sure the category exists before the document's index points at it.
        ensureUncategorizedCategory(doc.scope)

        // Example: the title "api_design-notes.v2" splits into api, design, notes and v2. Keeping
        // words longer than two characters gives "api,design,notes". If no word qualifies, the
        // result is null.
        val tags = doc.title
            .split(Regex("[\\s_\\-./]+"))
            .filter { it.length > 2 }
            .take(MAX_TAGS)
            .joinToString(",")
            .ifBlank { null }

        return Triple(summary, categoryId, tags)
    }

    private fun ensureUncategorizedCategory(scope: String?) {
        // Looked up by id only, so the first scope seen creates the record and later scopes reuse
        // it.
        val existing = platformStore.getKnowledgeCategory(UNCATEGORIZED_ID)
        if (existing == null) {
            platformStore.saveKnowledgeCategory(
                KnowledgeCategory(
                    categoryId = UNCATEGORIZED_ID,
                    scope = scope,
                    name = "미분류",
                    summary = "자동 분류되지 않은 문서"
                )
            )
        }
    }

    /**
     * LLM 응답에서 JSON 추출 (markdown fence 안의 객체, 없으면 중첩 없는 첫 { ... } 블록)
     */
    private fun extractJson(text: String): String {
        // markdown fence 제거
        val fenceMatch = Regex("```(?:json)?\\s*\\n?(\\{.*?})\\s*```", RegexOption.DOT_MATCHES_ALL).find(text)
        // The group runs from the first { to the earliest } that is directly followed by the
        // closing fence, so nested objects inside a fence still match.
        if (fenceMatch != null) return fenceMatch.groupValues[1]

        // 중첩 없는 첫 { ... } 블록 추출
        val jsonMatch = Regex("\\{[^{}]*}", RegexOption.DOT_MATCHES_ALL).find(text)
        // Example: for {"a":{"b":1}} this picks the inner {"b":1}. With no brace block at all, the
        // raw text is parsed as it is.
        return jsonMatch?.value ?: text
    }

    /**
     * 간단한 JSON 필드 추출 (kotlinx.serialization 없이 regex 사용)
     */
    private fun extractField(json: String, field: String): String? {
        // Finds the key's first occurrence anywhere in the text, including inside nested objects,
        // and captures up to the next double quote.
        val pattern = Regex("\"$field\"\\s*:\\s*\"([^\"]*?)\"")
        return pattern.find(json)?.groupValues?.get(1)?.ifBlank { null }
    }
}
