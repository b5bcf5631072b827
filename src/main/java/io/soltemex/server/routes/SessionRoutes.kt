/*
 * Supports the session HTTP routes: it builds server info from a per-user LLM configuration cached
 * for 30 seconds, converts session and task models into response DTOs, and keeps a session's slide
 * chunks in step with its sandbox HTML. Chunks move in both directions. rebuildChunksFromSandbox
 * reads the newest .html under sessions/{sessionId} into one string per section.
 * rebuildSlideSandbox writes aiaGeneratedChunks back into that same file and renumbers the slides.
 * pushSnapshot keeps a bounded history of chunk lists on the session. The module-level concurrent
 * maps are shared by all requests.
 */
package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.soltemex.governor.TaskSlot
import io.soltemex.server.dto.session.ServerInfoDto
import io.soltemex.server.dto.session.SessionResponse
import io.soltemex.server.dto.session.TaskSummaryDto
import io.soltemex.server.registry.SoltemexRegistry
import io.soltemex.server.service.LlmKeyResolver
import io.soltemex.server.service.ResolvedLlmConfig
import io.soltemex.server.session.SessionInfo
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import org.jsoup.Jsoup

/**
 * Keyed by user id, where a null uid uses key 0. Null results are cached too, so a failed
 * resolution is not retried until the entry's TTL has passed.
 */
private val resolvedConfigCache = java.util.concurrent.ConcurrentHashMap<Long, CachedResolvedConfig>()
private const val RESOLVED_CONFIG_TTL_MS = 30_000L

// lastViewedAt 중복 호출 throttle (세션별 마지막 갱신 시각, 30초 간격).
private val lastTouchViewed: ConcurrentHashMap<String, Long> = ConcurrentHashMap()
private const val TOUCH_VIEWED_INTERVAL_MS = 30_000L

/**
 * A cached entry is reused only while its age is strictly under the TTL. For example, an entry
 * stored at t=1000 is a hit at t=20000 (age 19000) but is resolved again at t=31000 (age 30000,
 * which is not under 30000).
 */
private fun getCachedResolvedConfig(uid: Long?, store: io.soltemex.platform.store.PlatformStore): ResolvedLlmConfig? {
    val key = uid ?: 0L
    val now = System.currentTimeMillis()
    val cached = resolvedConfigCache[key]
    if (cached != null && now - cached.cachedAt < RESOLVED_CONFIG_TTL_MS) {
        return cached.config
    }
    // Any exception from the resolver becomes null, so callers see that no LLM is available
    // instead of an error.
    val config = try {
        LlmKeyResolver.resolve(null, uid, store)
    } catch (_: Exception) {
        null
    }
    // Concurrent misses for the same key may each resolve, and the last write wins.
    resolvedConfigCache[key] = CachedResolvedConfig(config, now)
    return config
}

/** MIME 타입 → 파일 확장자 매핑 */
private fun mimeToExt(mime: String): String = when (mime) {
    "text/markdown"       -> "md"
    "text/plain"          -> "txt"
    "text/html"           -> "html"
    "text/csv"            -> "csv"
    "text/tab-separated-values" -> "tsv"
    "text/xml", "application/xml" -> "xml"
    "application/json"    -> "json"
    "text/yaml", "text/x-yaml", "application/yaml" -> "yaml"
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "docx"
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "xlsx"
    "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> "pptx"
    "application/epub+zip" -> "epub"
    "application/vnd.hancom.hwp", "application/x-hwp", "application/haansofthwp" -> "hwp"
    "application/vnd.hancom.hwpx", "application/x-hwpx" -> "hwpx"
    else                  -> mime.substringAfterLast('/').take(8)
}

/** 서버 기본 정보 계산 */
private fun serverInfoFor(userId: String): ServerInfoDto {
    val platformStore = SoltemexRegistry.platformStore
    // A non-numeric userId gives null and shares the key-0 entry. If the platform store is
    // missing, resolved is null, so the DTO reports SimpleDACS and llmAvailable=false.
    val resolved = platformStore?.let { getCachedResolvedConfig(userId.toLongOrNull(), it) }
    return ServerInfoDto(
        governorModel = resolved?.governorModel,
        provider = resolved?.provider,
        dacsMode = if (resolved != null) "HybridDACS" else "SimpleDACS",
        llmAvailable = resolved != null,
        autoResume = false,
        governor = resolved?.governorModel,
        generator = resolved?.generatorModel,
        keySource = resolved?.source,
        detectedProvider = resolved?.provider,
        activeProvider = resolved?.provider
    )
}

fun Route.sessionRoutes() {
    route("/sessions") {
    }
}

/**
 * Sandbox의 최신 .html을 파싱하여 청크 배열을 복원한다.
 *
 * sessions/{sessionId}/ 에서 가장 최근 .html 파일을 찾아
 * div.deck-container 또는 .o-container(없으면 body) > section별로 분리.
 * 각 <section>을 개별 outerHtml()로 변환하여 MutableList<String> 반환.
 *
 * 리턴: HTML 파싱 성공 시 청크 리스트, 실패/빈 결과 시 null.
 */
private fun rebuildChunksFromSandbox(session: io.soltemex.governor.ConversationSession): MutableList<String>? {
    return try {
        val ctx = session.context.swissKnifeContext ?: return null
        val sessionDir = ctx.workingDir.resolve("sessions").resolve(session.sessionId)
        if (!Files.isDirectory(sessionDir)) return null

        // Picks the file with the latest modification time. A null listing (an I/O error) also
        // ends in null.
        val htmlFile = sessionDir.toFile().listFiles()
            ?.filter { it.extension == "html" }
            ?.maxByOrNull { it.lastModified() }
            ?: return null

        val doc = Jsoup.parse(htmlFile.readText())
        // Pretty printing is off, so outerHtml() keeps each section's whitespace as it appears in
        // the file.
        doc.outputSettings().prettyPrint(false).charset(Charsets.UTF_8)

        // 1) 슬라이드 덱: div.deck-container > section
        val deckContainer = doc.selectFirst("div.deck-container")
        if (deckContainer != null) {
            val slides = deckContainer.select("> section.slide, > section")
            // A deck container with no sections returns null and does not fall back to
            // .o-container or body.
            if (slides.isEmpty()) return null
            return slides.map { it.outerHtml() }.toMutableList()
        }

        // 2) 문서 레이아웃: .o-container (없으면 body) > section
        val oContainer = doc.selectFirst(".o-container") ?: doc.body() ?: return null
        val sections = oContainer.select("> section")
        if (sections.isEmpty()) return null

        sections.map { it.outerHtml() }.toMutableList()
    } catch (e: Exception) {
        println("[rebuildChunksFromSandbox] failed: ${e.message}")
        null
    }
}

/**
 * aiaGeneratedChunks의 스냅샷을 chunkSnapshots에 저장한다 (최대 20개, 오래된 것부터 제거).
 */
private fun pushSnapshot(session: io.soltemex.governor.ConversationSession) {
    val chunks = session.draftSpec.aiaGeneratedChunks ?: return
    // Null or empty chunk lists are not recorded.
    if (chunks.isEmpty()) return
    val snaps = session.chunkSnapshots
    // toList() stores a separate list, so later edits to aiaGeneratedChunks do not alter the
    // snapshot.
    snaps.add(System.currentTimeMillis() to chunks.toList())
    // Drops the oldest entries first. For example, a 21st push removes index 0 and leaves 20.
    while (snaps.size > 20) snaps.removeAt(0)
}

/**
 * 공통 Slide Sandbox Rebuild.
 *
 * aiaGeneratedChunks를 canonical source로 보고 sandbox의 최신 .html을 재생성한다.
 * 컨테이너는 기존 HTML 파일에서 자동 감지한다:
 * - `div.deck-container`, 없으면 `.o-container`, 그것도 없으면 `body`
 */
private fun rebuildSlideSandbox(session: io.soltemex.governor.ConversationSession) {
    try {
        val ctx = session.context.swissKnifeContext ?: return
        val sessionDir = ctx.workingDir.resolve("sessions").resolve(session.sessionId)
        if (!Files.isDirectory(sessionDir)) return

        val htmlFile = sessionDir.toFile().listFiles()
            ?.filter { it.extension == "html" }
            ?.maxByOrNull { it.lastModified() }
            ?: return

        // A null chunk list leaves the file untouched. An empty list still clears every section
        // and sets the count to 0.
        val chunks = session.draftSpec.aiaGeneratedChunks ?: return

        val doc = Jsoup.parse(htmlFile.readText())
        doc.outputSettings().prettyPrint(false).charset(Charsets.UTF_8)

        val container = doc.selectFirst("div.deck-container")
            ?: doc.selectFirst(".o-container") ?: doc.body() ?: return

        // Only direct-child sections are removed. Any other children stay, and the new sections
        // are appended after them.
        container.select("> section").remove()

        var slideNum = 0
        // slideNum counts chunks, not elements. For example, chunks ["<section>A</section>",
        // "<section>B</section><section>C</section>"] give A data-slide 1, give both B and C
        // data-slide 2, and set the count to 2.
        for (chunk in chunks) {
            slideNum++
            val frag = Jsoup.parseBodyFragment(chunk).body()
            for (child in frag.children()) {
                val el = child.clone()
                // These attributes overwrite any data-slide or data-aia-id values the chunk
                // already carried.
                el.attr("data-slide", slideNum.toString())
                el.attr("data-aia-id", "aia-slide-${slideNum}")
                container.appendChild(el)
            }
        }

        // The count meta tag is updated only when it already exists and is never added.
        val countMeta = doc.selectFirst("meta[name=\"aiad-slide-count\"]")
        if (countMeta != null) {
            countMeta.attr("content", slideNum.toString())
        }

        // Overwrites the same newest file in place.
        htmlFile.writeText(doc.outerHtml())
        println("[rebuildSlideSandbox] Rebuilt with $slideNum slides")
    } catch (e: Exception) {
        println("[rebuildSlideSandbox] failed: ${e.message}")
    }
}

/**
 * slideType별 blank 슬라이드 HTML 생성.
 *
 * slideType에 따라 클래스만 달라지고, 본문은 제목 + 본문 placeholder 로 동일하다.
 */
private fun generateBlankSlideHtml(slideType: String, slideNum: Int): String {
    // Unknown types fall back to the content class. For example, "quote" becomes so-content-slide.
    val typeClass = when (slideType) {
        "title" -> "so-title-slide"
        "content" -> "so-content-slide"
        "two-column" -> "so-two-column-slide"
        "closing" -> "so-closing-slide"
        "divider" -> "so-section-divider"
        else -> "so-content-slide"
    }
    // Uses the same data-slide and data-aia-id pattern that rebuildSlideSandbox assigns, so a
    // blank slide matches the rebuilt numbering.
    return """<section class="slide $typeClass" data-slide="$slideNum" data-backdrop="clean" data-aia-id="aia-slide-$slideNum">
  <h2>새 슬라이드</h2>
  <p>내용을 입력하세요</p>
</section>"""
}

/** SessionInfo → SessionResponse 변환 */
private fun toSessionResponse(info: SessionInfo) = SessionResponse(
    sessionId = info.sessionId,
    userId = info.userId,
    createdAt = info.createdAt,
    projectId = info.projectId,
    title = info.title,
    lastActiveAt = info.lastActiveAt,
    lastViewedAt = info.lastViewedAt,
    color = info.color
)

// ── TaskSlot → TaskSummaryDto 변환 ──
private fun taskToDto(task: TaskSlot): TaskSummaryDto {
    val spec = task.draftSpec
    // Status is reported by enum name, slot and history fields are reported as counts, and
    // artifacts are copied with toMap() at conversion time.
    return TaskSummaryDto(
        id = task.id,
        label = task.label,
        status = task.status.name,
        taskType = spec.taskType?.name,
        taskTypeDisplay = spec.taskType?.displayName,
        targetPath = spec.targetPath,
        slotFillingComplete = spec.isComplete,
        isRisky = spec.isRisky,
        filledSlotsCount = spec.filledSlots.size,
        requiredSlotsCount = spec.requiredSlots.size,
        executionHistoryCount = task.context.executionHistory.size,
        createdAt = task.createdAt,
        artifacts = task.context.artifacts.toMap()
    )
}
