package io.soltemex.governor

/**
* Orders tasks by the timestamp of their last history record, newest first;
* tasks without records count as timestamp 0.
*/
internal class RecentTimestampComparator : Comparator<ActiveTask> {
    override fun compare(a: ActiveTask, b: ActiveTask): Int {
        val bTs = b.history.records.lastOrNull()?.timestamp ?: 0L
        val aTs = a.history.records.lastOrNull()?.timestamp ?: 0L
        // Comparing b to a gives newest first; compareTo avoids subtraction overflow.
        return bTs.compareTo(aTs)
    }
}
