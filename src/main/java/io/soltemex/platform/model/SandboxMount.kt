package io.soltemex.platform.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * SandboxMount - 사용자 샌드박스에 붙이는 호스트 폴더.
 *
 * A 쪽 이름(sourcePath, label, isActive)과 B 쪽 이름(hostPath, alias, readOnly)이 같은 행을 읽는다.
 */
@Serializable
data class SandboxMount(
    val id: Long = 0L,
    val userId: Long,
    val sourcePath: String,
    val label: String? = null,
    val isActive: Boolean = true,
    val readOnly: Boolean = false,
    val createdAt: String = Instant.now().toString()
) {
    val hostPath: String get() = sourcePath
    val alias: String get() = label ?: sourcePath
}
