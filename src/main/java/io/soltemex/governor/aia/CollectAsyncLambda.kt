/*
 * Gathers research text for every section of an edit plan at the same time and returns each
 * section paired with its source text. Sections already in keys or extraKeys get an empty string;
 * the others query the knowledge, wiki and academic channels through the owner and render the
 * results into one string.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// ── 섹션별 리서치 — 섹션마다 병렬 수집 후 전부 대기 ──

internal class CollectAsyncLambda(
    private val plan: EditPlan,
    private val keys: List<String>,
    private val extraKeys: List<String>,
    private val sources: Map<String, Pair<String, JsonObject>>,
    private val owner: AiaDocumentEditor,
    private val limiter: Semaphore,
    private val prefix: String,
    private val suffix: String
) {

    /**
     * Results come back in plan.sections order; an exception escaping any section job makes
     * awaitAll, and so this call, throw.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Pair<SectionEdit, String>> {
        val sectionJobs = plan.sections.map { section ->
            scope.async {
                // 기존 키 섹션은 리서치 스킵
                if (section.key in keys || section.key in extraKeys) {
                    // This returns before withPermit, so skipped sections never wait on the
                    // limiter.
                    return@async section to ""
                }

                // The permit is held while all three channels run, so the limiter bounds how many
                // sections collect at once.
                limiter.withPermit {
                    val query = section.search_hint.ifBlank { section.content }
                    // The topic comes from this section's entry, then from the first entry of
                    // sources, then is empty; a JSON null topic counts as missing.
                    val topic = sources[section.key]?.second?.get("topic")
                        ?.jsonPrimitive?.contentOrNull
                        ?: sources.values.firstOrNull()?.second?.get("topic")
                            ?.jsonPrimitive?.contentOrNull
                        ?: ""

                    // ── Multi-Channel 수집: 3채널 병렬 ──
                    val allBlocks = mutableListOf<SourceBlock>()
                    val allRefs = mutableListOf<SourceRef>()

                    // supervisorScope: 한 채널의 실패가 다른 채널을 취소하지 않음
                    supervisorScope {
                        val knowledgeJob = async {
                            KnowledgeChannelCollector(owner, query)()
                        }
                        val wikiJob = async {
                            WikiChannelCollector(owner, query, topic)()
                        }
                        val academicJob = async {
                            AcademicChannelCollector(owner, query)()
                        }

                        // 3채널 동시 수집 — 개별 실패 격리
                        allBlocks += try { knowledgeJob.await() } catch (e: Exception) { emptyList() }
                        // A failed channel adds nothing; if all three fail, the result is an empty
                        // string, the same as for a skipped section.
                        try {
                            val (blocks, refs) = wikiJob.await()
                            allBlocks += blocks
                            allRefs += refs
                        } catch (e: Exception) {}
                        try {
                            val (blocks, refs) = academicJob.await()
                            allBlocks += blocks
                            allRefs += refs
                        } catch (e: Exception) {}
                    }

                    // All blocks precede all references: 2 knowledge blocks, a wiki result of 1
                    // block and 1 reference, and a failed academic channel give 4 pieces separated
                    // by blank lines.
                    val source = (allBlocks.map(SourceBlockTextMapper) + allRefs.map(SourceRefFormatter))
                        .joinToString("\n\n")

                    section to source
                }
            }
        }

        return sectionJobs.awaitAll()
    }
}
