/*
 * Runs decide, observe, transform and input nodes by building a prompt, sending it through the
 * injected llmCall function and turning the text reply into a NodeResult map. Every node goes
 * through ask, which substitutes {{name}} references, lists the referenced variables and appends a
 * dump of all context variables. Observe first adds referenced JSON array variables to the request
 * as markdown tables. Transform passes the reply through a fixed chain of regex rewrites, and
 * input extracts and parses JSON from it. If llmCall is not set before run, every node fails with
 * a "No response" message.
 */
package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwContext
import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.InputField
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * ActRunner - HLW 노드 실행기
 *
 * DECIDE / OBSERVE / TRANSFORM / INPUT 노드를 LLM 호출로 실행합니다.
 * - transform: LLM이 생성한 Python 코드를 정규화하여 반환
 * - input: 컨텍스트 변수로부터 폼 필드 값을 채움
 */
class ActRunner : HlwNodeRunner {

    // LLM 호출 함수: (systemPrompt, userPrompt) → 응답 텍스트
    var llmCall: (suspend (String, String) -> String?)? = null

    /**
     * These keys match the four node subtypes that run dispatches.
     */
    override fun getSupportedKeys(): Set<String> = setOf("decide", "observe", "transform", "input")

    /**
     * Any other node subtype produces a failure result instead of throwing.
     */
    override suspend fun run(node: HlwNode, context: HlwContext): NodeResult = when (node) {
        is HlwNode.Decide -> runDecide(node, context)
        is HlwNode.Observe -> runObserve(node, context)
        is HlwNode.Transform -> runTransform(node, context)
        is HlwNode.Input -> runInput(node, context)
        else -> NodeResult.fail("Unsupported node: ${node::class.simpleName}")
    }

    // ==================== decide ====================

    suspend fun runDecide(node: HlwNode.Decide, context: HlwContext): NodeResult {
        // A null from ask, whether from a missing llmCall or a null reply, becomes a failure;
        // otherwise the trimmed reply is stored under "decision".
        val answer = ask(
            "주어진 컨텍스트를 바탕으로 요청에 대한 결정을 한 줄로 답하세요.",
            node.description,
            node.id,
            context
        ) ?: return NodeResult.fail("No response for decide node '${node.id}'")
        return NodeResult.ok(mapOf("decision" to answer.trim()))
    }

    // ==================== observe ====================

    /**
     * observe: 참조된 변수를 표로 정리해 관찰 결과를 생성합니다.
     */
    suspend fun runObserve(node: HlwNode.Observe, context: HlwContext): NodeResult {
        // Only referenced variables holding a JSON array with at least one object become tables,
        // so renderTable never receives an empty list; other values still reach the model through
        // ask's variable dump.
        val tables = referencedVariables(node.description, context).mapNotNull { name ->
            val rows = context.variables[name] as? JsonArray ?: return@mapNotNull null
            val objects = rows.filterIsInstance<JsonObject>()
            if (objects.isEmpty()) null else "### $name\n" + renderTable(objects)
        }
        // ask scans this whole request, tables included, so a `$name` inside a table cell that
        // names a set variable is also listed as referenced.
        val request = if (tables.isEmpty()) node.description
        else node.description + "\n\n" + tables.joinToString("\n\n")

        val observation = ask(
            "주어진 데이터를 관찰하고 핵심 내용을 요약하세요.",
            request,
            node.id,
            context
        ) ?: return NodeResult.fail("No response for observe node '${node.id}'")
        return NodeResult.ok(mapOf("observation" to observation.trim()))
    }

    // ==================== transform ====================

    /**
     * transform: LLM이 생성한 Python 코드를 실행 가능한 형태로 정규화합니다.
     */
    suspend fun runTransform(node: HlwNode.Transform, context: HlwContext): NodeResult {
        val response = ask(
            "요청된 데이터 변환을 수행하는 Python 코드를 작성하세요.",
            node.description,
            node.id,
            context
        ) ?: return NodeResult.fail("No response for transform node '${node.id}'")

        val notes = mutableListOf<String>()
        // normalizeCode runs on the extracted code first and is the only step that writes to
        // notes; closeBrackets runs last so it counts brackets in the final rewritten text.
        var code = normalizeCode(extractCode(response), notes)
        code = normalizeDateBounds(code)
        code = padFractionalSeconds(code)
        code = closeBrackets(code)
        return NodeResult.ok(mapOf("code" to code, "notes" to notes))
    }

    // ==================== input ====================

    /**
     * input: 폼 필드 목록을 제시하고 컨텍스트로부터 값을 JSON으로 채웁니다.
     */
    suspend fun runInput(node: HlwNode.Input, context: HlwContext): NodeResult {
        val response = ask(
            "아래 필드의 값을 컨텍스트에서 찾아 JSON 객체로만 답하세요.",
            formatFields(node.fields),
            node.id,
            context
        ) ?: return NodeResult.fail("No response for input node '${node.id}'")

        // A missing JSON span and a parse error each become a distinct failure; the parsed value
        // may be an object or an array.
        val json = extractJson(response)
            ?: return NodeResult.fail("No JSON in input response for node '${node.id}'")
        val values = try {
            Json.parseToJsonElement(json)
        } catch (e: Exception) {
            return NodeResult.fail("Invalid JSON in input response for node '${node.id}'")
        }
        return NodeResult.ok(mapOf("input" to values))
    }

    // ==================== 내부 헬퍼 ====================

    private suspend fun ask(
        systemPrompt: String,
        request: String,
        nodeId: String,
        context: HlwContext
    ): String? {
        // Returning null here lets every caller report the node as having no response.
        val call = llmCall ?: return null
        // Only {{name}} forms are substituted, while the reference list also includes $name forms;
        // both read the original request.
        val (resolved, unresolved) = substituteReferences(request, context)
        val referenced = referencedVariables(request, context)
        val userPrompt = buildString {
            appendLine("## 노드: $nodeId")
            appendLine(resolved)
            if (unresolved) appendLine("(일부 참조를 해석하지 못했습니다)")
            appendLine()
            appendLine("## 참조 변수: ${referenced.joinToString(", ")}")
            appendLine("## 컨텍스트 변수")
            append(formatVariables(context))
        }
        return call(systemPrompt, userPrompt)
    }

    /**
     * Every variable is included, not only referenced ones, and each value's JSON text is cut to
     * 500 characters.
     */
    private fun formatVariables(context: HlwContext): String =
        context.variables.entries.joinToString("\n") { "${it.key} = ${it.value.toString().take(500)}" }

    /**
     * One bullet per field, for example "- email (Email): type=..., required=true"; ", hint=..."
     * is added only when hint is non-null.
     */
    private fun formatFields(fields: List<InputField>): String =
        fields.joinToString("\n") { field ->
            "- ${field.name} (${field.label}): type=${field.type}, required=${field.required}${if (field.hint != null) ", hint=${field.hint}" else ""}"
        }

    /** 텍스트에서 `{{name}}` / `$name` 형태로 참조되고 컨텍스트에 값이 있는 변수명 목록. */
    private fun referencedVariables(text: String, context: HlwContext): List<String> {
        // Names are kept only if the context holds a non-null value. distinct keeps first-seen
        // order with braced names before dollar names, so "{{a}} $b {{a}}" gives [a, b].
        val braced = Regex("""\{\{\s*(\w+)\s*\}\}""").findAll(text)
            .map { it.groupValues[1] }
            .filter { context.variables[it] != null }
        val dollar = Regex("""\$(\w+)""").findAll(text)
            .map { it.groupValues[1] }
            .filter { context.variables[it] != null }
        return (braced + dollar).distinct().toList()
    }

    /** `{{name}}` 참조를 값으로 치환. 해석 실패한 참조는 그대로 두고 플래그를 세운다. */
    private fun substituteReferences(template: String, context: HlwContext): Pair<String, Boolean> {
        // The lambda sets the flag; an unresolved match is kept verbatim, including its inner
        // spaces.
        var unresolved = false
        val text = Regex("""\{\{\s*(\w+)\s*\}\}""").replace(template) { match ->
            val value = resolveReference(match.groupValues[1], context)
            if (value == null) {
                unresolved = true
                match.value
            } else {
                value
            }
        }
        return text to unresolved
    }

    private fun resolveReference(name: String, context: HlwContext): String? {
        // String primitives are inserted without quotes, so "abc" becomes abc; numbers, booleans,
        // objects and arrays are inserted as their JSON text.
        val element = context.variables[name] ?: return null
        return if (element is JsonPrimitive && element.isString) element.content else element.toString()
    }

    /** JSON 객체 목록을 마크다운 표로 변환. rows는 비어 있지 않아야 한다. */
    private fun renderTable(rows: List<JsonObject>): String {
        // Columns come from the first row only, so keys that appear only in later rows are
        // dropped, and a key missing from a row gives an empty cell.
        val columns = rows.first().keys.toList()
        val header = columns.joinToString(" | ", "| ", " |")
        val separator = columns.joinToString(" | ", "| ", " |") { "---" }
        val body = rows.joinToString("\n") { row ->
            columns.joinToString(" | ", "| ", " |") { key ->
                val element = row[key]
                // An object with a "name" key shows that name's content, or its whole JSON text if
                // the name is not a primitive or is JSON null; arrays and objects without "name"
                // give an empty cell.
                when {
                    element == null -> ""
                    element is JsonPrimitive && element.isString -> element.content
                    element is JsonPrimitive -> element.toString()
                    element is JsonObject && element.containsKey("name") ->
                        (element["name"] as? JsonPrimitive)?.contentOrNull ?: element.toString()
                    else -> ""
                }
            }
        }
        return "$header\n$separator\n$body"
    }

    /** 응답의 코드 블록 본문을 추출. 코드 블록이 없으면 응답 전체. */
    private fun extractCode(response: String): String {
        // A fence must be followed by an optional "python" tag, optional spaces and a newline, and
        // each body ends at the next fence; several blocks are joined with newlines. If nothing
        // matches, the whole response is used as code.
        val blocks = Regex("""```(?:python)?[ \t]*\n([\s\S]*?)```""").findAll(response)
            .map { it.groupValues[1] }
            .toList()
        return if (blocks.isEmpty()) response else blocks.joinToString("\n")
    }

    /** 응답에서 JSON 객체(없으면 배열)를 추출하고 JS 전용 리터럴을 null로 바꾼다. */
    private fun extractJson(text: String): String? {
        // The greedy pattern spans from the first { to the last }, so "a {x} b {y}" yields "{x} b
        // {y}", including the text between the objects. Brackets are tried only when no brace pair
        // exists.
        val candidate = Regex("""\{[\s\S]*\}""").findAll(text).map { it.value }.lastOrNull()
            ?: Regex("""\[[\s\S]*\]""").findAll(text).map { it.value }.lastOrNull()
            ?: return null
        // Whole-word undefined and NaN become null anywhere in the candidate, including inside
        // string values.
        return Regex("""\b(?:undefined|NaN)\b""").replace(candidate) { "null" }
    }

    /**
     * 생성 코드의 _wfl 사용 및 외부 입력 참조를 정규화.
     * 치환 내역은 notes 에 "종류:값" 형식으로 기록된다.
     */
    private fun normalizeCode(code: String, notes: MutableList<String>): String {
        // Each rewrite runs on the previous one's output. The ternary and `or` patterns accept
        // only bare names, so a quoted `_wfl('x')` is left alone by them, because the quote fix
        // comes after.
        var result = code
        // `_wfl(x) if x else d` → _wfl(x)
        result = Regex("""_wfl\((\w+)\)\s+if\s+\w+\s+else\s+([^\n)]+)""").replace(result) {
            notes.add("unwrap-ternary:${it.groupValues[2]}")
            "_wfl(${it.groupValues[1]})"
        }
        // `(_wfl(x) or d)` → _wfl(x)
        result = Regex("""\(\s*_wfl\((\w+)\)\s+or\s+([^)\n]+)\)""").replace(result) {
            notes.add("unwrap-safe:${it.groupValues[2]}")
            "_wfl(${it.groupValues[1]})"
        }
        // `_wfl('x')` → _wfl(x)
        result = Regex("""_wfl\(\s*['"](\w+)['"]\s*\)""").replace(result) {
            notes.add("wfl-guard-fix:${it.groupValues[1]}")
            "_wfl(${it.groupValues[1]})"
        }
        // `x = _wfl(x)` 재래핑 줄 제거
        result = Regex("""(?m)^[ \t]*(\w+)[ \t]*=[ \t]*_wfl\(\1\)[ \t]*\n?""").replace(result) {
            notes.add("unwrap:${it.groupValues[1]}")
            ""
        }
        // 파일 읽기 → 환경 변수
        result = Regex("""open\(\s*['"](\w+)(?:\.json)?['"]\s*\)\.read\(\)""").replace(result) {
            notes.add("file\u2192env:${it.groupValues[1]}")
            "os.environ.get('${it.groupValues[1]}', '{}')"
        }
        // 템플릿 리터럴 → 환경 변수
        result = Regex("""json\.loads\(\s*(['"])\{\{\s*(\w+)\s*\}\}\1\s*\)""").replace(result) {
            val name = it.groupValues[2]
            notes.add("literal\u2192env:$name")
            "json.loads(os.environ.get('$name', '{}'))"
        }
        return result
    }

    /** 날짜만 있는 비교 경계에 시각을 붙인다: <=, >= 는 경계일을 포함하고 <, > 는 경계일을 제외한다. */
    private fun normalizeDateBounds(code: String): String {
        // With a date D, `<= 'D'` becomes D with T23:59:59 and `< 'D'` becomes D with T00:00:00.
        // The lookahead requires the quote right after the date, so values that already carry a
        // time are skipped.
        var result = Regex("""(<(=?)\s*['"])(\d{4}-\d{2}-\d{2})(?=['"])""").replace(code) {
            val time = if (it.groupValues[2].isNotEmpty()) "T23:59:59" else "T00:00:00"
            "${it.groupValues[1]}${it.groupValues[3]}$time"
        }
        // Mirrors the rule above: `>=` gets T00:00:00 so the whole day is included, and `>` gets
        // T23:59:59.
        result = Regex("""(>(=?)\s*['"])(\d{4}-\d{2}-\d{2})(?=['"])""").replace(result) {
            val time = if (it.groupValues[2].isNotEmpty()) "T00:00:00" else "T23:59:59"
            "${it.groupValues[1]}${it.groupValues[3]}$time"
        }
        return result
    }

    /** 소수 초를 6자리로 맞춘다 (fromisoformat 호환). */
    private fun padFractionalSeconds(code: String): String =
        Regex("""(\d{2}:\d{2}:\d{2})\.(\d{1,5})(?!\d)""").replace(code) {
            "${it.groupValues[1]}.${it.groupValues[2].padEnd(6, '0')}"
        }

    /** 닫히지 않은 괄호를 코드 끝에 역순으로 닫아준다. */
    private fun closeBrackets(code: String): String {
        // Openers are pushed and any closer pops the last one without checking its type; extra
        // closers are ignored. Brackets inside strings and comments are counted too.
        val open = ArrayDeque<Char>()
        for (ch in code) {
            when (ch) {
                '(', '[', '{' -> open.addLast(ch)
                ')', ']', '}' -> if (open.isNotEmpty()) open.removeLast()
            }
        }
        if (open.isEmpty()) return code
        // Reversing closes the innermost opener first, so "f(a[1" becomes "f(a[1])".
        return code + open.reversed().joinToString("") { c ->
            when (c) {
                '(' -> ")"
                '[' -> "]"
                '{' -> "}"
                else -> ")"
            }
        }
    }
}
