package io.soltemex.hlw.store

/**
 * Provider Holder — 동적 Provider 교체를 위한 간단한 홀더
 *
 * 현재 Provider 값을 읽을 수 있도록 람다를 홀딩한다.
 */
object ProviderHolder {

    /** 현재 Provider 가져오기 콜백 */
    @Volatile
    var provider: () -> Boolean = { true }  // 기본 true
}
