/*
 * Produces edited copies of an HlwWorkflow from typed PatchOperation values, from whole-node
 * replace, insert and remove calls, or from JSON text, and runs every edited copy through
 * HlwValidator before returning it. Node-targeted edits go through transformNodeById, which walks
 * the top-level list and recurses into Repeat bodies, building new lists and copy()'d nodes rather
 * than editing the given ones. Each successful edit ends in buildResult, which returns Success
 * when validation finds nothing and ValidationFailed, still carrying the edited workflow,
 * otherwise. Lookup and parse problems return Failed without validating anything.
 */
package io.soltemex.hlw.patch

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Workflow Patcher — HLW를 구조적으로 패치
 *
 * HlwWorkflow 객체에 대해 직접 copy() 기반 조작.
 * 패치 결과는 검증 후 PatchResult2로 반환.
 */
object WorkflowPatcher {

    /**
     * PatchOperation 적용 (HlwWorkflow 객체 기반)
     */
    fun apply(workflow: HlwWorkflow, patch: PatchOperation): PatchResult2 =
        when (patch) {
            is PatchOperation.SetStepField -> applyStepChange(workflow, patch)
            is PatchOperation.SetDescription -> applyDescriptionChange(workflow, patch)
            is PatchOperation.SetErrorPolicy -> applyErrorHandlerChange(workflow, patch)
            is PatchOperation.TransformValue -> applyTransformChange(workflow, patch)
            is PatchOperation.SetBranchTarget -> applyBranchChange(workflow, patch)
            is PatchOperation.SetWorkflowMeta -> applyMetadataChange(workflow, patch)
        }

    /**
     * 노드 교체 — 기존 노드를 새 노드로 교체
     */
    fun replaceNode(
        workflow: HlwWorkflow,
        nodeId: String,
        node: io.soltemex.hlw.model.HlwNode
    ): PatchResult2 {
        // The search also descends into Repeat bodies, so a nested node can be replaced. Because
        // the replacing lambda never returns null, null here means no node anywhere had nodeId.
        val newNodes = replaceNodeInList(workflow.nodes, nodeId, node)
            ?: return PatchResult2.Failed("노드 '$nodeId'를 찾을 수 없습니다.")
        return buildResult(workflow.copy(nodes = newNodes), "노드 '$nodeId' 교체")
    }

    /**
     * 노드 삽입 — 지정된 노드 뒤에 새 노드 삽입
     */
    fun insertNodeAfter(
        workflow: HlwWorkflow,
        afterId: String,
        node: io.soltemex.hlw.model.HlwNode
    ): PatchResult2 {
        // Only the top-level list is searched, unlike replaceNode, so a node inside a Repeat body
        // cannot serve as the anchor. With duplicate ids, the first match is used.
        val idx = workflow.nodes.indexOfFirst { it.id == afterId }
        if (idx == -1) return PatchResult2.Failed("노드 '$afterId'를 찾을 수 없습니다.")

        val newNodes = workflow.nodes.toMutableList()
        // Inserting at idx + 1 puts the new node directly after the anchor. For example, nodes [a,
        // b, c] with afterId "b" give idx 1 and the result [a, b, new, c].
        newNodes.add(idx + 1, node)
        return buildResult(workflow.copy(nodes = newNodes), "'$afterId' 뒤에 '${node.id}' 삽입")
    }

    /**
     * 노드 삭제
     */
    fun removeNode(workflow: HlwWorkflow, nodeId: String): PatchResult2 {
        // The filter drops every top-level node with this id, so duplicates all go, while nodes
        // inside Repeat bodies are left alone. Comparing sizes is how a miss is detected.
        val newNodes = workflow.nodes.filter { it.id != nodeId }
        if (newNodes.size == workflow.nodes.size) {
            return PatchResult2.Failed("노드 '$nodeId'를 찾을 수 없습니다.")
        }
        return buildResult(workflow.copy(nodes = newNodes), "노드 '$nodeId' 삭제")
    }

    // =========================================================================
    // JSON Patch (파싱 → 검증 → 패치)
    // =========================================================================

    /**
     * 부분 HlwNode JSON으로 기존 노드를 교체.
     *
     * 부분 JSON 형식:
     * ```json
     * {
     *   "id": "process",
     *   "type": "transform",
     *   "value": "${data} * 2",
     *   "out": "doubled",
     *   "next": "observe_input"
     * }
     * ```
     *
     * type 필드가 생략된 경우 기존 노드의 type을 추론하여 삽입.
     */
    fun replaceNodeFromJson(
        workflow: HlwWorkflow,
        nodeId: String,
        nodeJson: String
    ): PatchResult2 {
        // There are two failure forms. An empty parsed node list returns Failed from inside the
        // try block, and any exception thrown while parsing becomes Failed carrying its message.
        val node = try {
            // 부분 JSON을 더미 워크플로우로 감싸서 기존 Parser로 파싱
            val wrappedJson = """
                {
                    "id": "_temp",
                    "name": "_temp",
                    "description": "_temp",
                    "nodes": [${ensureNodeType(workflow, nodeId, nodeJson)}]
                }
            """.trimIndent()
            // The dummy id, name and description only give the wrapper a workflow shape, and only
            // the first parsed node is kept. The node text is spliced in raw, so text holding
            // several comma-separated objects would parse to several nodes, and only the first
            // would be used.
            val parsed = io.soltemex.hlw.parser.HlwParser2.parse(wrappedJson)
            parsed.nodes.firstOrNull()
                ?: return PatchResult2.Failed("노드 파싱 실패: 빈 노드")
        } catch (e: Exception) {
            return PatchResult2.Failed("노드 JSON 파싱 실패: ${e.message}")
        }

        // The target is chosen by nodeId, not by the parsed node's own id, so a JSON "id" that
        // differs from nodeId renames the node in place.
        return replaceNode(workflow, nodeId, node)
    }

    /**
     * JSON에 type 필드가 없으면 기존 노드의 type을 유지.
     */
    private fun ensureNodeType(workflow: HlwWorkflow, nodeId: String, nodeJson: String): String {
        return try {
            // Text that is not a JSON object throws here. The catch at the end then returns it
            // unchanged, so HlwParser2 reports the error instead.
            val jsonObj = kotlinx.serialization.json.Json.parseToJsonElement(nodeJson).jsonObject
            // An explicit type is kept even when it differs from the existing node's type.
            if (jsonObj.containsKey("type")) return nodeJson

            // 기존 노드의 type 조회
            val allNodes = workflow.nodes.flatMap {
                // Only one level of nesting is searched, namely the bodies of top-level Repeats,
                // unlike the fully recursive transformNodeById. A node inside a Repeat that is
                // itself inside a Repeat gets no type filled in.
                listOf(it) + (it as? io.soltemex.hlw.model.HlwNode.Repeat)?.body.orEmpty()
            }
            // For an unknown id the text is returned as is, and replaceNode later fails with not
            // found.
            val existing = allNodes.find { it.id == nodeId } ?: return nodeJson
            val nodeType = when (existing) {
                is io.soltemex.hlw.model.HlwNode.Observe -> "observe"
                is io.soltemex.hlw.model.HlwNode.Transform -> "transform"
                is io.soltemex.hlw.model.HlwNode.Decide -> "decide"
                is io.soltemex.hlw.model.HlwNode.Act -> "act"
                is io.soltemex.hlw.model.HlwNode.Repeat -> "repeat"
                is io.soltemex.hlw.model.HlwNode.SubWorkflow -> "subworkflow"
                is io.soltemex.hlw.model.HlwNode.Input -> "input"
                else -> return nodeJson
            }

            // type 필드 삽입
            val mutableEntries = jsonObj.toMutableMap()
            // For example, {"id":"process","value":"${data} * 2"} with an existing Transform node
            // becomes the same object with "type":"transform" appended.
            mutableEntries["type"] = kotlinx.serialization.json.JsonPrimitive(nodeType)
            kotlinx.serialization.json.JsonObject(mutableEntries).toString()
        } catch (_: Exception) {
            nodeJson
        }
    }

    /**
     * 전체 HLW JSON을 파싱 + 검증 후 적용.
     *
     * 1. HlwParser2로 파싱
     * 2. HlwValidator2로 검증
     * 3. 검증 결과로 PatchResult2 반환
     */
    fun parseAndValidate(json: String): PatchResult2 {
        // A parse exception becomes Failed. A parsed workflow is still validated, so bad structure
        // comes back as ValidationFailed.
        val workflow = try {
            io.soltemex.hlw.parser.HlwParser2.parse(json)
        } catch (e: Exception) {
            return PatchResult2.Failed("HLW JSON 파싱 실패: ${e.message}")
        }
        return buildResult(workflow, "구조 변경")
    }

    // =========================================================================
    // 내부 패치 함수들
    // =========================================================================

    private fun applyBranchChange(workflow: HlwWorkflow, patch: PatchOperation.SetBranchTarget): PatchResult2 {
        // Only Decide nodes qualify. For any other type the lambda returns null, which makes
        // transformNodeById return null, so one Failed message covers both a missing node and a
        // wrong type.
        val newNodes = transformNodeById(workflow.nodes, patch.nodeId) { node ->
            when (node) {
                is HlwNode.Decide -> {
                    val newBranches = node.branches.toMutableMap()
                    // An existing condition has its target overwritten, a new condition is added,
                    // and all other branches are kept.
                    newBranches[patch.condition] = patch.newTarget
                    node.copy(branches = newBranches)
                }
                else -> null
            }
        } ?: return PatchResult2.Failed("노드 '${patch.nodeId}'를 찾을 수 없거나 Decide 노드가 아닙니다.")

        return buildResult(workflow.copy(nodes = newNodes), "branch '${patch.condition}' → ${patch.newTarget}")
    }

    private fun applyDescriptionChange(workflow: HlwWorkflow, patch: PatchOperation.SetDescription): PatchResult2 {
        // The when covers all seven node kinds, so the lambda never returns null here, and Failed
        // can only mean that no node had the id.
        val newNodes = transformNodeById(workflow.nodes, patch.nodeId) { node ->
            when (node) {
                is HlwNode.Observe -> node.copy(description = patch.newDescription)
                is HlwNode.Transform -> node.copy(description = patch.newDescription)
                is HlwNode.Decide -> node.copy(description = patch.newDescription)
                is HlwNode.Act -> node.copy(description = patch.newDescription)
                is HlwNode.Repeat -> node.copy(description = patch.newDescription)
                is HlwNode.SubWorkflow -> node.copy(description = patch.newDescription)
                is HlwNode.Input -> node.copy(description = patch.newDescription)
            }
        } ?: return PatchResult2.Failed("노드 '${patch.nodeId}'를 찾을 수 없습니다.")

        return buildResult(workflow.copy(nodes = newNodes), "description 변경")
    }

    private fun applyErrorHandlerChange(workflow: HlwWorkflow, patch: PatchOperation.SetErrorPolicy): PatchResult2 {
        // As with descriptions, every node kind accepts the policy, so the only failure is a
        // missing id.
        val newNodes = transformNodeById(workflow.nodes, patch.nodeId) { node ->
            when (node) {
                is HlwNode.Observe -> node.copy(onError = patch.newPolicy)
                is HlwNode.Transform -> node.copy(onError = patch.newPolicy)
                is HlwNode.Decide -> node.copy(onError = patch.newPolicy)
                is HlwNode.Act -> node.copy(onError = patch.newPolicy)
                is HlwNode.Repeat -> node.copy(onError = patch.newPolicy)
                is HlwNode.SubWorkflow -> node.copy(onError = patch.newPolicy)
                is HlwNode.Input -> node.copy(onError = patch.newPolicy)
            }
        } ?: return PatchResult2.Failed("노드 '${patch.nodeId}'를 찾을 수 없습니다.")

        return buildResult(workflow.copy(nodes = newNodes), "onError → ${patch.newPolicy}")
    }

    private fun applyStepChange(workflow: HlwWorkflow, patch: PatchOperation.SetStepField): PatchResult2 {
        val newNodes = transformNodeById(workflow.nodes, patch.nodeId) { node ->
            when (node) {
                is HlwNode.Act -> {
                    // An Act node without a step is rejected rather than given a new one, and it
                    // reports the same Failed message as a missing node.
                    if (node.step == null) return@transformNodeById null
                    // The new value is written as a JSON string primitive at the dotted path
                    // inside the step object.
                    val newStep = setJsonPath(node.step, patch.fieldPath, patch.newValue) ?: return@transformNodeById null
                    node.copy(step = newStep)
                }
                else -> null
            }
        } ?: return PatchResult2.Failed("노드 '${patch.nodeId}'를 찾을 수 없거나 ACT 노드가 아닙니다.")

        return buildResult(workflow.copy(nodes = newNodes), "step.${patch.fieldPath} 변경")
    }

    private fun applyTransformChange(workflow: HlwWorkflow, patch: PatchOperation.TransformValue): PatchResult2 {
        // Only Transform nodes accept a new value. Any other type makes the lambda return null and
        // the patch fail.
        val newNodes = transformNodeById(workflow.nodes, patch.nodeId) { node ->
            when (node) {
                is HlwNode.Transform -> node.copy(value = patch.newValue)
                else -> null
            }
        } ?: return PatchResult2.Failed("노드 '${patch.nodeId}'를 찾을 수 없거나 Transform 노드가 아닙니다.")

        return buildResult(workflow.copy(nodes = newNodes), "transform value 변경")
    }

    private fun applyMetadataChange(workflow: HlwWorkflow, patch: PatchOperation.SetWorkflowMeta): PatchResult2 {
        // A null field in the patch keeps the current value, so this operation cannot clear name,
        // description or trigger.
        val newWorkflow = workflow.copy(
            name = patch.name ?: workflow.name,
            description = patch.description ?: workflow.description,
            trigger = patch.trigger ?: workflow.trigger
        )
        return buildResult(newWorkflow, "메타데이터 변경")
    }

    // =========================================================================
    // 재귀적 노드 탐색+변환 (중첩 Repeat body 포함)
    // =========================================================================

    /**
     * 노드 목록에서 targetId를 재귀 탐색해 transform 함수 적용.
     * Repeat 노드의 body 안도 탐색.
     *
     * @param nodes 대상 노드 목록
     * @param targetId 찾을 노드 ID
     * @param transform 찾으면 호출 → 새 노드 반환, 실패 시 null
     * @return 변환된 노드 목록, 노드를 찾지 못했으면 null
     */
    private fun transformNodeById(
        nodes: List<HlwNode>,
        targetId: String,
        transform: (HlwNode) -> HlwNode?
    ): List<HlwNode>? {
        // found becomes true when a match occurs in this list or in any nested body, and it
        // decides between the rebuilt list and null.
        var found = false
        val result = ArrayList<HlwNode>(nodes.size)

        for (node in nodes) {
            when {
                // Scanning continues after a match, so every node with targetId at any depth is
                // transformed. A null from transform at this level aborts the whole call with
                // null, which callers cannot tell apart from not found.
                node.id == targetId -> {
                    val newNode = transform(node) ?: return null
                    result.add(newNode); found = true
                }
                // A Repeat whose own id matches is handled by the branch above, and its body is
                // not searched.
                node is HlwNode.Repeat && node.body.isNotEmpty() -> {
                    val newBody = transformNodeById(node.body, targetId, transform)
                    // A null from the body means either no match or a rejection inside the body.
                    // In both cases the Repeat is kept unchanged and scanning goes on, so a nested
                    // rejection does not abort the outer list.
                    if (newBody != null) {
                        result.add(node.copy(body = newBody)); found = true
                    } else {
                        result.add(node)
                    }
                }
                else -> result.add(node)
            }
        }

        // Example: target b in [a, Repeat r with body [b]] gives [a, r with body [b']] and found =
        // true. Target z gives null.
        return if (found) result else null
    }

    /**
     * 특정 노드를 교체 (재귀). Repeat body 안도 탐색.
     */
    private fun replaceNodeInList(nodes: List<HlwNode>, targetId: String, newNode: HlwNode): List<HlwNode>? {
        // The constant lambda never returns null, so only a missing id yields null.
        return transformNodeById(nodes, targetId) { newNode }
    }

    /**
     * JSON 경로를 따라 값을 설정 (예: "url", "body.from", "headers.auth")
     */
    private fun setJsonPath(obj: JsonObject, path: String, value: String): JsonObject? {
        // For example, "body.from" splits into ["body", "from"], and setJsonPathParts walks them
        // one key at a time.
        val parts = path.split(".")
        if (parts.isEmpty()) return null
        return setJsonPathParts(obj, parts, value)
    }

    private fun setJsonPathParts(obj: JsonObject, parts: List<String>, value: String): JsonObject {
        val key = parts.first()

        return if (parts.size == 1) {
            // 마지막 경로: 값 설정
            val mutableMap = obj.toMutableMap()
            // The value is always stored as a string primitive, so "5" becomes the JSON string
            // "5", not a number.
            mutableMap[key] = JsonPrimitive(value)
            JsonObject(mutableMap)
        } else {
            // 중간 경로: 재귀
            val child = obj[key] as? JsonObject ?: JsonObject(emptyMap())
            val newChild = setJsonPathParts(child, parts.drop(1), value)
            val mutableMap = obj.toMutableMap()
            mutableMap[key] = newChild
            JsonObject(mutableMap)
        }
    }

    /**
     * 검증 수행 후 PatchResult2 생성
     */
    private fun buildResult(workflow: HlwWorkflow, changeDescription: String): PatchResult2 {
        // The whole edited workflow is validated, so the errors may come from parts the patch did
        // not touch. ValidationFailed keeps the workflow so the caller can still inspect or use
        // it.
        val errors = io.soltemex.hlw.validation.HlwValidator.validate(workflow)

        return if (errors.isEmpty()) {
            PatchResult2.Success(workflow, changeDescription)
        } else {
            PatchResult2.ValidationFailed(
                workflow = workflow,
                errors = errors.map { it.message },
                changeDescription = changeDescription
            )
        }
    }
}
