package io.soltemex.governor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Runs one classifier per agent in parallel on the IO dispatcher and collects the results by agent name.
private suspend fun CoroutineScope.collectClassifiers(
    classifiers: List<Triple<String, List<String>, Pair<String, String>>>,
    governor: ConversationalGovernor,
    question: String,
    session: ChatSession,
): Map<String, String> = classifiers.map { (name, agentTasks, labels) ->
    async(Dispatchers.IO) {
        // Duplicate agent names keep only the later result after toMap; one failing classifyAgent
        // call makes awaitAll throw for all.
        name to governor.classifyAgent(name, agentTasks, question, session, labels.first, labels.second)
    }
}.awaitAll().toMap()
