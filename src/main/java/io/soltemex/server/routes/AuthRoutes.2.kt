package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.authentication
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 인증이 필요한 MCP 서버 엔드포인트 (auth-jwt)
 *
 * - OAuthStartHandler: OAuth 인증 플로우 시작
 * - 연결 해제 (revokeToken + closeServer)
 */
object AuthRoutes {
    fun Route.configureAuthenticated() {
        // FirstSuccessful with the single auth-jwt provider rejects any request that provider does
        // not accept.
        authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {
            // 전체 MCP 도구 목록
            get { ListMcpToolsHandler.create(this, AppContext.from(this@get))() }

            // 원격 MCP 서버 추가
            post { McpServerTestHandler.createAndInvoke(this, AppContext.from(this@post))() }

            // 서버 상태 조회
            get("/{id}") { McpServerStatusHandler.createAndInvoke(this, AppContext.from(this@get))() }

            // 서버 수정
            put("/{id}") { McpServerUpdateRoute.handleRequest(this, AppContext.from(this@put))() }

            // 도구 정책 설정
            put("/{id}/tools/policy") { ToolPolicyUpdateHandler(this, AppContext.from(this@put))() }

            // 서버 삭제
            delete("/{id}") { McpDeleteLambda(this, AppContext.from(this@delete))() }

            // 서버 연결 테스트
            post("/{id}/test") { McpTestLambda(this, AppContext.from(this@post))() }

            // OAuth 인증 시작
            post("/{id}/oauth/start") { OAuthStartHandler.createInvoke(this, AppContext.from(this@post))() }

            // 연결 해제 (OAuth 토큰 폐기 + 세션 종료)
            delete("/{id}/oauth") {
                // Inside the authenticate block a request only gets here after auth-jwt accepted
                // it; a principal of any other type throws here.
                val userPrincipal = call.authentication.principal<UserPrincipal>()!!
                val userId = userPrincipal.userId

                // Without a store the server cannot be resolved, so the request stops before any
                // token or session is touched.
                val mcpStore = ServiceRegistry.mcpStore()
                if (mcpStore == null) {
                    respondStoreUnavailable(call)
                    return@delete
                }

                // A missing server and a server without an id both answer not found.
                val server = findServer(call, mcpStore)
                val serverId = server?.serverId
                if (serverId == null) {
                    respondServerNotFound(call)
                    return@delete
                }

                // OAuth 토큰 폐기
                ServiceRegistry.oauthManager()
                    ?.revokeToken(serverId, userId.toLong())

                // 활성 세션 종료
                ServiceRegistry.clientManager()
                    ?.closeServer(serverId)

                call.respond(ApiResponse.success(
                    buildJsonObject {
                        put("disconnected", true)
                    }
                ))
            }

            // 개별 서버 도구 목록
            get("/{id}/tools") { RefreshMcpServersHandler.create(this, AppContext.from(this@get))() }

            // 도구 수동 호출
            post("/{id}/call") { McpToolCallHandler.create(this, AppContext.from(this@post))() }
        }
    }
}
