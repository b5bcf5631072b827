package io.soltemex.execution.impl

import io.soltemex.platform.model.ModelInfo

/**
 * ModelInfo를 id 기준으로 정렬하는 Comparator 어댑터.
 */
class ModelIdComparator : Comparator<ModelInfo> {
    /**
     * Ordering depends on id alone; models with equal ids compare as equal.
     */
    override fun compare(a: ModelInfo, b: ModelInfo): Int = compareValues(a.id, b.id)
}
