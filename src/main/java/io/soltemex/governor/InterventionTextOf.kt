/*
 * Maps a pending intervention to its message text, suitable for passing to map.
 */
package io.soltemex.governor

private val InterventionTextOf = { t: PendingIntervention2 -> t.message }
