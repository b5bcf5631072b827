/*
 * Step listener for a chat turn: it translates each step outcome through the governor when the
 * governor has translations, sends it to the session stream, and keeps finished ones in the list
 * that the turn later stores with its answer.
 */
package io.soltemex.server.routes

import io.soltemex.governor.ActionOutcome
import io.soltemex.governor.ConversationalGovernor
import io.soltemex.governor.StepStatus2
import io.soltemex.server.session.SessionEventStream
import java.util.concurrent.CopyOnWriteArrayList

internal class SessionEventTranslator(
    private val governor: ConversationalGovernor,
    private val sessionStream: SessionEventStream,
    private val outcomes: CopyOnWriteArrayList<ActionOutcome>
) : (ActionOutcome) -> Unit {
    override fun invoke(outcome: ActionOutcome) {
        // With no translations the same outcome object is passed on, with no copy.
        val sessOutcome = if (governor.translations().isNotEmpty()) {
            // A null detail stays null; only its input, output and error text is translated.
            val translatedDetail = outcome.detail?.let { d ->
                d.copy(
                    input = d.input?.let { governor.translate(it) },
                    output = d.output?.let { governor.translate(it) },
                    error = d.error?.let { governor.translate(it) }
                )
            }
            outcome.copy(
                title = governor.translate(outcome.title),
                summary = outcome.summary?.let { governor.translate(it) },
                detail = translatedDetail
            )
        } else {
            outcome
        }

        // Every outcome, including those still running, is sent to the client, in translated form.
        sessionStream.sendOutcome(sessOutcome)

        // Status comes from the untranslated outcome, which copy leaves the same; other statuses
        // are shown live but not stored.
        if (outcome.status == StepStatus2.SUCCESS ||
            outcome.status == StepStatus2.FAIL ||
            outcome.status == StepStatus2.BACKGROUND) {
            // A copy-on-write list lets the turn read the steps while this listener adds to them.
            outcomes.add(sessOutcome)
        }
    }
}
