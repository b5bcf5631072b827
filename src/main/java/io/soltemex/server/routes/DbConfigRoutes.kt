package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route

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
