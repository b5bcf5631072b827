package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * System settings.
 *
 * [projectCreationMode] controls who can create projects; expected values are
 * [MODE_ALL], [MODE_ALLOWED] and [MODE_ADMIN_ONLY].
 */
@Serializable
data class SystemSettings(
    val projectCreationMode: String = MODE_ALL
) {
    /**
     * These literals are the serialized values, so changing one changes what stored settings must
     * contain.
     */
    companion object {
        const val MODE_ALL = "ALL"
        const val MODE_ALLOWED = "ALLOWED"
        const val MODE_ADMIN_ONLY = "ADMIN_ONLY"
    }
}
