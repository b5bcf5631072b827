package io.soltemex.governor.tools

import io.soltemex.execution.PathResolver
import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.governor.routine.RoutineRunner
import io.soltemex.util.PlatformUtil
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class SoltemexToolExecutor(
    private val swissKnifeContext: SwissKnifeContext?,
    private val routineRunner: RoutineRunner,
    private val userId: String? = null,
    private val sessionId: String? = null
) {

    companion object

    // ============ Result ============

    data class ToolResult(
        val output: String,
        val isError: Boolean = false
    )

    // ============ Image Resize (Python/Pillow) ============

    /**
     * 이미지 리사이즈 — Python Pillow 사용.
     *
     * 핵심 전략:
     * 1. LANCZOS 다단계 축소: 비율이 큰 경우 절반씩 단계적 축소 (에일리어싱 방지)
     * 2. 업스케일 방지: 원본보다 크게 만들지 않음
     * 3. Unsharp Mask 선명화
     * 4. EXIF + ICC 프로필 보존: 메타데이터 유지
     * 5. RGBA → RGB 변환 (JPEG 저장용)
     */
    private fun executeImageResize(input: JsonObject): ToolResult {
        val inputPath = input["input_path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'input_path' parameter required", isError = true)
        val maxDim = input["max_dimension"]?.jsonPrimitive?.intOrNull ?: 1280
        val quality = (input["quality"]?.jsonPrimitive?.intOrNull ?: 92).coerceIn(1, 100)
        val sharpen = input["sharpen"]?.jsonPrimitive?.contentOrNull ?: "normal"

        val resolvedInput = resolvePath(inputPath)
        if (!File(resolvedInput).exists()) {
            return ToolResult("File not found: $inputPath", isError = true)
        }

        val outputPath = input["output_path"]?.jsonPrimitive?.contentOrNull
        val resolvedOutput = if (outputPath != null) {
            resolvePath(outputPath)
        } else {
            val f = File(resolvedInput)
            val nameNoExt = f.nameWithoutExtension
            val ext = f.extension.ifBlank { "jpg" }
            "${f.parent}/${nameNoExt}_resized.${ext}"
        }

        // sharpen 파라미터 매핑
        val sharpenParams = when (sharpen) {
            "none" -> "None"
            "light" -> "(0.5, 30, 2)"
            "strong" -> "(1.2, 100, 3)"
            else -> "(0.7, 50, 2)"  // normal
        }

        // Python 스크립트: 다단계 LANCZOS + 업스케일 방지 + 선명화 + EXIF 보존
        // 경로는 스크립트에 넣지 않고 명령줄 인자로 전달
        val scriptContent = """
import sys
try:
    from PIL import Image, ImageFilter
except ImportError:
    print("ERROR: Pillow not installed. Run: pip install Pillow")
    sys.exit(1)

input_path = sys.argv[1]
output_path = sys.argv[2]
max_dim = $maxDim
quality = $quality
sharpen_params = $sharpenParams

img = Image.open(input_path)
orig_w, orig_h = img.size
orig_mode = img.mode

# EXIF + ICC 프로필 보존
exif_data = None
icc_profile = None
try:
    exif_data = img.info.get('exif')
    icc_profile = img.info.get('icc_profile')
except:
    pass

# 이미 목표 크기 이하이면 리사이즈 불필요
if max(orig_w, orig_h) <= max_dim:
    print(f"SKIP: already {orig_w}x{orig_h} <= {max_dim}px")
    # 그래도 언샤프 마스크는 적용할 수 있음
    if sharpen_params is not None:
        img = img.filter(ImageFilter.UnsharpMask(*sharpen_params))
    if img.mode == 'RGBA':
        img = img.convert('RGB')
    save_kwargs = {'quality': quality, 'optimize': True}
    if exif_data:
        save_kwargs['exif'] = exif_data
    if icc_profile:
        save_kwargs['icc_profile'] = icc_profile
    img.save(output_path, 'JPEG', **save_kwargs)
    import os
    size_kb = os.path.getsize(output_path) / 1024
    print(f"OK: {orig_w}x{orig_h} -> {orig_w}x{orig_h} | {size_kb:.0f}KB | quality={quality}")
    sys.exit(0)

# 목표 크기 계산
ratio = max_dim / max(orig_w, orig_h)
target_w = int(orig_w * ratio)
target_h = int(orig_h * ratio)

# 다단계 축소: 비율이 2x 이상이면 50%씩 단계적으로 줄임
current = img
steps = 0
while True:
    cw, ch = current.size
    next_ratio = max_dim / max(cw, ch)
    if next_ratio >= 0.5:
        break
    half_w = cw // 2
    half_h = ch // 2
    current = current.resize((half_w, half_h), Image.Resampling.LANCZOS)
    steps += 1

# 최종 LANCZOS 리사이즈
current = current.resize((target_w, target_h), Image.Resampling.LANCZOS)
steps += 1

# 언샤프 마스크 적용
if sharpen_params is not None:
    current = current.filter(ImageFilter.UnsharpMask(*sharpen_params))

# RGBA -> RGB 변환 (JPEG 저장용)
if current.mode == 'RGBA':
    current = current.convert('RGB')

# 저장
save_kwargs = {'quality': quality, 'optimize': True}
if exif_data:
    save_kwargs['exif'] = exif_data
if icc_profile:
    save_kwargs['icc_profile'] = icc_profile
current.save(output_path, 'JPEG', **save_kwargs)

import os
size_kb = os.path.getsize(output_path) / 1024
print(f"OK: {orig_w}x{orig_h} -> {target_w}x{target_h} | {steps} steps | {size_kb:.0f}KB | quality={quality} | sharpen={sharpen_params is not None}")
""".trimIndent()

        println("[IMAGE_RESIZE] $resolvedInput -> $resolvedOutput (max=$maxDim, q=$quality, sharpen=$sharpen)")

        val process = ProcessBuilder(PlatformUtil.pythonCommand, "-c", scriptContent, resolvedInput, resolvedOutput)
            .directory(File(resolvedOutput).parentFile ?: File("."))
            .redirectErrorStream(true)
            .start()

        val completed = process.waitFor(60, TimeUnit.SECONDS)
        if (!completed) {
            process.destroyForcibly()
            return ToolResult("Image resize timed out after 60s", isError = true)
        }

        val output = process.inputStream.bufferedReader().readText().trim()
        val exitCode = process.exitValue()

        return if (exitCode == 0 && (output.startsWith("OK:") || output.startsWith("SKIP:"))) {
            val relativePath = outputPath ?: "${File(inputPath).nameWithoutExtension}_resized.${File(inputPath).extension.ifBlank { "jpg" }}"
            ToolResult(output + "\nSaved: $relativePath")
        } else {
            ToolResult("Image resize failed (exit=$exitCode): $output", isError = true)
        }
    }

    // ============ Helpers ============

    /**
     * 경로 해석.
     *
     * 처리 우선순위:
     * 1. PathResolver (userId/sessionId 기반 치환)
     * 1.5. Windows 스타일 절대 경로(D:\, D:/, C:\ 등) → 그대로 사용
     * 2. SwissKnifeContext.workingDir (상대경로만)
     * 3. CWD 기준
     */
    private fun resolvePath(path: String): String {
        // 1. PathResolver로 경로 치환
        val resolved = PathResolver.resolve(path, userId, sessionId)
        if (resolved != path || File(resolved).isAbsolute) return resolved

        // 1.5. Windows 스타일 절대 경로 감지 (드라이브 문자 + 구분자)
        // Linux에서도 File.isAbsolute = false이지만 이건 유효한 절대 경로
        if (path.matches(Regex("^[A-Za-z]:[/\\\\].*"))) return path

        // 2. 작업 디렉토리 기준
        val workDir = swissKnifeContext?.workingDir
        if (workDir != null) {
            return workDir.resolve(resolved).toAbsolutePath().normalize().toString()
        }

        return resolved
    }

    // ============ Search Result (internal) ============

    private data class SearchResult(val title: String, val url: String, val snippet: String)


}
