package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.soltemex.platform.model.ProjectMemory
import io.soltemex.platform.model.ProjectRole

fun Route.memoryRoutes() {
    route("/projects/{projectId}/memories") { ProjectMemoriesRoutes() }
}

private fun ProjectMemory.toDto() = ProjectMemoryDto(
    id = id,
    type = type.name,
    title = title,
    content = content,
    keywords = keywords,
    createdAt = createdAt,
    updatedAt = updatedAt,
    isActive = isActive
)

private fun ProjectRole.isOwner() = this == ProjectRole.OWNER
