/*
 * Runs text recognition on a local image by driving a long-lived Python worker process that
 * exchanges one JSON line per request and one per reply. ocrText turns the user's path into a real
 * file path and checks for a bundled Python and the two model files. If the models are missing, it
 * starts a background download and returns an error text. request serializes every exchange under
 * one lock and starts the worker when needed, and an idle watcher thread stops the worker after
 * ten minutes without use. Models arrive as a zip, are checked against a fixed SHA-256, unpacked
 * into a staging folder and moved into place, so modelsReady never sees a partial set.
 */
package io.soltemex.server.routes

import java.io.File
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.slf4j.LoggerFactory

object HostOcr {
    private val log = LoggerFactory.getLogger("HostOcr")
    /**
     * ignoreUnknownKeys lets worker replies carry fields this code never reads; it is used only
     * for parsing, since requests are encoded with the default Json.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * A missing os.name becomes "", so isWin is false.
     */
    private val isWin = (System.getProperty("os.name") ?: "").lowercase().contains("win")

    /**
     * 모델 세트 버전 — 모델 폴더 이름(models-1)과 릴리스 자산 이름에 쓰인다.
     */
    const val MODELS_VERSION = "1"
    private const val MODELS_URL = "https://models.example/releases/resources/ocr-models-1.zip"
    private const val MODELS_SHA256 = "946f7e060e8073651b1496e25354d69e6fbdeb02f7b272a33e9794a01ffdeeec"

    /**
     * Both the extracted script and the default model folder live under this directory.
     */
    private val baseDir = File(System.getProperty("user.home"), ".soltemex/ocr")
    private val scriptFile = File(baseDir, "soltemex_ocr.py")

    // 모델 디렉토리 이름에 버전이 붙는다.
    // SOLTEMEX_OCR_MODELS가 있으면 그 경로를 그대로 쓴다.
    private val modelsDir: File
        get() = System.getenv("SOLTEMEX_OCR_MODELS")
            ?.let { File(it) }
            ?: File(baseDir, "models-$MODELS_VERSION")

    /** 번들 파이썬 경로 — SOLTEMEX_OCR_PYTHON이 있으면 그것을 쓴다. 찾지 못하면 null. */
    fun python(): String? {
        // A blank override is ignored, and detection by OS continues.
        System.getenv("SOLTEMEX_OCR_PYTHON")?.let { if (it.isNotBlank()) return it }
        val osName = System.getProperty("os.name").lowercase()
        // macOS는 앱 런타임 폴더의 번들 파이썬을 쓴다 — SOLTEMEX_REAL_HOME이
        // 있으면 그 홈을, 없으면 user.home을 기준으로 찾는다.
        if (osName.contains("mac")) {
            val home = System.getenv("SOLTEMEX_REAL_HOME")?.takeIf { it.isNotBlank() }
                ?: System.getProperty("user.home")
            val venv = File(home, "Library/Application Support/soltemex/runtime/python/bin/python3")
            // On macOS a missing interpreter returns null here instead of falling through to the
            // Windows lookup.
            return if (venv.isFile) venv.absolutePath else null
        }
        // Windows는 jar 옆의 python-embed 런타임을 쓴다.
        if (!isWin) return null
        // This is the folder that holds the running jar or class directory. Any failure to resolve
        // it gives null, which makes python() return null.
        val jarDir = runCatching {
            File(HostOcr::class.java.protectionDomain.codeSource.location.toURI()).parentFile
        }.getOrNull()
        return listOfNotNull(
            jarDir?.resolve("python-embed/python.exe"),
        ).firstOrNull { it.isFile }?.absolutePath
    }

    /**
     * With SOLTEMEX_OCR_MODELS set, this check runs against that folder.
     */
    fun modelsReady(): Boolean =
        File(modelsDir, "det.onnx").isFile && File(modelsDir, "rec.onnx").isFile

    // 모델을 미리 받는다(백그라운드). 이미 받는 중이면 다시 시작하지 않는다.
    private val lock = Any()
    @Volatile private var preparing: Thread? = null
    fun prepareInBackground() {
        // Without a Python interpreter the models could not be used, so no download is started.
        if (modelsReady() || python() == null) return
        synchronized(lock) {
            // A finished or failed download thread is no longer alive, so a later call can start a
            // fresh attempt.
            if (preparing?.isAlive == true) return
            preparing = Thread({
                // Failures are only logged, so callers notice them only because modelsReady stays
                // false.
                try { downloadModels() } catch (e: Throwable) {
                    log.warn("[OCR] model download failed: {}", e.toString())
                }
            }, "soltemex-ocr-models").apply { isDaemon = true; start() }
        }
    }

    private fun downloadModels() {
        // Readiness is checked again because another run may have finished between scheduling and
        // now.
        if (modelsReady()) return
        baseDir.mkdirs()
        val tmp = File(baseDir, "models-$MODELS_VERSION.zip.part")
        log.info("[OCR] downloading models {} → {}", MODELS_URL, tmp)
        val client = java.net.http.HttpClient.newBuilder()
            .followRedirects(java.net.http.HttpClient.Redirect.NORMAL).build()
        val res = client.send(
            java.net.http.HttpRequest.newBuilder(java.net.URI(MODELS_URL)).GET().build(),
            java.net.http.HttpResponse.BodyHandlers.ofFile(tmp.toPath())
        )
        // Any final status other than 200, after redirects, counts as failure, and the partial
        // file is removed.
        if (res.statusCode() != 200) { tmp.delete(); throw IllegalStateException("HTTP ${res.statusCode()}") }
        // 무결성 검증 — 받은 바이트가 MODELS_SHA256과 맞는지.
        val sha = java.security.MessageDigest.getInstance("SHA-256").let { d ->
            tmp.inputStream().use { s -> val b = ByteArray(65536); var n: Int
                // The file is hashed in 64 KiB chunks, and read returning -1 ends the loop.
                while (s.read(b).also { n = it } >= 0) d.update(b, 0, n) }
            // Each byte becomes two lowercase hex digits, matching the form of MODELS_SHA256.
            d.digest().joinToString("") { "%02x".format(it) }
        }
        if (sha != MODELS_SHA256) { tmp.delete(); throw IllegalStateException("sha256 mismatch ($sha)") }
        // 임시 폴더에 푼 뒤 한 번에 옮긴다 — 도중에 죽어도 불완전한 모델
        // 폴더가 남아 "준비됐다"고 오판되는 일이 없도록.
        val staging = File(baseDir, "models-$MODELS_VERSION.staging")
        // Leftovers from an interrupted earlier extraction are cleared first.
        staging.deleteRecursively()
        staging.mkdirs()
        java.util.zip.ZipInputStream(tmp.inputStream()).use { z ->
            var entry = z.nextEntry
            while (entry != null) {
                val out = File(staging, entry.name).canonicalFile
                // An entry whose canonical path leaves staging, such as "../x", aborts the whole
                // extraction. The leftover staging folder is cleared on the next run.
                if (!out.path.startsWith(staging.canonicalPath)) throw IllegalStateException("bad zip entry ${entry.name}")
                if (entry.isDirectory) out.mkdirs() else {
                    out.parentFile.mkdirs()
                    // copyTo reads only the bytes of the current entry.
                    out.outputStream().use { z.copyTo(it) }
                }
                entry = z.nextEntry
            }
        }
        val target = File(baseDir, "models-$MODELS_VERSION")
        // Any existing target is removed first, so the atomic move has nothing in its way.
        target.deleteRecursively()
        // 같은 부모 폴더 안에서 원자적으로 옮긴다.
        java.nio.file.Files.move(
            staging.toPath(), target.toPath(),
            java.nio.file.StandardCopyOption.ATOMIC_MOVE
        )
        // The zip is deleted only after the move succeeds.
        tmp.delete()
        log.info("[OCR] models ready at {}", target)
    }

    private fun ensureScript() {
        val res = HostOcr::class.java.getResourceAsStream("/ocr/soltemex_ocr.py")
            ?: throw IllegalStateException("soltemex_ocr.py missing from server resources")
        val text = res.use { it.readBytes().decodeToString() }
        // The script is rewritten only when it is missing or differs from the bundled copy, so
        // local edits are overwritten.
        if (!scriptFile.isFile || scriptFile.readText() != text) {
            baseDir.mkdirs()
            scriptFile.writeText(text)
        }
    }

    /**
     * proc, writer and reader are set together in startWorker and cleared together in stopWorker.
     */
    private var proc: Process? = null
    private var writer: java.io.BufferedWriter? = null
    private var reader: java.io.BufferedReader? = null
    /**
     * lastUsed holds the epoch milliseconds of the latest request and starts at 0.
     */
    @Volatile private var lastUsed = 0L
    private const val IDLE_STOP_MS = 600_000L  // 10분 안 쓰면 워커 종료

    private fun startWorker(py: String) {
        ensureScript()
        // The worker gets the model folder through --models, and its stderr goes to worker.log,
        // which each start replaces.
        val pb = ProcessBuilder(py, scriptFile.absolutePath, "--models", modelsDir.absolutePath)
            .redirectError(File(baseDir, "worker.log"))
        // Both variables force UTF-8 on the worker's pipes, so non-ASCII text survives the round
        // trip.
        pb.environment()["PYTHONIOENCODING"] = "utf-8"
        pb.environment()["PYTHONUTF8"] = "1"
        val p = pb.start()
        // 첫 줄로 준비 신호를 읽은 리더를 그대로 응답 읽기에도 쓴다.
        val r = p.inputStream.bufferedReader(Charsets.UTF_8)
        // This blocks until the worker prints its first line; null means its stdout closed before
        // that.
        val ready = r.readLine()
        if (ready == null) {
            p.destroy()
            throw IllegalStateException("OCR worker exited at start (see ${File(baseDir, "worker.log")})")
        }
        // The handshake is only a substring test for "ready" in quotes; any other first line is
        // reported in the exception.
        if (!ready.contains("\"ready\"")) {
            p.destroy()
            throw IllegalStateException("OCR worker did not start: $ready")
        }
        // The fields are assigned only after a good handshake, so a failed start leaves the
        // previous values in place.
        proc = p
        reader = r
        writer = p.outputStream.bufferedWriter(Charsets.UTF_8)
        log.info("[OCR] worker started pid={} python={}", p.pid(), py)
        // 유휴 감시 — IDLE_STOP_MS 동안 요청이 없으면 워커를 내린다
        Thread({
            while (true) {
                // The check runs once a minute. With the last request at t=0, the test at 600 s
                // fails because 600000 is not > 600000, and the stop happens at 660 s.
                Thread.sleep(60_000)
                synchronized(lock) {
                    // The identity check ends a watcher whose worker was already replaced, without
                    // touching the new one.
                    if (proc !== p) return@Thread  // 이미 교체됨
                    if (System.currentTimeMillis() - lastUsed > IDLE_STOP_MS) {
                        stopWorker(); return@Thread
                    }
                }
            }
        }, "soltemex-ocr-idle").apply { isDaemon = true; start() }
    }

    private fun stopWorker() {
        // The worker's stdin is closed before destroy, so the worker sees end of input first.
        proc?.let { runCatching { writer?.close() }; it.destroy(); log.info("[OCR] worker stopped (idle)") }
        proc = null; writer = null; reader = null
    }

    /**
     * The lock spans the whole write and read, so only one request is ever in flight and a reply
     * is matched to its request by order.
     */
    private fun request(py: String, path: String): JsonObject = synchronized(lock) {
        lastUsed = System.currentTimeMillis()
        // There are two attempts: a failed first exchange leads to a liveness check, and possibly
        // a restart, on the second.
        repeat(2) { attempt ->
            val p = proc
            // Only an absent or dead worker is restarted.
            if (p == null || !p.isAlive) { stopWorker(); startWorker(py) }
            val reqId = UUID.randomUUID().toString()
            // Exceptions from writing or reading become null, the same as end of stream.
            val line = runCatching {
                writer!!.write(Json.encodeToString(JsonObject.serializer(), JsonObject(mapOf(
                    "id" to JsonPrimitive(reqId), "path" to JsonPrimitive(path)))))
                writer!!.newLine(); writer!!.flush()
                reader!!.readLine()
            }.getOrNull()
            if (line != null) return json.parseToJsonElement(line).jsonObject
            // 응답이 없으면 한 번 더 시도한다 — 워커가 죽었으면 다음 시도에서 다시 띄운다.
            if (attempt == 1) throw IllegalStateException("OCR worker stopped while reading (see ${File(baseDir, "worker.log")})")
        }
        // Both iterations either return or throw, so this line is not reached.
        throw IllegalStateException("unreachable")
    }

    /**
     * OCR 도구의 진입점. 인식 결과를 줄별 텍스트로 돌려준다.
     */
    fun ocrText(raw: String): String {
        val home = System.getProperty("user.home")
        // Whitespace is trimmed first and then quote characters at either end, so "'~/a.png'"
        // becomes ~/a.png.
        var p = raw.trim().trim('"', '\'')
        // `~`와 `/c/...` 형식의 경로를 실제 경로로 바꾼다(뒤는 윈도우에서만).
        if (p.startsWith("~")) p = home + p.substring(1)
        // On Windows, /c/Users/x.png becomes C:\Users\x.png.
        if (isWin) {
            Regex("^/([A-Za-z])/(.*)\$").find(p)?.let { m ->
                p = "${m.groupValues[1].uppercase()}:\\" + m.groupValues[2].replace('/', '\\')
            }
        }
        val f = File(p)
        if (!f.isFile) return "ERROR: file not found: $raw — find it first with \"\$SOLTEMEX_FIND\" \"<name>\"."
        val py = python() ?: return "ERROR: soltemex OCR is not available on this PC yet (needs the soltemex desktop's bundled Python). Tell the user; do not install OCR software."
        // On first use this starts the download and returns at once instead of waiting for it.
        if (!modelsReady()) {
            prepareInBackground()
            return "ERROR: soltemex OCR models are still downloading (first use). Tell the user to try again in a minute; meanwhile you can READ the image to look at it. Do not install OCR software."
        }
        val r = request(py, f.absolutePath)
        // A missing or non-boolean ok counts as failure.
        if (r["ok"]?.jsonPrimitive?.booleanOrNull != true)
            return "ERROR: OCR failed for ${f.path}: ${r["error"]?.jsonPrimitive?.contentOrNull}. If it is a PDF or another format, convert the page to PNG first."
        val rows = (r["rows"]?.jsonArray ?: emptyList()).map { it.jsonObject }
        // A missing width, height or ms prints as "null" in the header.
        val w = r["width"]?.jsonPrimitive?.intOrNull; val h = r["height"]?.jsonPrimitive?.intOrNull
        val ms = r["ms"]?.jsonPrimitive?.intOrNull
        val dropped = r["dropped"]?.jsonPrimitive?.intOrNull ?: 0
        val sb = StringBuilder()
        sb.append("OCR ${f.path} — ${w}x$h, ${rows.size} rows, $ms ms (PP-OCRv5 Korean+English). Cells on one row are joined with \" | \".\n")
        if (rows.isEmpty()) sb.append("(no text found)").append('\n')
        for (row in rows) {
            // A missing conf counts as 0.0, so the row is flagged. A row with conf 0.734 gets "
            // [?0.73]" appended.
            val conf = row["conf"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            val text = row["text"]?.jsonPrimitive?.contentOrNull ?: ""
            sb.append(text)
            // 신뢰도가 낮은 줄은 [?]로 표시한다.
            if (conf < 0.8) sb.append("   [?%.2f]".format(conf))
            sb.append('\n')
        }
        // dropped is a count reported by the worker; these fragments never appear in rows.
        if (dropped > 0) sb.append("($dropped low-confidence fragments — chart lines, icons — left out)\n")
        sb.append("Rows marked [?] are uncertain: check them by READing the image before you rely on them. Quote OCR text as written; do not correct its spelling from memory.")
        return sb.toString()
    }
}
