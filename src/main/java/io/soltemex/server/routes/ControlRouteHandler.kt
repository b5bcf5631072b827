/*
 * Handles POST control commands for one session: it checks that the caller owns the session, reads
 * a ControlRequest and dispatches on its action string to task control, session flags, workspace,
 * snapshots, slide editing and share links. The slide actions treat the ordered HTML chunks in
 * conversation.draftSpec.aiaGeneratedChunks as the in-memory source, and those that edit chunks
 * call saveGeneratedChunks before replacing the list. After a change, a branch either calls
 * rebuildSlideSandbox or rewrites the newest HTML file in the session's sandbox directory with
 * Jsoup, pairing chunk i with the i-th direct-child section. File-sync failures are only logged,
 * so the in-memory change stands even when the file is not written. Every branch answers with an
 * ApiResponse holding a ControlResponse or an ApiError.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.TaskStatus
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.session.ControlRequest
import io.soltemex.server.dto.session.ControlResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlin.reflect.typeOf

import java.io.File
import java.nio.file.Files

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

/**
 * Session Control Routes
 *
 * Controls the current workflow/execution state.
 */
fun registerControlRoutes(route: Route) = with(route) {
    /**
     * POST: send control commands to the session.
     */
    post {
        // The non-null assertion assumes this route sits under an authentication block that
        // supplies a UserPrincipal; if none is set, the handler throws before sending any
        // response.
        val principal = call.principal<UserPrincipal>()!!
        // A missing id is thrown as IllegalArgumentException rather than answered here, so the
        // status the client sees depends on the application's exception handling.
        val sessionId = call.parameters["id"] ?: throw IllegalArgumentException("Session ID required")

        // Ownership is checked before the session is loaded or the body is read; a false result
        // ends the request with 403 and a FORBIDDEN error.
        if (!ServiceRegistry.sessionManager.isOwner(
                principal.userId,
                sessionId
            )
        ) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ApiResponse.failure<Unit>(ApiError("FORBIDDEN", "Not session owner")))
            // respond does not stop the handler, so without return@post execution would go on into
            // the action dispatch after a response was already sent; every error branch below
            // follows the same pattern.
            return@post
        }

        // An unknown session is thrown as NoSuchElementException, not answered directly, and as
        // with the missing id the status depends on the exception handling outside this route.
        val conversation = ServiceRegistry.sessionManager.getSession(
            sessionId
        ) ?: throw NoSuchElementException("Session not found: $sessionId")

        // A null body and any deserialisation failure both end as one IllegalArgumentException
        // carrying the original message. The null case is first raised as
        // CannotTransformContentToTypeException so that it passes through the same catch.
        val request = try {
            call.receiveNullable<ControlRequest>()
                ?: throw CannotTransformContentToTypeException(typeOf<ControlRequest>())
        } catch (e: Exception) {
            throw IllegalArgumentException("Invalid control request: ${e.message}")
        }

        // Dispatch is on exact, case-sensitive action strings; any other value, including a
        // different case, falls to the final branch and gets 400.
        when (request.action) {
            "cancel" -> {
                // The active task's id is read before cancelTask runs, so the reply can name the
                // task that was targeted; it is null when no task is active, and the cancel still
                // runs.
                val currentGroup = conversation.context.getActiveTask()
                val taskId = currentGroup?.id

                conversation.cancelTask()
                call.respond(
                    ApiResponse.success(
                        ControlResponse(
                            success = true,
                            message = "Current task cancelled",
                            affectedTaskId = taskId
                        )
                    )
                )
            }

            "cancelAll" -> {
                // Unlike cancel, this branch calls discardState on the whole conversation and
                // reports no affected task id.
                conversation.discardState()
                call.respond(
                    ApiResponse.success(
                        ControlResponse(
                            success = true,
                            message = "All tasks cancelled, session reset"
                        )
                    )
                )
            }

            "switch" -> {
                // targetId is required; the run block answers 400 and leaves the handler, so from
                // here on targetTaskId is non-null.
                val targetTaskId = request.targetId
                    ?: run {
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "targetId required for switch")))
                        return@post
                    }

                val store = conversation.context
                // The task is looked up by id in the context's tasks map; an unknown id gives 404
                // before any state is touched, so a failed switch leaves the current task running.
                val targetGroup = store.tasks[targetTaskId]

                if (targetGroup == null) {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond(ApiResponse.failure<Unit>(ApiError("NOT_FOUND", "Task not found: $targetTaskId")))
                    return@post
                }

                // suspendCurrentWork runs first, and then both the target's own status and the
                // store's activeTaskId are set, so the task object and the store's pointer agree
                // on which task is active.
                conversation.suspendCurrentWork()
                targetGroup.status = TaskStatus.ACTIVE
                store.activeTaskId = targetGroup.id

                call.respond(
                    ApiResponse.success(
                        ControlResponse(
                            success = true,
                            message = "Switched to task #${targetGroup.id}",
                            affectedTaskId = targetGroup.id
                        )
                    )
                )
            }

            "resetSpec" -> {
                // resetSpec is delegated to the conversation as a whole; the reply carries no task
                // id.
                conversation.resetSpec()
                call.respond(ApiResponse.success(ControlResponse(success = true, message = "Current spec cleared")))
            }

            "setAutoApprove" -> {
                val enabled = listOf("true", "1", "yes", "on").contains(request.workspace?.lowercase())
                conversation.locked = enabled
                call.respond(
                    ApiResponse.success(
                        ControlResponse(
                            success = true,
                            message = "Auto-approve ${if (enabled) "enabled" else "disabled"}"
                        )
                    )
                )
            }

            "setSkipWorkOrder" -> {
                // An explicit boolean value takes precedence. When value is absent, the workspace
                // text is lowercased and only true, 1, yes or on count as enabled. For example,
                // value null with workspace "YES" gives "yes" and so true, and value null with
                // workspace null gives contains(null), which is false.
                val enabled = request.value
                    ?: listOf("true", "1", "yes", "on").contains(request.workspace?.lowercase())
                // The skip-WorkOrder setting is stored in the conversation's confirmed property.
                conversation.confirmed = enabled
                call.respond(
                    ApiResponse.success(
                        ControlResponse(
                            success = true,
                            message = "Skip WorkOrder ${if (enabled) "enabled" else "disabled"}"
                        )
                    )
                )
            }

            "setSkipHLW" -> {
                // Same parsing as setSkipWorkOrder: an explicit value first, otherwise the
                // workspace text.
                val enabled = request.value
                    ?: listOf("true", "1", "yes", "on").contains(request.workspace?.lowercase())
                // The skip-HLW setting is stored in the conversation's closed property.
                conversation.closed = enabled
                call.respond(
                    ApiResponse.success(
                        ControlResponse(
                            success = true,
                            message = "Skip HLW ${if (enabled) "enabled" else "disabled"}"
                        )
                    )
                )
            }

            "setWorkflowReuse" -> {
                // Same parsing as setSkipWorkOrder.
                val enabled = request.value
                    ?: listOf("true", "1", "yes", "on").contains(request.workspace?.lowercase())
                // Workflow reuse is stored in the conversation's modified property.
                conversation.modified = enabled
                call.respond(
                    ApiResponse.success(
                        ControlResponse(
                            success = true,
                            message = "Workflow reuse ${if (enabled) "enabled" else "disabled"}"
                        )
                    )
                )
            }

            "setSkipDACS" -> {
                // Same parsing as setSkipWorkOrder.
                val enabled = request.value
                    ?: listOf("true", "1", "yes", "on").contains(request.workspace?.lowercase())
                // The skip-DACS setting is stored in the conversation's ready property.
                conversation.ready = enabled
                call.respond(
                    ApiResponse.success(
                        ControlResponse(
                            success = true,
                            message = "Skip DACS ${if (enabled) "enabled" else "disabled"}"
                        )
                    )
                )
            }

            "setWorkspace" -> {
                // workspace is required here; when it is missing the handler answers 400 and
                // returns, and nothing in the session changes.
                val workspace = request.workspace
                    ?: run {
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond(
                            ApiResponse.failure<Unit>(
                                ApiError(
                                    "BAD_REQUEST",
                                    "workspace required for setWorkspace"
                                )
                            )
                        )
                        return@post
                    }

                // The workspace is stored before the SSH parameters are examined, so it changes
                // even when no SSH data is sent or that data is incomplete.
                conversation.context.workspace = workspace

                // SSH 파라미터 처리 (params에 sshHost, sshPort, sshUser, sshPassword 포함)
                val params = request.params
                // SSH settings are saved only when params holds both a non-blank sshHost and a
                // non-blank sshUser; in every other case lastSshParams keeps whatever value it had
                // before.
                if (params != null) {
                    val sshHost = params["sshHost"]
                    if (!sshHost.isNullOrBlank()) {
                        val sshUser = params["sshUser"]
                        if (!sshUser.isNullOrBlank()) {
                            // The map keys host, port, username and password are what gets stored
                            // on the context. When sshPort is absent, port falls back to 22, and
                            // it is kept as text.
                            val headers = mutableMapOf(
                                "host" to sshHost,
                                "port" to (params["sshPort"] ?: "22"),
                                "username" to sshUser,
                                "password" to (params["sshPassword"] ?: "")
                            )

                            // SSH Key Path -> Private Key Content 변환 (~/.ssh 안의 키만, SSH 플러그인의 키 폴더)
                            val sshKeyPath = params["sshKeyPath"]
                            // The key path is optional; when it is blank the map is stored without
                            // a private_key entry.
                            if (!sshKeyPath.isNullOrBlank()) {
                                try {
                                    // canonicalFile resolves dot segments and symbolic links, so
                                    // the check below compares real locations; a path such as a
                                    // .ssh directory followed by ../other resolves outside it and
                                    // is not read.
                                    val keyFile = File(sshKeyPath).canonicalFile
                                    // The key directory is .ssh under the server process's
                                    // user.home, not under any home directory of the remote user.
                                    val keyDir = File(System.getProperty("user.home") ?: "", ".ssh").canonicalFile
                                    // The key is read only if it lies inside that directory,
                                    // exists and is readable. File.startsWith compares whole path
                                    // components, so a sibling directory such as .ssh2 does not
                                    // match .ssh.
                                    if (keyFile.startsWith(keyDir) && keyFile.exists() && keyFile.canRead()) {
                                        val keyContent = keyFile.readText()
                                        // The key text is added under private_key alongside the
                                        // password entry; any failure while resolving or reading
                                        // is swallowed, and the map is still stored without the
                                        // key.
                                        headers["private_key"] = keyContent
                                    }
                                } catch (e: Exception) {
                                    // 키 파일 읽기 실패 시 무시하고 진행
                                }
                            }

                            // Stored only inside this nested branch, after the optional key has
                            // been added.
                            conversation.context.lastSshParams = headers
                        }
                    }
                }

                call.respond(
                    ApiResponse.success(
                        ControlResponse(
                            success = true,
                            message = "Workspace set to $workspace"
                        )
                    )
                )
            }
            
            "restoreSnapshot" -> {
                // chunkSnapshots holds (timestamp, chunks) pairs, as the destructuring here and in
                // listSnapshots shows; when it is empty the handler answers 400 with NO_SNAPSHOTS.
                val timeline = conversation.chunkSnapshots
                if (timeline.isEmpty()) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("NO_SNAPSHOTS", "No snapshots available")))
                    return@post
                }
                
                // A missing or non-numeric index selects the newest entry; with three snapshots
                // and no index, index is 2.
                val index = request.params?.get("index")?.toIntOrNull() ?: (timeline.size - 1)
                
                // Any index outside 0 until size is rejected with 400, and nothing has changed at
                // this point.
                if (index < 0 || index >= timeline.size) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "Snapshot index out of range: $index (available: ${timeline.size})")))
                    return@post
                }
                
                // 1. [메모리] 스냅샷 복원
                val (_, snapshotChunks) = timeline[index]
                // Only the chunk list of draftSpec is replaced, through copy; the other spec
                // fields stay as they were.
                conversation.draftSpec = conversation.draftSpec.copy(aiaGeneratedChunks = snapshotChunks)
                
                // 2. [샌드박스] HTML 파일 동기화 — section[i] = chunk[i] 1:1 교체
                try {
                    // The file is synced only when a sandbox context exists and
                    // workingDir/sessions/<sessionId> is a directory; otherwise the restore
                    // happens in memory only and is still reported as success.
                    val ctx = conversation.context.swissKnifeContext
                    if (ctx != null) {
                        val sessionDir = ctx.workingDir.resolve("sessions").resolve(conversation.sessionId)
                        if (Files.isDirectory(sessionDir)) {
                            val htmlFiles: Array<File>? = sessionDir.toFile().listFiles()
                            // The target is the most recently modified .html file directly inside
                            // the session directory. listFiles returns null on an I/O error, which
                            // leaves htmlFile null and skips the write. The same selection is
                            // repeated in the other sync blocks and in createShareLink.
                            val htmlFile: File? = htmlFiles?.filter { it.extension == "html" }?.maxByOrNull { it.lastModified() }
                            if (htmlFile != null) {
                                val doc: Document = Jsoup.parse(htmlFile.readText())
                                // Pretty printing is turned off so that writing the document back
                                // keeps its existing whitespace instead of reformatting the whole
                                // file.
                                doc.outputSettings().prettyPrint(false).charset(Charsets.UTF_8)
                                // A div.deck-container marks the slide layout; when there is none,
                                // the else branch replaces sections in .o-container or the body
                                // instead.
                                val deckContainer: org.jsoup.nodes.Element? = doc.selectFirst("div.deck-container")
                                if (deckContainer != null) {
                                    // 기존 모든 <section> 제거 후 chunk 순서대로 삽입
                                    deckContainer.select("> section").remove()
                                    // slideNum counts chunks, not elements, and starts at 1: three
                                    // chunks produce data-slide 1, 2 and 3 and data-aia-id
                                    // aia-slide-1 to aia-slide-3. If one chunk holds two top-level
                                    // elements, both get the same number.
                                    var slideNum = 0
                                    snapshotChunks.forEach { chunk: String ->
                                        slideNum++
                                        val fragment: Document = Jsoup.parseBodyFragment(chunk)
                                        fragment.body().children().forEach { child: org.jsoup.nodes.Element ->
                                            val cloned: org.jsoup.nodes.Element = child.clone()
                                            cloned.attr("data-slide", slideNum.toString())
                                            cloned.attr("data-aia-id", "aia-slide-$slideNum")
                                            deckContainer.appendChild(cloned)
                                        }
                                    }
                                    // The slide-count meta tag, if present, is set to the final
                                    // slideNum, which equals the number of chunks; with no chunks
                                    // it becomes 0.
                                    val metaTag: org.jsoup.nodes.Element? = doc.selectFirst("meta[name=\"aiad-slide-count\"]")
                                    metaTag?.attr("content", slideNum.toString())
                                } else {
                                    // 비-슬라이드: .o-container 또는 body에서 section 교체
                                    val container: org.jsoup.nodes.Element? = doc.selectFirst(".o-container") ?: doc.body()
                                    container?.select("> section.o-section, > section")?.remove()
                                    snapshotChunks.forEach { chunk: String ->
                                        val fragment: Document = Jsoup.parseBodyFragment(chunk)
                                        // Only the first element of each parsed chunk is appended.
                                        // A chunk with no element makes child(0) throw, and the
                                        // catch below then skips the file write, leaving the file
                                        // as it was while memory already holds the snapshot.
                                        container?.appendChild(fragment.body().child(0))
                                    }
                                }
                                // The file is overwritten only once the whole document has been
                                // rebuilt, so a failure partway through leaves it unchanged.
                                htmlFile.writeText(doc.outerHtml())
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Sync errors are only logged; the in-memory restore above still stands and
                    // the reply reports success.
                    println("[restoreSnapshot] sandbox sync failed: ${e.message}")
                }
                
                // 3. [타임라인] 선택된 시점 이후의 미래 기록 삭제 (Reset)
                while (timeline.size > index) {
                    // Entries from index onward are removed, including the one just restored: with
                    // five snapshots and index 2, entries 4, 3 and 2 are dropped, leaving 0 and 1.
                    timeline.removeAt(timeline.size - 1)
                }
                
                call.respond(
                    ApiResponse.success(
                        ControlResponse(
                            success = true,
                            message = "Restored to snapshot $index (${snapshotChunks.size} sections)"
                        )
                    )
                )
            }
            
            "listSnapshots" -> {
                val timeline = conversation.chunkSnapshots
                // Each timeline entry becomes a hand-built JSON object string, for example index 0
                // with four chunks gives {"index":0,"timestamp":…,"sectionCount":4}, with the
                // timestamp inserted in its string form.
                val snapshots = timeline.mapIndexed { idx, (ts, chunks) ->
                    """{"index":$idx,"timestamp":$ts,"sectionCount":${chunks.size}}"""
                }
                call.respond(
                    ApiResponse.success(
                        ControlResponse(
                            success = true,
                            message = "[${snapshots.joinToString(",")}]"
                        )
                    )
                )
            }

            "addSlide" -> {
                // toMutableList makes a separate list, so draftSpec is unchanged until the copy
                // assignment below; a null chunk list answers 400.
                val slides = conversation.draftSpec.aiaGeneratedChunks?.toMutableList()
                if (slides == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "No slide chunks available")))
                    return@post
                }
                // Missing or negative afterIndex, or an afterIndex at or past the end, appends;
                // otherwise the slide goes right after afterIndex. With four slides, afterIndex 1
                // gives 2, and afterIndex -1 or 9 gives 4.
                val afterIndex = request.params?.get("afterIndex")?.toIntOrNull() ?: -1
                val insertIdx = when {
                    afterIndex < 0 -> slides.size
                    afterIndex >= slides.size -> slides.size
                    else -> afterIndex + 1
                }

                // slideType defaults to content. createSlideTemplate receives it together with the
                // one-based position, so inserting at index 2 passes 3.
                val slideType = request.params?.get("slideType") ?: "content"
                // timeline 저장: 편집된 원본을 보존 후 수정
                conversation.saveGeneratedChunks()
                slides.add(insertIdx, createSlideTemplate(slideType, insertIdx + 1))
                conversation.draftSpec = conversation.draftSpec.copy(aiaGeneratedChunks = slides)
                // rebuildSlideSandbox is called only after draftSpec holds the new list. Unlike
                // deleteSection and directEdit, this branch does not patch the HTML file itself.
                conversation.rebuildSlideSandbox()

                call.respond(
                    ApiResponse.success(
                        ControlResponse(
                            success = true,
                            message = "New $slideType slide added at index $insertIdx"
                        )
                    )
                )
            }

            "duplicateSlide" -> {
                val slides = conversation.draftSpec.aiaGeneratedChunks?.toMutableList()
                // sectionIndex is checked before the list, so a missing index answers sectionIndex
                // required even when no chunks exist.
                val idx = request.params?.get("sectionIndex")?.toIntOrNull()
                if (idx == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "sectionIndex required")))
                    return@post
                }
                // A null list and an out-of-range index share one 400 reply, and the total is
                // reported as 0 when the list is null.
                if (slides == null || !slides.indices.contains(idx)) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "Invalid slide index: $idx (total=${slides?.size ?: 0})")))
                    return@post
                }
                // timeline 저장: 편집된 원본을 보존 후 수정
                conversation.saveGeneratedChunks()
                // The duplicate is the same string placed right after the original: [A, B, C] with
                // idx 1 becomes [A, B, B, C].
                slides.add(idx + 1, slides[idx])
                conversation.draftSpec = conversation.draftSpec.copy(aiaGeneratedChunks = slides)
                // As in addSlide, the sandbox is rebuilt through the conversation rather than
                // edited here.
                conversation.rebuildSlideSandbox()

                call.respond(
                    ApiResponse.success(
                        ControlResponse(
                            success = true,
                            message = "Slide duplicated at index ${idx + 1}"
                        )
                    )
                )
            }

            "deleteSection" -> {
                // 단건 섹션 삭제
                val sectionIndex = request.params?.get("sectionIndex")?.toIntOrNull()
                // The index is required before any chunk lookup or recovery is attempted.
                if (sectionIndex == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "sectionIndex required for deleteSection")))
                    return@post
                }

                var sections = conversation.draftSpec.aiaGeneratedChunks?.toMutableList()

                // draftSpec 메모리 복구
                if (sections.isNullOrEmpty()) {
                    // When the in-memory list is null or empty, extractSlideChunks is asked for
                    // chunks. A non-null result is written back to draftSpec before the index
                    // check, so the recovered list persists even if the request then fails.
                    val recovered = conversation.extractSlideChunks()
                    if (recovered != null) {
                        sections = recovered
                        conversation.draftSpec = conversation.draftSpec.copy(aiaGeneratedChunks = recovered)
                        println("[deleteSection] rebuilt ${recovered.size} chunks from sandbox HTML")
                    }
                }

                if (sections.isNullOrEmpty()) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "No chunks available")))
                    return@post
                }

                // The range check comes after recovery, so it is measured against the recovered
                // list when one was used.
                if (sectionIndex < 0 || sectionIndex >= sections.size) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(
                        ApiResponse.failure<Unit>(
                            ApiError(
                                "BAD_REQUEST",
                                "sectionIndex out of range: $sectionIndex (chunks: ${sections.size})"
                            )
                        )
                    )
                    return@post
                }

                // timeline 저장: 편집된 원본을 보존 후 삭제
                conversation.saveGeneratedChunks()
                // The chunk is removed and draftSpec replaced before the file is touched, so
                // memory is updated even if the file sync fails.
                sections.removeAt(sectionIndex)
                conversation.draftSpec = conversation.draftSpec.copy(aiaGeneratedChunks = sections)

                // 샌드박스 HTML 동기화
                try {
                    val ctx = conversation.context.swissKnifeContext
                    if (ctx != null) {
                        val sessionDir = ctx.workingDir.resolve("sessions").resolve(conversation.sessionId)
                        if (Files.isDirectory(sessionDir)) {
                            val htmlFiles: Array<File>? = sessionDir.toFile().listFiles()
                            val htmlFile: File? = htmlFiles?.filter { it.extension == "html" }?.maxByOrNull { it.lastModified() }
                            if (htmlFile != null) {
                                val doc: Document = Jsoup.parse(htmlFile.readText())
                                doc.outputSettings().prettyPrint(false).charset(Charsets.UTF_8)
                                // The container is taken from .deck-container, then .o-container,
                                // then the body. The selector matches each direct-child section
                                // once, in document order, so file position sectionIndex lines up
                                // with chunk sectionIndex as long as the two stay in step.
                                val container = doc.selectFirst(".deck-container") ?: doc.selectFirst(".o-container") ?: doc.body()
                                val sectionElements = container?.select("> section.o-section, > section")
                                // If the file has no more sections than the index, it is left
                                // untouched while the chunk is already gone from memory.
                                if (sectionElements != null && sectionIndex < sectionElements.size) {
                                    sectionElements[sectionIndex].remove()
                                    htmlFile.writeText(doc.outerHtml())
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Only logged; the reply still reports the deletion as done.
                    println("[deleteSection] sandbox sync failed: ${e.message}")
                }

                call.respond(
                    ApiResponse.success(
                        ControlResponse(
                            success = true,
                            message = "Section $sectionIndex deleted"
                        )
                    )
                )
            }

            "reorderSlide" -> {
                val slides = conversation.draftSpec.aiaGeneratedChunks?.toMutableList()
                val fromIndex = request.params?.get("fromIndex")?.toIntOrNull()
                val toIndex = request.params?.get("toIndex")?.toIntOrNull()

                // Both indices are required; a missing or non-numeric value in either one answers
                // 400.
                if (fromIndex == null || toIndex == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "fromIndex and toIndex required")))
                    return@post
                }
                // Both indices are checked against the original size before anything moves.
                if (slides == null || !slides.indices.contains(fromIndex) || !slides.indices.contains(toIndex)) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST",
                        "Invalid slide indices: from=$fromIndex to=$toIndex (total=${slides?.size ?: 0})")))
                    return@post
                }

                // timeline 저장: 편집된 원본을 보존 후 재정렬
                conversation.saveGeneratedChunks()
                // Remove, then insert: [A, B, C, D] with from 0 and to 2 becomes [B, C, D] and
                // then [B, C, A, D]. After the removal, the largest accepted toIndex equals the
                // new size, so moving to the last index appends.
                val movedSlide = slides.removeAt(fromIndex)
                slides.add(toIndex, movedSlide)
                conversation.draftSpec = conversation.draftSpec.copy(aiaGeneratedChunks = slides)
                conversation.rebuildSlideSandbox()

                call.respond(
                    ApiResponse.success(
                        ControlResponse(
                            success = true,
                            message = "Slide moved from $fromIndex to $toIndex"
                        )
                    )
                )
            }

            "directEdit" -> {
                val targetIdx = request.params?.get("sectionIndex")?.toIntOrNull()
                if (targetIdx == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "sectionIndex required for directEdit")))
                    return@post
                }

                // The replacement HTML comes from params as raw text and is stored without being
                // parsed or checked.
                val newHtml = request.params?.get("html")
                if (newHtml == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "html required for directEdit")))
                    return@post
                }

                // draftSpec.aiaGeneratedChunks가 비어있으면 샌드박스 HTML에서 복구
                var chunks = conversation.draftSpec.aiaGeneratedChunks?.toMutableList()
                // Same recovery as deleteSection: an empty or null list is refilled from
                // extractSlideChunks and written back to draftSpec before validation.
                if (chunks.isNullOrEmpty()) {
                    val recovered = conversation.extractSlideChunks()
                    if (recovered != null) {
                        chunks = recovered
                        conversation.draftSpec = conversation.draftSpec.copy(aiaGeneratedChunks = recovered)
                        println("[directEdit] rebuilt ${recovered.size} chunks from sandbox HTML")
                    }
                }

                if (chunks.isNullOrEmpty()) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "No AIA chunks available")))
                    return@post
                }

                if (targetIdx < 0 || targetIdx >= chunks.size) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "sectionIndex out of range: $targetIdx (chunks: ${chunks.size})")))
                    return@post
                }

                // The log line records the session, index, HTML length and chunk count before
                // anything is changed.
                println("[directEdit] session=${conversation.sessionId} sectionIndex=$targetIdx htmlLen=${newHtml.length} chunks=${chunks.size}")

                // timeline 저장: 편집된 원본을 보존 후 수정
                conversation.saveGeneratedChunks()

                // [메모리] chunk + draftSpec 업데이트
                chunks[targetIdx] = newHtml
                // Memory is updated before the file, so if the sync fails the edit remains in
                // memory only.
                conversation.draftSpec = conversation.draftSpec.copy(aiaGeneratedChunks = chunks)

                // [샌드박스] HTML 파일 동기화 (1:1 section 교체 — 블록 기반)
                var sandboxSynced = false
                try {
                    val ctx = conversation.context.swissKnifeContext
                    if (ctx != null) {
                        val sessionDir = ctx.workingDir.resolve("sessions").resolve(conversation.sessionId)
                        if (Files.isDirectory(sessionDir)) {
                            val htmlFiles: Array<File>? = sessionDir.toFile().listFiles()
                            val htmlFile: File? = htmlFiles?.filter { it.extension == "html" }?.maxByOrNull { it.lastModified() }
                            if (htmlFile != null) {
                                val doc: Document = Jsoup.parse(htmlFile.readText())
                                doc.outputSettings().prettyPrint(false).charset(Charsets.UTF_8)
                                val container: org.jsoup.nodes.Element? = doc.selectFirst(".deck-container") ?: doc.selectFirst(".o-container") ?: doc.body()
                                // Only > section is selected here, so every direct-child section
                                // counts, whatever its class.
                                val sectionElements: org.jsoup.select.Elements? = container?.select("> section")
                                if (sectionElements != null && targetIdx < sectionElements.size) {
                                    val fragment: Document = Jsoup.parseBodyFragment(newHtml)
                                    // The first element of the parsed html replaces the section. A
                                    // fragment without any element makes child(0) throw, which the
                                    // catch logs, and sandboxSynced stays false.
                                    val newEl: org.jsoup.nodes.Element = fragment.body().child(0)
                                    sectionElements[targetIdx].replaceWith(newEl)
                                    htmlFile.writeText(doc.outerHtml())
                                    // The flag is set only after the file write succeeds, and the
                                    // reply reports synced or memory-only from it.
                                    sandboxSynced = true
                                    println("[directEdit] sandbox synced: ${htmlFile.name} section[$targetIdx] replaced")
                                } else {
                                    // Skipped when the file has fewer sections than targetIdx + 1;
                                    // memory already holds the edit.
                                    println("[directEdit] sandbox sync skipped: sections=${sectionElements?.size} sectionIndex=$targetIdx")
                                }
                            } else {
                                println("[directEdit] sandbox sync skipped: no HTML file in $sessionDir")
                            }
                        } else {
                            println("[directEdit] sandbox sync skipped: sessionDir not found")
                        }
                    } else {
                        println("[directEdit] sandbox sync skipped: swissKnifeContext is null")
                    }
                } catch (e: Exception) {
                    println("[directEdit] sandbox sync failed: ${e.message}")
                }

                call.respond(
                    ApiResponse.success(
                        ControlResponse(
                            success = true,
                            message = "Section $targetIdx updated (sandbox=${if (sandboxSynced) "synced" else "memory-only"})"
                        )
                    )
                )
            }

            "aiEditSection" -> {
                val sectionIndex = request.params?.get("sectionIndex")?.toIntOrNull()
                if (sectionIndex == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "sectionIndex required for aiEditSection")))
                    return@post
                }

                val instruction = request.params?.get("instruction")
                if (instruction == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "instruction required for aiEditSection")))
                    return@post
                }

                // Unlike deleteSection and directEdit, no recovery from the sandbox is attempted
                // and only null is rejected here; an empty list fails the range check below
                // instead.
                val chunks = conversation.draftSpec.aiaGeneratedChunks?.toMutableList()
                if (chunks == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "No chunks available")))
                    return@post
                }

                if (sectionIndex < 0 || sectionIndex >= chunks.size) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "sectionIndex out of range: $sectionIndex (chunks: ${chunks.size})")))
                    return@post
                }

                // timeline 저장: 편집된 원본을 보존 후 수정
                conversation.saveGeneratedChunks()
                // The original HTML is both embedded in the prompt and checked for the slide
                // class, to choose the wrapper tag and the file selector later.
                val originalHtml = chunks[sectionIndex]
                // 슬라이드 섹션인지 일반 섹션인지 판별
                val isSlide = originalHtml.contains("class=\"slide\"") || originalHtml.contains("class='slide'")

                // The conversation's own provider takes precedence over the registry's, and with
                // neither the handler answers 503. This check runs after saveGeneratedChunks, so
                // the current chunks are already saved even when no edit follows.
                val provider: LlmProvider? = conversation.llmProvider ?: ServiceRegistry.llmProvider
                if (provider == null) {
                    call.response.status(HttpStatusCode.ServiceUnavailable)
                    call.respond(ApiResponse.failure<Unit>(ApiError("LLM_UNAVAILABLE", "LLM provider not configured")))
                    return@post
                }

                // The prompt puts the original section HTML and the user's instruction under fixed
                // headings, and names the wrapper tag to keep, section.slide or section.o-section,
                // according to isSlide.
                val prompt = "\uc544\ub798 HTML \uc139\uc158\uc744 \uc0ac\uc6a9\uc790\uc758 \uc9c0\uc2dc\uc5d0 \ub530\ub77c \uc218\uc815\ud574 \uc8fc\uc138\uc694.\n\ubc18\ub4dc\uc2dc " +
                    (if (isSlide) "<section class=\"slide\">" else "<section class=\"o-section\">") +
                    " \ud0dc\uadf8\ub85c \uac10\uc2fc \uc644\uc804\ud55c HTML\ub9cc \ucd9c\ub825\ud558\uc138\uc694.\n\uc124\uba85\uc774\ub098 \ub9c8\ud06c\ub2e4\uc6b4 \uc5c6\uc774 HTML\ub9cc \ucd9c\ub825\ud558\uc138\uc694.\n\n[\ud604\uc7ac \uc139\uc158 HTML]\n" +
                    originalHtml +
                    "\n\n[\uc0ac\uc6a9\uc790 \uc9c0\uc2dc]\n" +
                    instruction

                try {
                    // The call uses the provider's default model. Any exception from it, or from
                    // the steps before the memory update, is answered with 500 and LLM_ERROR, and
                    // draftSpec keeps its old chunks.
                    val llmResponse = provider.call(
                        LlmRequest(
                            LlmAction.COMPLETE,
                            prompt,
                            provider.defaultModel,
                            4096,
                            purpose = "AIA_AI_EDIT_SECTION"
                        )
                    )

                    // 코드 펜스 제거 후 section 태그로 감싸기
                    var editedHtml = llmResponse.content.trim()
                    // A reply such as ```html, a newline, the section and a closing ``` loses the
                    // ```html prefix and the ``` suffix and is trimmed down to the section.
                    if (editedHtml.startsWith("```")) {
                        editedHtml = editedHtml.removePrefix("```html").removePrefix("```").removeSuffix("```").trim()
                    }
                    // Output without any <section substring is wrapped in the same tag type as the
                    // original; output that already has one is stored as it is.
                    if (!editedHtml.contains("<section")) {
                        editedHtml = if (isSlide) {
                            "<section class=\"slide\">\n$editedHtml\n</section>"
                        } else {
                            "<section class=\"o-section\">\n$editedHtml\n</section>"
                        }
                    }

                    // The chunk and draftSpec change only after a successful LLM reply, so a
                    // failed call leaves the section as it was.
                    chunks[sectionIndex] = editedHtml
                    conversation.draftSpec = conversation.draftSpec.copy(aiaGeneratedChunks = chunks)

                    // 샌드박스 HTML 동기화
                    try {
                        val ctx = conversation.context.swissKnifeContext
                        if (ctx != null) {
                            val sessionDir = ctx.workingDir.resolve("sessions").resolve(conversation.sessionId)
                            if (Files.isDirectory(sessionDir)) {
                                val htmlFiles: Array<File>? = sessionDir.toFile().listFiles()
                                val htmlFile: File? = htmlFiles?.filter { it.extension == "html" }?.maxByOrNull { it.lastModified() }
                                if (htmlFile != null) {
                                    val doc: Document = Jsoup.parse(htmlFile.readText())
                                    doc.outputSettings().prettyPrint(false).charset(Charsets.UTF_8)
                                    // The container and selector depend on isSlide: slides are
                                    // looked for in .deck-container and other sections in
                                    // .o-container, each falling back to the body.
                                    val container: Element? = if (isSlide) {
                                        doc.selectFirst(".deck-container") ?: doc.body()
                                    } else {
                                        doc.selectFirst(".o-container") ?: doc.body()
                                    }
                                    val sectionElements: Elements? = if (isSlide) {
                                        container?.select("> section.slide, > section")
                                    } else {
                                        container?.select("> section.o-section, > section")
                                    }
                                    // When the file has too few sections, the write is skipped
                                    // without a log line, unlike in directEdit.
                                    if (sectionElements != null && sectionIndex < sectionElements.size) {
                                        val newEl: Element = Jsoup.parseBodyFragment(editedHtml).body().child(0)
                                        sectionElements[sectionIndex].replaceWith(newEl)
                                        htmlFile.writeText(doc.outerHtml())
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Sync errors are caught by this inner catch, so they never reach the
                        // outer one and cannot turn an edit that already succeeded into an
                        // LLM_ERROR reply.
                        println("[aiEditSection] sandbox sync failed: ${e.message}")
                    }
                } catch (e: Exception) {
                    println("[aiEditSection] LLM call failed: ${e.message}")
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond(ApiResponse.failure<Unit>(ApiError("LLM_ERROR", "AI edit failed: ${e.message}")))
                    return@post
                }

                call.respond(
                    ApiResponse.success(
                        ControlResponse(
                            success = true,
                            message = "Section $sectionIndex edited by AI"
                        )
                    )
                )
            }

            "createShareLink" -> {
                // 공유 링크 생성 — 항상 최신 HTML 파일을 선택
                val ctx = conversation.context.swissKnifeContext
                // A share link needs the sandbox context; without it the reply is 400 with
                // NO_CONTEXT.
                if (ctx == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("NO_CONTEXT", "No sandbox context")))
                    return@post
                }
                val sessionDir = ctx.workingDir.resolve("sessions").resolve(conversation.sessionId)
                // The same newest-HTML selection as the sync blocks, so the link points at the
                // file most recently written by an edit.
                val htmlFile: File? = if (Files.isDirectory(sessionDir)) {
                    val files: Array<File>? = sessionDir.toFile().listFiles()
                    // 최신 수정 파일 선택
                    files?.filter { it.extension == "html" }?.maxByOrNull { it.lastModified() }
                } else null
                if (htmlFile == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(ApiError("NO_FILE", "No HTML file found")))
                    return@post
                }
                // The token is the first 16 hex characters of a random UUID with its dashes
                // removed.
                val token = java.util.UUID.randomUUID().toString().replace("-", "").take(16)
                // The path is made relative to the session directory: for a file deck.html
                // directly inside it, relativePath is deck.html and sandboxPath becomes
                // sessions/<sessionId>/deck.html.
                val relativePath = sessionDir.relativize(htmlFile.toPath()).toString()
                val sandboxPath = "sessions/${conversation.sessionId}/${relativePath}"
                // 7 × 24 × 3,600,000 ms = 604,800,000 ms, so the link expires seven days after it
                // is created.
                val expiresAt = System.currentTimeMillis() + 7 * 24 * 3600_000L // 7일
                // The session's stored userId is used as the owner when it is set, otherwise the
                // caller's id, and it is stored as text.
                val owner = conversation.userId ?: principal.userId
                // The entry goes into the shared SandboxRoutes.shareLinks map under the token,
                // holding owner, session id, path and expiry; the token itself is returned in
                // message.
                SandboxRoutes.shareLinks[token] = ShareEntry(owner.toString(), conversation.sessionId, sandboxPath, expiresAt)
                call.respond(ApiResponse.success(ControlResponse(success = true, message = token)))
            }

            else -> {
                // An unknown action gets 400, and the reply names the action that was received.
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "Unknown action: ${request.action}")))
            }
        }
    }
}
