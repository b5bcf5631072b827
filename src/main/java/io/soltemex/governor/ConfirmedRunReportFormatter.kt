/*
 * Adapts the governor's report formatting to a three-string function bound to one session. Callers
 * then pass only the status, duration and action summary.
 */
package io.soltemex.governor

private class ConfirmedRunReportFormatter(
    private val governor: ConversationalGovernor,
    private val session: ChatSession,
) : (String, String, String) -> String {
    override fun invoke(status: String, durationMs: String, actionSummary: String): String =
        governor.formatReport(session, status, durationMs, actionSummary)
}
