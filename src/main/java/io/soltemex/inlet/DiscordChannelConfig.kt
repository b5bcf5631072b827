package io.soltemex.inlet

import kotlinx.serialization.Serializable

/**
 * Discord Inlet Channel Configuration.
 *
 * 설정 예시:
 * ```json
 * {
 *   "botToken": "Bot xxxxx",
 *   "listenChannels": ["123456789012345678"],
 *   "allowedUserIds": ["987654321098765432"],
 *   "pollIntervalMs": 3000,
 *   "respondInThread": false
 * }
 * ```
 *
 * @property botToken Discord Bot 토큰
 * @property listenChannels 메시지를 감시할 Discord 채널 ID 목록
 * @property allowedUserIds 허용된 사용자 ID 목록
 * @property pollIntervalMs 폴링 주기 (ms)
 * @property respondInThread 스레드로 응답 여부
 */
@Serializable
data class DiscordChannelConfig(
    val botToken: String = "",
    val listenChannels: List<String> = emptyList(),
    val allowedUserIds: List<String> = emptyList(),
    val pollIntervalMs: Long = 3000L,
    val respondInThread: Boolean = false
)
