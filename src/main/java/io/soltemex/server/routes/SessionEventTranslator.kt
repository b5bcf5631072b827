package io.soltemex.server.routes

import io.soltemex.governor.ActionOutcome
import io.soltemex.governor.ConversationalGovernor
import io.soltemex.governor.StepStatus2
import io.soltemex.server.session.SessionEventStream
import java.util.concurrent.CopyOnWriteArrayList

private class SessionEventTranslator(
    private val governor: ConversationalGovernor,
    private val sessionStream: SessionEventStream,
    private val outcomes: CopyOnWriteArrayList<ActionOutcome>
) : (ActionOutcome) -> Unit {
    override fun invoke(outcome: ActionOutcome) {
        // Translation runs only when the governor has translations; otherwise the outcome is
        // forwarded unchanged.
        val sessOutcome = if (governor.translations().isNotEmpty()) {
            val masked = outcome.result
            val translatedFinal = governor.translate(outcome.message)
            val translatedFeedback = outcome.feedback?.let { governor.translate(it) }
            // A null result stays null; only the preview, stdout and stderr text is translated.
            val translatedInput = masked?.let { m ->
                m.copy(
                    filteredResultPreview = m.filteredResultPreview?.let { governor.translate(it) },
                    stdout = m.stdout?.let { governor.translate(it) },
                    stderr = m.stderr?.let { governor.translate(it) }
                )
            }
            outcome.copy(message = translatedFinal, feedback = translatedFeedback, result = translatedInput)
        } else {
            outcome
        }

        // The stream always receives the translated copy, whatever the status.
        sessionStream.sendOutcome(sessOutcome)

        // Only SUCCESS, FAIL and BACKGROUND outcomes are recorded; any other status is streamed
        // but not kept.
        if (outcome.status == StepStatus2.SUCCESS ||
            outcome.status == StepStatus2.FAIL ||
            outcome.status == StepStatus2.BACKGROUND) {
            outcomes.add(sessOutcome)
        }
    }
}
