/*
 * Pairs an intent with an optional constraints list, null by default; toString labels it
 * SpecInput.
 */
package io.soltemex.server.registry

data class SpecInput2(
    val intent: String,
    val constraints: List<String>? = null
) {
    override fun toString(): String {
        return "SpecInput(intent=" + intent + ", constraints=" + constraints + ")"
    }
}
