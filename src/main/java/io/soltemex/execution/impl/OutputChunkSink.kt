package io.soltemex.execution.impl

import java.util.concurrent.atomic.AtomicReference

/**
 * 실시간 청크를 두 곳으로 라우팅하는 싱크 — 조기 종료 폴백 꼬리 캡처 + 라이브 콜백.
 *
 * 폴백 꼬리는 [invoke]가 [earlyTail]에 누적하며, 8,000자를 넘으면 마지막 4,000자만 남긴다.
 * 라이브 콜백은 [sinkRef].get()?.invoke로 전달한다.
 * `synchronized(earlyTail)`로 append와 trim을 한 락 단위로 묶는다.
 */
internal class OutputChunkSink(
    private val earlyTail: StringBuilder,
    private val sinkRef: AtomicReference<((String) -> Unit)?>
) : (String) -> Unit {
    override fun invoke(chunk: String) {
        synchronized(earlyTail) {
            earlyTail.append(chunk)
            // Past 8,000 chars only the last 4,000 stay; e.g. 8,001 chars deletes the first 4,001.
            if (earlyTail.length > 8_000) earlyTail.delete(0, earlyTail.length - 4_000)
        }
        // The live callback runs outside the lock.
        sinkRef.get()?.invoke(chunk)
    }
}
