package io.soltemex.governor

/**
 * 태스크 슬롯 — 하나의 Draft + 컨텍스트 단위
 */
data class TaskSlot(
    val id: String,
    var label: String,
    var draftSpec: DraftSpec = DraftSpec.empty(),
    val context: TaskContext = TaskContext(),
    var status: TaskStatus = TaskStatus.ACTIVE,
    val createdAt: Long = System.currentTimeMillis(),
)
