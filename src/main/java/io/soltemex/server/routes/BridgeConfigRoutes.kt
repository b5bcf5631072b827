/*
 * Serves the /system/bridge routes that read, save and test the bridge settings held in
 * ServiceRegistry.metaStore. GET returns the stored config, or defaults when none exists. PUT
 * upserts the body, then reads the stored row back and returns it. POST /ping runs pingBridge
 * against a URL from the body, with the shared three-second client, and reports only a boolean.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.soltemex.platform.model.BridgeConfig
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.Serializable
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** 브릿지 ping 용 HTTP 클라이언트 (싱글톤, 연결 타임아웃 3초) */
private val httpClient: HttpClient = HttpClient.newBuilder()
  .connectTimeout(Duration.ofSeconds(3))
  .build()

/**
 * Copies the stored config field by field into the response DTO; GET builds the same object
 * inline.
 */
private fun BridgeConfig.toResponse(): BridgeConfigResponse =
  BridgeConfigResponse(
    url = url,
    useV2 = useV2,
    active = active,
    lastSeen = lastSeen,
    updatedAt = updatedAt
  )

/**
 * 브릿지 헬스 체크: GET url/v1/health 가 2xx면 true.
 * 연결 실패 등 어떤 예외든 false.
 */
private fun pingBridge(url: String): Boolean {
  return try {
    val healthUrl = url.trimEnd('/') + "/v1/health"
    val req = HttpRequest.newBuilder()
      .uri(URI.create(healthUrl))
      .timeout(Duration.ofSeconds(3))
      .GET()
      .build()
    val res = httpClient.send(req, HttpResponse.BodyHandlers.discarding())
    // Only the status code counts; 204 gives true, while a 301 gives false because this client
    // follows no redirects.
    res.statusCode() in 200..299
  } catch (e: Exception) {
    // A malformed URL from URI.create, a refused connection and a timeout all end here as false.
    false
  }
}

/**
 * GET /system/bridge - 현재 브릿지 설정 조회
 * PUT /system/bridge - 브릿지 설정 저장 (즉시 적용)
 * POST /system/bridge/ping - 브릿지 ping 테스트 (서버 측 HTTP)
 */
fun Route.bridgeConfigRoutes() {

  route("/system/bridge") {

    /**
     * GET /system/bridge - 현재 브릿지 설정 조회
     *
     * DB에 저장된 설정이 없으면 active=false, url="" 기본값 반환.
     */
    get {
      val saved = ServiceRegistry.metaStore.getBridgeConfig()
      if (saved != null) {
        call.respond(BridgeConfigResponse(
          url = saved.url,
          useV2 = saved.useV2,
          active = saved.active,
          lastSeen = saved.lastSeen,
          updatedAt = saved.updatedAt
        ))
      } else {
        // These defaults match the update request's default useV2=true, but with active=false and
        // zero timestamps.
        call.respond(BridgeConfigResponse(
          url = "",
          useV2 = true,
          active = false,
          lastSeen = 0,
          updatedAt = 0
        ))
      }
    }

    /**
     * PUT /system/bridge - 브릿지 설정 저장 (즉시 적용)
     */
    put {
      // A body without url fails to deserialize; an omitted useV2 or active defaults to true.
      val req = call.receive<BridgeConfigUpdateRequest>()

      // DB 저장
      ServiceRegistry.metaStore.upsertBridgeConfig(
        BridgeConfig(url = req.url, useV2 = req.useV2, active = req.active)
      )

      // 즉시 적용: the bridge providers read the stored config at each use.

      val saved = ServiceRegistry.metaStore.getBridgeConfig()!!
      // The row is read back rather than echoing the request, so store-set fields such as
      // updatedAt are returned.
      call.respond(HttpStatusCode.OK, saved.toResponse())
    }

    /**
     * POST /system/bridge/ping - 브릿지 연결 테스트 (서버 측 HTTP)
     *
     * GET url/v1/health 로 브릿지 연결을 확인한다.
     * 에러가 발생해도 서버 error 없이 결과만 반환.
     */
    post("/ping") {
      val req = call.receive<BridgePingRequest>()

      // This tests the URL in the body, not the saved config, so an address can be checked before
      // it is stored.
      val bridgeOk = pingBridge(req.url)

      // Always 200; an unreachable bridge shows as bridge=false.
      call.respond(HttpStatusCode.OK, BridgePingResponse(bridge = bridgeOk))
    }
  }
}

/** PUT /system/bridge body: the bridge address, protocol and whether it is to be used. */
@Serializable
data class BridgeConfigUpdateRequest(val url: String, val useV2: Boolean = true, val active: Boolean = true)

/** POST /system/bridge/ping body. */
@Serializable
data class BridgePingRequest(val url: String)

/** Whether the bridge's `/v1/health` answered 2xx. */
@Serializable
data class BridgePingResponse(val bridge: Boolean)
