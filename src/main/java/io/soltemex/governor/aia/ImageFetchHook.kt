package io.soltemex.governor.aia

/**
 * AIA 이미지 fetch 구현을 외부에서 주입받는 훅.
 * 주입되지 않으면(null) JpegImageProvider 는 사용 불가로 보고한다.
 */
object ImageFetchHook {

    /**
     * 이미지 fetch 구현. 입력 문자열로 이미지를 가져와 (bytes, MIME 타입) 을 반환하고,
     * 실패 시 null 을 반환한다.
     *
     * @Volatile 로 스레드 간 가시성 보장.
     */
    @Volatile
    var fetcher: ((String) -> Pair<ByteArray, String>?)? = null
}
