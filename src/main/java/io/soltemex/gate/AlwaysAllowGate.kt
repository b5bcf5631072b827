package io.soltemex.gate

/**
 * Always Allow Gate (DEV ONLY)
 *
 * ALWAYS ALLOWS. PERIOD.
 *
 * This gate exists ONLY for development/testing purposes.
 */
class AlwaysAllowGate(
	override val id: String = "gate-always-allow"
) : Gate {

	override val name: String = "Always Allow Gate (DEV ONLY)"

	/**
	 * Allows every context without reading it, tagging the result with this gate's id.
	 */
	override fun check(context: GateContext): GateResult {
		// No security. No validation. No questions asked.
		return GateResult.Allow(id)
	}
}
