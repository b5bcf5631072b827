/*
 * Verifies a single claim against source text, with effort scaled to the claim's risk level as
 * chosen by ClaimRiskClassifier. Low-risk claims are passed outright or scored by character-bigram
 * overlap, without any model call. Higher-risk claims go to one or three LLM personas. Each reply
 * is parsed into a FactOpinion, converted to a PersonaOpinion, and handed to the ConsensusEngine.
 * buildVerdict then turns the engine's Consensus into a FactVerdict with a status, a fixed
 * confidence and any correction a persona supplied.
 */
package io.soltemex.dacs

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Tiered Fact Verifier
 *
 * Dispatches verification depth based on claim risk level:
 *   INFO    → AUTO-VERIFY (direct quote or attributed fact)
 *   CAUTION → Rule-based check (character bigram overlap with sources)
 *   WARNING → Single persona LLM check
 *   CRITICAL → Full consensus (multi-persona)
 *
 * Uses the ConsensusEngine (VetoConsensusEngine by default) for WARNING and CRITICAL consensus.
 */
class TieredFactVerifier(
    private val llmProvider: LlmProvider,
    private val model: String,
    private val consensusEngine: ConsensusEngine = VetoConsensusEngine()
) : FactVerifier {

    override suspend fun verify(
        claim: VerifiableClaim,
        sourcesText: String,
        context: String?
    ): FactVerdict {
        // The risk tier alone picks the check, and each branch returns its own complete verdict.
        val risk = ClaimRiskClassifier.classify(claim)

        return when (risk) {
            DACSRiskLevel.INFO -> {
                // AUTO-VERIFY: direct quotes and attributed facts pass immediately
                immediateVerified(claim)
            }
            DACSRiskLevel.CAUTION -> {
                // Rule-based check: bigram overlap with sources
                ruleBasedCheck(claim, sourcesText)
            }
            DACSRiskLevel.WARNING -> {
                // Single persona LLM check
                singlePersonaCheck(claim, sourcesText, context)
            }
            DACSRiskLevel.CRITICAL -> {
                // Full multi-persona consensus
                fullConsensusCheck(claim, sourcesText, context)
            }
        }
    }

    /**
     * INFO: auto-verified verdict without any check.
     */
    private fun immediateVerified(claim: VerifiableClaim): FactVerdict {
        // Neither sourcesText nor context is read on this path, so confidence is 1.0 whatever the
        // sources say.
        return FactVerdict(
            claimId = claim.id,
            claimText = claim.text,
            claimType = claim.type,
            status = "VERIFIED",
            confidence = 1.0,
            sourceRefs = claim.sourceRefs,
            opinions = listOf(
                FactOpinion("AUTO", "APPROVE", "Direct quote or attributed fact — auto-verified")
            )
        )
    }

    /**
     * CAUTION: Rule-based verification — share of the claim's character bigrams found in the sources.
     */
    private fun ruleBasedCheck(claim: VerifiableClaim, sourcesText: String): FactVerdict {
        val textLower = claim.text.lowercase()
        // Both sides are lowercased so that matching ignores case.
        val sourceLower = sourcesText.lowercase()

        /** Character bigram extraction for fast matching */
        fun bigrams(t: String): Set<String> {
            // Remove non-alphanumeric
            val clean = t.filter { it.isLetterOrDigit() }
            // Extract character bigrams
            return clean.windowed(2).toSet()
        }

        // Non-alphanumerics are stripped before windowing, so bigrams span word boundaries. For
        // example, "Rate 5%" becomes "rate5", giving ra, at, te and e5.
        val claimGrams = bigrams(textLower)
        val sourceGrams = bigrams(sourceLower)

        // Sets drop duplicates, so a repeated bigram counts once. A claim with fewer than two
        // letters or digits has no bigrams and scores 0.0. Example: if the sources read "the rate
        // was 5", then ra, at and te match and e5 does not, giving 3/4 = 0.75.
        val matchRatio = if (claimGrams.isNotEmpty()) {
            claimGrams.count { it in sourceGrams }.toDouble() / claimGrams.size
        } else 0.0

        // The threshold is inclusive, so exactly half the bigrams matching is enough to pass. This
        // path never yields FALSE; a failed match gives UNCERTAIN.
        val status = if (matchRatio >= 0.5) FactStatus.VERIFIED else FactStatus.UNCERTAIN
        return FactVerdict(
            claimId = claim.id,
            claimText = claim.text,
            claimType = claim.type,
            status = status.name,
            confidence = matchRatio.coerceIn(0.0, 1.0),
            sourceRefs = claim.sourceRefs,
            opinions = listOf(
                FactOpinion(
                    "RULE",
                    if (status == FactStatus.VERIFIED) "APPROVE" else "ABSTAIN",
                    "Rule-based keyword match: ${(matchRatio * 100).toInt()}% overlap"
                )
            )
        )
    }

    /**
     * WARNING: Single persona LLM verification.
     */
    private suspend fun singlePersonaCheck(
        claim: VerifiableClaim,
        sourcesText: String,
        context: String?
    ): FactVerdict {
        val system = FactVerifyPrompt.factCheckerSystem()
        // callFactPersona catches its own failures, so this opinion is ABSTAIN when the call fails
        // and is never an exception.
        val opinion = callFactPersona("FACT_CHECKER", system, claim, sourcesText, context)

        // Wrap in ConsensusEngine for consistent decision logic
        val personaOpinion = opinion.toPersonaOpinion()
        // Even a single vote goes through the engine, so the WARNING and CRITICAL tiers reach
        // their status the same way.
        val consensus = consensusEngine.derive(listOf(personaOpinion))

        return buildVerdict(claim, consensus, listOf(opinion))
    }

    /**
     * CRITICAL: Full multi-persona consensus.
     */
    private suspend fun fullConsensusCheck(
        claim: VerifiableClaim,
        sourcesText: String,
        context: String?
    ): FactVerdict {
        // coroutineScope waits for all three calls before returning. The three personas differ
        // only in system prompt and name.
        val opinions = coroutineScope {
            val factChecker = async {
                callFactPersona("FACT_CHECKER", FactVerifyPrompt.factCheckerSystem(), claim, sourcesText, context)
            }
            val adversary = async {
                callFactPersona("DATA_ADVERSARY", FactVerifyPrompt.dataAdversarySystem(), claim, sourcesText, context)
            }
            val validator = async {
                callFactPersona("SOURCE_VALIDATOR", FactVerifyPrompt.sourceValidatorSystem(), claim, sourcesText, context)
            }
            // Awaiting in a fixed order keeps the list order stable however the calls finish.
            // buildVerdict's correction lookup relies on that order.
            listOf(factChecker.await(), adversary.await(), validator.await())
        }

        // Derive consensus from the persona opinions
        val personaOpinions = opinions.map { it.toPersonaOpinion() }
        val consensus = consensusEngine.derive(personaOpinions)

        return buildVerdict(claim, consensus, opinions)
    }

    // ═══════════════════════════════════════════
    // LLM Call + Response Parsing
    // ═══════════════════════════════════════════

    private suspend fun callFactPersona(
        personaName: String,
        systemPrompt: String,
        claim: VerifiableClaim,
        sourcesText: String,
        context: String?
    ): FactOpinion {
        // Any exception from building the prompt, the call or parsing becomes an ABSTAIN opinion,
        // not a thrown error.
        return try {
            val userPrompt = FactVerifyPrompt.verifyClaimUser(claim, sourcesText, context)
            val request = LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = userPrompt,
                model = model,
                maxTokens = 800,
                timeoutMs = 30000L,
                systemPrompt = systemPrompt,
                perfTag = "FACT_DACS_$personaName"
            )
            val response = llmProvider.call(request)
            parseFactOpinion(personaName, response.content)
        } catch (e: Exception) {
            // The error message is cut to 100 characters to keep the opinion summary short.
            FactOpinion(personaName, "ABSTAIN", "Evaluation failed: ${e.message?.take(100)}")
        }
    }

    private fun parseFactOpinion(persona: String, response: String): FactOpinion {
        return try {
            // If the reply has no braces this yields "{}", which parses fine and gives ABSTAIN
            // with an empty summary. The keyword fallback below runs only when the JSON fails to
            // parse.
            val jsonStr = extractJsonFromResponse(response)
            val json = Json.parseToJsonElement(jsonStr).jsonObject

            // The vote is uppercased here, so a lowercase "approve" still maps to a Vote constant
            // later. A missing or null vote becomes ABSTAIN.
            val vote = json["vote"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: "ABSTAIN"
            val summary = json["summary"]?.jsonPrimitive?.contentOrNull ?: ""
            // A malformed concerns field is dropped on its own and does not discard the rest of
            // the parsed opinion.
            val concerns = try {
                json["concerns"]?.jsonArray?.mapNotNull {
                    it.jsonPrimitive.contentOrNull
                } ?: emptyList()
            } catch (_: Exception) { emptyList() }

            // The correction is folded into the summary in a bracketed form that buildVerdict
            // searches for later.
            val correction = json["correction"]?.jsonPrimitive?.contentOrNull

            FactOpinion(
                persona = persona,
                vote = vote,
                summary = if (correction != null) "$summary [correction: $correction]" else summary,
                concerns = concerns
            )
        } catch (_: Exception) {
            val voteKeyword = when {
                // "reject" is tested first, so a reply that mentions both words counts as REJECT.
                response.lowercase().contains("reject") -> "REJECT"
                response.lowercase().contains("approve") -> "APPROVE"
                else -> "ABSTAIN"
            }
            FactOpinion(
                persona = persona,
                vote = voteKeyword,
                summary = response.take(200)
            )
        }
    }

    private fun extractJsonFromResponse(text: String): String {
        // The span runs from the first '{' to the last '}', so any prose outside the outermost
        // braces is ignored.
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        return if (start >= 0 && end > start) {
            text.substring(start, end + 1)
        } else {
            "{}"
        }
    }

    // ═══════════════════════════════════════════
    // Verdict Building (using ConsensusEngine output)
    // ═══════════════════════════════════════════

    private fun buildVerdict(
        claim: VerifiableClaim,
        consensus: Pair<Consensus, String>,
        opinions: List<FactOpinion>
    ): FactVerdict {
        // The engine's explanation string, consensus.second, is not carried into the verdict.
        val status = when (consensus.first) {
            Consensus.YES -> FactStatus.VERIFIED
            Consensus.NO -> FactStatus.FALSE
            Consensus.REVISION -> FactStatus.UNCERTAIN
        }

        // Extract correction from opinions if any
        val correction = opinions
            .mapNotNull { op ->
                val idx = op.summary.indexOf("[correction: ")
                // 13 is the length of "[correction: ". The first opinion in list order that
                // carries the marker wins. For example, "Wrong figure [correction: 4.2%]" yields
                // "4.2%".
                if (idx >= 0) op.summary.substring(idx + 13).trimEnd(']') else null
            }.firstOrNull()

        // Confidence is fixed by status and does not depend on how many personas agreed.
        val avgConfidence = when (status) {
            FactStatus.VERIFIED -> 0.9
            FactStatus.UNCERTAIN -> 0.5
            FactStatus.FALSE -> 0.1
        }

        return FactVerdict(
            claimId = claim.id,
            claimText = claim.text,
            claimType = claim.type,
            status = status.name,
            confidence = avgConfidence,
            sourceRefs = claim.sourceRefs,
            correction = correction,
            opinions = opinions
        )
    }

    /** Convert FactOpinion to PersonaOpinion for ConsensusEngine reuse. */
    private fun FactOpinion.toPersonaOpinion(): PersonaOpinion {
        // A vote string that isn't the name of a Vote constant, such as one the model misspelled,
        // is treated as ABSTAIN.
        val voteEnum = try { Vote.valueOf(vote) }
        catch (_: Exception) { Vote.ABSTAIN }

        // Persona names map onto the engine's persona types. Any name not listed falls back to
        // REVIEWER.
        val personaType = when (persona) {
            "FACT_CHECKER" -> PersonaType.ARCHITECT
            "DATA_ADVERSARY" -> PersonaType.ADVERSARY
            "SOURCE_VALIDATOR" -> PersonaType.REVIEWER
            else -> PersonaType.REVIEWER
        }

        return PersonaOpinion(
            personaType,
            voteEnum,
            summary,
            concerns
        )
    }
}
