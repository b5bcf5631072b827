package io.soltemex.server.routes

import io.ktor.server.routing.Route

/*
 * Route groups that RoutingSetup.kt registers but for which the tree holds no route code: each
 * registers nothing. The README lists them.
 */

/** Invariants / safety specifications / tether. */
object RouteGroupN2 { fun registerRoutes(route: Route) {} }

/** Intent pipeline. */
object RouteGroupV2 { fun registerRoutes(route: Route) {} }

/** Scenario driver CRUD. */
object RouteGroupY { fun registerRoutes(route: Route) {} }

/** Scenario runs. */
object RouteGroupX { fun registerRoutes(route: Route) {} }

/** Gemini chat and Gemini Live proxy. */
object RouteGroupL2 { fun registerRoutes(route: Route) {} }

/** WebSocket event stream (chat streams over SSE instead). */
object RouteGroupF { fun registerRoutes(route: Route) {} }

/** DAG task progress over WebSocket. */
object RouteGroupJ2 { fun registerRoutes(route: Route) {} }

/** Zone. */
object RouteGroupZ { fun registerRoutes(route: Route) {} }

/** Session vector store: its back end (governor/SessionVectorIndex) has no routes. */
object SessionVectorStore { fun registerRoutes(route: Route) {} }

/** Project deploy. */
object RouteGroupK2 { fun registerRoutes(route: Route) {} }

/** Creation engine. */
object RouteGroupR { fun registerRoutes(route: Route) {} }

/** Independent deliverables. */
object RouteGroupQ2 { fun registerRoutes(route: Route) {} }

/** Skill market. */
object RouteGroupG { fun registerRoutes(route: Route) {} }

/** Tools market. */
object RouteGroupAo { fun registerRoutes(route: Route) {} }

/** Share consent. */
object RouteGroupH { fun registerRoutes(route: Route) {} }

/** PEF. */
object RouteGroupM { fun registerRoutes(route: Route) {} }

/** Share consent (continued). */
object RouteGroupAl { fun registerRoutes(route: Route) {} }

/** DPOD registry. */
object RouteGroupAs { fun registerRoutes(route: Route) {} }
