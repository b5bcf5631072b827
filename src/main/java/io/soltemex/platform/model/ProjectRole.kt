package io.soltemex.platform.model

/**
 * Project role for RBAC
 */
enum class ProjectRole {
    OWNER,      // Full control (manage, execute)
    MEMBER,     // Execute only (no management)
    VIEWER;     // View only

    fun canExecute(): Boolean = this == OWNER || this == MEMBER
    fun canManage(): Boolean = this == OWNER
    /**
     * Every role may view, so a VIEWER is never refused read access.
     */
    fun canView(): Boolean = true
}
