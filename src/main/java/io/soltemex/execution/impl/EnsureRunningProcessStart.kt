package io.soltemex.execution.impl

// Starts the bridge process from the prepared builder.
internal class EnsureRunningProcessStart(private val pb: ProcessBuilder) {
    /**
     * Each call launches a new process; start() throws if the command cannot run.
     */
    suspend operator fun invoke(): Process = pb.start()
}
