package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Two concurrent searches: topic-matched cards (the lead art) + level-3 neutral fillers.
// The results are merged in that order and de-duplicated by card code.
private class SearchCandidatesLambda(private val query: String, private val family: String) {
    suspend fun CoroutineScope.invokeSuspendOn(): List<Candidate?> {
        val lead = async {
            ImageBankClient.instance.searchImages(query, limit = 10, tier = "topic", family = family)
        }
        val filler = async {
            ImageBankClient.instance.searchImages(query, limit = 6, tier = "neutral", level = 3)
        }
        // Lead results come first, so on a duplicate code the topic match wins over the filler.
        val merged = lead.await() + filler.await()
        val seen = HashSet<String?>()
        // HashSet.add returns false for a code already seen; a second null code is dropped too.
        return merged.filter { candidate -> seen.add(candidate.code) }
    }
}
