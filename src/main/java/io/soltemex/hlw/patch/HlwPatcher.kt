package io.soltemex.hlw.patch

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.validation.HlwValidator
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * HLW 패치 엔진
 *
 * Level 1: 직접 패치 (값 변경)
 * Level 2: 프리미티브/리스트 치환
 *
 * 모든 패치 결과는 HlwValidator로 검증된다.
 */
object HlwPatcher {

    // ── Level 1: 직접 패치 ──

    /**
     * 직접 패치 적용
     */
    fun directPatch(workflow: HlwWorkflow, patch: DirectPatch): PatchResult {
        return when (patch) {
            is DirectPatch.StepField -> patchStepField(workflow, patch)
            is DirectPatch.Description -> patchDescription(workflow, patch)
            is DirectPatch.OnError -> patchOnError(workflow, patch)
            is DirectPatch.TransformValue -> patchTransformValue(workflow, patch)
            is DirectPatch.BranchTarget -> patchBranchTarget(workflow, patch)
            is DirectPatch.WorkflowMeta -> patchWorkflowMeta(workflow, patch)
        }
    }

    // ── Level 2: 프리미티브/리스트 치환 ──

    /**
     * 특정 노드 교체 (Level 2: 프리미티브 스왑)
     */
    fun replaceNode(workflow: HlwWorkflow, nodeId: String, newNode: HlwNode): PatchResult {
        val newNodes = replaceNodeInList(workflow.nodes, nodeId, newNode)
            ?: return PatchResult.Failed("노드 '${nodeId}'를 찾을 수 없습니다.")

        val patched = workflow.copy(nodes = newNodes)
        return validate(patched, "노드 '${nodeId}' 교체")
    }

    /**
     * 새 노드 삽입 (Level 2: 리스트 삽입)
     */
    fun insertNodeAfter(workflow: HlwWorkflow, afterNodeId: String, newNode: HlwNode): PatchResult {
        // Only top-level nodes are searched. An id inside a Repeat body yields Failed, unlike
        // replaceNode.
        val idx = workflow.nodes.indexOfFirst { it.id == afterNodeId }
        if (idx == -1) return PatchResult.Failed("노드 '${afterNodeId}'를 찾을 수 없습니다.")

        val newNodes = workflow.nodes.toMutableList().apply {
            add(idx + 1, newNode)
        }

        val patched = workflow.copy(nodes = newNodes)
        return validate(patched, "'${afterNodeId}' 뒤에 '${newNode.id}' 삽입")
    }

    /**
     * 노드 삭제 (Level 2: 리스트 제거)
     */
    fun removeNode(workflow: HlwWorkflow, nodeId: String): PatchResult {
        // This checks the top level only and removes every node with this id. The size comparison
        // detects that none matched.
        val newNodes = workflow.nodes.filter { it.id != nodeId }
        if (newNodes.size == workflow.nodes.size) {
            return PatchResult.Failed("노드 '${nodeId}'를 찾을 수 없습니다.")
        }

        val patched = workflow.copy(nodes = newNodes)
        return validate(patched, "노드 '${nodeId}' 삭제")
    }

    /**
     * LLM 수정자가 보낸 노드 JSON으로 패치
     *
     * LLM이 노드 전체를 JSON으로 재작성한 경우 사용한다.
     *
     * @param workflow 현재 워크플로우
     * @param nodeId 교체 대상 노드 ID
     * @param nodeJson LLM이 보낸 노드 JSON
     * @return PatchResult.Success (교체 성공) / PatchResult.ValidationFailed (검증 실패) / PatchResult.Failed (파싱 실패)
     */
    fun patchFromNodeJson(workflow: HlwWorkflow, nodeId: String, nodeJson: String): PatchResult {
        val newNode = try {
            // 감싸서 전체 JSON으로 만들어야 HlwParser가 파싱 가능
            // LLM이 "type" 생략할 수 있으므로 원본 노드 타입으로 보충
            val fixedNodeJson = ensureTypeField(workflow, nodeId, nodeJson)
            // The wrapper's id, name and description only satisfy the parser's workflow shape.
            // They are discarded, and only the first parsed node is kept.
            val wrapperJson = """
                {
                    "id": "_temp",
                    "name": "_temp",
                    "description": "_temp",
                    "nodes": [$fixedNodeJson]
                }
            """.trimIndent()
            val parsed = HlwParser.parse(wrapperJson)
            parsed.nodes.firstOrNull()
                ?: return PatchResult.Failed("노드 파싱 실패: 빈 노드")
        } catch (e: Exception) {
            return PatchResult.Failed("노드 JSON 파싱 실패: ${e.message}")
        }

        // The new node takes the target's position even if the id in its JSON differs from nodeId.
        return replaceNode(workflow, nodeId, newNode)
    }

    /**
     * LLM 응답의 nodeJson에 type 필드를 보충한다.
     *
     * LLM이 @SerialName discriminator("type")를 생략하는 경우가 있으므로,
     * 원본 워크플로우에서 같은 ID 노드의 타입을 찾아 보충한다.
     */
    private fun ensureTypeField(workflow: HlwWorkflow, nodeId: String, nodeJson: String): String {
        return try {
            val jsonObj = kotlinx.serialization.json.Json.parseToJsonElement(nodeJson)
                .jsonObject
            if (jsonObj.containsKey("type")) {
                // 이미 type이 있으면 그대로
                return nodeJson
            }

            // 원본 워크플로우에서 같은 ID (Repeat 내부 포함) 노드의 타입 찾기
            val allNodes = workflow.nodes.flatMap { node ->
                if (node is HlwNode.Repeat) listOf(node) + node.body else listOf(node)
            }
            val originalNode = allNodes.firstOrNull { it.id == nodeId } ?: return nodeJson

            val typeValue = when (originalNode) {
                is HlwNode.Observe -> "observe"
                is HlwNode.Transform -> "transform"
                is HlwNode.Decide -> "decide"
                is HlwNode.Act -> "act"
                is HlwNode.Repeat -> "repeat"
                is HlwNode.SubWorkflow -> "subworkflow"
                is HlwNode.Input -> "input"
                else -> return nodeJson
            }

            // type 필드를 추가한 새 JSON
            val mutableMap = jsonObj.toMutableMap()
            mutableMap["type"] = kotlinx.serialization.json.JsonPrimitive(typeValue)
            kotlinx.serialization.json.JsonObject(mutableMap).toString()
        } catch (e: Exception) {
            // Malformed JSON is passed through unchanged so HlwParser raises the parse error that
            // patchFromNodeJson reports.
            nodeJson // 파싱 실패 시 원본 반환 (상위에서 에러 처리)
        }
    }

    /**
     * LLM 수정자가 보낸 전체 HLW JSON으로 패치
     *
     * LLM이 전체 워크플로우 JSON을 생성한 경우 사용한다.
     * 파싱 후 검증 결과를 반환한다.
     */
    fun patchFromFullJson(hlwJson: String): PatchResult {
        val parsed = try {
            HlwParser.parse(hlwJson)
        } catch (e: Exception) {
            return PatchResult.Failed("HLW JSON 파싱 실패: ${e.message}")
        }

        // No current workflow is involved. The parsed JSON is validated as a complete replacement.
        return validate(parsed, "구조 변경")
    }

    // ── 내부 함수 ──

    private fun patchStepField(workflow: HlwWorkflow, patch: DirectPatch.StepField): PatchResult {
        val newNodes = replaceNodeInList(workflow.nodes, patch.nodeId) { node ->
            if (node is HlwNode.Act) {
                val newArgs = try {
                    setJsonPath(node.step.args, patch.fieldPath, patch.newValue)
                } catch (e: Exception) {
                    // This labeled return yields null from the lambda only. replaceNodeInList then
                    // returns null, so a bad path or a non-Act node both end in the same Failed
                    // message.
                    return@replaceNodeInList null
                } ?: return@replaceNodeInList null
                val newStep = node.step.copy(args = newArgs)
                node.copy(step = newStep)
            } else {
                null
            }
        } ?: return PatchResult.Failed("노드 '${patch.nodeId}'를 찾을 수 없거나 ACT 노드가 아닙니다.")

        val patched = workflow.copy(nodes = newNodes)
        return validate(patched, "step.${patch.fieldPath} 변경")
    }

    private fun patchDescription(workflow: HlwWorkflow, patch: DirectPatch.Description): PatchResult {
        val newNodes = replaceNodeInList(workflow.nodes, patch.nodeId) { node ->
            when (node) {
                is HlwNode.Observe -> node.copy(description = patch.newText)
                is HlwNode.Transform -> node.copy(description = patch.newText)
                is HlwNode.Decide -> node.copy(description = patch.newText)
                is HlwNode.Act -> node.copy(description = patch.newText)
                is HlwNode.Repeat -> node.copy(description = patch.newText)
                is HlwNode.SubWorkflow -> node.copy(description = patch.newText)
            }
        } ?: return PatchResult.Failed("노드 '${patch.nodeId}'를 찾을 수 없습니다.")

        val patched = workflow.copy(nodes = newNodes)
        return validate(patched, "description 변경")
    }

    private fun patchOnError(workflow: HlwWorkflow, patch: DirectPatch.OnError): PatchResult {
        val newNodes = replaceNodeInList(workflow.nodes, patch.nodeId) { node ->
            when (node) {
                is HlwNode.Observe -> node.copy(onError = patch.newPolicy)
                is HlwNode.Transform -> node.copy(onError = patch.newPolicy)
                is HlwNode.Decide -> node.copy(onError = patch.newPolicy)
                is HlwNode.Act -> node.copy(onError = patch.newPolicy)
                is HlwNode.Repeat -> node  // Repeat에는 onError 없음
                is HlwNode.SubWorkflow -> node  // SubWorkflow에는 onError 없음
            }
        } ?: return PatchResult.Failed("노드 '${patch.nodeId}'를 찾을 수 없습니다.")

        val patched = workflow.copy(nodes = newNodes)
        return validate(patched, "onError → ${patch.newPolicy}")
    }

    private fun patchTransformValue(workflow: HlwWorkflow, patch: DirectPatch.TransformValue): PatchResult {
        val newNodes = replaceNodeInList(workflow.nodes, patch.nodeId) { node ->
            if (node is HlwNode.Transform) {
                val transformSpec = node.transform
                // generate 치환 시도
                val newGenerate = transformSpec.generate.keys.map { key ->
                    val fieldDef = transformSpec.generate[key]!!
                    // Every generate field that has a value receives the same new expression.
                    // Fields without a value keep theirs. If no field has a value, the node comes
                    // back unchanged and still goes through validation.
                    if (fieldDef.value != null) {
                        key to fieldDef.copy(value = patch.newExpression)
                    } else {
                        key to fieldDef
                    }
                }.toMap()
                val newTransform = transformSpec.copy(generate = newGenerate)
                node.copy(transform = newTransform)
            } else {
                null
            }
        } ?: return PatchResult.Failed("노드 '${patch.nodeId}'를 찾을 수 없거나 Transform 노드가 아닙니다.")

        val patched = workflow.copy(nodes = newNodes)
        return validate(patched, "transform value 변경")
    }

    private fun patchBranchTarget(workflow: HlwWorkflow, patch: DirectPatch.BranchTarget): PatchResult {
        val newNodes = replaceNodeInList(workflow.nodes, patch.nodeId) { node ->
            if (node is HlwNode.Decide) {
                // All branches with an equal condition are retargeted. If none match, the node is
                // unchanged but still reported as patched.
                val newBranches = node.branches.map { branch ->
                    if (branch.condition == patch.condition) {
                        branch.copy(next = patch.newTarget)
                    } else {
                        branch
                    }
                }
                node.copy(branches = newBranches)
            } else {
                null
            }
        } ?: return PatchResult.Failed("노드 '${patch.nodeId}'를 찾을 수 없거나 Decide 노드가 아닙니다.")

        val patched = workflow.copy(nodes = newNodes)
        return validate(patched, "branch '${patch.condition}' → ${patch.newTarget}")
    }

    private fun patchWorkflowMeta(workflow: HlwWorkflow, patch: DirectPatch.WorkflowMeta): PatchResult {
        // A null patch field keeps the current value, so this patch cannot clear name, description
        // or trigger.
        val patched = workflow.copy(
            name = patch.name ?: workflow.name,
            description = patch.description ?: workflow.description,
            trigger = patch.trigger ?: workflow.trigger
        )
        return validate(patched, "메타데이터 변경")
    }

    /**
     * 리스트에서 특정 ID의 노드를 교체.
     * Repeat 노드의 body 내부도 재귀 탐색한다.
     *
     * @return 교체된 리스트, 해당 노드를 찾지 못하면 null
     */
    private fun replaceNodeInList(
        nodes: List<HlwNode>,
        targetId: String,
        newNode: HlwNode
    ): List<HlwNode>? {
        val transform: (HlwNode) -> HlwNode = { newNode }
        return replaceNodeInList(nodes, targetId, transform)
    }

    /**
     * 리스트에서 특정 ID의 노드를 변환.
     * Repeat 노드의 body 내부도 재귀 탐색한다.
     *
     * @return 변환된 리스트, 해당 노드를 찾지 못하거나 변환 결과가 null이면 null
     */
    private fun replaceNodeInList(
        nodes: List<HlwNode>,
        targetId: String,
        transform: (HlwNode) -> HlwNode?
    ): List<HlwNode>? {
        var found = false
        val result = nodes.map { node ->
            when {
                node.id == targetId -> {
                    // Returning null here exits the whole function, not just the lambda, because
                    // map is inlined. So a target the transform rejects reports the same null as a
                    // target that was never found.
                    val transformed = transform(node) ?: return null
                    found = true
                    transformed
                }
                // A Repeat whose own id matches is handled by the branch above, so its body is not
                // searched. Every node with the target id at any nesting depth is transformed, not
                // only the first.
                node is HlwNode.Repeat && node.body.isNotEmpty() -> {
                    // Repeat 노드의 body 내부 재귀 탐색
                    val newBody = replaceNodeInList(node.body, targetId, transform)
                    if (newBody != null) {
                        found = true
                        node.copy(body = newBody)
                    } else {
                        node
                    }
                }
                else -> node
            }
        }
        // The found flag also turns true when a nested call succeeds. The result is null only when
        // no node at any depth was transformed.
        return if (found) result else null
    }

    /**
     * JSON 객체의 중첩 경로에 값을 설정
     * 예: "path.to.file" → { "path": { "to": { "file": "newValue" } } }
     *
     * @return 수정된 객체, 경로가 비어 있으면 null
     */
    private fun setJsonPath(obj: JsonObject, path: String, value: String): JsonObject? {
        val parts = path.split(".")
        if (parts.isEmpty()) {
            return null
        }

        return setJsonPathRecursive(obj, parts, value)
    }

    private fun setJsonPathRecursive(
        obj: JsonObject,
        parts: List<String>,
        value: String
    ): JsonObject {
        val key = parts.first()

        return if (parts.size == 1) {
            // 마지막 키: 값 설정
            val newMap = obj.toMutableMap()
            // The value is always stored as a JSON string, so "3" becomes the string "3", not a
            // number.
            newMap[key] = JsonPrimitive(value)
            JsonObject(newMap)
        } else {
            // 중간 키: 재귀
            val child = obj[key]
            // A missing, primitive or array value at an intermediate key is replaced by an empty
            // object, which drops the old value. For example, args {"path":"x"} with path
            // "path.to" becomes {"path":{"to":value}}.
            val childObj = if (child is JsonObject) child else JsonObject(emptyMap())
            val newChild = setJsonPathRecursive(childObj, parts.drop(1), value)
            val newMap = obj.toMutableMap()
            newMap[key] = newChild
            JsonObject(newMap)
        }
    }

    /**
     * 패치 후 즉시 검증 (Dry-run)
     */
    private fun validate(workflow: HlwWorkflow, changeDescription: String): PatchResult {
        val errors = HlwValidator.validate(workflow)
        return if (errors.isEmpty()) {
            PatchResult.Success(
                patchedWorkflow = workflow,
                changeDescription = changeDescription
            )
        } else {
            // A failed check still carries the patched workflow, so the caller can inspect or
            // discard it. The input workflow is never modified.
            PatchResult.ValidationFailed(
                patchedWorkflow = workflow,
                errors = errors.map { it.message },
                changeDescription = changeDescription
            )
        }
    }
}
