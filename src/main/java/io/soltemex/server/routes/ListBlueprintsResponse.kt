/*
 * Holds what the blueprint routes use. It has the serializable list and error bodies, the
 * ApiContext object they reach the registry through, and an extension that reads the caller's user
 * id from the UserPrincipal.
 */
package io.soltemex.server.routes

import io.ktor.server.auth.principal
import io.soltemex.server.dto.blueprint.BlueprintSummary
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.Serializable

/** GET /blueprints 응답. */
@Serializable
data class ListBlueprintsResponse(
    val blueprints: List<BlueprintSummary>,
    val total: Int,
    val limit: Int,
    val offset: Int
)

/** Error body of the blueprint routes. */
@Serializable
data class ErrorResponse(
    val error: String,
    val message: String
) {
    companion object {
        /**
         * E.g. notFound("Blueprint", "b1") gives error "NOT_FOUND" and message "Blueprint not
         * found: b1".
         */
        fun notFound(resource: String, id: String) = ErrorResponse("NOT_FOUND", "$resource not found: $id")
    }
}

/** The registry as the blueprint routes reach it ([current]`.context.blueprintStore`). */
object ApiContext {
    /**
     * Always returns this object itself, so current is never null despite its nullable type.
     */
    val current: ApiContext? get() = this
    val context: ServiceRegistry get() = ServiceRegistry
}

/** The signed-in caller's user id, or null for an anonymous call. */
internal fun io.ktor.server.application.ApplicationCall.getUserIdOrNull(): String? =
    principal<io.soltemex.server.config.UserPrincipal>()?.userId
