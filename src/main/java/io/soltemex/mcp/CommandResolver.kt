package io.soltemex.mcp

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * MCP 서버 등록/빌드 시 launcher 명령(args)의 floating 패키지 버스팅.
 *
 * npx -y @upstash/context7-mcp → npx -y @upstash/context7-mcp@2.1.8
 * uvx mcp-server-x             → uvx mcp-server-x==1.5.0
 *
 * 네트워크/해석 실패 시에는 입력을 그대로 반환 — 기존 동작에 영향 없음.
 */
object CommandResolver {

    data class Result(
        /** 패키지가 버전 핀된 새 args. 해석 불가 시 원본 그대로. */
        val args: List<String>,
        /** 실제 핀된 패키지 스펙 (예: "@x/y@1.2.3" / "mcp-x==1.5.0"). 로그용. null=핀하지 않음. */
        val pinned: String?,
        /** "npm" | "pypi" | null */
        val registry: String?,
    )

    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    private val json = Json { ignoreUnknownKeys = true }

    /** 명령 파일명이 이 패키지 런처면 floating 패키지를 핀한다. */
    fun resolve(command: String, args: List<String>): Result {
        // Lowercasing comes before the suffix removal, so "C:\tools\NPX.CMD" and "/usr/bin/npx"
        // both normalize to "npx".
        val cmdName = command.substringAfterLast('/')
            .substringAfterLast('\\')
            .lowercase()
            .removeSuffix(".cmd")
            .removeSuffix(".exe")

        return when (cmdName) {
            "npx"  -> resolveNpx(args)
            "uvx"  -> resolveUvx(args)
            else   -> Result(args, null, null)
        }
    }

    // ── npx ──────────────────────────────────────────────────────────────────

    /** npx 전용 값-소비 옵션 (이 다음 토큰은 옵션 값 — 패키지 후보 아님). */
    private val npxValueOptions = setOf("--registry", "--cache", "--userconfig", "-c", "--call")

    private fun resolveNpx(args: List<String>): Result {
        val pkgIdx = findPackageArgIndex(args) ?: return Result(args, null, null)
        val rawArg = args[pkgIdx]

        // "--package=<spec>" 는 '=' 뒤가 통째로 값 (단축 "-p" 는 다음 토큰 값).
        val (spec, prefix) = if (rawArg.startsWith("--package=")) {
            rawArg.removePrefix("--package=") to "--package="
        } else {
            rawArg to ""
        }

        // 로컬 경로(./, /, C:\)·file:·git URL은 floating 패키지가 아니므로 핀 대상 아님.
        if (!isValidNpmPackage(spec)) return Result(args, null, null)

        // When the lookup fails, registry is still "npm" but pinned is null. This tells a failed
        // lookup apart from a command that was never a package launcher.
        val version = fetchNpmLatestVersion(spec) ?: return Result(args, null, "npm")

        val newArgs = args.toMutableList()
        newArgs[pkgIdx] = "$prefix$spec@$version"
        val pinnedSpec = "$spec@$version"

        return Result(newArgs, pinnedSpec, "npm")
    }

    /**
     * npx args 에서 패키지 인자 위치를 찾는다.
     * 값을 먹는 옵션(--registry, -c, --cache …)을 건너뛰며 스캔한다.
     * - "--package <spec>" / "-p <spec>" → spec 의 인덱스 (다음 인덱스)
     * - "--package=<spec>"               → 그 인덱스
     * - "--"                             → 다음 인덱스
     * - "-" 로 시작하는 기타 옵션        → 건너뜀 (값 옵션은 한 토큰 더 소비)
     * - 그 외 최초 일반 토큰             → 그 인덱스
     */
    private fun findPackageArgIndex(args: List<String>): Int? {
        var i = 0
        while (i < args.size) {
            val arg = args[i]
            when {
                arg == "-p" || arg == "--package" -> {
                    val next = i + 1
                    // A trailing "-p", "--package" or "--" with nothing after it means no package,
                    // and the args stay unchanged.
                    return if (next < args.size) next else null
                }
                arg.startsWith("--package=") -> return i
                arg == "--" -> {
                    val next = i + 1
                    return if (next < args.size) next else null
                }
                arg in npxValueOptions -> i++          // 다음 토큰이 옵션 값 → 함께 소비
                arg.startsWith("-") -> { /* 값 없는 플래그 — skip */ }
                else -> return i
            }
            i++
        }
        return null
    }

    /**
     * bare npm 패키지명인지 — 로컬 경로·URL·프로토콜 spec은 제외.
     * 허용: "pkg", "@scope/pkg"
     */
    private fun isValidNpmPackage(spec: String): Boolean {
        if (spec.isBlank()) return false
        if (spec.startsWith(".")) return false          // ./x  ../x
        if (spec.contains(':')) return false            // https://  git+ssh://  file:
        if (spec.contains('\\')) return false           // Windows 절대경로 (C:\…)

        // 선두 '@' (scope) 는 패키지명 일부 — 버전 '@' 와 구분하기 위해 제거 후 검사
        val body = if (spec.startsWith("@")) spec.substring(1) else spec
        if (body.contains('@')) return false            // pkg@1.0.0 / pkg@git+…  (이미 핀됨 or spec)
        // 슬래시는 scope 인 경우에만 하나 허용
        return if (spec.startsWith("@")) body.count { it == '/' } == 1   // @scope/pkg
        else body.count { it == '/' } == 0                                // 일반 pkg
    }

    private fun fetchNpmLatestVersion(packageName: String): String? {
        // A scoped name such as "@scope/pkg" goes into the path as-is.
        val url = "https://registry.npmjs.org/$packageName/latest"
        return fetchJson(url)
            ?.get("version")
            ?.jsonPrimitive
            ?.contentOrNull
    }

    // ── uvx ──────────────────────────────────────────────────────────────────

    /** uvx 전용 값-소비 옵션 (이 다음 토큰은 옵션 값). */
    private val uvxValueOptions = setOf(
        "--with", "--with-editable", "--with-requirements",
        "--python", "-p",
        "--index", "--index-url", "--extra-index-url", "--default-index",
        "--constraints", "--overrides", "-c",
    )

    private fun resolveUvx(args: List<String>): Result {
        // "--from <pkg>" 형식 탐색 후, 없으면 첫 비플래그 인자 사용
        var pkgIdx: Int? = null
        // "--from=<pkg>" 처럼 같은 토큰에 접두사가 붙은 경우에만 true
        var isFrom = false

        var i = 0
        while (i < args.size) {
            val arg = args[i]
            when {
                arg == "--from" -> {
                    val next = i + 1
                    // A trailing "--from" likewise yields null and leaves the args untouched.
                    pkgIdx = if (next < args.size) next else null
                    break
                }
                arg.startsWith("--from=") -> {
                    isFrom = true
                    pkgIdx = i
                    break
                }
                arg in uvxValueOptions -> i++          // 다음 토큰이 옵션 값 → 함께 소비
                arg.startsWith("-") -> { /* 값 없는 플래그 — skip */ }
                else -> {
                    pkgIdx = i
                    break
                }
            }
            i++
        }

        val idx = pkgIdx ?: return Result(args, null, null)
        val rawArg = args[idx]

        val pkgName = if (isFrom) rawArg.removePrefix("--from=") else rawArg
        if (pkgName.isBlank()) return Result(args, null, null)

        // 이미 버전 스펙 포함 — 연산자(==,>=,<=,~=,!=), 추가, 비교, 엔트리포인트,
        // URL(@), 로컬 경로(:/\\), 상대경로(.) 가 있으면 floating 패키지 아님 → 핀 안 함.
        if (pkgName.any { it in "=<>~!@:/\\" } || pkgName.startsWith(".")) {
            return Result(args, null, null)
        }

        // extras 표기 제거: package[extra1,extra2] → package만 추출해서 조회
        // args에는 extras를 보존: e.g. pkg[extra]==1.0
        val baseName = pkgName.substringBefore('[')
        val version = fetchPypiLatestVersion(baseName) ?: return Result(args, null, "pypi")

        // spec = pkgName(extras 포함) + "==" + version → e.g. pkg[extra]==1.0
        val spec = "$pkgName==$version"
        val newArgs = args.toMutableList()
        newArgs[idx] = if (isFrom) "--from=$spec" else spec
        // pinned: baseName + "==" + version → e.g. "pkg==1.0" (extras는 args에만 보존)
        val pinned = "$baseName==$version"

        return Result(newArgs, pinned, "pypi")
    }

    private fun fetchPypiLatestVersion(packageName: String): String? {
        val url = "https://pypi.org/pypi/$packageName/json"
        val root = fetchJson(url) ?: return null
        val info = root["info"]?.jsonObject ?: return null
        return info["version"]?.jsonPrimitive?.contentOrNull
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────

    private fun fetchJson(url: String): JsonObject? {
        return try {
            val request = HttpRequest.newBuilder(URI(url))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json")
                .GET()
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            // Any non-200 status, a non-object body, a bad URI or any thrown exception all become
            // null. Because of this, resolution falls back to the original args instead of
            // throwing.
            if (response.statusCode() != 200) return null
            json.parseToJsonElement(response.body()) as? JsonObject
        } catch (_: Exception) {
            null
        }
    }
}
