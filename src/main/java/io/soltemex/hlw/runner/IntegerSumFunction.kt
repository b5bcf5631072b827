/*
 * Function object that adds two Ints; overflow wraps like plain Int addition.
 */
package io.soltemex.hlw.runner

object IntegerSumFunction : (Int, Int) -> Int {
    override fun invoke(p1: Int, p2: Int): Int = p1 + p2
}
