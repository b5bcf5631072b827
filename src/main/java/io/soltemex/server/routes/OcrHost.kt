/*
 * Runs OCR on a local image by handing its path to a resident Python worker and turning the
 * worker's JSON reply into plain text. ocrImage normalizes the path, checks for an interpreter and
 * the model files, and starts a background model download when the models are missing. Otherwise
 * it takes the shared lock, starts the worker if needed, writes one JSON request line to its stdin
 * and reads one reply line from its stdout. The worker process, its two streams and lastUsedAt are
 * shared state, and each started worker gets a watcher thread that stops it once it has been idle
 * long enough. The model download goes to a .part file, is checked by SHA-256, is unpacked into a
 * staging directory and is then moved into place.
 */
package io.soltemex.server.routes

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipInputStream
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

/**
 * Host-side OCR — the `ocr_image` handler.
 *
 * Components:
 *  • worker — `resources/ocr/soltemex_ocr.py`, extracted to `~/.soltemex/ocr/` and run under the
 *    embedded Python found by [findPython]; it stays resident and is stopped after
 *    [IDLE_TIMEOUT_MS] without requests.
 *  • model payload — pinned model set, downloaded once from a versioned release URL and
 *    verified by sha256.
 *
 * Failures are reported as one-line `ERROR:` returns from the handler.
 */
object OcrHost {
    private val LOG = LoggerFactory.getLogger("HostOcr")
    private val json = Json { ignoreUnknownKeys = true }

    /** Pinned model packaging version — bump together with URL + sha. */
    internal const val modelVersion = "1"
    private const val MODELS_URL = "https://downloads.example/releases/resources/ocr-models-1.zip"
    /**
     * Compared with the lowercase hex digest computed in downloadModels; any difference deletes
     * the downloaded file and aborts the install.
     */
    private const val MODELS_SHA256 = "946f7e060e8073651b1496e25354d69e6fbdeb02f7b272a33e9794a01ffdeeec"
    /** Model directory; `SOLTEMEX_OCR_MODELS` overrides the default under [ocrDir]. */
    private fun modelsDir(): File =
        System.getenv("SOLTEMEX_OCR_MODELS")?.let { File(it) } ?: File(ocrDir, "models-$modelVersion")

    /** Idle time after which the resident worker is stopped. */
    private const val IDLE_TIMEOUT_MS = 10 * 60_000L
    /**
     * A missing os.name falls back to an empty string, which counts as not Windows.
     */
    private val isWindows = (System.getProperty("os.name") ?: "").lowercase().contains("win")
    /**
     * Holds the worker script, worker.log, the .part zip, the staging directory and the default
     * model directory.
     */
    private val ocrDir = File(System.getProperty("user.home"), ".soltemex/ocr")
    private val workerScript = File(ocrDir, "soltemex_ocr.py")

    /**
     * Guards the three worker fields and the check-then-start of the download thread, so only one
     * request talks to the worker at a time.
     */
    private val lock = Any()
    /**
     * Set together by startWorker and cleared together by stopWorker, always while holding lock.
     */
    private var workerProcess: Process? = null
    private var workerWriter: BufferedWriter? = null
    private var workerReader: BufferedReader? = null
    /**
     * Written at the start of each request and read by the idle watcher thread without taking the
     * lock.
     */
    @Volatile private var lastUsedAt = 0L
    @Volatile private var downloading: Thread? = null

    /** The interpreter for the worker: `SOLTEMEX_OCR_PYTHON` if set, else the desktop's embedded
     *  runtime (macOS) or the Python shipped next to the jar (Windows); null when none exists. */
    fun findPython(): String? {
        // A blank value is ignored, so the platform lookup below runs instead.
        System.getenv("SOLTEMEX_OCR_PYTHON")?.takeIf { it.isNotBlank() }?.let { return it }
        val os = System.getProperty("os.name").lowercase()
        if (os.contains("mac")) {
            // Embedded interpreter under the real home; null unless the file is actually present.
            val home = System.getenv("SOLTEMEX_REAL_HOME")?.takeIf { it.isNotBlank() }
                ?: System.getProperty("user.home")
            // On macOS there is no fallback: if this file is absent the result is null.
            return File(home, "Library/Application Support/soltemex/runtime/python/bin/python3")
                .takeIf { it.isFile }?.absolutePath
        }
        // On platforms other than macOS and Windows, only the environment override above can
        // supply an interpreter.
        if (!isWindows) return null
        // Windows: embedded Python next to the jar.
        val jar = runCatching {
            // Any failure while resolving the code location, such as a null code source, yields
            // null instead of throwing.
            File(OcrHost::class.java.protectionDomain.codeSource.location.toURI()).parentFile
        }.getOrNull()
        // The list holds at most one candidate, and none when the jar directory could not be
        // found.
        listOfNotNull(jar?.resolve("python-embed/python.exe")).forEach { file ->
            if (file.isFile) return file.absolutePath
        }
        return null
    }

    /** True once both pinned model files are on disk. */
    fun modelsReady(): Boolean =
        File(modelsDir(), "det.onnx").isFile && File(modelsDir(), "rec.onnx").isFile

    /**
     * Kick off the one-time model download in the background (idempotent). Does nothing when no
     * interpreter is available.
     */
    fun startModelDownload() {
        if (modelsReady()) return
        // Without an interpreter the models could never be used, so no download is started.
        if (findPython() == null) return
        synchronized(lock) {
            // A live thread means a download is in progress. A finished one, whether it succeeded
            // or failed, lets a later call start a new attempt.
            if (downloading?.isAlive == true) return
            downloading = Thread({ downloadModelsQuietly() }, "soltemex-ocr-models").apply {
                isDaemon = true; start()
            }
        }
    }

    /** Download + sha256-verify + atomically install the pinned model zip. */
    private fun downloadModels() {
        // Checked again because an earlier thread may have installed the models after this one was
        // queued.
        if (modelsReady()) return
        ocrDir.mkdirs()
        val zip = File(ocrDir, "models-$modelVersion.zip.part")
        LOG.info("[OCR] downloading models {} → {}", MODELS_URL, zip)
        val client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).build()
        val response = client.send(
            HttpRequest.newBuilder(URI(MODELS_URL)).GET().build(),
            HttpResponse.BodyHandlers.ofFile(zip.toPath()),
        )
        // Any final status other than 200 after redirects discards the partial file and throws.
        // downloadModelsQuietly catches and logs the exception.
        if (response.statusCode() != 200) {
            zip.delete()
            error("HTTP ${response.statusCode()}")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        zip.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer); if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits: 0x0A gives "0a", and -1 gives "ff".
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        if (hex != MODELS_SHA256) {
            zip.delete(); error("sha256 mismatch ($hex)")
        }
        val staging = File(ocrDir, "models-$modelVersion.staging")
        // Clears any leftover staging directory from an interrupted run before unpacking.
        staging.deleteRecursively(); staging.mkdirs()
        ZipInputStream(zip.inputStream()).use { zipIn ->
            while (true) {
                val entry = zipIn.nextEntry ?: break
                // Canonicalizing resolves ".." so that an entry such as "../x" is compared by its
                // real location.
                val dest = File(staging, entry.name).canonicalFile
                check(dest.path.startsWith(staging.canonicalPath)) { "bad zip entry ${entry.name}" }
                if (entry.isDirectory) dest.mkdirs()
                else { dest.parentFile.mkdirs(); dest.outputStream().use { zipIn.copyTo(it) } }
            }
        }
        val target = File(ocrDir, "models-$modelVersion")
        // An existing target directory is removed first, because the atomic move into an existing
        // non-empty directory would fail.
        target.deleteRecursively()
        Files.move(
            staging.toPath(), target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
        )
        // The zip is removed only after a successful move. If any step before this throws, the
        // .part file stays and is overwritten on the next attempt.
        zip.delete()
        LOG.info("[OCR] models ready at {}", target)
    }

    private fun writeWorkerScript() {
        val resource = OcrHost::class.java.getResourceAsStream("/ocr/soltemex_ocr.py")
            ?: error("soltemex_ocr.py missing from server resources")
        val text = resource.use { it.readBytes().toString(Charsets.UTF_8) }
        // The script is rewritten only when it differs from the bundled copy, so each worker start
        // picks up the jar's current version.
        if (!workerScript.isFile || workerScript.readText() != text) {
            ocrDir.mkdirs()
            workerScript.writeText(text)
        }
    }

    private fun startWorker(python: String) {
        writeWorkerScript()
        // stderr goes to worker.log, which is replaced on each start. The two environment
        // variables make Python use UTF-8 to match the readers and writers here.
        val process = ProcessBuilder(
            python, workerScript.absolutePath,
            "--models", modelsDir().absolutePath,
        )
            .redirectError(File(ocrDir, "worker.log"))
            .apply { environment()["PYTHONIOENCODING"] = "utf-8"; environment()["PYTHONUTF8"] = "1" }
            .start()
        val reader = process.inputStream.bufferedReader(Charsets.UTF_8)
        // The first stdout line is the handshake. A null line means the process closed stdout,
        // which normally means it exited before answering.
        val hello = reader.readLine() ?: run {
            process.destroy(); error("OCR worker exited at start (see ${File(ocrDir, "worker.log")})")
        }
        // Any first line containing the quoted token ready is accepted. Anything else kills the
        // process and reports that line.
        if (!hello.contains("\"ready\"")) {
            process.destroy(); error("OCR worker did not start: $hello")
        }
        workerProcess = process
        workerReader = reader
        workerWriter = process.outputStream.bufferedWriter(Charsets.UTF_8)
        LOG.info("[OCR] worker started pid={} python={}", process.pid(), python)
        // The watcher holds this exact process, so a replaced worker's watcher ends on its next
        // check.
        Thread({ watchIdleWorker(process) }, "soltemex-ocr-idle").apply {
            isDaemon = true; start()
        }
    }

    private fun stopWorker() {
        workerProcess?.let {
            // stdin is closed before the process is destroyed. A failure while closing is ignored
            // so that destroy still runs.
            runCatching { workerWriter?.close() }
            it.destroy()
            LOG.info("[OCR] worker stopped (idle)")
        }
        // The fields are cleared even when no process existed, so a half-initialized state cannot
        // survive.
        workerProcess = null; workerWriter = null; workerReader = null
    }

    private fun watchIdleWorker(owner: Process) {
        while (true) {
            // Checking once a minute means an idle worker is stopped between ten and eleven
            // minutes after its last request.
            Thread.sleep(60_000)
            synchronized(lock) {
                if (workerProcess !== owner) return // replaced or stopped
                if (System.currentTimeMillis() - lastUsedAt > IDLE_TIMEOUT_MS) {
                    stopWorker(); return
                }
            }
        }
    }

    /**
     * OCR one image through the shared worker, returning the ready-to-show reply text.
     * Degrades to a one-line "ERROR: …" the agent can react to (it READs the image instead).
     */
    fun ocrImage(path: String): String {
        val home = System.getProperty("user.home")
        // Strips surrounding whitespace and quote characters, so '~/a.png' becomes the home
        // directory followed by /a.png.
        var clean = path.trim().trim('"', '\'')
        if (clean.startsWith("~")) clean = home + clean.substring(1)
        // Git-bash spells E:\x as /e/x.
        if (isWindows) {
            // For example, /e/docs/a.png becomes E:\docs\a.png. Paths that do not match are left
            // unchanged.
            val m = Regex("^/([A-Za-z])/(.*)$").find(clean)
            if (m != null) clean = "${m.groupValues[1].uppercase()}:\\${m.groupValues[2].replace('/', '\\')}"
        }
        val file = File(clean)
        // The message quotes the path as it was received, not the normalized one.
        if (!file.isFile) return "ERROR: file not found: $path — find it first with \"\$SOLTEMEX_FIND\" \"<name>\"."

        val python = findPython()
        if (python == null) return "ERROR: soltemex OCR is not available on this PC yet (needs the soltemex desktop's bundled Python). Tell the user; do not install OCR software."

        // The handler does not wait for the models: it returns at once, and repeated calls do not
        // start a second download.
        if (!modelsReady()) {
            startModelDownload()
            return "ERROR: soltemex OCR models are still downloading (first use). Tell the user to try again in a minute; meanwhile you can READ the image to look at it. Do not install OCR software."
        }

        // The whole write-and-read exchange runs under the lock. The reply is taken as the next
        // stdout line, and its id is not compared with the request id.
        val obj = synchronized(lock) {
            lastUsedAt = System.currentTimeMillis()
            // 1 until 3 gives exactly two attempts, 1 and 2.
            for (attempt in 1 until 3) {
                // A dead or missing worker is cleared and restarted. An exception thrown by
                // startWorker leaves this method instead of becoming an ERROR string.
                if (workerProcess?.isAlive != true) { stopWorker(); startWorker(python) }
                val id = UUID.randomUUID().toString()
                // A write or read exception becomes null, and so does readLine returning null at
                // end of stream. Either case counts as no answer.
                val reply = runCatching {
                    val writer = workerWriter!!
                    writer.write(Json.encodeToString(JsonObject.serializer(),
                        JsonObject(mapOf("id" to JsonPrimitive(id),
                            "path" to JsonPrimitive(file.absolutePath)))))
                    writer.newLine(); writer.flush()
                    workerReader!!.readLine()
                }.getOrNull()
                if (reply != null) return@synchronized json.parseToJsonElement(reply).jsonObject
                // No answer (worker died mid-request): restart once and retry.
                if (attempt == 2) error("OCR worker stopped while reading (see ${File(ocrDir, "worker.log")})")
            }
            // The loop always returns or throws by attempt 2, so this line only satisfies the
            // compiler.
            error("unreachable")
        }

        // A missing or non-boolean ok field is treated as a failure, and a missing error message
        // prints as null.
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            val msg = obj["error"]?.jsonPrimitive?.contentOrNull
            return "ERROR: OCR failed for ${file.path}: $msg. If it is a PDF or another format, convert the page to PNG first."
        }
        // A missing rows array is treated as no rows.
        val rows = obj["rows"]?.jsonArray?.map { it.jsonObject } ?: emptyList()
        val sb = StringBuilder()
        // Missing width, height or ms values are printed as null.
        sb.append("OCR ${file.path} — ${obj["width"]?.jsonPrimitive?.intOrNull}x${obj["height"]?.jsonPrimitive?.intOrNull}, ${rows.size} rows, ${obj["ms"]?.jsonPrimitive?.intOrNull} ms (PP-OCRv5 Korean+English). Cells on one row are joined with \" | \".\n")
        if (rows.isEmpty()) sb.append("(no text found)\n")
        for (row in rows) {
            // A missing confidence defaults to 0.0, so that row is always flagged as uncertain.
            val conf = row["conf"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            val text = row["text"]?.jsonPrimitive?.contentOrNull ?: ""
            sb.append(text)
            // Mark low-confidence rows inline.
            if (conf < 0.80) sb.append("   [?${"%.2f".format(conf)}]")
            sb.append('\n')
        }
        val dropped = obj["dropped"]?.jsonPrimitive?.intOrNull ?: 0
        // Shown only when the worker reports a positive count. A missing or non-integer value
        // counts as zero.
        if (dropped > 0) sb.append("($dropped low-confidence fragments — chart lines, icons — left out)\n")
        sb.append("Rows marked [?] are uncertain: check them by READing the image before you rely on them. Quote OCR text as written; do not correct its spelling from memory.")
        return sb.toString()
    }

    private fun downloadModelsQuietly() {
        // Every Throwable is logged and swallowed, so the download thread ends quietly and a later
        // startModelDownload call can retry.
        try { downloadModels() } catch (e: Throwable) { LOG.warn("[OCR] model download failed: {}", e.toString()) }
    }

}
