package io.soltemex.websource

/**
 * 릴레이/학문 검색 주입 슬롯.
 *
 * 부팅 시 외부에서 [client], [available], [academic]을 결선한다. 미결선 시 [client]와 [academic]은 null.
 */
object RelaySearch {
	/** 릴레이 검색 주입점. 미결선 시 null. */
	@Volatile
	var client: (suspend (String, Int, String?, String?) -> WebSourceResult)? = null

	/** 릴레이 사용 가능 여부 게이트. */
	@Volatile
	var available: () -> Boolean = {
		!System.getProperty("SOLTEMEX_RELAY_URL").isNullOrBlank() && !System.getProperty("SOLTEMEX_RELAY_TOKEN").isNullOrBlank()
	}

	/** 학문 직접 조회 슬롯. (q, sites, perSource) → Pair. 미결선 시 null. */
	@Volatile
	var academic: ((q: String, sites: String?, perSource: Int) -> Pair<Int, String>)? = null
}
