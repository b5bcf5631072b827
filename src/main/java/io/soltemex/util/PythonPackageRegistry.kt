/*
 * Keeps an in-memory map of installed Python packages, filled by running pip's JSON listing
 * through a shell and decoding it. The map is rendered into a categorized prompt block. initAsync
 * and refreshAsync start a daemon thread that calls refresh. refresh replaces the whole map only
 * after a successful run, then stamps the refresh time and the ready flag. buildPromptSection uses
 * that time to start a background re-scan when the data is over ten minutes old, then filters,
 * groups and formats whatever the map currently holds.
 */
package io.soltemex.util

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * PythonPackageRegistry - pip 설치 패키지 자동 감지
 *
 * subprocess로 `pip list --format=json` 호출 → 패키지 목록 파싱.
 * venv에 새 패키지 추가/삭제 시 자동 반영.
 *
 * Thread-safe (ConcurrentHashMap).
 */
object PythonPackageRegistry {

    /**
     * Keys are stored lowercased and the lookup methods lowercase their argument, so pip's
     * "PyYAML" is found by getVersion("pyyaml") or getVersion("PYYAML").
     */
    private val packages = ConcurrentHashMap<String, String>()  // lowercase name → version
    /**
     * Set only after a refresh has decoded and stored a list; a failed load leaves it false, so a
     * later initAsync call starts another attempt.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Stays 0 until a refresh succeeds, so a failed run starts no cooldown and the next call runs
     * pip again.
     */
    private val lastRefreshMs = AtomicLong(0)

    /** 10분 안전망: 낡으면 프롬프트 빌드 시 재감지 */
    private val lastStaleCheckMs = AtomicLong(0)
    /**
     * 600,000 ms is 10 minutes; used both for the data's age and for spacing re-scan triggers.
     */
    private const val STALE_MS = 600_000L  // 10분

    /**
     * ignoreUnknownKeys lets pip entries carry fields beyond name and version without failing the
     * decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 프롬프트 목록에서 제외할 패키지 (직접 import 대상이 아닌 것) */
    private val NOT_FOR_DIRECT_IMPORT = setOf(
        "annotated-doc", "annotated-types", "anyio", "brotli",
        "cachetools", "certifi", "charset-normalizer", "idna",
        "urllib3", "h11", "httpcore", "httplib2",
        "exceptiongroup", "frozendict", "google-api-core",
        "google-auth", "google-auth-httplib2", "googleapis-common-protos",
        "grpcio", "grpcio-status", "proto-plus", "protobuf",
        "greenlet", "importlib_resources", "importlib-resources",
        "inflate64", "multitasking", "multivolumefile", "olefile",
        "outcome", "pyasn1", "pyasn1_modules", "pyasn1-modules",
        "pybcj", "pycryptodomex", "pydantic_core", "pydantic-core",
        "pydyf", "pyee", "pyphen", "pyppmd", "pyzstd",
        "sniffio", "soupsieve", "threadpoolctl",
        "tinyhtml5", "trio-websocket", "typing-inspection",
        "uritemplate", "wsproto", "zipp", "zopfli",
        "et_xmlfile", "et-xmlfile",
        "cssselect2", "tinycss2", "webencodings",
        "contourpy", "cycler", "kiwisolver", "imageio-ffmpeg",
        "imagecodecs", "patsy", "joblib", "mpmath",
        "dbus-python", "gpg", "libcomps", "nftables", "pygobject",
        "rpm", "selinux", "systemd-python",
        "ziglang",
        "google-ai-generativelanguage",
    )

    /** true면 초기 감지와 프롬프트 빌드 시 재감지를 건너뛴다 */
    @Volatile
    var disabled: Boolean = false

    /** 초기화 완료 여부 */
    val isReady: Boolean get() = initialized.get() && packages.isNotEmpty()

    /** 전체 패키지 맵 (immutable snapshot) */
    fun getPackages(): Map<String, String> = packages.toMap()

    /** 특정 패키지 버전 조회 */
    fun getVersion(name: String): String? = packages[name.lowercase()]

    /** 패키지 설치 여부 */
    fun hasPackage(name: String): Boolean = packages.containsKey(name.lowercase())

    /**
     * 비동기 초기 감지
     * 데몬 스레드에서 백그라운드 실행
     */
    fun initAsync() {
        if (disabled || initialized.get()) return
        val t = Thread {
            try {
                refresh()
            } catch (e: Exception) {
                println("[PY-PKG] Init failed: ${e.message}")
            }
        }
        // As a daemon thread, a pending pip call does not keep the JVM running at exit.
        t.isDaemon = true
        t.name = "python-pkg-init"
        t.start()
    }

    /**
     * 동기 refresh - pip list 실행 후 패키지 목록 갱신
     * 5초 쿨다운
     */
    fun refresh() {
        val now = System.currentTimeMillis()
        // Within 5,000 ms of the last successful load the call does nothing; e.g. a load at
        // t=100,000 and a call at t=103,000 returns without running pip.
        if (now - lastRefreshMs.get() < 5_000) return

        try {
            // The command goes through the shell so the "2>/dev/null" redirection applies;
            // redirectErrorStream merges any remaining stderr into the stream read below.
            val process = ProcessBuilder(
                PlatformUtil.shellExecutable, "-c",
                "${PlatformUtil.pythonCommand} -m pip list --format=json 2>/dev/null"
            ).redirectErrorStream(true).start()

            // Waits at most 15 seconds; on timeout the process is killed and the previous map and
            // timestamp are kept.
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                println("[PY-PKG] pip list timeout (15s)")
                return
            }

            if (process.exitValue() != 0) {
                println("[PY-PKG] pip list exit=${process.exitValue()}")
                return
            }

            val output = process.inputStream.bufferedReader().readText().trim()
            // Only output starting with "[" reaches the decoder as a JSON array; anything else is
            // logged and the old map stays.
            if (output.isEmpty() || !output.startsWith("[")) {
                println("[PY-PKG] pip list empty or invalid output")
                return
            }

            val parsed: List<PythonPackage> = json.decodeFromString(
                ListSerializer(PythonPackage.serializer()),
                output
            )

            // Decoding has already finished here, so a parse failure never empties the map;
            // clearing before refilling drops packages removed since the last run.
            packages.clear()
            parsed.forEach { pkg ->
                packages[pkg.name.lowercase()] = pkg.version
            }

            // Records the time taken on entry, so the cooldown counts from when this run began,
            // not from when pip finished.
            lastRefreshMs.set(now)
            initialized.set(true)
            println("[PY-PKG] Loaded ${packages.size} packages")
        } catch (e: Exception) {
            println("[PY-PKG] Refresh failed: ${e.message}")
        }
    }

    /**
     * 비동기 refresh
     */
    fun refreshAsync() {
        // Unlike initAsync, this checks neither disabled nor initialized; only refresh's cooldown
        // limits it.
        val t = Thread {
            try {
                refresh()
            } catch (e: Exception) {
                println("[PY-PKG] Async refresh failed: ${e.message}")
            }
        }
        t.isDaemon = true
        t.name = "python-pkg-refresh"
        t.start()
    }

    /**
     * 프롬프트 섹션 생성
     *
     * STALE_MS(10분) 이상 낡았으면 프롬프트 빌드 시 비동기 재감지 트리거 (안전망).
     * NOT_FOR_DIRECT_IMPORT 패키지와 System 카테고리 제외.
     */
    fun buildPromptSection(): String? {
        val now = System.currentTimeMillis()

        // 안전망: 마지막 refresh로부터 STALE_MS 경과하면 비동기 재감지
        if (!disabled && (now - lastRefreshMs.get()) > STALE_MS
            && (now - lastStaleCheckMs.get()) > STALE_MS) {
            // The trigger is stamped before the thread starts, so it fires at most once per 10
            // minutes even if the refresh fails; both stamps start at 0, so the first call always
            // triggers.
            lastStaleCheckMs.set(now)
            refreshAsync()
        }

        // The triggered refresh runs in the background, so this call still formats the old map, or
        // returns null if nothing has loaded yet.
        if (!isReady) return null

        // 직접 import 대상 패키지만 필터 (NOT_FOR_DIRECT_IMPORT 제외)
        val filtered = packages.filterKeys { name ->
            name.lowercase() !in NOT_FOR_DIRECT_IMPORT && categorize(name) != "System"
        }.toSortedMap()
        // Null also when every installed package is excluded or categorized as "System".
        if (filtered.isEmpty()) return null

        val sb = StringBuilder()
        // The count is of filtered packages, not of everything pip reported.
        sb.appendLine("# PRE-INSTALLED PYTHON PACKAGES (${filtered.size}개)")
        sb.appendLine("아래 패키지는 이미 설치되어 있다. `pip install` 없이 바로 `import`하라.")
        sb.appendLine("여기 없는 패키지만 `pip install`로 설치하라.")
        sb.appendLine()

        // 카테고리별 분류
        val grouped = mutableMapOf<String, MutableList<Map.Entry<String, String>>>()
        // Entries come from the sorted map, so each category's list keeps alphabetical name order.
        filtered.entries.forEach { entry ->
            val category = categorize(entry.key)
            grouped.getOrPut(category) { mutableListOf() }.add(entry)
        }

        // Categories are printed in sorted string order; e.g. pip reporting Pillow 10.0.0 yields
        // the line "**Image**: pillow==10.0.0".
        grouped.toSortedMap().forEach { (category, pkgs) ->
            sb.appendLine("**$category**: ${pkgs.joinToString(", ") { "${it.key}==${it.value}" }}")
        }

        return sb.toString()
    }

    /** 패키지를 카테고리로 분류 */
    private fun categorize(name: String): String {
        // The checks run top to bottom and the first matching set wins; a name in none of them
        // becomes "Other".
        val n = name.lowercase()
        return when {
            n in setOf("pillow", "numpy", "opencv-python", "opencv-python-headless", "opencv-contrib-python",
                "scikit-image", "imageio", "imageio-ffmpeg", "pymatting", "pywavelets", "tifffile", "wand") -> "Image"
            n in setOf("rembg", "onnxruntime", "onnxruntime-gpu", "numba", "llvmlite",
                "flatbuffers", "protobuf", "absl-py") -> "AI/ML"
            n in setOf("mediapipe", "easyocr", "pytesseract") -> "Vision/OCR"
            n in setOf("matplotlib", "seaborn", "plotly", "contourpy", "cycler", "kiwisolver") -> "Visualization"
            n in setOf("img2pdf", "fpdf2", "pymupdf", "reportlab", "pikepdf",
                "pdfminer.six", "pdf2image") -> "PDF"
            n in setOf("svglib", "cairosvg", "cairocffi") -> "SVG"
            n in setOf("qrcode", "python-barcode") -> "QR/Barcode"
            n in setOf("exifread", "piexif") -> "Metadata"
            n in setOf("pillow-heif", "pillow-avif-plugin") -> "Format"
            n in setOf("colorthief", "colorama", "crayons") -> "Color"
            n in setOf("invisible-watermark", "stegano") -> "Watermark"
            n in setOf("requests", "httpx", "urllib3", "aiohttp", "certifi", "charset-normalizer", "idna") -> "HTTP"
            n in setOf("pandas", "scipy", "narwhals", "shapely", "openpyxl", "xlsxwriter") -> "Data"
            n in setOf("flask", "fastapi", "uvicorn", "django") -> "Web"
            n in setOf("lxml", "defusedxml", "cssselect2", "tinycss2", "webencodings") -> "XML/CSS"
            n in setOf("jinja2", "markupsafe") -> "Template"
            n in setOf("jsonschema", "jsonschema-specifications", "referencing", "rpds-py", "attrs") -> "Schema"
            n in setOf("pyyaml", "python-dateutil", "tqdm", "fonttools", "pyparsing",
                "mpmath", "pooch", "fsspec", "lazy-loader") -> "Utility"
            // buildPromptSection filters out every name in this set, so these packages never
            // appear in the prompt section.
            n in setOf("pip", "setuptools", "packaging", "platformdirs", "filelock",
                "typing_extensions", "six", "pycparser", "cffi", "tzdata") -> "System"
            // This prefix test runs after the exact sets, so any name starting with "torch" or
            // "tensorflow", e.g. "torchvision", lands in AI/ML.
            n.startsWith("torch") || n.startsWith("tensorflow") -> "AI/ML"
            else -> "Other"
        }
    }
}

/** One entry of `pip list --format=json`. */
@Serializable
data class PythonPackage(val name: String, val version: String)
