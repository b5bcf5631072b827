/*
 * Keeps executors paired with their metadata in one list, with at most one entry per meta type,
 * and finds the executor for a step.
 */
package io.soltemex.execution

import java.util.concurrent.CopyOnWriteArrayList

/**
 * ExecutorRegistry — the executors the server runs steps on, each with its [ExecutorMeta].
 */
class ExecutorRegistry {

    private class Entry(val executor: Executor, val meta: ExecutorMeta)

    /**
     * This is a copy-on-write list, so reads iterate a snapshot and never see a half-updated list.
     */
    private val entries = CopyOnWriteArrayList<Entry>()

    /** Registers [executor]; a second executor of the same type replaces the first. */
    fun register(executor: Executor, meta: ExecutorMeta) {
        /**
         * Removing and then adding moves a replaced type to the end of the list, so find checks it
         * after the others.
         */
        entries.removeIf { it.meta.type == meta.type }
        entries.add(Entry(executor, meta))
    }

    /** Metadata of every registered executor, in registration order. */
    fun all(): List<ExecutorMeta> = entries.map { it.meta }

    /** Every registered executor, in registration order. */
    fun executors(): List<Executor> = entries.map { it.executor }

    /** The first executor that can run [step], or null. */
    fun find(step: ExecutionStep): Executor? = entries.firstOrNull { it.executor.canHandle(step) }?.executor
}
