package io.soltemex.dacs

/**
 * DACS 합의 결과 (YES/NO/REVISION)
 */
enum class Consensus {
    /** 동의 */
    YES,

    /** 거부 */
    NO,

    /** 수정 권고 */
    REVISION
}
