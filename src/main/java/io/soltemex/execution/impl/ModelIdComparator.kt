/*
 * Orders ModelInfo values ascending by id through compareValues, which places a null id first.
 */
package io.soltemex.execution.impl

import io.soltemex.platform.model.ModelInfo

/**
 * Sorts models by ID.
 */
class ModelIdComparator : Comparator<ModelInfo> {
    override fun compare(a: ModelInfo, b: ModelInfo): Int {
        return compareValues(a.id, b.id)
    }
}
