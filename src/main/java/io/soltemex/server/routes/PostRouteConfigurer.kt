package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.content.streamProvider
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.soltemex.mcp.McpBundle
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.config.isDesktop
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import java.util.zip.ZipException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Registers the `POST` route that accepts an uploaded `.mcpb` bundle.
 *
 * The work itself is delegated to [McpBundle]: preparing the bundle, pruning stale
 * unpacked bundles and rendering the prepared bundle as JSON.
 */
object PostRouteConfigurer {

    /**
     * Handles a multipart upload: the first file part is prepared as a bundle, stale bundles
     * not referenced by any stored entry (or by the new bundle) are pruned, and the prepared
     * bundle's metadata is returned. Without a usable file the answer is `400` with
     * `INVALID_MCP_BUNDLE`.
     */
    fun Route.configureRoute() {
        post {
            // The enclosing `auth-jwt` scope is relied on to supply a UserPrincipal; without one
            // this throws.
            val user = call.principal<UserPrincipal>()!!
            // Desktop builds skip the per-user permission check.
            if (!isDesktop() && !McpRoutes.isAdmin(user)) {
                call.respondForbidden()
                return@post
            }
            val store = ServiceRegistry.mcpServerStore
            var prepared: McpBundle.Prepared? = null
            var failure: String? = null
            call.receive<MultiPartData>().forEachPart { part ->
                // Only the first file part is used; later parts are just disposed.
                if (part is PartData.FileItem && prepared == null && failure == null) {
                    // Once a file part has failed, later file parts are not tried either.
                    try {
                        // Reading and unpacking the upload blocks, so it runs on the IO
                        // dispatcher.
                        prepared = withContext(Dispatchers.IO) {
                            part.streamProvider().use { input ->
                                McpBundle.prepare(input, part.originalFileName)
                            }
                        }
                    } catch (e: McpBundle.BundleException) {
                        failure = e.message
                    } catch (e: ZipException) {
                        failure = "not a valid zip file: ${e.message}"
                    }
                }
                part.dispose()
            }
            // Pruning is best effort; any failure is ignored.
            runCatching {
                // Only `mcpb:`-prefixed catalog ids name bundles, e.g. `mcpb:abc` keeps `abc`; a
                // null store counts as no entries.
                val catalogIds = store?.listAll().orEmpty()
                    .mapNotNull { entry -> entry.catalogId?.takeIf { it.startsWith("mcpb:") }?.removePrefix("mcpb:") }
                    .toSet()
                // The new bundle id is kept so pruning cannot delete it before any entry refers to
                // it.
                McpBundle.cleanup(catalogIds + listOfNotNull(prepared?.bundleId))
            }
            // Copied to a local so the captured var can be smart-cast.
            val bundle = prepared
            if (bundle != null) {
                call.respond(ApiResponse.success(with(McpBundle) { bundle.toJson() }))
            } else {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ApiResponse.failure<Unit>(ApiError("INVALID_MCP_BUNDLE", failure ?: "no file")))
            }
        }
    }
}
