package io.soltemex.governor.aia

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.AiaPhase
import io.soltemex.governor.BuildEventType
import io.soltemex.governor.ConversationSession
import io.soltemex.governor.DraftSpec
import io.soltemex.governor.ProgressEvent
import io.soltemex.governor.persistAiaRecord
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.websource.WebSourceRegistry
import java.io.File
import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.jsoup.Jsoup
import org.jsoup.nodes.Entities

/**
 * The AIA document pipeline of one session: the document (or slide deck) goes through the phases
 * of [AiaPhase] in their order — research, compose (structure), plan (outline; a deck's slide
 * authoring), design, generate, verify, stitch — on the session's model with the stages' prompts
 * of [AiaPromptCatalog]. Each phase is reported as progress, set as the session's
 * [DraftSpec.aiaPhase] and stored with the session record ([persistAiaRecord]), so a restored
 * session starts again at its phase. The stitched HTML goes into the session's folder of its
 * workspace (`sessions/<id>/`), where the share, download, conversion and `/creations/mine`
 * routes look for it.
 *
 * A stage whose system prompt section can't load ends the run with the catalog's error.
 * The companion is the session record's codec for the `aia*` fields.
 */
class AiaDocumentEditor(
    private val session: ConversationSession,
    private val llmProvider: LlmProvider,
    private val model: String,
    private val webSources: WebSourceRegistry?,
) {
    /** What the decision or the `execute_task` call asks for. */
    data class Request(
        val intent: String,
        val isSlide: Boolean = false,
        val targetSlides: Int? = null,
        val skipResearch: Boolean = false,
        val withImages: Boolean = false,
        /** `fresh_start`: a new document, the stored phase is dropped. */
        val freshStart: Boolean = false,
        /** `checkpoint_action`: proceed, revise_design, revise_content or revise_research. */
        val checkpoint: String? = null,
    )

    /** The written document: its path in the workspace and its title. */
    data class Document(val path: String, val title: String) {
        /** The answer's `aia` block, the form a restored session finds its last document by. */
        fun aiaBlock(): String = "```aia\n" + JsonArray(listOf(buildJsonObject {
            put("type", "html"); put("path", path); put("title", title)
        })) + "\n```"
    }

    private val persist = ServiceRegistry.sessionRepository?.let { persistAiaRecord(it) }
    private val language = session.sessionLanguage

    // What a phase hands the next one within this run; only the research sources and the
    // generated chunks are stored with the session.
    private var research = ""
    private var structure = ""
    private var outline = ""
    private var design = ""

    /** Runs the pipeline from where [request] and the session's stored phase say, to the stitched document. */
    suspend fun runFlow(request: Request): Document {
        val stored = session.draftSpec.aiaPhase
        val fresh = request.freshStart || stored == null || stored == AiaPhase.COMPLETE
        val slide = request.isSlide || (!fresh && (stored!!.name.contains("SLIDE") || session.draftSpec.aiaSlide == true))
        if (fresh) setSpec { copy(aiaSourceRefs = null, aiaGeneratedChunks = null, aiaCoverageBoundary = null, aiaSlide = slide) }
        var phase = if (fresh) (if (request.skipResearch) AiaPhase.COMPOSE else AiaPhase.RESEARCH) else resumePhase(request, stored!!)
        var document: Document? = null
        while (true) {
            enter(phase)
            phase = when (phase) {
                AiaPhase.RESEARCH -> {
                    research(request.intent)
                    AiaPhase.COMPOSE
                }
                AiaPhase.COMPOSE -> {
                    if (research.isEmpty()) research = researchText(request.intent, null)
                    structure = ask(
                        AiaPromptCatalog.contentSystemPrompt(slide),
                        AiaPromptCatalog.buildStructurePrompt(research, request.intent, slide, request.targetSlides, languageOverride = language),
                    )
                    if (slide) AiaPhase.AUTHOR_SLIDE else AiaPhase.PLAN
                }
                AiaPhase.PLAN -> {
                    outline = ask(
                        AiaPromptCatalog.planSystemPrompt(),
                        AiaPromptCatalog.outlineBiblePrompt(structure, research, request.intent, sourceList(), languageOverride = language),
                    )
                    AiaPhase.DESIGN
                }
                AiaPhase.AUTHOR_SLIDE -> {
                    outline = ask(
                        AiaPromptCatalog.authorSlideSystemPrompt(),
                        AiaPromptCatalog.slideAuthorPrompt(structure, research, request.intent, request.targetSlides ?: 12, language),
                    )
                    AiaPhase.DESIGN
                }
                AiaPhase.DESIGN -> {
                    val catalog = if (slide) AiadSlideSpec.slideComponentCatalog() else AiadSpec.componentCatalog()
                    design = ask(
                        AiaPromptCatalog.visualDesignSystemPrompt(catalog, slide),
                        AiaPromptCatalog.layoutPrompt(outline, session.draftSpec.documentTone ?: "", request.withImages, slide),
                    )
                    AiaPhase.GENERATE
                }
                AiaPhase.GENERATE -> {
                    val css = if (slide) AiadSlideSpec.slideCssTemplate() else AiadSpec.cssTemplate()
                    val html = ask(
                        AiaPromptCatalog.cssSystemPrompt(css, slide),
                        AiaPromptCatalog.htmlGenerationPrompt(outline, design, slide, request.intent, language),
                    )
                    setSpec { copy(aiaGeneratedChunks = listOf(html)) }
                    if (slide) AiaPhase.VERIFY_SLIDE else AiaPhase.VERIFY
                }
                AiaPhase.VERIFY, AiaPhase.VERIFY_SLIDE -> {
                    verify()
                    if (slide) AiaPhase.STITCH_SLIDE else AiaPhase.STITCH
                }
                AiaPhase.STITCH, AiaPhase.STITCH_SLIDE -> {
                    document = stitch(request.intent, slide)
                    AiaPhase.COMPLETE
                }
                else -> return document ?: error("AIA pipeline ended at $phase without a document")
            }
        }
    }

    /**
     * Where a stored run goes on: a checkpoint's revision at the phase it revises, else the stored
     * phase, moved back to compose where it needs the structure, outline or design (they live only
     * in the run that made them) and to research where the research was not done.
     */
    private fun resumePhase(request: Request, stored: AiaPhase): AiaPhase {
        val chunks = !session.draftSpec.aiaGeneratedChunks.isNullOrEmpty()
        val slide = stored.name.contains("SLIDE") || session.draftSpec.aiaSlide == true
        return when {
            request.checkpoint == "revise_research" -> AiaPhase.RESEARCH
            request.checkpoint == "revise_content" || request.checkpoint == "revise_design" -> AiaPhase.COMPOSE
            stored in listOf(AiaPhase.RESEARCH, AiaPhase.RESEARCH_REVIEW, AiaPhase.COVERAGE_VERIFY) -> AiaPhase.RESEARCH
            !chunks -> AiaPhase.COMPOSE
            stored == AiaPhase.STITCH || stored == AiaPhase.STITCH_SLIDE -> stored
            stored in listOf(AiaPhase.GENERATE_MULTI, AiaPhase.GENERATE_SLIDE_MULTI, AiaPhase.VERIFY, AiaPhase.FACT_VERIFY,
                AiaPhase.VERIFY_SLIDE, AiaPhase.FACT_VERIFY_SLIDE) -> if (slide) AiaPhase.VERIFY_SLIDE else AiaPhase.VERIFY
            else -> AiaPhase.COMPOSE
        }
    }

    /** Sets and stores the phase and reports it. */
    private fun enter(phase: AiaPhase) {
        setSpec { copy(aiaPhase = phase) }
        report("AIA ${phase.name}")
    }

    private fun report(detail: String) {
        session.context.progressListener?.onProgress(ProgressEvent(BuildEventType.BUILD_OUTPUT, detail))
    }

    private fun setSpec(change: DraftSpec.() -> DraftSpec) {
        session.draftSpec = session.draftSpec.change()
        persist?.invoke(session)
    }

    /** One stage's model call; the system prompt is read before anything is sent. */
    private suspend fun ask(system: String, user: String, maxTokens: Int = llmProvider.defaultMaxTokens): String =
        llmProvider.call(LlmRequest(LlmAction.COMPLETE, user, model, maxTokens, systemPrompt = system)).content

    /**
     * Research: the web through the search relay (its pages become the document's sources), then
     * the model's own knowledge of the topic.
     */
    private suspend fun research(intent: String) {
        val items = webSources?.searchResearch(intent).orEmpty().flatMap { it.items }
        val refs = items.mapIndexed { i, item ->
            SourceRef(
                id = "ref-s${i + 1}", type = "web", title = item.title, url = item.url,
                accessDate = LocalDate.now().toString(), excerpt = item.snippet.ifBlank { null }, pageText = item.content,
            )
        }
        setSpec { copy(aiaSourceRefs = refs) }
        report("AIA RESEARCH: web ${refs.size}")
        val known = ask(AiaPromptCatalog.researchSystemPrompt(), AiaPromptCatalog.researchPrompt(intent))
        research = researchText(intent, known)
    }

    /** The research as the stages read it: the stored sources, and the model's notes of this run. */
    private fun researchText(intent: String, known: String?): String {
        val blocks = session.draftSpec.aiaSourceRefs.orEmpty().map {
            SourceBlock(ContextSource.WEB.name, listOfNotNull(it.title, it.url, it.excerpt, it.pageText).joinToString("\n"), source = it.id)
        } + listOfNotNull(known?.let { SourceBlock(ContextSource.LLM.name, it, "LOW") })
        return ResearchData(intent, blocks, blocks.map { it.channel }.toSet()).toPromptText()
    }

    private fun sourceList(): String =
        session.draftSpec.aiaSourceRefs.orEmpty().joinToString("\n") { "${it.id}: ${it.title} ${it.url ?: ""}".trim() }

    /** Verify: the figures of the generated sections against the facts the sources give. */
    private suspend fun verify() {
        val html = session.draftSpec.aiaGeneratedChunks.orEmpty().joinToString("\n")
        val doc = Jsoup.parse(html)
        val llm: suspend (String, String, Int, String) -> String = { system, user, max, _ -> ask(system, user, max) }
        val texts = session.draftSpec.aiaSourceRefs.orEmpty().mapNotNull { it.pageText ?: it.excerpt }
        val facts = SectionRunner.extractFacts(texts, llm, AiaPromptCatalog.numFactsSystemPrompt())
        val result = SectionRunner.verifyAndFix(
            doc.select("section"), facts, llm,
            AiaPromptCatalog.numJudgeSystemPrompt(), AiaPromptCatalog.numFixSystemPrompt(), language ?: "en",
        )
        if (result.fixed > 0) setSpec { copy(aiaGeneratedChunks = listOf(if (html.contains("<html", true)) doc.outerHtml() else doc.body().html())) }
    }

    /** Stitch: the chunks as one HTML file in the session's folder, after the engine's clean-up passes. */
    private fun stitch(intent: String, slide: Boolean): Document {
        val joined = session.draftSpec.aiaGeneratedChunks.orEmpty().joinToString("\n")
        val parsed = Jsoup.parse(joined)
        val title = parsed.title().ifBlank { parsed.selectFirst("h1")?.text().orEmpty() }.ifBlank { intent }.take(120)
        val page = if (joined.contains("<html", ignoreCase = true)) joined else
            "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>${Entities.escape(title)}</title>" +
                "<style>${if (slide) AiadSlideSpec.slideCssTemplate() else AiadSpec.cssTemplate()}</style></head>\n<body>\n$joined\n</body></html>"
        val html = if (slide) {
            AiaHtmlFix.dropInternalSourceIds(AiaHtmlFix.renderIcons(AiaHtmlFix.escapeAnglesInAttrs(AiaHtmlFix.requoteJsonAttrs(page))))
        } else {
            ReferenceMarkupNormalizer.normalizeReferences(page)
        }
        val workspace = session.context.swissKnifeContext?.workingDir?.toFile()
            ?: error("no workspace for session ${session.sessionId}")
        val name = Regex("[^\\p{L}\\p{N}]+").replace(title, "_").trim('_').take(60).ifBlank { "document" } + ".html"
        val file = File(workspace, "sessions/${session.sessionId}/$name")
        file.parentFile.mkdirs()
        file.writeText(html)
        session.context.lastAiaDocumentFile = file.name
        session.context.lastAiaDocumentRequest = title
        return Document("sessions/${session.sessionId}/$name", title)
    }

    /** `aiaState` JSON 의 모양. 빠진 키는 null. */
    @Serializable
    data class AiaState(
        val phase: AiaPhase? = null,
        val generatedChunks: List<String>? = null,
        val sourceRefs: List<SourceRef>? = null,
        val coverageBoundary: String? = null,
        val slide: Boolean? = null,
    )

    object SessionCodec {
        private val json = Json { ignoreUnknownKeys = true }

        fun encode(spec: DraftSpec): String = json.encodeToString(
            AiaState.serializer(),
            AiaState(spec.aiaPhase, spec.aiaGeneratedChunks, spec.aiaSourceRefs, spec.aiaCoverageBoundary, spec.aiaSlide)
        )

        fun decode(text: String): AiaState = json.decodeFromString(AiaState.serializer(), text)
    }

    /**
     * AIA 문서 파이프라인의 세션 저장 형식 — [DraftSpec] 의 `aia*` 필드(단계, 생성된 조각, 출처,
     * 범위 경계, 슬라이드 여부)를 세션 레코드의 `aiaState` JSON 으로 쓰고 ([sessionCodec]) 세션 복원 때 되읽는다
     * ([restoreSpec]).
     */
    companion object {
        val sessionCodec = SessionCodec

        /** [spec] 에 저장된 AIA 상태 [json] 을 덮어쓴 사본. */
        fun restoreSpec(spec: DraftSpec, json: String): DraftSpec {
            val state = sessionCodec.decode(json)
            return spec.copy(
                aiaPhase = state.phase,
                aiaGeneratedChunks = state.generatedChunks,
                aiaSourceRefs = state.sourceRefs,
                aiaCoverageBoundary = state.coverageBoundary,
                aiaSlide = state.slide,
            )
        }

        /** The request of an `execute_task` call ([io.soltemex.governor.ExecuteTaskParameters]). */
        fun request(input: JsonObject, spec: DraftSpec): Request {
            fun text(key: String) = (input[key] as? JsonPrimitive)?.content
            return Request(
                intent = text("task_description") ?: spec.intent ?: spec.content ?: "",
                isSlide = text("output_format") == "PRESENTATION",
                targetSlides = text("target_slides")?.toIntOrNull(),
                skipResearch = text("skip_research") == "true",
                withImages = text("include_images")?.let { it == "true" } ?: (spec.imageRequested == true),
                freshStart = text("fresh_start") == "true",
                checkpoint = text("checkpoint_action"),
            )
        }
    }
}
