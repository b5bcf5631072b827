package io.soltemex.governor

/**
 * Records operator steps and stores them as named macros.
 *
 * At most [MAX_STEPS] steps are kept per recording and at most [MAX_MACROS]
 * macros are stored; when full, the oldest macro is evicted.
 */
class SessionRecorder {

    companion object {
        const val MAX_STEPS = 20
        const val MAX_MACROS = 10
    }

    private var recordingName: String? = null
    private val recordingSteps = mutableListOf<MacroStep>()
    private val macros = mutableMapOf<String, OperatorMacro>()

    /**
     * Start recording a macro.
     * @return false if already recording
     */
    fun startRecording(name: String): Boolean {
        // A second start keeps the current recording and its steps.
        if (recordingName != null) return false
        recordingName = name
        recordingSteps.clear()
        println("[MACRO] Recording started: '$name'")
        return true
    }

    /**
     * Stop recording and save the macro.
     * @return the saved macro, or null if not recording or no steps were recorded
     */
    fun stopRecording(): OperatorMacro? {
        val name = recordingName ?: return null
        // An empty recording ends without saving, so any existing macro with this name is kept.
        if (recordingSteps.isEmpty()) {
            recordingName = null
            return null
        }
        // toList copies the steps, so clearing recordingSteps below leaves the saved macro intact.
        val macro = OperatorMacro(
            name = name,
            steps = recordingSteps.toList()
        )
        // Enforce max macro limit by evicting the oldest macro
        if (macros.size >= MAX_MACROS && !macros.containsKey(name)) {
            // Reached only when a new name would exceed MAX_MACROS; re-recording an existing name
            // replaces it in place without evicting anything.
            val oldest = macros.entries.minByOrNull { it.value.createdAt }
            oldest?.let { macros.remove(it.key) }
        }
        macros[name] = macro
        recordingName = null
        recordingSteps.clear()
        println("[MACRO] Recording stopped: '$name' (${macro.steps.size} steps)")
        return macro
    }

    /**
     * Record a step during active recording.
     * No-op if not recording or the step limit is reached.
     */
    fun recordStep(userMessage: String, taskType: TaskType?, domain: String?, poolNotEmpty: Boolean) {
        if (recordingName == null) return
        // Extra steps are dropped silently and recording stays active.
        if (recordingSteps.size >= MAX_STEPS) return

        // The first step always stores dependsOnPool as false, because the list is checked
        // before this add, whatever poolNotEmpty says.
        recordingSteps.add(MacroStep(
            intent = userMessage,
            taskType = taskType,
            domain = domain,
            dependsOnPool = poolNotEmpty && recordingSteps.isNotEmpty()
        ))
        println("[MACRO] Step ${recordingSteps.size} recorded: ${userMessage.take(50)}")
    }

    /** Whether currently recording a macro. */
    val isRecording: Boolean get() = recordingName != null

    /** Current recording name, or null. */
    fun recordingName(): String? = recordingName

    /** Get a macro by name. */
    fun getMacro(name: String): OperatorMacro? = macros[name]

    /** List all macros. */
    fun listMacros(): List<OperatorMacro> = macros.values.toList()

    /** Delete a macro. */
    fun deleteMacro(name: String): Boolean = macros.remove(name) != null
}
