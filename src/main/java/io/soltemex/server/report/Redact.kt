/*
 * Wraps ProblemReport.maskNullable, with fixed secrets and mask, as a String-to-String function;
 * invoke delegates to redact.
 */
package io.soltemex.server.report

/** 비밀값 마스킹을 적용하는 문자열 변환. */
class Redact(private val secrets: Set<String>, private val mask: (String) -> String) : ((String) -> String) {
    fun redact(s: String): String = ProblemReport.maskNullable(secrets, mask, s)!!
    override fun invoke(s: String): String = redact(s)
}
