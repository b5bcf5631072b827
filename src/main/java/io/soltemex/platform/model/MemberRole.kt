/*
 * Three roles with derived flags: all can view, OWNER and MEMBER can edit.
 */
package io.soltemex.platform.model

enum class MemberRole {
    OWNER, MEMBER, VIEWER;

    val canView: Boolean get() = true
    val canEdit: Boolean get() = this == OWNER || this == MEMBER
    val isOwner: Boolean get() = this == OWNER
}
