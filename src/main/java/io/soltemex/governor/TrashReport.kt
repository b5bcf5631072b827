/*
 * Turns the text output of file_trash into a localized markdown report, or returns null when no
 * TRASHED summary line is present. The header supplies the count and total size for the headline,
 * and indented status rows become items listed in a table with TRASHED rows first. Warnings are
 * added for GONE rows and for TOOBIG or NOBIN rows. Every user-facing sentence goes through the
 * pick callback, which receives Korean, English and Japanese variants in that order.
 */
package io.soltemex.governor

/**
 * soltemex - TrashReport
 *
 * file_trash 결과 문자열을 사람이 읽을 수 있는 표로 번역한다.
 * 본문 문장은 [pick]으로 고른다.
 */
internal object TrashReport {

    /**
     * Matched against the trimmed line and needs a space after the size, so "TRASHED 3 item(s),
     * 1.2 GB moved" yields count 3 and size "1.2 GB".
     */
    private val HEADER = Regex("^TRASHED (\\d+) item\\(s\\), ([\\d.]+ (?:GB|MB|KB|B)) ")
    /**
     * Rows need leading whitespace, a ✓, ? or ✗ marker and an uppercase status in brackets; group
     * 2 keeps the rest of the row, including any size and detail.
     */
    private val ROW = Regex("^\\s+[✓?✗] \\[([A-Z]+)] (.+)$")
    /**
     * Anchored at the end, so only a parenthesized size that closes the path part counts.
     */
    private val SIZE_TAIL = Regex(" \\(([\\d.]+ (?:GB|MB|KB|B))\\)$")
    /**
     * Pulls the GB figure out of a TOOBIG row's detail, such as "(4.5 GB)" giving "4.5".
     */
    private val LIMIT = Regex("\\(([\\d.]+) GB\\)")

    private data class Item(val status: String, val path: String, val size: String, val detail: String)

    /**
     * result 의 줄 가운데 file_trash 의 TRASHED 요약 줄을 찾는다.
     * 없으면 null.
     */
    fun render(result: String, pick: (ko: String, en: String, ja: String) -> String): String? {
        val lines = result.lines()
        // The first line that matches supplies the header, and later matches are ignored.
        val header = lines.firstNotNullOfOrNull { HEADER.find(it.trim()) } ?: return null

        val trashedCount = header.groupValues[1].toInt()
        val trashedSize = header.groupValues[2]

        val items = lines.mapNotNull { line ->
            val m = ROW.find(line) ?: return@mapNotNull null
            val tail = m.groupValues[2]
            // Example: "C:\a.txt (2 MB) — in use" gives head "C:\a.txt (2 MB)", detail "in use",
            // size "2 MB" and path "C:\a.txt"; without " — " the detail stays empty.
            val head = tail.substringBefore(" — ")
            val detail = if (tail.contains(" — ")) tail.substringAfter(" — ") else ""
            val size = SIZE_TAIL.find(head)?.groupValues?.get(1) ?: ""
            val path = if (size.isNotEmpty()) head.removeSuffix(" ($size)") else head
            Item(m.groupValues[1], path, size, detail)
        }

        // Splitting by status lets the table list moved items ahead of every other status.
        val trashed = items.filter { it.status == "TRASHED" }
        val others = items.filter { it.status != "TRASHED" }

        // The trimEnd on the result drops the trailing blank lines left by the section separators.
        return buildString {
            append(pick(
                "🗑️ 휴지통으로 옮겼습니다 — **${trashedCount}개, ${trashedSize}**",
                "🗑️ Moved to the Recycle Bin — **$trashedCount item(s), $trashedSize**",
                "🗑️ ごみ箱に移動しました — **${trashedCount}件、${trashedSize}**"))
            append("\n\n")
            if (trashedCount > 0) {
                append(pick(
                    "휴지통에서 되살릴 수 있습니다. 디스크 공간은 휴지통을 비우면 돌아옵니다.",
                    "They can be restored from the Recycle Bin. The disk space comes back when you empty the Recycle Bin.",
                    "ごみ箱から元に戻せます。ディスク容量はごみ箱を空にすると戻ります。"))
                append("\n\n")
            }
            if (items.isNotEmpty()) {
                append(pick("| 결과 | 파일 | 크기 |", "| Result | File | Size |", "| 結果 | ファイル | サイズ |")).append('\n')
                append("|---|---|---|\n")
                for (it in trashed + others) {
                    // Pipes in paths are escaped so they don't split table columns, and a missing
                    // size shows as "-".
                    append("| ").append(label(it, pick))
                        .append(" | `").append(it.path.replace("|", "\\|")).append("` | ")
                        .append(it.size.ifEmpty { "-" }).append(" |\n")
                }
                // Header count minus listed TRASHED rows, e.g. 10 and 4 gives "and 6 more moved";
                // it is shown only when some row was parsed.
                val hidden = trashedCount - trashed.size
                if (hidden > 0) {
                    append('\n').append(pick(
                        "휴지통으로 옮긴 파일 ${hidden}개 더",
                        "and $hidden more moved",
                        "ほか ${hidden}件 移動")).append('\n')
                }
            }
            if (others.any { it.status == "GONE" }) {
                append('\n').append(pick(
                    "⚠ '확인 안 됨' 항목은 원래 자리에서 사라졌지만 휴지통에서 찾지 못했습니다. 영구 삭제되었을 수 있습니다.",
                    "⚠ 'Unconfirmed' items left their place but were not found in the Recycle Bin. They may have been deleted permanently.",
                    "⚠「未確認」の項目は元の場所から消えましたが、ごみ箱で見つかりませんでした。完全に削除された可能性があります。")).append('\n')
            }
            if (others.any { it.status == "TOOBIG" || it.status == "NOBIN" }) {
                append('\n').append(pick(
                    "휴지통에 넣을 수 없어 그대로 둔 항목이 있습니다. 영구 삭제를 원하시면 말씀해 주세요.",
                    "Some items cannot go to the Recycle Bin and were left as they are. Tell me if you want them deleted permanently.",
                    "ごみ箱に入れられないため、そのままにした項目があります。完全に削除する場合はお知らせください。")).append('\n')
            }
        }.trimEnd()
    }

    /**
     * Unknown statuses fall through to a ✗ followed by the raw status text.
     */
    private fun label(it: Item, pick: (String, String, String) -> String): String = when (it.status) {
        "NOTFOUND" -> pick("✗ 찾을 수 없음", "✗ Not found", "✗ 見つかりません")
        "TOOBIG" -> LIMIT.find(it.detail)?.groupValues?.get(1)?.let { gb ->
            pick("✗ 휴지통 한도($gb GB)보다 커서 옮기지 않음",
                "✗ Larger than the Recycle Bin limit ($gb GB), not moved",
                "✗ ごみ箱の上限（$gb GB）を超えるため移動せず")
        } ?: pick("✗ 휴지통 한도보다 커서 옮기지 않음", "✗ Larger than the Recycle Bin limit, not moved",
            "✗ ごみ箱の上限を超えるため移動せず")
        "TRASHED" -> pick("✓ 휴지통", "✓ In Recycle Bin", "✓ ごみ箱")
        "GONE" -> pick("? 확인 안 됨", "? Unconfirmed", "? 未確認")
        "NOBIN" -> pick("✗ 휴지통이 없는 드라이브라 옮기지 않음",
            "✗ No Recycle Bin on this drive, not moved", "✗ ごみ箱のないドライブのため移動せず")
        "REFUSED" -> pick("✗ 보호된 위치라 옮기지 않음", "✗ Protected location, not moved", "✗ 保護された場所のため移動せず")
        "FAILED" -> pick("✗ 옮기지 못함 (사용 중일 수 있음)", "✗ Could not move (may be in use)", "✗ 移動できません（使用中の可能性）")
        else -> "✗ ${it.status}"
    }
}
