/*
 * Turns tool evidence text into a localized markdown report of a move to the Recycle Bin.
 * buildSummary returns null unless some line matches the TRASHED summary. Otherwise it reads the
 * count and total size from that line, parses each indented item line into an Item, lists moved
 * items before the rest, and adds notes by status. The caller's pick lambda receives Korean,
 * English and Japanese variants and returns the text to use. statusLabel turns each item's status
 * into the label shown in its row.
 */
package io.soltemex.governor

/**
 * 휴지통 이동 결과 보고.
 *
 * 도구 evidence 의 휴지통 요약 줄과 항목 줄로 "휴지통으로 옮겼다" 는 보고문을 만든다.
 * 추가 LLM 호출은 없다.
 *
 * 휴지통 결과가 아닌 evidence 는 손대지 않고 null 을 돌린다.
 */
object RecycleBinReport {

    /** 휴지통 요약 첫 줄 형식. */
    private val trashedSummaryPattern =
        Regex("^TRASHED (\\d+) item\\(s\\), ([\\d.]+ (?:GB|MB|KB|B)) ")

    /** 개별 항목 줄: `  ✓ [TRASHED] C:\path (8.2 MB) — detail`. */
    private val itemLinePattern = Regex("^\\s+[✓?✗] \\[([A-Z]+)] (.+)$")

    /**
     * Anchored at the end, so only a trailing " (8.2 MB)" counts as the size, not earlier
     * parentheses in the path.
     */
    private val sizeSuffixPattern = Regex(" \\(([\\d.]+ (?:GB|MB|KB|B))\\)$")

    /** TOOBIG 줄 detail 의 `Exceeds Recycle Bin limit (39.56 GB)` 에서 숫자만 뽑는다. */
    private val gbSizePattern = Regex("\\(([\\d.]+) GB\\)")

    /**
     * size and detail are empty strings when the line has none.
     */
    private data class Item(
        val status: String,
        val path: String,
        val size: String,
        val detail: String,
    )

    /**
     * 이 턴의 보고 본문. 휴지통 결과 evidence 가 없으면 null.
     */
    fun buildSummary(toolEvidence: String, pick: (ko: String, en: String, ja: String) -> String): String? {
        val lines = toolEvidence.lines()
        // Summary lines are trimmed before matching and the first match wins. Item lines are not
        // trimmed, because itemLinePattern needs the leading whitespace.
        val summaryMatch = lines.firstNotNullOfOrNull { trashedSummaryPattern.find(it.trim()) }
            ?: return null

        val count = summaryMatch.groupValues[1].toInt()
        val totalSize = summaryMatch.groupValues[2]

        val items = lines.mapNotNull { line ->
            val m = itemLinePattern.find(line) ?: return@mapNotNull null
            val rest = m.groupValues[2]
            // Example: rest "C:\a.bin (8.2 MB) — ok" gives body "C:\a.bin (8.2 MB)", detail "ok",
            // size "8.2 MB" and path "C:\a.bin". Without " — ", body is the whole rest and detail
            // is empty.
            val body = rest.substringBefore(" — ")
            val detail = if (rest.contains(" — ")) rest.substringAfter(" — ") else ""
            val size = sizeSuffixPattern.find(body)?.groupValues?.get(1) ?: ""
            val path = if (size.isNotEmpty()) body.removeSuffix(" ($size)") else body
            Item(m.groupValues[1], path, size, detail)
        }

        val moved = items.filter { it.status == "TRASHED" }
        // Every status other than TRASHED lands here, including NOTFOUND, REFUSED and FAILED.
        val unconfirmed = items.filter { it.status != "TRASHED" }

        val sb = StringBuilder()

        sb.append(pick(
            "🗑️ 휴지통으로 옮겼습니다 — **${count}개, $totalSize**",
            "🗑️ Moved to the Recycle Bin — **$count item(s), $totalSize**",
            "🗑️ ごみ箱に移動しました — **${count}件、$totalSize**",
        ))
        sb.append("\n\n")

        // With a count of 0 the header is still written, but the restore note is skipped.
        if (count > 0) {
            sb.append(pick(
                "휴지통에서 되살릴 수 있습니다. 디스크 공간은 휴지통을 비우면 돌아옵니다.",
                "They can be restored from the Recycle Bin. The disk space comes back when you empty the Recycle Bin.",
                "ごみ箱から元に戻せます。ディスク容量はごみ箱を空にすると戻ります。",
            ))
            sb.append("\n\n")
        }

        // 옮겨졌거나 이동 시도한 항목을 표로. 휴지통으로 옮겨진 것을 위로 올린다.
        if (items.isNotEmpty()) {
            // Rows go moved first, then the others. Pipes in paths are escaped so they don't split
            // cells, and an empty size shows as "-".
            sb.append(pick(
                "| 결과 | 파일 | 크기 |",
                "| Result | File | Size |",
                "| 結果 | ファイル | サイズ |",
            )).append('\n')
            sb.append("|---|---|---|\n")
            (moved + unconfirmed).forEach { item ->
                sb.append("| ").append(statusLabel(item, pick))
                    .append(" | `").append(item.path.replace("|", "\\|"))
                    .append("` | ").append(item.size.ifEmpty { "-" }).append(" |\n")
            }
            // The summary count can exceed the listed TRASHED rows. For example, count 12 with 10
            // moved rows adds "and 2 more moved". A zero or negative difference adds nothing.
            val more = count - moved.size
            if (more > 0) {
                sb.append('\n').append(pick(
                    "휴지통으로 옮긴 파일 ${more}개 더",
                    "and $more more moved",
                    "ほか ${more}件 移動",
                )).append('\n')
            }
        }

        // 실패한 줄은 사유별로 한마디씩.
        if (unconfirmed.any { it.status == "GONE" }) {
            sb.append('\n').append(pick(
                "⚠ '확인 안 됨' 항목은 원래 자리에서 사라졌지만 휴지통에서 찾지 못했습니다. 영구 삭제되었을 수 있습니다.",
                "⚠ 'Unconfirmed' items left their place but were not found in the Recycle Bin. They may have been deleted permanently.",
                "⚠「未確認」の項目は元の場所から消えましたが、ごみ箱で見つかりませんでした。完全に削除された可能性があります。",
            )).append('\n')
        }
        // Only TOOBIG and NOBIN get this offer of permanent deletion. NOTFOUND, REFUSED and FAILED
        // rows get no extra note.
        if (unconfirmed.any { it.status == "TOOBIG" || it.status == "NOBIN" }) {
            sb.append('\n').append(pick(
                "휴지통에 넣을 수 없어 그대로 둔 항목이 있습니다. 영구 삭제를 원하시면 말씀해 주세요.",
                "Some items cannot go to the Recycle Bin and were left as they are. Tell me if you want them deleted permanently.",
                "ごみ箱に入れられないため、そのままにした項目があります。完全に削除する場合はお知らせください。",
            )).append('\n')
        }

        // Removes the trailing newlines left by whichever section came last.
        return sb.toString().trimEnd()
    }

    /**
     * Any status not listed here is shown raw after "✗".
     */
    private fun statusLabel(item: Item, pick: (ko: String, en: String, ja: String) -> String): String =
        when (item.status) {
            "TRASHED" -> pick("✓ 휴지통", "✓ In Recycle Bin", "✓ ごみ箱")
            "NOTFOUND" -> pick("✗ 찾을 수 없음", "✗ Not found", "✗ 見つかりません")
            "GONE" -> pick("? 확인 안 됨", "? Unconfirmed", "? 未確認")
            "NOBIN" -> pick(
                "✗ 휴지통이 없는 드라이브라 옮기지 않음",
                "✗ No Recycle Bin on this drive, not moved",
                "✗ ごみ箱のないドライブのため移動せず",
            )
            "REFUSED" -> pick(
                "✗ 보호된 위치라 옮기지 않음",
                "✗ Protected location, not moved",
                "✗ 保護された場所のため移動せず",
            )
            "TOOBIG" -> {
                // A detail of "Exceeds Recycle Bin limit (39.56 GB)" yields "39.56". Without a GB
                // match, the generic limit label is used.
                val gb = gbSizePattern.find(item.detail)?.groupValues?.get(1)
                if (gb != null) pick(
                    "✗ 휴지통 한도($gb GB)보다 커서 옮기지 않음",
                    "✗ Larger than the Recycle Bin limit ($gb GB), not moved",
                    "✗ ごみ箱の上限（$gb GB）を超えるため移動せず",
                ) else pick(
                    "✗ 휴지통 한도보다 커서 옮기지 않음",
                    "✗ Larger than the Recycle Bin limit, not moved",
                    "✗ ごみ箱の上限を超えるため移動せず",
                )
            }
            "FAILED" -> pick(
                "✗ 옮기지 못함 (사용 중일 수 있음)",
                "✗ Could not move (may be in use)",
                "✗ 移動できません（使用中の可能性）",
            )
            else -> "✗ ${item.status}"
        }
}
