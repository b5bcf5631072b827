package io.soltemex.governor

/**
* Orders tasks by the timestamp of their last history record, newest first;
* tasks without records count as timestamp 0.
*/
internal class RecentTimestampComparator : Comparator<TaskSlot> {
    override fun compare(a: TaskSlot, b: TaskSlot): Int {
        val bTs = b.context.executionHistory.lastOrNull()?.timestamp ?: 0L
        val aTs = a.context.executionHistory.lastOrNull()?.timestamp ?: 0L
        // Comparing b to a gives newest first; compareTo avoids subtraction overflow.
        return bTs.compareTo(aTs)
    }
}
