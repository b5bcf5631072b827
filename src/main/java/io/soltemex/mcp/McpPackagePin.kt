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
 * MCP 서버 패키지 고정(pinning).
 *
 * `npx` / `uvx` 로 기동하는 MCP 서버 명령을 읽어, 패키지 지정자가 버전 없이 주어졌으면
 * 레지스트리에서 현재 최신 버전으로 해석해 고정한다.
 *
 * 규약:
 * - **명시 버전은 건드리지 않는다.** `@x.y` / `@<태그>`(next, beta) / PEP508 지정자
 *   (`pkg==x.y`, `>=`, `~=` 등) 는 그대로 둔다.
 * - **패키지 ID 는 바꾸지 않는다.** 버전만 덧붙인다.
 * - **해석 실패 시 원본 그대로.**
 * - 비-npx/uvx 명령(python, node, docker…)은 패스스루.
 */
object McpPackagePin {

    private val http: HttpClient =
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build()
    private val json = Json { ignoreUnknownKeys = true }

    /** @param pinned 고정된 지정자("next@16.2.9"). null = 미변경.
     *  @param registry 조회한 레지스트리명("npm"|"pypi"). null = 조회하지 않음. */
    data class Result(val args: List<String>, val pinned: String?, val registry: String?)

    fun pin(command: String, args: List<String>): Result {
        /**
         * Strips the directory and a Windows `.cmd`/`.exe` suffix after lowercasing, so
         * `C:\tools\NPX.CMD` and `/usr/bin/npx` both match "npx".
         */
        val base = command.substringAfterLast('/').substringAfterLast('\\').lowercase()
            .removeSuffix(".cmd").removeSuffix(".exe")
        return when (base) {
            "npx" -> pinNpx(args)
            "uvx" -> pinUvx(args)
            else -> Result(args, null, null)
        }
    }

    // ── npx ────────────────────────────────────────────────────────────────
    // 패키지 스펙 = `-p`/`--package` 의 값, `--` 다음 토큰 또는 첫 비-플래그 토큰.
    // 그 뒤 토큰은 건드리지 않는다.
    private fun pinNpx(args: List<String>): Result {
        val specIdx = npxSpecIndex(args) ?: return Result(args, null, null)
        val raw = args[specIdx]

        // `--package=<spec>` 형태
        val (spec, prefix) = if (raw.startsWith("--package=")) raw.removePrefix("--package=") to "--package=" else raw to ""

        if (!isPlainNpmName(spec)) return Result(args, null, null) // 로컬/깃/버전 지정됨 → 패스스루

        // The registry is still reported when lookup fails, so callers can tell a failed lookup
        // from a skipped one.
        val ver = npmLatest(spec) ?: return Result(args, null, "npm") // 해석 실패 → 원본 유지
        val rebuilt = args.toMutableList().also { it[specIdx] = "$prefix$spec@$ver" }
        return Result(rebuilt, "$spec@$ver", "npm")
    }

    private val NPX_VALUE_FLAGS = setOf("--registry", "--cache", "--userconfig", "-c", "--call")

    private fun npxSpecIndex(args: List<String>): Int? {
        var i = 0
        while (i < args.size) {
            val a = args[i]
            when {
                // A trailing `-p` with no value yields null, and the args pass through unchanged.
                a == "-p" || a == "--package" -> return if (i + 1 < args.size) i + 1 else null
                a.startsWith("--package=") -> return i
                a == "--" -> return if (i + 1 < args.size) i + 1 else null
                // Skipping the value means `["--registry", "url", "pkg"]` resolves to index 2, not
                // to the URL.
                a in NPX_VALUE_FLAGS -> i++ // 값 플래그는 값 토큰도 건너뜀
                !a.startsWith("-") -> return i
            }
            i++
        }
        return null
    }

    // 버전 없는 npm 패키지명인지: 스코프 패키지는 정확히 slash 1개, 언스코프는 slash 없음
    private fun isPlainNpmName(s: String): Boolean {
        // A ':' or '\' marks URLs, git specs or Windows paths, and a leading '.' marks relative
        // paths, so none of them are looked up.
        if (s.isBlank() || s.startsWith(".") || s.contains(':') || s.contains('\\')) return false
        val body = if (s.startsWith("@")) s.substring(1) else s
        // Any '@' after the scope marker means a version or tag is already given, e.g.
        // `@scope/pkg@1`.
        if (body.contains('@')) return false
        val slashes = body.count { it == '/' }
        return if (s.startsWith("@")) slashes == 1 else slashes == 0
    }

    private fun npmLatest(name: String): String? =
        getJson("https://registry.npmjs.org/$name/latest")?.get("version")?.jsonPrimitive?.contentOrNull

    // ── uvx ────────────────────────────────────────────────────────────────
    // `--from <spec> <tool>` 또는 `<spec> <tool...>`. spec 뒤는 전부 도구 인자.
    private val UVX_VALUE_FLAGS = setOf(
        "--with", "--with-editable", "--with-requirements", "--python", "-p",
        "--index", "--index-url", "--extra-index-url", "--default-index",
        "--constraints", "--overrides", "-c"
    )

    private fun pinUvx(args: List<String>): Result {
        var specIdx: Int? = null
        var fromMode = false
        var i = 0
        while (i < args.size) {
            val a = args[i]
            when {
                // The value is the next token, so fromMode stays false; a trailing `--from` also
                // stops the scan with no spec.
                a == "--from" -> { specIdx = if (i + 1 < args.size) i + 1 else null; break }
                a.startsWith("--from=") -> { specIdx = i; fromMode = true; break }
                a in UVX_VALUE_FLAGS -> i++
                !a.startsWith("-") -> { specIdx = i; break } // 첫 비-플래그 토큰 = spec
            }
            i++
        }
        val idx = specIdx ?: return Result(args, null, null)
        val raw = if (fromMode) args[idx].removePrefix("--from=") else args[idx]
        // '@' and '/' catch direct references and paths, while `pkg[cli]` still passes.
        if (raw.isBlank() || raw.any { it in "=<>~!@:/\\" } || raw.startsWith(".")) {
            return Result(args, null, null) // 이미 핀됨 / 깃 / 로컬 → 패스스루
        }
        // Only the bare name is looked up, but the rebuilt token keeps the extras: `pkg[cli]`
        // becomes `pkg[cli]==1.2`.
        val name = raw.substringBefore('[') // extras 보존: pkg[extra]
        val ver = pypiLatest(name) ?: return Result(args, null, "pypi")
        val rebuilt = args.toMutableList().also { it[idx] = if (fromMode) "--from=$raw==$ver" else "$raw==$ver" }
        return Result(rebuilt, "$name==$ver", "pypi")
    }

    private fun pypiLatest(name: String): String? =
        getJson("https://pypi.org/pypi/$name/json")?.get("info")?.jsonObject
            ?.get("version")?.jsonPrimitive?.contentOrNull

    private fun getJson(url: String): JsonObject? = try {
        val req = HttpRequest.newBuilder(URI(url))
            .timeout(Duration.ofSeconds(15)).header("Accept", "application/json").GET().build()
        val res = http.send(req, HttpResponse.BodyHandlers.ofString())
        // Non-200 gives null; a non-object body throws from jsonObject and is caught below.
        if (res.statusCode() == 200) json.parseToJsonElement(res.body()).jsonObject else null
    } catch (_: Exception) {
        null // 네트워크/파싱 실패 → null(원본 유지)
    }
}
