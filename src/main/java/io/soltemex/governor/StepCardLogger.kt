/*
 * Prints a one-line summary of each step outcome, adds the full text of any field that was cut
 * short, and then hands the outcome to next. Titles are cut at 80 characters, input and output at
 * 200, and thought at 120. For example, a 95-character title produces the full block containing
 * only the title section.
 */
package io.soltemex.governor

/**
 * step 카드마다 콘솔 로그 1줄 고정 포맷으로 출력한 뒤 next 로 넘긴다.
 *
 * 로그 포맷은 추적 단위의 최소 정보 1줄 (`[STEPCARD]`).
 * outcome 의 title/input/output/thought 길이가 임계치(80/200/200/120) 초과 시
 * `[STEPCARD-FULL-BEGIN/END]` 로 전체 본문을 추가 출력.
 */
internal class StepCardLogger(private val next: (ActionOutcome) -> Unit) {

    fun logStepCard(outcome: ActionOutcome) {
        val detail = outcome.detail
        // The step type comes from the detail's actionType, then from the outcome's nodeType, and
        // is "?" when both are null.
        val type = detail?.actionType ?: outcome.nodeType ?: "?"
        val input = detail?.input ?: ""
        val output = detail?.output ?: ""
        val thought = detail?.thought ?: ""
        val title = outcome.title

        val tlen = title.length
        val ilen = input.length
        val olen = output.length
        val hlen = thought.length

        val tHead = title.take(80)
        // Newlines are replaced after cutting, so the head holds up to 200 original characters and
        // the summary stays on one line.
        val iHead = input.take(200).replace("\n", " ⏎ ")
        val oHead = output.take(200).replace("\n", " ⏎ ")
        val hHead = thought.take(120).replace("\n", " ⏎ ")

        // A null duration prints as "-ms", because the "ms" suffix is added in the template.
        val duration = outcome.durationMs ?: "-"
        val exit = detail?.exitCode ?: "-"

        println("[STEPCARD] idx=${outcome.stepIndex} src=${outcome.source} type=$type status=${outcome.status} dur=${duration}ms exit=$exit title='$tHead' (titleLen=$tlen) input='$iHead' (inputLen=$ilen) output_len=$olen output_head='$oHead' thought='$hHead' (thoughtLen=$hlen)")

        // The full block is printed only when at least one field is over its limit, and only those
        // fields appear in it.
        if (tlen > 80 || ilen > 200 || olen > 200 || hlen > 120) {
            println("[STEPCARD-FULL-BEGIN] idx=${outcome.stepIndex} src=${outcome.source} type=$type")
            if (tlen > 80) println("--- title ($tlen" + "B) ---\n$title")
            if (ilen > 200) println("--- input ($ilen" + "B) ---\n$input")
            if (olen > 200) println("--- output ($olen" + "B) ---\n$output")
            if (hlen > 120) println("--- thought ($hlen" + "B) ---\n$thought")
            println("[STEPCARD-FULL-END] idx=${outcome.stepIndex}")
        }
        // next is called after logging on every path, including when no full block was printed.
        next(outcome)
    }
}
