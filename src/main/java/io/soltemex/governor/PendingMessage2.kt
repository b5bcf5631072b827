package io.soltemex.governor

/**
 * 대기 중인 메시지와 수신 시각.
 */
data class PendingMessage2(
    val message: String,
    val receivedAt: Long = System.currentTimeMillis()
) {
    /**
     * Prints the name PendingMessage, without the 2.
     */
    override fun toString(): String = "PendingMessage(message=$message, receivedAt=$receivedAt)"
}

/** The name the chat queue uses for [PendingMessage2]. */
typealias PendingMessage = PendingMessage2
