package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.soltemex.governor.ConversationSession
import io.soltemex.governor.TaskSlot
import io.soltemex.platform.store.PlatformStore
import io.soltemex.server.dto.session.ServerInfoDto
import io.soltemex.server.dto.session.SessionResponse
import io.soltemex.server.dto.session.TaskSummaryDto
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.routes.AuthRouteConfig.configureAuthRoutes
import io.soltemex.server.service.LlmKeyResolver
import io.soltemex.server.service.ResolvedLlmConfig
import io.soltemex.server.session.SessionInfo
import org.jsoup.Jsoup
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

// ============================================================
// 서비스 캐시
// ============================================================

private data class CachedService(
    val service: ResolvedLlmConfig?,
    val timestamp: Long
)

private val serviceCache = java.util.concurrent.ConcurrentHashMap<Long, CachedService>()
private const val CACHE_TTL_MS = 30_000L // 30초 캐시 TTL

// ============================================================
// Rebuild 시각 기록
// ============================================================

/** 세션별 최근 rebuild 시각 (epoch ms) */
private val rebuildTimestamps = ConcurrentHashMap<String, Long>()

/** 최소 rebuild 간격 (ms) */
private const val REBUILD_INTERVAL_MS = 30_000L

// ============================================================
// HTTP Routes
// ============================================================

/**
 * The AI session routes under /api/v2/sessions: create, list, get, rename, delete, chat (SSE),
 * upload-file, abort, control, state, statistics, history and server-info.
 */
object AiSessionRoutes {
    fun registerRoutes(route: Route) = with(route) {
        route("/sessions") {
            configureAuthRoutes()
        }
    }

    /** ServiceRegistry에서 서버 설정 정보 추출 (캐시 활용). */
    fun buildServerInfo(userId: String): ServerInfoDto {
        val store = ServiceRegistry.platformStore
        // 캐시된 서비스 조회
        val service = store?.let { getCachedService(userId.toLongOrNull(), it) }
        // The DACS type and availability both depend only on whether a setting was resolved.
        return ServerInfoDto(
            modelName = service?.governorModel,
            llmProvider = service?.provider,
            dacsTypeName = if (service != null) "HybridDACS" else "SimpleDACS",
            llmAvailable = service != null,
            knowledgeAvailable = store != null,
            governorModel = service?.governorModel,
            generatorModel = service?.generatorModel,
            activeSource = service?.source,
            governorProvider = service?.provider,
            generatorProvider = service?.provider,
        )
    }

    fun toFileExtension(mime: String): String = mime.toFileExtension()
}

// ============================================================
// Conversion helpers
// ============================================================

/** SessionInfo → SessionResponse 변환 */
internal fun SessionInfo.toSessionResponse(): SessionResponse = SessionResponse(
    sessionId = sessionId,
    userId = userId,
    createdAt = createdAt,
    projectId = projectId,
    title = title,
    lastActiveAt = lastActiveAt,
    lastViewedAt = lastViewedAt,
    color = color
)

// ── TaskSlot → TaskSummaryDto 변환 ──
internal fun TaskSlot.toTaskSummary(): TaskSummaryDto {
    val spec = draftSpec
    return TaskSummaryDto(
        id = id,
        label = label,
        status = status.name,
        taskType = spec.taskType?.name,
        taskTypeDisplay = spec.taskType?.displayName,
        targetPath = spec.targetPath,
        slotFillingComplete = spec.isComplete,
        isRisky = spec.isRisky,
        filledSlotsCount = spec.filledSlots.size,
        requiredSlotsCount = spec.requiredSlots.size,
        executionHistoryCount = context.executionHistory.size,
        createdAt = createdAt,
        artifacts = context.artifacts.toMap()
    )
}

/**
 * MIME 타입 → 파일 확장자 변환.
 * 매핑에 없으면 '/' 뒤 subtype의 앞 8자를 사용.
 */
private fun String.toFileExtension(): String = when (this) {
    // 오피스 문서
    "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> "pptx"
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "docx"
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "xlsx"

    // 한국 문서 포맷
    "application/haansofthwp" -> "hwp"
    "application/vnd.hancom.hwp" -> "hwp"
    "application/x-hwp" -> "hwp"
    "application/vnd.hancom.hwpx" -> "hwpx"
    "application/x-hwpx" -> "hwpx"

    // 이북/기타 문서
    "application/epub+zip" -> "epub"

    // 텍스트/마크업
    "text/html" -> "html"
    "text/markdown" -> "md"
    "text/plain" -> "txt"
    "text/csv" -> "csv"
    "text/tab-separated-values" -> "tsv"
    "text/xml" -> "xml"
    "application/xml" -> "xml"

    // 데이터/설정
    "application/json" -> "json"
    "application/yaml" -> "yaml"
    "text/yaml" -> "yaml"
    "text/x-yaml" -> "yaml"

    else -> substringAfterLast('/').take(8)
}

/**
 * 캐시된 서비스 조회.
 *
 * - userId: 사용자 ID (null이면 캐시 키 0)
 * - store: 플랫폼 저장소
 * - 캐시 만료: 30초 (CACHE_TTL_MS)
 * - 캐시 미스: LlmKeyResolver에서 조회 후 캐시에 저장 (조회 실패 시 null)
 */
private fun getCachedService(userId: Long?, store: PlatformStore): ResolvedLlmConfig? {
    // A null user ID, and any ID that buildServerInfo could not parse as a number, all share
    // cache key 0 and therefore one cached setting.
    val cacheKey = userId ?: 0L
    val now = System.currentTimeMillis()

    // 캐시 히트 확인
    serviceCache[cacheKey]?.let { cached ->
        if (now - cached.timestamp < CACHE_TTL_MS) {
            return cached.service
        }
    }

    // 캐시 미스 → 새로 조회
    val service = try {
        // A lookup that throws is stored as null like any other result, so a failing resolver is
        // not retried for this key until the 30-second TTL runs out.
        LlmKeyResolver.resolve(null, userId, store)
    } catch (e: Exception) {
        null
    }
    // Concurrent misses may each call the resolver; the last write wins and resets the timestamp
    // to its own start time.
    serviceCache[cacheKey] = CachedService(service, now)
    return service
}

// ============================================================
// Chunk 이력 관리
// ============================================================

/** 세션별 최대 chunk 이력 보관 수 */
private const val MAX_CHUNK_HISTORY = 20

/**
 * 세션 sandbox의 가장 최근 HTML 파일에서 슬라이드 section들을 chunk 리스트로 추출.
 *
 * div.deck-container가 있으면 그 아래 section을, 없으면 .o-container(또는 body) 아래 section을 사용.
 */
internal fun ConversationSession.extractSlideChunks(): MutableList<String>? {
    try {
        val rt = context.swissKnifeContext ?: return null
        val sessionDir = rt.workingDir.resolve("sessions").resolve(sessionId)
        if (!Files.isDirectory(sessionDir)) return null

        // Only the most recently modified .html file in the session directory is read; other HTML
        // files are ignored.
        val htmlFile = sessionDir.toFile().listFiles()
            ?.filter { it.extension == "html" }
            ?.maxByOrNull { it.lastModified() }
            ?: return null

        val document = Jsoup.parse(htmlFile.readText())
        // Turning off pretty printing keeps the original whitespace in each section's outerHtml.
        document.outputSettings().prettyPrint(false).charset(Charsets.UTF_8)

        val deck = document.selectFirst("div.deck-container")
        if (deck != null) {
            val sections = deck.select("> section.slide, > section")
            if (sections.isEmpty()) return null
            return sections.map { it.outerHtml() }.toMutableList()
        }

        // .o-container takes precedence over body, and only its direct section children count as
        // slides.
        val container = document.selectFirst(".o-container") ?: document.body() ?: return null
        val sections = container.select("> section")
        if (sections.isEmpty()) return null
        return sections.map { it.outerHtml() }.toMutableList()
    } catch (e: Exception) {
        println("[rebuildChunksFromSandbox] failed: ${e.message}")
        return null
    }
}

/**
 * AI가 마지막으로 생성한 chunks를 세션 이력에 저장 (최대 MAX_CHUNK_HISTORY개).
 */
internal fun ConversationSession.saveGeneratedChunks() {
    val chunks = draftSpec.aiaGeneratedChunks ?: return
    if (chunks.isEmpty()) return

    val history = chunkSnapshots
    // toList stores a snapshot, so later changes to the spec's chunk list do not alter the history
    // entry.
    history.add(Pair(System.currentTimeMillis(), chunks.toList()))
    // The oldest entries are dropped from the front, so at most 20 remain; adding a 21st removes
    // the first.
    while (history.size > MAX_CHUNK_HISTORY) {
        history.removeAt(0)
    }
}

/**
 * 세션 sandbox의 가장 최근 HTML 파일을 생성된 chunks로 다시 작성.
 *
 * 기존 section들을 제거하고 chunk마다 번호(data-slide, data-aia-id)를 붙여 다시 넣은 뒤
 * aiad-slide-count 메타 값을 갱신한다.
 */
internal fun ConversationSession.rebuildSlideSandbox() {
    try {
        val rt = context.swissKnifeContext ?: return
        val sessionDir = rt.workingDir.resolve("sessions").resolve(sessionId)
        if (!Files.isDirectory(sessionDir)) return

        val htmlFile = sessionDir.toFile().listFiles()
            ?.filter { it.extension == "html" }
            ?.maxByOrNull { it.lastModified() }
            ?: return

        val chunks = draftSpec.aiaGeneratedChunks ?: return

        val document = Jsoup.parse(htmlFile.readText())
        document.outputSettings().prettyPrint(false).charset(Charsets.UTF_8)

        val container = document.selectFirst("div.deck-container") ?: document.selectFirst(".o-container") ?: document.body() ?: return
        // Only direct section children are removed; an empty chunk list therefore leaves the
        // container with no slides and writes a count of 0.
        container.select("> section").remove()

        var slideNum = 0
        for (chunk in chunks) {
            // Numbering is per chunk, not per element: a chunk with two top-level elements yields
            // two slides that both carry the same data-slide value, and slideNum ends up equal to
            // the chunk count.
            slideNum++
            for (child in Jsoup.parseBodyFragment(chunk).body().children()) {
                val slide = child.clone()
                slide.attr("data-slide", slideNum.toString())
                slide.attr("data-aia-id", "aia-slide-$slideNum")
                container.appendChild(slide)
            }
        }

        // The count meta is updated only if the document already has it; no tag is added.
        document.selectFirst("meta[name=\"aiad-slide-count\"]")?.attr("content", slideNum.toString())

        // The newest HTML file is overwritten in place, with no copy of the previous content kept.
        htmlFile.writeText(document.outerHtml())
        println("[rebuildSlideSandbox] Rebuilt with $slideNum slides")
    } catch (e: Exception) {
        println("[rebuildSlideSandbox] failed: ${e.message}")
    }
}

// ============================================================
// Slide 템플릿
// ============================================================

/**
 * 슬라이드 HTML 템플릿 생성.
 * 레이아웃에 따라 적절한 슬라이드 구조를 반환.
 *
 * @param layout 레이아웃 (title, divider, content, two-column, closing)
 * @param slideNum 슬라이드 번호
 * @return HTML 슬라이드 템플릿
 */
internal fun createSlideTemplate(layout: String, slideNum: Int): String {
    // Unknown layouts fall back to the content-slide class.
    val cssClass = when (layout) {
        "title" -> "so-title-slide"
        "divider" -> "so-section-divider"
        "content" -> "so-content-slide"
        "two-column" -> "so-two-column-slide"
        "closing" -> "so-closing-slide"
        else -> "so-content-slide"
    }

    // 기본 슬라이드 구조
    return """<section class="slide $cssClass" data-slide="$slideNum" data-backdrop="clean" data-aia-id="aia-slide-$slideNum">
  <h2>새 슬라이드</h2>
  <p>내용을 입력하세요</p>
</section>"""
}
