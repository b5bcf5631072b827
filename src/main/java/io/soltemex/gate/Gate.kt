package io.soltemex.gate

/**
 * Gate - 보안 게이트
 *
 * 검사 컨텍스트를 판단하여 그 결과를 반환합니다.
 */
interface Gate {

	/**
	 * Gate ID
	 */
	val id: String

	/**
	 * Gate 이름
	 */
	val name: String

	/**
	 * 검사 컨텍스트를 판정합니다.
	 *
	 * @param context 검사 컨텍스트
	 * @return Gate 판정 결과
	 */
	fun check(context: GateContext): GateResult
}
