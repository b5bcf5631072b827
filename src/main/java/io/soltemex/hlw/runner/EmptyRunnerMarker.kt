/*
 * Declares an empty class with no members, state or behavior.
 */
package io.soltemex.hlw.runner

class EmptyRunnerMarker {
}
