package io.soltemex.server.registry

/**
 * The program's composition root: creates the stores, managers, providers and background jobs at
 * start and hands them to the routes and services. `SoltemexRegistry` is the other name callers use.
 */
object ServiceRegistry {
    val instance: ServiceRegistry get() = this

    fun get(): ServiceRegistry = this

    // ── platform: database, metadata store, encryption, credentials, platform store, sessions ──

    // ── execution: LLM providers, executors, gates, hazard guards, sandbox ──

    // ── governor: conversational governor, AI sessions ──

    // ── hlw: workflows, runner, scheduler, blueprints, inlets ──

    // ── knowledge, memory, DACS, audit, web sources ──

    // ── documents: AIA, templates, gallery ──

    // ── mcp ──

    // ── plug-ins and messaging ──

    // ── system, admin, terminal, jobs, schedules ──
}

/** The A-side name of [ServiceRegistry]. */
typealias SoltemexRegistry = ServiceRegistry
