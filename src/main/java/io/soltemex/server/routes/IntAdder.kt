/*
 * Adds two Ints; overflow wraps around as Kotlin Int addition does.
 */
package io.soltemex.server.routes

internal object IntAdder : (Int, Int) -> Int {
    override fun invoke(acc: Int, n: Int) = acc + n
}
