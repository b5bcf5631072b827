/*
 * Holds one workflow generation's state: its work order, the HLW JSON and parsed workflow, result
 * text, executed and saved flags, a history list, and optional output path and store ID.
 */
package io.soltemex.governor

import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.store.W5Packer

/**
 * copy() keeps the same history list object, so changes to it show in every copy; parsedWorkflow
 * and w5Cache are JVM-transient, so Java serialization skips them.
 */
data class WorkflowGenState(
    val name: String,
    val workOrder: String,
    val hlwJson: String? = null,
    @Transient val parsedWorkflow: HlwWorkflow? = null,
    val lastResult: String? = null,
    val executed: Boolean = false,
    val saved: Boolean = false,
    val history: MutableList<String> = mutableListOf(),
    /** 사용자가 지정한 출력 경로 */
    val userOutputPath: String? = null,
    /** 사용자용 work-order */
    val workOrderForUser: String? = null,
    /** W5 캐시 */
    @Transient val w5Cache: List<W5Packer.W5PackData> = emptyList(),
    /** 저장소 ID */
    val storeId: String? = null
)
