package io.soltemex.server.routes

import io.soltemex.governor.ActionOutcome
import io.soltemex.governor.StepStatus2

/** The executor's outcome sink for a live turn: collects ONLY the steps that actually finished
 *  (SUCCESS / FAIL / BACKGROUND) into the shared [outcomes] list. */
internal class FinishedStepCollector(
    private val outcomes: MutableList<ActionOutcome>
) : Function1<ActionOutcome, Unit> {
    override fun invoke(outcome: ActionOutcome) {
        // Outcomes with any other status are dropped. Accepted ones are appended in call order,
        // duplicates included.
        if (outcome.status == StepStatus2.SUCCESS ||
            outcome.status == StepStatus2.FAIL ||
            outcome.status == StepStatus2.BACKGROUND
        ) outcomes.add(outcome)
    }
}
