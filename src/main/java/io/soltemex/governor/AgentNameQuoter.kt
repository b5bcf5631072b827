/*
 * Wraps a name in double quotes, so alpha becomes "alpha".
 */
package io.soltemex.governor

private object AgentNameQuoter : (String) -> CharSequence {
    override fun invoke(name: String): CharSequence = "\"$name\""

}
