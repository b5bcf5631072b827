package io.soltemex.execution.impl

/**
 * PowerShellOutput — CLIXML 직렬화(#< CLIXML + <Objs>...</Objs>)가 섞인 출력을 정제.
 * CLIXML 래퍼를 걷어내고 사람이 읽을 오류 텍스트만 남긴다.
 */
internal object PowerShellOutput {

    /**
     * The lazy match ends each Objs block at its own closing tag. The \b keeps longer tag names
     * from matching.
     */
    private val block = Regex("#< CLIXML\\r?\\n?|<Objs\\b[\\s\\S]*?</Objs>")
    private val errorStr = Regex("<S S=\"Error\">([\\s\\S]*?)</S>")
    private val xEscape = Regex("_x([0-9A-Fa-f]{4})_")

    fun clean(text: String): String {
        if (!text.contains("CLIXML") && !text.contains("<Objs")) return text
        val out = block.replace(text) { m ->
            if (!m.value.startsWith("<Objs")) {
                ""  // #< CLIXML 마커만 — 버림
            } else {
                val msgs = errorStr.findAll(m.value)
                    .joinToString("") { decode(it.groupValues[1]) }
                    .trimEnd()
                if (msgs.isNotBlank()) "[powershell error]\n$msgs\n" else ""
            }
        }
        return out.replace(Regex("\n{3,}"), "\n\n")
    }

    internal fun decode(s: String): String {
        // Turns each _xHHHH_ escape into its UTF-16 char, for example _x000A_ into a newline.
        var r = xEscape.replace(s) { m -> m.groupValues[1].toInt(16).toChar().toString() }
        r = r.replace("&lt;", "<").replace("&gt;", ">")
             .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
        return r.replace("\r\n", "\n")  // CLIXML 의 _x000D_ 가 만든 CR 보정
    }
}
