package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.util.pipeline.PipelineInterceptor
import io.soltemex.platform.model.DbConfig
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import java.sql.DriverManager
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ============================================================
 * DB Config Routes - DB 설정 REST API
 * ============================================================
 *
 * API 엔드포인트:
 * - GET    /system/db         - DB 설정 조회
 * - PUT    /system/db         - DB 설정 저장/수정
 * - DELETE /system/db         - DB 설정 삭제
 * - POST   /system/db/test    - DB 연결 테스트
 */
fun Route.dbConfigRoutes() {
    // Every handler below is mounted under this prefix; only the test endpoint adds its own
    // subpath.
    route("/system/db") {

        get(dbConfigGetHandler)
        put(dbConfigPutHandler)
        delete(dbConfigDeleteHandler)
        // Resolves to POST /system/db/test, apart from the base-path verbs.
        post("/test", dbConfigTestHandler)
    }
}

private fun DbConfig.toResponse() = DbConfigResponse(type, url, user, !password.isNullOrEmpty(), updatedAt)

/** The stored platform DB settings, password masked as [DbConfigResponse.hasPassword]; 404 when none. */
private val dbConfigGetHandler: PipelineInterceptor<Unit, ApplicationCall> = {
    val saved = ServiceRegistry.metaStore.getDbConfig()
    if (saved == null) call.respond(HttpStatusCode.NotFound, ApiResponse.failure<Unit>(ApiError("NOT_CONFIGURED", "No database is configured")))
    else call.respond(saved.toResponse())
}

/** Stores the settings; a request without a password keeps the stored one. They apply at the next start. */
private val dbConfigPutHandler: PipelineInterceptor<Unit, ApplicationCall> = {
    val req = call.receive<DbConfigRequest>()
    val previous = ServiceRegistry.metaStore.getDbConfig()
    val config = DbConfig(req.type, req.url, req.user, req.password ?: previous?.password)
    ServiceRegistry.metaStore.upsertDbConfig(config)
    call.respond(config.toResponse())
}

private val dbConfigDeleteHandler: PipelineInterceptor<Unit, ApplicationCall> = {
    ServiceRegistry.metaStore.deleteDbConfig()
    call.respond(HttpStatusCode.OK, mapOf("deleted" to true))
}

/** Opens a JDBC connection with the given settings and reports whether it is valid within 5 seconds. */
private val dbConfigTestHandler: PipelineInterceptor<Unit, ApplicationCall> = {
    val req = call.receive<DbTestRequest>()
    val url = req.url?.takeIf { it.isNotBlank() }
    val result = if (url == null) DbTestResponse(false, "A JDBC URL is required") else withContext(Dispatchers.IO) {
        try {
            val props = Properties()
            req.user?.let { props["user"] = it }
            req.password?.let { props["password"] = it }
            DriverManager.getConnection(url, props).use { conn ->
                if (conn.isValid(5)) DbTestResponse(true, "${conn.metaData.databaseProductName} ${conn.metaData.databaseProductVersion}")
                else DbTestResponse(false, "The connection opened but did not answer")
            }
        } catch (e: Exception) {
            DbTestResponse(false, e.message ?: e::class.simpleName ?: "connection failed")
        }
    }
    call.respond(result)
}
