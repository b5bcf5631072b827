/*
 * Groups a UserPrincipal, a project id and a ProjectRole into one immutable value.
 */
package io.soltemex.server.routes

import io.soltemex.platform.model.ProjectRole
import io.soltemex.server.config.UserPrincipal

data class ProjectAccessContext(
    val principal: UserPrincipal,
    val projectId: Long,
    val projectRole: ProjectRole
)
