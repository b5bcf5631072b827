/*
 * Holds the governor's mutable state in one object: work items, a single pending entry, request
 * and tool settings, and callbacks. Items sit either in the private ungrouped list or in each
 * ActiveTask's bundle. addGroup moves the ungrouped items into the new group and makes that group
 * current, so getActiveItems then reads from it. The pending slot holds one key at a time, and
 * lookups answer only for that key. reset empties the collections and the pending slot but leaves
 * tags, options, prompts, endpoints and callbacks untouched.
 */
package io.soltemex.governor

import io.soltemex.execution.impl.LlmImage
import io.soltemex.execution.impl.ModelTiers
import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import kotlinx.serialization.json.JsonObject

/**
 * GovernorState: state model for the governor.
 *
 * One class, all fields, explicit lifecycle.
 */
class GovernorState(
    // === Collection ===
    val groups: MutableMap<String, ActiveTask> = mutableMapOf(),
    var currentGroup: String? = null,
    private val ungrouped: MutableList<TurnExecution2> = mutableListOf(),
    val labels: MutableMap<String, String> = mutableMapOf(),
    val mappings: MutableMap<String, String> = mutableMapOf(),
    var profile: Profile? = null,

    val tags: MutableSet<String> = mutableSetOf(),
    val attributes: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap(),
    val flags: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet<String>(),
    val options: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap(),
    var enabled: Boolean? = null,
    var paused: Boolean = false,
    var title: String? = null,
    var description: String? = null,
    var summary: String? = null,
    var notes: String? = null,
    var tagList: List<String>? = null,
    var strict: Boolean? = null,
    var prefix: String? = null,
    var suffix: String? = null,
    var header: String? = null,
    var footer: String? = null,
    var version: String? = null,
    var retryCount: Int = 0,
    var maxRetries: Int = 0,
    var timeoutSeconds: Int = 0,
    var cursor: String? = null,
    val variables: MutableMap<String, String> = mutableMapOf(),
    val overrides: MutableMap<String, String> = mutableMapOf(),
    val store: ActionLog = ActionLog(),
    val queue: ExecutionResults = ExecutionResults(),
    var sessionId: String? = null,
    var lastError: String? = null,
    var pipeline: Pipeline2? = null,
    var executor: PendingHlwInput? = null,
    var requestId: String? = null,
    var streaming: Boolean = false,
    var listener: ConnectionPromptSource? = null,
    var offset: Int = 0,
    var limit: Int = 0,
    var total: Int = 0,

    // === Pending state ===
    var result: PendingResult? = null,
    var handler: Handler? = null,
    var history: List<PendingWorkflowDelete>? = null,
    private var pendingKey: String? = null,
    private var pendingValue: String? = null,
    private var pendingExtra: String? = null,

    // === Tool context ===
    var toolContext: SwissKnifeContext? = null,

    var parameters: MutableMap<String, String> = mutableMapOf(),
    val serviceProfiles: MutableMap<String, ServiceProfile> = mutableMapOf(),
    val enabledServices: MutableSet<String> = mutableSetOf(),
    var images: List<LlmImage> = emptyList(),
    var attachments: MutableList<LlmImage> = mutableListOf(),
    var systemPrompt: String? = null,
    var userPrompt: String? = null,
    var extraHeaders: Map<String, String>? = null,
    var endpoint: String? = null,
    var apiKey: String? = null,
    var metadata: Map<String, String>? = null,
    var modelName: String? = null,
    var verbose: Boolean = false,
    var workingDir: String? = null,
    val blockedTools: MutableSet<String> = mutableSetOf(),

    // === Wiring ===
    var chatSession: ResultCallback? = null,
    var onMessage: ((String) -> Unit)? = null,
    var onEvent: ((ActionOutcome) -> Unit)? = null,
    var onProgress: ((String, String) -> Unit)? = null,
    var onComplete: ((Int, String, String, JsonObject) -> Unit)? = null,
    var observer: EventListener? = null,
    var language: String? = null,
    var modelTiers: ModelTiers? = null,
    var region: String? = null,
    var dryRun: Boolean = false,
) {
    // === Helpers ===
    fun findCurrentGroup(): ActiveTask? =
        currentGroup?.let { groups[it] }

    // If currentGroup is null or names no entry in groups, this falls back to the ungrouped list.
    // The list returned is the live backing list, not a copy.
    fun getActiveItems(): List<TurnExecution2> =
        findCurrentGroup()?.bundle?.items ?: ungrouped

    // Checks every group, not only the current one, so items in an inactive group still count.
    fun hasItems(): Boolean =
        ungrouped.isNotEmpty() || groups.values.any { it.bundle.items.isNotEmpty() }

    // Builds a fresh list. sortedBy is stable, so items with equal timestamps keep ungrouped items
    // first, then the groups in the map's iteration order, which is insertion order for the
    // default map.
    fun getAllItems(): List<TurnExecution2> {
        val all = mutableListOf<TurnExecution2>()
        all.addAll(ungrouped)
        groups.values.forEach { all.addAll(it.bundle.items) }
        return all.sortedBy { it.timestamp }
    }

    // Example: with two ungrouped items, addGroup(A) moves both into A's bundle, empties ungrouped
    // and sets currentGroup to A. A later addGroup(B) with nothing ungrouped starts B with only
    // its own items. Reusing a name replaces the earlier group.
    fun addGroup(group: ActiveTask) {
        // Ungrouped items become members of the new group
        if (ungrouped.isNotEmpty()) {
            group.bundle.items.addAll(ungrouped)
            ungrouped.clear()
        }
        groups[group.name] = group
        currentGroup = group.name
    }

    // === Typed pending state ops ===
    fun lookupPending(key: String): String? {
        // Example: after setPending("a", "x", "y"), lookupPending("a") gives "x" and
        // lookupPending("b") gives null. A stored null value looks the same as a key mismatch.
        return if (pendingKey == key) pendingValue else null
    }

    fun lookupPendingExtra(key: String): String? {
        return if (pendingKey == key) pendingExtra else null
    }

    // Overwrites any earlier entry, because only one key is held at a time.
    fun setPending(key: String, value: String?, extra: String?) {
        pendingKey = key
        pendingValue = value
        pendingExtra = extra
    }

    // Afterwards every lookup returns null, since no non-null key can equal the null pendingKey.
    fun clearPending() {
        pendingKey = null
        pendingValue = null
        pendingExtra = null
    }

    // === Reset ===
    fun reset() {
        // Clears the collections and the profile and enabled fields, then the pending slot. Fields
        // such as tags, flags, attributes, parameters, enabledServices, blockedTools and all
        // callbacks survive a reset.
        groups.clear()
        currentGroup = null
        ungrouped.clear()
        labels.clear()
        mappings.clear()
        profile = null
        enabled = null
        variables.clear()
        store.clear()
        queue.clear()
        serviceProfiles.clear()
        clearPending()
    }
}
