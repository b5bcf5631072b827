package io.soltemex.execution.impl

import io.soltemex.platform.model.ModelInfo

class ModelIdComparator : Comparator<ModelInfo> {
    /**
     * Orders by id only, using case-sensitive String order; equal ids compare as 0.
     */
    override fun compare(a: ModelInfo, b: ModelInfo): Int = compareValues(a.id, b.id)
}
