package io.soltemex.governor

import java.io.File
import java.util.zip.ZipFile

/**
 * DocxVerifier — post-execution verifier for generated docx files.
 *
 * Verification is currently disabled: [verify] always returns null.
 * [measureActual] reports the measured state of the most recent docx in a session sandbox.
 */
object DocxVerifier {

    // ── MAX_RETRY ──────────────────────────────────────────────────────────────
    /**
     * Maximum retry count for the verification cycle.
     */
    const val MAX_RETRY = 3

    // ── DISABLED flag ──────────────────────────────────────────────────────────
    /**
     * `true` — verification disabled.
     * `false` — verification active.
     */
    const val DISABLED: Boolean = true

    // ── Verification result ────────────────────────────────────────────────────
    data class VerifyFail(
        val failedRules: List<String>,
        val failMessage: String,
        val retryCount: Int
    )

    // ── Main verification (disabled) ───────────────────────────────────────────
    @Suppress("UNUSED_PARAMETER")
    fun verify(userMandate: String, userId: Long?, sessionId: String, doneVerificationCount: Int): VerifyFail? {
        // Verification is disabled; nothing is ever reported as failed.
        return null
    }

    // ── docx internal XML parsing ──────────────────────────────────────────────
    // ZipFile is always closed via `use`, also when parsing throws.
    private fun parseDocxStats(docxFile: File): Triple<Int, Int, Int> {
        // A zip with no word/document.xml measures as zero tables, images and characters, not
        // null.
        return ZipFile(docxFile).use { zip ->
            val entry = zip.getEntry("word/document.xml") ?: return Triple(0, 0, 0)
            val xml = zip.getInputStream(entry).bufferedReader(Charsets.UTF_8).readText()

            // Matching "<w:tbl" followed by ">" or a space counts table elements only, so tblPr,
            // tblGrid and similar child tags are not counted as tables.
            val tableCount = Regex("""<w:tbl[> ]""").findAll(xml).count()
            val imageCount = Regex("""<w:drawing>""").findAll(xml).count()
            // Sums the lengths of non-empty text runs; an empty run adds nothing because the group
            // needs at least one character.
            val textChars = Regex("""<w:t[^>]*>([^<]+)</w:t>""").findAll(xml)
                .sumOf { it.groupValues[1].length }

            Triple(tableCount, imageCount, textChars)
        }
    }

    /**
     * Returns a summary of the most recently modified docx in the session sandbox
     * (file size, table count, image count, text length), or null if there is none
     * or it cannot be parsed.
     */
    fun measureActual(userId: Long?, sessionId: String): String? {
        // Without a user id there is no sandbox path to search.
        if (userId == null) return null

        val sandboxDir = File(
            System.getProperty("user.home"),
            ".soltemex/sandbox/home/$userId/sessions/$sessionId"
        )
        if (!sandboxDir.exists()) return null

        // Only direct children of the session directory are searched. A null listing (not a
        // directory, or an I/O error) returns null.
        val recentDocx = sandboxDir.listFiles { f -> isDocxFile(f) }
            ?.maxByOrNull { it.lastModified() }
            ?: return null

        return try {
            // A corrupt or unreadable docx makes the whole measurement null rather than partial.
            val (tableCount, imageCount, textChars) = parseDocxStats(recentDocx)
            "file=${recentDocx.length()}byte / table=$tableCount / image=$imageCount / text=${textChars}chars"
        } catch (e: Exception) { null }
    }

    // ── Helper ─────────────────────────────────────────────────────────────────
    private fun isDocxFile(f: File): Boolean = f.isFile && f.name.endsWith(".docx", ignoreCase = true)

    @Suppress("unused")
    private fun isImageFile(f: File): Boolean = f.isFile && (f.name.endsWith(".png", ignoreCase = true) || f.name.endsWith(".jpg", ignoreCase = true))
}
