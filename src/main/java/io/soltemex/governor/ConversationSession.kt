/*
 * Holds one conversation's message history, the spec being drafted and a SessionContext of tasks
 * and execution history. The draft spec lives in one of two places: in the active task when there
 * is one, otherwise in a private fallback spec. draftSpec hides this choice, and ensureActiveTask
 * moves the fallback into a new task and empties it. applyUpdates merges model-extracted JSON into
 * whichever spec is current. It keeps the latest PROJECT_INIT spec with an intent as lastSpec, and
 * restoreSpecIfLost brings that back after an unintended reset unless the context reports an
 * execution. completeTask, cancelTask and discardState differ in which spec survives and whether a
 * system note is appended to history.
 */
package io.soltemex.governor

import io.soltemex.blueprint.Blueprint
import io.soltemex.blueprint.BlueprintExecutionResult
import io.soltemex.execution.impl.LlmProvider
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Collections
import java.util.UUID

/**
 * ConversationSession — 대화 세션 1건의 모든 상태.
 *
 * The conversation ([history]), what the governor has understood so far ([draftSpec]), and the
 * session's working state ([context]: tasks, execution history, pools, per-request listeners).
 */
class ConversationSession(
    val sessionId: String = UUID.randomUUID().toString(),

    // 대화 로그
    val history: MutableList<ConversationMessage> = mutableListOf(),

    // Spec 상태 (활성 작업이 없을 때 사용하는 fallbackSpec)
    @Volatile private var fallbackSpec: DraftSpec = DraftSpec.empty(),
    var pending: Boolean = false,

    // 작업 그래프
    val context: SessionContext = SessionContext(),

    // 메타
    val createdAt: Long = System.currentTimeMillis(),
    var projectId: Long? = null,
    var userId: Long? = null,
    var title: String? = null,

    // --- Governor UI / pipeline 상태 ---
    var label: String? = null,
    /** Summary of the earlier conversation, kept when old turns are compacted. */
    var conversationSummary: String? = null,
    var locked: Boolean = false,
    var modified: Boolean = true,
    var ready: Boolean = false,
    var confirmed: Boolean = false,
    var closed: Boolean = false,
    var status: String? = null,
    var stage: String? = null,
) {
    var phase: String? = null

    /** Language of the conversation (BCP 47 tag, e.g. "ko", "en-US"); null until known. */
    var sessionLanguage: String? = null

    // --- 메타데이터 (key → value) ---
    var metadata: MutableMap<String, String> = mutableMapOf()

    /** Per-turn notes of the classifiers (intent, typed data ...), by key. */
    val turnIntentCache: MutableMap<String, Any?> = Collections.synchronizedMap(mutableMapOf())

    var lastError: String? = null
    var lastResponse: String? = null

    // --- Transient refs (런타임 전용) ---
    @Transient
    var llmProvider: LlmProvider? = null

    /** Documents the user attached in this session. */
    @Transient
    var documents: SessionDocumentStore? = null

    /** Vector memory of this session's turns, for recall of older turns. */
    @Transient
    var vectorMemory: SessionVectorIndex? = null

    /** Earlier versions of the generated document chunks: (time, chunks). */
    @Transient
    val chunkSnapshots: MutableList<Pair<Long, List<String>>> = mutableListOf()

    // restoreSpecIfLost에서 복원할 마지막 PROJECT_INIT spec
    @Volatile
    private var lastSpec: DraftSpec? = null

    @Volatile
    var lastRevision: Long = 0

    var lastUserMessage: String? = null
        private set

    // --- 이미 처리한 id 기록 (메모리 전용) ---
    @Transient
    val seenIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    // =====================================================================
    // Spec 접근
    // =====================================================================

    /** draftSpec — 활성 작업이 있으면 그 spec, 없으면 fallbackSpec */
    var draftSpec: DraftSpec
        get() = context.getActiveTask()?.draftSpec ?: fallbackSpec
        set(value) {
            // Writes to the same place the getter reads, so a set followed by a get always
            // round-trips.
            val group = context.getActiveTask()
            if (group != null) {
                group.draftSpec = value
            } else {
                fallbackSpec = value
            }
        }

    /**
     * draftSpec이 빈 spec으로 리셋됐으면 lastSpec에서 복원한다.
     *
     * 단, store에 이전 작업의 실행 결과가 있으면 의도적인 리셋으로 보고 복원하지 않는다.
     *
     * @return true if spec was restored from lastSpec
     */
    fun restoreSpecIfLost(): Boolean {
        val current = draftSpec
        // Counts as lost only when both taskType and intent are null, whatever the other fields
        // hold.
        if (current.taskType == null && current.intent == null) {
            // Without a saved PROJECT_INIT backup there is nothing to restore, so an empty spec
            // stays empty and false is returned.
            val backup = lastSpec ?: return false
            // 이전 작업의 실행 결과가 store에 있으면 의도적 리셋 → 복원 금지
            if (context.hasAnyExecution()) {
                // Only a log line is written; the empty spec is left in place.
                println("[SPEC-TRACE] restoreSpecIfLost: skipped — spec is empty but prior execution exists (intentional reset after task completion)")
                return false
            }
            // Assigning through draftSpec puts the backup into the active task if there is one,
            // else into the fallback. lastSpec itself is kept, so a later loss can be restored
            // again.
            draftSpec = backup
            return true
        }
        return false
    }

    // =====================================================================
    // 메시지 관리
    // =====================================================================

    fun addUserMessage(content: String) {
        history.add(ConversationMessage(MessageRole.USER, content))
        // This is the only place lastUserMessage is written. Governor and system messages leave it
        // unchanged.
        lastUserMessage = content
    }

    fun addGovernorMessage(content: String) {
        history.add(ConversationMessage(MessageRole.GOVERNOR, content))
    }

    /**
     * 최근 count개 메시지 반환
     */
    fun recentMessages(count: Int = 10): List<ConversationMessage> {
        // A count larger than the list returns every message. A negative count makes takeLast
        // throw.
        return history.takeLast(count)
    }

    // =====================================================================
    // Spec 수정
    // LLM이 추출한 JSON updates를 draftSpec에 병합한다.
    // =====================================================================

    @Suppress("ComplexMethod")
    fun applyUpdates(updates: Map<String, JsonElement>) {
        // Reads the current spec once and builds the result by successive copies, so the target
        // spec is written only once, at the end.
        var s = draftSpec

        // A missing key or JSON null gives no string here, so a field is never cleared through
        // updates, only overwritten.
        s = updates["intent"]?.stringValue()?.let { s.copy(intent = it) } ?: s

        // taskType
        updates["taskType"]?.stringValue()?.let {
            try {
                // Normalizes before the enum lookup, so "project init" or "Project-Init" becomes
                // PROJECT_INIT. An unknown name makes valueOf throw, which is swallowed and leaves
                // taskType as it was.
                s = s.copy(taskType = TaskType.valueOf(it.trim().uppercase().replace(Regex("[\\s-]+"), "_")))
            } catch (_: Exception) { /* invalid taskType — ignore */ }
        }

        // For these keys a value that is not a JSON primitive, such as an object or array, is
        // skipped and the field keeps its value.
        updates["domain"]?.stringValue()?.let { s = s.copy(domain = it) }
        // techStack is replaced as a whole, unlike constraints below, which merges; a single
        // string becomes a one-element list.
        updates["techStack"]?.stringList()?.let { s = s.copy(techStack = it) }
        updates["targetPath"]?.stringValue()?.let { s = s.copy(targetPath = it) }
        updates["content"]?.stringValue()?.let { s = s.copy(content = it) }
        updates["scale"]?.stringValue()?.let { s = s.copy(scale = it) }

        // DB 연결 정보는 nested(dbConnection) 또는 flat 형태 — 둘 다 처리
        val dbConn = try { updates["dbConnection"]?.jsonObject } catch (_: Exception) { null }
        // Precedence is the nested dbConnection field, then the dbUrl key, then databaseUrl. A
        // dbConnection that is not an object throws and is treated as absent.
        val dbUrl = dbConn?.get("url")?.stringValue()
            ?: updates["dbUrl"]?.stringValue()
            ?: updates["databaseUrl"]?.stringValue()
        // The nested object may name the user either username or user; when both are present,
        // username wins.
        val dbUser = dbConn?.get("username")?.stringValue()
            ?: dbConn?.get("user")?.stringValue()
            ?: updates["dbUsername"]?.stringValue()
            ?: updates["databaseUser"]?.stringValue()
        val dbPassword = dbConn?.get("password")?.stringValue()
            ?: updates["dbPassword"]?.stringValue()
            ?: updates["databasePassword"]?.stringValue()
        // Each DB field is set on its own, so a flat dbPassword alone updates only the password
        // and keeps the stored URL and user.
        if (dbUrl != null) s = s.copy(dbUrl = dbUrl)
        if (dbUser != null) s = s.copy(dbUsername = dbUser)
        if (dbPassword != null) s = s.copy(dbPassword = dbPassword)
        updates["constraints"]?.stringList()?.let {
            // Merges rather than replaces, so ["a","b"] plus ["b","c"] gives ["a","b","c"].
            s = s.copy(constraints = ((s.constraints ?: emptyList()) + it).distinct())
        }

        // 프로젝트명/패키지명 — user* 키가 있으면 우선, 공백이 아닐 때만 trim해서 설정
        (updates["userProjectName"] ?: updates["projectName"])?.stringValue()?.let { if (it.isNotBlank()) s = s.copy(projectName = it.trim()) }
        (updates["userPackageName"] ?: updates["packageName"])?.stringValue()?.let { if (it.isNotBlank()) s = s.copy(packageName = it.trim()) }

        // poolSourced / imageRequested: boolean이 아니면 무시
        updates["poolSourced"]?.let { try { s = s.copy(poolSourced = it.jsonPrimitive.boolean) } catch (_: Exception) {} }
        // As with poolSourced, a value whose content is not a boolean throws inside the try and is
        // dropped, leaving the flag unchanged.
        updates["imageRequested"]?.let { try { s = s.copy(imageRequested = it.jsonPrimitive.boolean) } catch (_: Exception) {} }
        updates["documentTone"]?.stringValue()?.let { s = s.copy(documentTone = it) }

        // The write goes through the draftSpec setter, so it lands in the active task if one
        // exists, else in the fallback.
        draftSpec = s

        // PROJECT_INIT spec은 restoreSpecIfLost에서 복원할 수 있도록 보관
        val updated = draftSpec
        // Only a PROJECT_INIT spec with an intent is kept as the backup that restoreSpecIfLost
        // reads.
        if (updated.taskType == TaskType.PROJECT_INIT && updated.intent != null) {
            // A later update that moves taskType away from PROJECT_INIT leaves this earlier backup
            // in place.
            lastSpec = updated
        }
    }

    // =====================================================================
    // 작업 관리
    // =====================================================================

    fun ensureActiveTask(intent: String = draftSpec.intent ?: "작업"): TaskSlot {
        // An existing active task is returned as is; the intent argument is then ignored and the
        // fallback is left untouched.
        val existing = context.getActiveTask()
        if (existing != null) return existing

        // Ids are "task-" plus the first 8 characters of a random UUID, for example task-1a2b3c4d.
        val taskId = "task-" + UUID.randomUUID().toString().take(8)
        // The task takes over the current fallbackSpec, so it must be built before fallbackSpec is
        // emptied below.
        val task = TaskSlot(taskId, intent, fallbackSpec)
        println("[SPEC-TRACE] ensureActiveTask: promoting fallback → task $taskId " +
            "(intent=${fallbackSpec.intent?.take(20)}, taskType=${fallbackSpec.taskType})")
        context.promoteToTask(task)
        // fallback spec은 task로 옮겼으므로 비운다
        fallbackSpec = DraftSpec.empty()
        return task
    }

    /**
     * Returns the suspended task, or null when there is neither an active task nor a fallback
     * intent. The task is not removed from the context, unlike in cancelTask, and pending keeps
     * its value.
     */
    fun suspendCurrentWork(): TaskSlot? {
        val existing = context.getActiveTask()
        if (existing != null) {
            println("[SPEC-TRACE] suspendCurrentWork: suspending active task ${existing.id} " +
                "(intent=${existing.draftSpec.intent?.take(20)}, taskType=${existing.draftSpec.taskType})")
            existing.status = TaskStatus.SUSPENDED
            // Once the id is cleared, draftSpec reads the fallback again.
            context.activeTaskId = null
            return existing
        }
        // fallback에 intent가 있으면 task로 승격 후 중단
        val intent = draftSpec.intent
        // With no active task, draftSpec here is the fallback, so only fallback work that has an
        // intent is promoted. A fallback holding just a taskType stays where it is, and null is
        // returned.
        if (intent != null) {
            // ensureActiveTask moves the fallback spec into a new task and empties the fallback,
            // so the intent lives on in the suspended task.
            val task = ensureActiveTask(intent)
            task.status = TaskStatus.SUSPENDED
            // Clearing the id right after promotion makes draftSpec read the freshly emptied
            // fallback, so the next request starts from an empty spec.
            context.activeTaskId = null
            return task
        }
        return null
    }

    /**
     * Only the current spec is emptied and lastSpec is kept, so a following restoreSpecIfLost can
     * bring the PROJECT_INIT spec back unless an execution is recorded.
     */
    fun resetSpec() {
        // activeGroup이 있으면 그 spec을 리셋, 없으면 fallback 리셋
        val group = context.getActiveTask()
        if (group != null) {
            println("[SPEC-TRACE] resetSpec: clearing active task ${group.id} spec (was: taskType=${group.draftSpec.taskType})")
            group.draftSpec = DraftSpec.empty()
        } else {
            println("[SPEC-TRACE] resetSpec: clearing fallback spec (was: taskType=${fallbackSpec.taskType}, intent=${fallbackSpec.intent?.take(20)})")
            fallbackSpec = DraftSpec.empty()
        }
        pending = false
    }

    /**
     * The spec is read before activeTaskId is cleared, because afterwards draftSpec would read the
     * fallback instead of the finished task.
     */
    fun completeTask() {
        // 현재 스펙 보존
        val currentSpec = draftSpec

        // activeGroup이 있으면 COMPLETED 마킹
        context.getActiveTask()?.let { it.status = TaskStatus.COMPLETED }
        // The task stays in the context marked COMPLETED; only the active pointer is cleared.
        context.activeTaskId = null

        // PROJECT_INIT / WORKFLOW_INIT / DOCUMENT_AUTHOR: 후속 작업 연속성을 위해 전체 spec 보존
        // 그 외에는 domain만 보존
        fallbackSpec = when {
            // Copying confirmedSlots onto itself gives an equal copy, so these three task types
            // carry the whole spec into the fallback.
            currentSpec.taskType in listOf(TaskType.PROJECT_INIT, TaskType.WORKFLOW_INIT, TaskType.DOCUMENT_AUTHOR) ->
                currentSpec.copy(confirmedSlots = currentSpec.confirmedSlots) // spec 전체 유지
            // Other task types keep only the domain; a finished spec with domain "shop" leaves a
            // fallback that is empty except for that domain.
            currentSpec.domain != null -> DraftSpec.empty().copy(domain = currentSpec.domain)
            else -> DraftSpec.empty()
        }
        pending = false

        // 멀티턴 연속성 시스템 메시지 — 후속 요청이 taskType 유지 vs 새 판단 결정
        val continuityNote = if (currentSpec.taskType == TaskType.PROJECT_INIT) {
            "--- 이전 PROJECT_INIT 단계가 완료되었습니다. 프로젝트 컨텍스트(작업지시서, 기술스택, 엔티티 등)는 보존됩니다. " +
            "사용자가 다음 계층(repository, service, controller 등)을 요청하면 같은 프로젝트의 연속 작업으로 처리하세요. " +
            "완전히 다른 주제의 요청이면 새롭게 판단하세요. ---"
        } else {
            "--- 이전 작업이 완료되었습니다. 다음 요청이 이전 작업의 수정/보완이면 같은 taskType을 유지하고, " +
            "완전히 다른 작업이면 새롭게 판단하세요. ---"
        }
        // The note is stored as a SYSTEM message, so it counts among recentMessages on the next
        // turn.
        history.add(ConversationMessage(MessageRole.SYSTEM, continuityNote))
    }

    /**
     * 현재 진행중 작업을 취소한다. 그룹을 제거하고 fallback을 초기화한다.
     */
    fun cancelTask() {
        // With no active task, only the fallback, lastSpec and pending are reset, and the note is
        // still appended.
        val group = context.getActiveTask()
        if (group != null) {
            // Unlike complete or suspend, the group is removed from groups entirely instead of
            // being kept with a status.
            context.tasks.remove(group.id)
            context.activeTaskId = null
        }
        fallbackSpec = DraftSpec.empty()
        // Dropping lastSpec stops restoreSpecIfLost from bringing the cancelled PROJECT_INIT spec
        // back.
        lastSpec = null
        pending = false

        val note = "--- 이전 작업이 취소되었습니다. 새 요청을 독립적으로 처리하세요. ---"
        history.add(ConversationMessage(MessageRole.SYSTEM, note))
    }

    /**
     * 현재 진행중 작업 상태를 완전히 제거한다 (취소가 아닌 상태 정리).
     */
    fun discardState() {
        // Clearing lastSpec together with the context leaves nothing for restoreSpecIfLost to
        // restore.
        fallbackSpec = DraftSpec.empty()
        lastSpec = null
        pending = false
        // Clears the whole store, and unlike cancelTask it adds no system message.
        context.clear()
    }

    /**
     * clearSpec — resetSpec()에 위임한다.
     */
    fun clearSpec() {
        resetSpec()
    }

    // =====================================================================
    // 실행 기록
    // =====================================================================

    /**
     * 실행 결과 기록
     */
    fun recordExecution(blueprint: Blueprint?, result: BlueprintExecutionResult?, agentMessage: String) {
        val target = context.executionHistory
        // Turn numbers start at 1, so the first execution on an empty list gets turnIndex 1.
        val turnIndex = target.size + 1
        target.add(TurnExecution(
            turnIndex = turnIndex,
            blueprint = blueprint,
            result = result,
            summary = agentMessage
        ))
    }

    // primitive가 아니면 null
    private fun JsonElement.stringValue(): String? = try {
        // JsonNull yields null here, the same as a non-primitive element.
        jsonPrimitive.contentOrNull
    } catch (_: IllegalArgumentException) {
        null
    }

    private fun JsonElement.stringList(): List<String>? = try {
        // One non-primitive element makes the whole call return null, not a partial list, because
        // the inner throw falls through to the primitive attempt, which also fails. JSON nulls
        // inside the array are dropped. A plain string becomes a one-element list.
        jsonArray.mapNotNull { element -> element.jsonPrimitive.contentOrNull }
    } catch (_: IllegalArgumentException) {
        // 단일 문자열도 리스트로 처리
        try { jsonPrimitive.contentOrNull?.let { listOf(it) } } catch (_: IllegalArgumentException) { null }
    }
}

/** The name the chat stack uses for [ConversationSession]. */
typealias ChatSession = ConversationSession

/** The name the B-side session manager uses for [ConversationSession]. */
typealias ConversationSession2 = ConversationSession
