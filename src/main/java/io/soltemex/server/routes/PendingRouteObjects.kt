package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.util.pipeline.PipelineContext

/*
 * Transitional: the route objects RoutingSetup.kt calls whose own files are still listed in
 * excluded-sources.txt. Each registers nothing here; its entry is removed when its own file, with
 * the object, comes into the build.
 */

object CreationsApi { fun registerRoutes(route: Route) {} }
object GalleryRoutes { fun register(route: Route) {} }
// MCP: McpSearchHandler.kt waits for ServiceRegistry.governor (expandQuery) and
// SoltemexLlmKeyResolver.
class McpSearchHandler { suspend fun handleSearch(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {} }
