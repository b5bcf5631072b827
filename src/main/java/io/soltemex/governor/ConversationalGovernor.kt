package io.soltemex.governor

import io.soltemex.audit.AuditRecord
import io.soltemex.audit.AuditStore
import io.soltemex.audit.ExecutionPath
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.CommandExecutor
import io.soltemex.execution.impl.LlmImage
import io.soltemex.execution.impl.LlmMessage
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.LlmResponse
import io.soltemex.execution.impl.LlmUsage
import io.soltemex.execution.impl.ModelTiers
import io.soltemex.execution.impl.ToolDefinition
import io.soltemex.governor.aia.AiaDocumentEditor
import io.soltemex.governor.tools.McpToolAdapter
import io.soltemex.governor.tools.PluginToolAdapter
import io.soltemex.governor.tools.SoltemexToolExecutor
import io.soltemex.governor.tools.ToolCatalog
import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.InputField
import io.soltemex.knowledge.KnowledgePipeline
import io.soltemex.knowledge.embedding.EmbeddingProvider
import io.soltemex.mcp.McpCatalog
import io.soltemex.mcp.McpClientManager
import io.soltemex.memory.MemoryService
import io.soltemex.platform.credential.CredentialMasker
import io.soltemex.platform.credential.CredentialRepository
import io.soltemex.platform.store.PlatformStore
import io.soltemex.plugin.PluginRegistry
import io.soltemex.sandbox.SandboxManager
import io.soltemex.util.SecretMask
import io.soltemex.websource.WebSourceRegistry
import java.io.File
import java.nio.file.Files
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// 웹 검색 결과가 없을 때 LLM에게 전달하는 안내 문구
private const val SEARCH_NO_RESULTS_HINT =
    "[SEARCH-NO-RESULTS] 웹 검색 결과를 받지 못했습니다(검색 중계 실패 또는 결과 없음). " +
        "같은 검색어를 되풀이하지 마세요. 답이 실린 공식 페이지 주소(예: 기관 공식 사이트)를 확실히 안다면 " +
        "그 페이지를 직접 받아 읽어 확인해도 됩니다. 그렇지 않으면 답변 첫머리에 지금은 웹 검색 결과 없이 " +
        "알고 있는 내용으로 답한다는 것을 한 문장으로 밝히고, 알고 있는 내용으로 충실히 답변한 뒤 " +
        "DONE:으로 마무리하세요. 최신 수치·날짜처럼 검색으로 확인해야 했던 부분은 확인이 필요하다고 적으세요."

private const val WEB_SEARCH_STATE_KEY = "__webSearchState"

private const val TOOLCALL_RUN_PREFIX = "__toolCallRun:"

fun buildFormCard(action: ActionType, askingFor: String?, spec: DraftSpec?, lang: String? = null): FormCard? {
    // A null language counts as Korean here, both for isKo and for langKey.
    // buildFormCardFromInputNode falls back to English instead.
    val isKo = (lang ?: "ko").lowercase().startsWith("ko")
    val langKey = when {
        lang == null -> "ko"
        lang.lowercase().startsWith("ko") -> "ko"
        lang.lowercase().startsWith("ja") -> "ja"
        // The zh-TW test must come before the plain "zh" prefix, or "zh-tw" would map to zh-CN.
        // "zh-Hant" is matched only as the exact lowercased tag.
        lang.lowercase().startsWith("zh-tw") || lang.lowercase() == "zh-hant" -> "zh-TW"
        lang.lowercase().startsWith("zh") -> "zh-CN"
        lang.lowercase().startsWith("es") -> "es"
        lang.lowercase().startsWith("fr") -> "fr"
        lang.lowercase().startsWith("de") -> "de"
        lang.lowercase().startsWith("vi") -> "vi"
        lang.lowercase().startsWith("id") -> "id"
        else -> "en"
    }

    // CONFIRM → 기본 확인 FormCard
    if (action == ActionType.CONFIRM) {
        // At most 80 characters of the intent are shown. With no spec or no intent, the card has
        // no description.
        val intent = spec?.intent?.take(80)
        return FormCard(
            id = UUID.randomUUID().toString(),
            title = localize(isKo, langKey, "확인", "Confirm"),
            description = intent,
            fields = emptyList(),
            actions = listOf(
                FormAction(id = "confirm_yes", label = localize(isKo, langKey, "진행", "Proceed"), style = ActionStyle.PRIMARY),
                FormAction(id = "confirm_no", label = localize(isKo, langKey, "취소", "Cancel"), style = ActionStyle.DEFAULT)
            )
        )
    }

    // ASK + hazard_confirmation → hazard 전용 확인 FormCard
    if (action == ActionType.ASK && askingFor != null && askingFor == "hazard_confirmation") {
        return FormCard(
            id = UUID.randomUUID().toString(),
            title = localize(isKo, langKey, "위험 감지", "Hazard Detected"),
            fields = emptyList(),
            actions = listOf(
                FormAction(id = "hazard_proceed", label = localize(isKo, langKey, "실행", "Execute"), style = ActionStyle.DANGER),
                FormAction(id = "hazard_cancel", label = localize(isKo, langKey, "취소", "Cancel"), style = ActionStyle.DEFAULT)
            )
        )
    }

    // ASK + dacs_confirmation → DACS 위험 감지 전용 FormCard
    if (action == ActionType.ASK && askingFor != null && askingFor == "dacs_confirmation") {
        return FormCard(
            id = UUID.randomUUID().toString(),
            title = localize(isKo, langKey, "위험 감지", "Risk Detected"),
            fields = emptyList(),
            actions = listOf(
                FormAction(id = "dacs_proceed", label = localize(isKo, langKey, "실행", "Execute"), style = ActionStyle.DANGER),
                FormAction(id = "dacs_cancel", label = localize(isKo, langKey, "취소", "Cancel"), style = ActionStyle.DEFAULT)
            )
        )
    }

    // ASK + dacs_critical_confirmation → DACS CRITICAL 위험 감지 + 사유 입력 필수 FormCard
    if (action == ActionType.ASK && askingFor != null && askingFor == "dacs_critical_confirmation") {
        return FormCard(
            id = UUID.randomUUID().toString(),
            title = localize(isKo, langKey, "위험 감지 — 사유 입력 필수", "Risk Detected — Reason Required"),
            fields = listOf(
                FormField.Text(
                    name = "dacs_reason",
                    label = localize(isKo, langKey, "실행 사유", "Execution Reason"),
                    required = true,
                    hint = localize(isKo, langKey, "이 작업을 실행하는 이유를 입력하세요", "Enter your reason for executing this action"),
                    multiline = true,
                    maxLength = 500
                )
            ),
            actions = listOf(
                FormAction(id = "dacs_proceed", label = localize(isKo, langKey, "사유 입력 후 실행", "Execute with Reason"), style = ActionStyle.DANGER),
                FormAction(id = "dacs_cancel", label = localize(isKo, langKey, "취소", "Cancel"), style = ActionStyle.DEFAULT)
            )
        )
    }

    // ASK + askingFor → 개별 필드 FormCard
    if (action == ActionType.ASK && askingFor != null) {
        // Lowercasing and removing all whitespace means "Product Name" becomes "productname".
        // Matching is by substring after that.
        val askingForNormalized = askingFor.lowercase().replace("\\s+".toRegex(), "")
        // The order of the branches decides overlapping keys. "productname" contains both
        // "product" and "name", and it gets the product form because that branch is tested first.
        // "username" reaches the search form. "confirm", "domain", "credentials" and "login" must
        // match exactly.
        val fieldKey = when {
            askingForNormalized == "confirm" || askingForNormalized == "confirmation" -> "confirm"
            askingForNormalized == "domain" -> "domain"
            askingForNormalized == "credentials" || askingForNormalized == "login" -> "credentials"
            // "product", "상품" 등 — product 관련
            askingForNormalized.contains("상품") || askingForNormalized.contains("product") -> "product"
            // "search", "keyword", "검색", "query" 등 — search 전용 폼
            askingForNormalized.contains("search") || askingForNormalized.contains("keyword") ||
            askingForNormalized.contains("검색") || askingForNormalized.contains("query") ||
            askingForNormalized.contains("이름") || askingForNormalized.contains("name") -> "search"
            else -> null
        }

        // An askingFor that matches no key yields null, so no card is shown for it.
        return when (fieldKey) {
            "domain" -> FormCard(
                id = UUID.randomUUID().toString(),
                title = localize(isKo, langKey, "대상 시스템 선택", "Select Target System"),
                description = localize(isKo, langKey, "워크플로우가 동작할 대상 시스템을 선택해주세요.", "Please select the target system for the workflow."),
                fields = listOf(
                    FormField.Select(
                        name = "domain",
                        label = localize(isKo, langKey, "대상 시스템", "Target System"),
                        options = listOf(
                            FormOption(value = "api", label = "REST API", description = "HTTP 기반 API 호출"),
                            FormOption(value = "database", label = "Database", description = "SQL 데이터베이스 조작"),
                            FormOption(value = "file", label = "File System", description = "파일 읽기/쓰기"),
                            FormOption(value = "email", label = "Email", description = "이메일 발송/수신"),
                            FormOption(value = "web", label = "Web Scraping", description = "웹 페이지 크롤링"),
                            FormOption(value = "custom", label = "기타", description = "직접 입력")
                        )
                    )
                ),
                actions = listOf(
                    FormAction(id = "submit", label = localize(isKo, langKey, "선택", "Select"), style = ActionStyle.PRIMARY)
                )
            )
            "search" -> FormCard(
                id = UUID.randomUUID().toString(),
                title = localize(isKo, langKey, "검색", "Search"),
                description = localize(isKo, langKey, "검색할 키워드를 입력해주세요.", "Enter search keywords."),
                fields = listOf(
                    FormField.Text(
                        name = "keyword",
                        label = localize(isKo, langKey, "검색어", "Keyword"),
                        hint = localize(isKo, langKey, "예: 노트북, 아이폰", "e.g. laptop, iPhone")
                    ),
                    FormField.Select(
                        name = "category",
                        label = localize(isKo, langKey, "카테고리", "Category"),
                        required = false,
                        options = listOf(
                            FormOption(value = "", label = localize(isKo, langKey, "전체", "All"), description = localize(isKo, langKey, "모든 카테고리", "All categories")),
                            FormOption(value = "electronics", label = localize(isKo, langKey, "전자제품", "Electronics")),
                            FormOption(value = "clothing", label = localize(isKo, langKey, "의류", "Clothing")),
                            FormOption(value = "food", label = localize(isKo, langKey, "식품", "Food")),
                            FormOption(value = "books", label = localize(isKo, langKey, "도서", "Books")),
                            FormOption(value = "other", label = localize(isKo, langKey, "기타", "Other"))
                        )
                    )
                ),
                actions = listOf(
                    FormAction(id = "submit", label = localize(isKo, langKey, "검색", "Search"), style = ActionStyle.PRIMARY)
                )
            )
            "product" -> FormCard(
                id = UUID.randomUUID().toString(),
                title = localize(isKo, langKey, "상품 정보", "Product Info"),
                description = localize(isKo, langKey, "등록할 상품 정보를 입력해주세요.", "Enter product details to register."),
                fields = listOf(
                    FormField.Text(
                        name = "name",
                        label = localize(isKo, langKey, "상품명", "Product Name"),
                        hint = localize(isKo, langKey, "예: 무선 블루투스 이어폰", "e.g. Wireless Bluetooth Earbuds")
                    ),
                    FormField.Number(
                        name = "price",
                        label = localize(isKo, langKey, "가격 (원)", "Price"),
                        hint = localize(isKo, langKey, "예: 29900", "e.g. 29900"),
                        min = 0.0
                    ),
                    FormField.Select(
                        name = "category",
                        label = localize(isKo, langKey, "카테고리", "Category"),
                        options = listOf(
                            FormOption(value = "electronics", label = localize(isKo, langKey, "전자제품", "Electronics")),
                            FormOption(value = "clothing", label = localize(isKo, langKey, "의류", "Clothing")),
                            FormOption(value = "food", label = localize(isKo, langKey, "식품", "Food")),
                            FormOption(value = "books", label = localize(isKo, langKey, "도서", "Books")),
                            FormOption(value = "home", label = localize(isKo, langKey, "생활용품", "Home & Living")),
                            FormOption(value = "sports", label = localize(isKo, langKey, "스포츠", "Sports")),
                            FormOption(value = "other", label = localize(isKo, langKey, "기타", "Other"))
                        )
                    ),
                    FormField.Number(
                        name = "stock",
                        label = localize(isKo, langKey, "재고 수량", "Stock Quantity"),
                        hint = localize(isKo, langKey, "예: 100", "e.g. 100"),
                        min = 0.0,
                        step = 1.0
                    ),
                    FormField.Text(
                        name = "description",
                        label = localize(isKo, langKey, "상품 설명", "Description"),
                        required = false,
                        hint = localize(isKo, langKey, "상품에 대한 간단한 설명", "Brief product description"),
                        multiline = true,
                        maxLength = 500
                    )
                ),
                actions = listOf(
                    FormAction(id = "submit", label = localize(isKo, langKey, "등록", "Register"), style = ActionStyle.PRIMARY),
                    FormAction(id = "cancel", label = localize(isKo, langKey, "취소", "Cancel"), style = ActionStyle.DEFAULT)
                ),
                layout = FormLayout.DIALOG
            )
            "credentials" -> FormCard(
                id = UUID.randomUUID().toString(),
                title = localize(isKo, langKey, "인증 정보", "Credentials"),
                description = localize(isKo, langKey, "접속에 필요한 인증 정보를 입력해주세요.", "Please enter the credentials for access."),
                fields = listOf(
                    FormField.Text(
                        name = "email",
                        label = localize(isKo, langKey, "이메일", "Email"),
                        hint = "example@domain.com",
                        pattern = "^[^@]+@[^@]+\\.[^@]+$",
                        patternMessage = localize(isKo, langKey, "올바른 이메일 형식을 입력해주세요.", "Please enter a valid email address.")
                    ),
                    FormField.Text(
                        name = "password",
                        label = localize(isKo, langKey, "비밀번호", "Password"),
                        hint = localize(isKo, langKey, "비밀번호를 입력해주세요.", "Enter your password.")
                    )
                ),
                actions = listOf(
                    FormAction(id = "submit", label = localize(isKo, langKey, "확인", "Confirm"), style = ActionStyle.PRIMARY)
                )
            )
            "confirm", "confirmation" -> FormCard(
                id = UUID.randomUUID().toString(),
                title = localize(isKo, langKey, "확인", "Confirm"),
                fields = emptyList(),
                actions = listOf(
                    FormAction(id = "confirm_yes", label = localize(isKo, langKey, "예", "Yes"), style = ActionStyle.PRIMARY),
                    FormAction(id = "confirm_no", label = localize(isKo, langKey, "아니오", "No"), style = ActionStyle.DEFAULT)
                )
            )
            else -> null
        }
    }

    // Any action other than CONFIRM, or ASK with a null askingFor, produces no card.
    return null
}

/**
 * InputNode로 구성된 양식을 나타내는 FormCard 생성
 */
fun buildFormCardFromInputNode(inputNode: HlwNode.Input, session: ConversationSession? = null): FormCard {
    // A missing session or sessionLanguage falls back to English, not Korean as in buildFormCard.
    val lang = session?.sessionLanguage?.lowercase() ?: "en"
    val langKey = when {
        lang.startsWith("ko") -> "ko"
        lang.startsWith("ja") -> "ja"
        lang.startsWith("zh-tw") || lang == "zh-hant" -> "zh-TW"
        lang.startsWith("zh") -> "zh-CN"
        lang.startsWith("es") -> "es"
        lang.startsWith("fr") -> "fr"
        lang.startsWith("de") -> "de"
        lang.startsWith("vi") -> "vi"
        lang.startsWith("id") -> "id"
        else -> "en"
    }

    // InputFields를 FormFields로 변환
    val fields = inputNode.fields.map { inputField ->
        inputFieldToFormField(inputField)
    }

    // 폼 카드 생성
    return FormCard(
        id = UUID.randomUUID().toString(),
        title = inputNode.description.ifBlank { localizeInput(langKey, "워크플로우 입력", "Workflow Input") },
        description = localizeInput(langKey, "실행에 필요한 정보를 입력해주세요.", "Please enter the required information."),
        fields = fields,
        actions = listOf(
            FormAction(id = "submit", label = localizeInput(langKey, "실행", "Execute"), style = ActionStyle.PRIMARY),
            FormAction(id = "cancel", label = localizeInput(langKey, "취소", "Cancel"), style = ActionStyle.DEFAULT)
        ),
        layout = if (fields.size > 3) FormLayout.DIALOG else FormLayout.INLINE
    )
}

/**
 * InputField를 FormField로 변환
 */
private fun inputFieldToFormField(inputField: InputField): FormField {
    // The type must match exactly and is case-sensitive. Any other value, including "URL", falls
    // through to a plain text field.
    return when (inputField.type) {
        "url", "email", "date", "datetime" -> {
            // An explicit hint or pattern on the input field always wins over the per-type
            // defaults. Only "email" and "date" get a default pattern; "url" and "datetime" get
            // only a hint.
            FormField.Text(
                name = inputField.name,
                label = inputField.label,
                required = inputField.required,
                hint = inputField.hint ?: when (inputField.type) {
                    "url" -> "https://..."
                    "email" -> "user@example.com"
                    "date" -> "YYYY-MM-DD"
                    "datetime" -> "YYYY-MM-DDTHH:mm:ss"
                    else -> null
                },
                maxLength = inputField.maxLength,
                pattern = inputField.pattern ?: when (inputField.type) {
                    "email" -> "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}"
                    "date" -> "\\d{4}-\\d{2}-\\d{2}"
                    else -> null
                },
                patternMessage = inputField.patternMessage
            )
        }
        "textarea" -> {
            FormField.Text(
                name = inputField.name,
                label = inputField.label,
                required = inputField.required,
                hint = inputField.hint,
                multiline = true,
                maxLength = inputField.maxLength
            )
        }
        "number" -> {
            // With no step given, the field steps by 1.0, so the control moves in whole numbers.
            FormField.Number(
                name = inputField.name,
                label = inputField.label,
                required = inputField.required,
                hint = inputField.hint,
                min = inputField.min,
                max = inputField.max,
                step = inputField.step ?: 1.0
            )
        }
        "select" -> {
            // Null options become an empty list. Only value and label are carried over to each
            // option.
            FormField.Select(
                name = inputField.name,
                label = inputField.label,
                required = inputField.required,
                hint = inputField.hint,
                options = inputField.options?.map { opt ->
                    FormOption(value = opt.value, label = opt.label)
                } ?: emptyList()
            )
        }
        "radio" -> {
            FormField.Radio(
                name = inputField.name,
                label = inputField.label,
                required = inputField.required,
                hint = inputField.hint,
                options = inputField.options?.map { opt ->
                    FormOption(value = opt.value, label = opt.label)
                } ?: emptyList()
            )
        }
        "checkbox" -> {
            // toBooleanStrictOrNull accepts only "true" or "false" exactly. "TRUE", "yes" or a
            // missing default all leave the box unchecked.
            FormField.Checkbox(
                name = inputField.name,
                label = inputField.label,
                required = inputField.required,
                hint = inputField.hint,
                defaultChecked = inputField.defaultValue?.toBooleanStrictOrNull() ?: false
            )
        }
        else -> {
            // 알 수 없는 타입은 text로 처리
            FormField.Text(
                name = inputField.name,
                label = inputField.label,
                required = inputField.required,
                hint = inputField.hint,
                maxLength = inputField.maxLength,
                pattern = inputField.pattern,
                patternMessage = inputField.patternMessage
            )
        }
    }
}


/**
 * sandbox 프로젝트 폴더 자동 감지.
 * 1차: 사용자 메시지에서 폴더 이름 패턴 매칭
 * 2차: draftSpec의 도메인/인텐트 기반 매칭
 * 3차: 최근 실행 결과 중 성공한 scan 출력에서 프로젝트 경로 추출
 */
private fun detectExistingProject(session: ConversationSession, userMessage: String, userId: String?): String? {
    // With no userId, the shared "local" sandbox user's projects are searched.
    val sandboxUser = userId ?: "local"
    val sandboxRoot = SandboxManager.resolveDefaultRoot()
    // Projects live under <sandbox root>/home/<user>/projects. A folder counts as a project only
    // if it contains a soltemex.md file.
    val projectsDir = sandboxRoot.resolve("home").resolve(sandboxUser).resolve("projects")
    // Without a projects directory there is nothing to match, so every stage is skipped.
    if (!Files.exists(projectsDir)) return null

    // 1차: 사용자 메시지에서 폴더 이름 패턴
    val namePatterns = listOf(
        Regex("""(\w[\w\-]+)\s*(폴더|프로젝트|디렉토리|경로)"""),
        Regex("""(폴더|프로젝트|디렉토리)\s*(\w[\w\-]+)"""),
        Regex("""projects/(\w[\w\-]+)"""),
        Regex("""sandbox.*?(\w[\w\-]+)\s""")
    )
    // Patterns are tried in order, and only the first match of each is checked. The first
    // candidate that has a soltemex.md wins.
    for (pattern in namePatterns) {
        val match = pattern.find(userMessage)
        if (match != null) {
            // Pattern groups come in either order (name then keyword, or keyword then name). The
            // filter picks the group that is not a keyword and is longer than two characters. In
            // Java regex, \w is ASCII-only by default, so only names made of ASCII letters,
            // digits, underscores and hyphens are captured.
            val name = match.groupValues.drop(1).firstOrNull { it.length > 2 && it !in listOf("폴더", "프로젝트", "디렉토리", "경로") }
            if (name != null) {
                val candidate = projectsDir.resolve(name)
                // Captured names hold only word characters and hyphens, so they cannot contain
                // path separators or dots.
                if (Files.exists(candidate.resolve("soltemex.md"))) return candidate.toString()
            }
        }
    }

    // 2차: draftSpec의 도메인/인텐트 기반 매칭
    val slug = session.draftSpec.intent?.let {
        // Only the first 50 characters are used. Every run of characters other than a-z and 0-9
        // becomes one hyphen, and edge hyphens are trimmed. For example, "Build My Shop!" becomes
        // "build-my-shop".
        Regex("[^a-z0-9]+").replace(it.take(50).lowercase(), "-").trim('-')
    }
    // The domain is tried before the slug. A null domain or intent simply drops that candidate.
    val specBasedNames = listOfNotNull(
        session.draftSpec.domain,
        slug
    )
    for (name in specBasedNames) {
        val candidate = projectsDir.resolve(name)
        if (Files.exists(candidate.resolve("soltemex.md"))) return candidate.toString()
    }

    // 3차: 최근 scan 실행 결과에서 프로젝트 경로 추출
    val recentScan = session.context.resultPool.recent(5).find {
        it.command.contains("scan") && it.success
    }
    if (recentScan != null) {
        // Only the first absolute path of the form /.../projects/<name> in the output is tried.
        val pathMatch = Regex("""(/[^\s]+/projects/[\w\-]+)""").find(recentScan.output)
        if (pathMatch != null) {
            val path = pathMatch.groupValues[1]
            // Unlike the earlier stages, this path comes straight from the scan output rather than
            // being resolved under projectsDir.
            if (File(path, "soltemex.md").exists()) return path
        }
    }

    // When no stage finds a folder with soltemex.md, the result is null.
    return null
}

/** [ConversationalGovernor.resolveDayOfWeek] for the weekday fixers. */
internal fun resolveDayOfWeek(governor: ConversationalGovernor, year: Int, month: Int, day: Int): DayOfWeek? =
    governor.resolveDayOfWeek(year, month, day)

// Localization helpers
private fun localize(isKo: Boolean, langKey: String, koText: String, enText: String): String =
    when {
        // Korean always returns the Korean text. Other languages look up StepMessages using the
        // English text as the key, so editing an English string also changes which translation is
        // found.
        isKo -> koText
        langKey == "en" -> enText
        else -> StepMessages.get(enText, langKey)
    }

/**
 * This variant decides by langKey alone, which is why buildFormCardFromInputNode needs no isKo
 * flag.
 */
private fun localizeInput(langKey: String, koText: String, enText: String): String =
    when {
        langKey == "ko" -> koText
        langKey == "en" -> enText
        else -> StepMessages.get(enText, langKey)
    }

/**
 * What a turn did, for its one audit record: the [input] it answers, its tool steps (node records
 * in the keys of [io.soltemex.audit.AuditRecordFactory]), how it ended and the model calls it made.
 */
private class TurnLog(val input: String?, val role: String?) {
    val started = System.currentTimeMillis()
    val steps = mutableListOf<JsonObject>()
    var status = "COMPLETED"
    var failure: String? = null
    var model: String? = null
    var provider: TurnUsageProvider? = null

    fun step(id: String, name: String, durationMs: Long, error: String?, aborted: Boolean = false) {
        steps += buildJsonObject {
            put("nodeId", id)
            put("nodeType", name)
            put("status", if (aborted) "ABORTED" else if (error == null) "SUCCESS" else "FAILED")
            put("durationMs", durationMs)
            error?.let { put("error", SecretMask.mask(it).take(500)) }
        }
    }
}

/** The turn's provider: adds up the usage ([LlmResponse.usage]) of every call made through it. */
private class TurnUsageProvider(val base: LlmProvider) : LlmProvider by base {
    var usage: LlmUsage = LlmUsage.ZERO
        private set

    override suspend fun call(request: LlmRequest): LlmResponse = base.call(request).also { add(it) }

    override suspend fun callStreaming(request: LlmRequest, onToken: (String) -> Unit): LlmResponse =
        base.callStreaming(request, onToken).also { add(it) }

    @Synchronized
    private fun add(response: LlmResponse) {
        usage += response.usage
    }
}

/**
 * ConversationalGovernor — the conversation turn engine behind the AI sessions.
 *
 * A turn reads the user's message into the session, decides with the model (the session's
 * provider, the tools of [ToolCatalog] and of the loaded plug-ins), acts through
 * [SoltemexToolExecutor] for every tool call the model makes, and answers with the model's final
 * text; a final text in the decision form ([GovernorAction] JSON) updates the [DraftSpec] and may
 * ask for a form. Progress, steps and tokens go to the listeners the caller set on the session's
 * [SessionContext], and queued user messages are taken in between steps.
 *
 * It also keeps the live sessions (start, find, restore, end), resumes a session after a
 * background job, extracts long-term memory at the end of a session, and masks the secrets it
 * has seen in what it renders.
 */
class ConversationalGovernor(
    /** The server's default provider, read at each use (the configuration may change). */
    private val defaultProvider: () -> LlmProvider? = { null },
    /** The server's model tiers, read at each use. */
    private val tiers: () -> ModelTiers? = { null },
    val credentialRepository: CredentialRepository? = null,
    val pluginRegistry: PluginRegistry? = null,
    private val memory: MemoryService? = null,
    private val knowledgePipeline: KnowledgePipeline? = null,
    private val knowledgeProvider: KnowledgeProvider? = null,
    private val webSourceRegistry: WebSourceRegistry? = null,
    private val embeddingProvider: EmbeddingProvider? = null,
    private val maxAgentSteps: Int = DEFAULT_MAX_AGENT_STEPS,
    /** The audit store each turn is recorded in, read at each use. */
    private val auditStore: () -> AuditStore? = { null },
    private val platformStore: PlatformStore? = null,
    /** The MCP client pool; the tools of the user's MCP servers are offered in each turn. */
    private val mcpClientManager: McpClientManager? = null,
) {
    private val sessions = ConcurrentHashMap<String, ConversationSession>()

    /** The coroutine of each session's running turn, for cancel/abort. */
    private val turnJobs = ConcurrentHashMap<String, Job>()

    /** Background work of the governor (memory, indexing); it outlives single turns. */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Secret values seen in this process (credentials filled into tool calls); masked on output. */
    val secrets: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The secrets as a snapshot, for reports. */
    val sensitiveTokens: Collection<String> get() = secrets.toSet()

    // ═══════════════════════════════════════════════════════════════
    // Session lifecycle
    // ═══════════════════════════════════════════════════════════════

    /** Creates a new, empty session and keeps it. */
    fun startSession(): ConversationSession {
        val session = ConversationSession()
        attachMemory(session)
        sessions[session.sessionId] = session
        return session
    }

    /** The B-side name of [startSession]. */
    fun createSession(): ConversationSession = startSession()

    fun getSession(id: String): ConversationSession? = sessions[id]

    /** The B-side name of [getSession]. */
    fun findSession(id: String): ConversationSession? = getSession(id)

    /** Forgets the session; a running turn of it is cancelled. */
    fun endSession(id: String) {
        cancelSession(id)
        sessions.remove(id)
    }

    /**
     * Re-creates a session from its stored history. [workflowState], when it holds a stored
     * [DraftSpec], restores what was understood so far.
     */
    fun restoreSession(
        sessionId: String,
        projectId: Long?,
        userId: Long?,
        conversationHistory: List<ConversationMessage>,
        workflowState: String?,
    ): ConversationSession {
        val session = ConversationSession(
            sessionId = sessionId,
            history = conversationHistory.toMutableList(),
            projectId = projectId,
            userId = userId,
        )
        if (!workflowState.isNullOrBlank()) {
            runCatching { lenientJson.decodeFromString(DraftSpec.serializer(), workflowState) }
                .onSuccess { session.draftSpec = it }
        }
        session.sessionLanguage = conversationHistory.lastOrNull { it.role == MessageRole.USER }
            ?.let { detectLanguage(it.content, session) }
        attachMemory(session)
        session.vectorMemory?.markNeedsRebuild(session.history)
        sessions[sessionId] = session
        return session
    }

    /** Cancels the session's running turn, if any. */
    fun cancelSession(id: String) {
        turnJobs.remove(id)?.cancel(CancellationException("turn of session $id cancelled"))
    }

    /** Stops everything the session is doing now: its turn and the tool it is running. */
    fun abortSessionWork(id: String) {
        cancelSession(id)
        sessions[id]?.let { it.context.lastAgentTermination = "ABORTED" }
    }

    private fun attachMemory(session: ConversationSession) {
        val embedder = embeddingProvider ?: return
        session.vectorMemory = SessionVectorIndex(embedder, session.sessionId)
    }

    // ═══════════════════════════════════════════════════════════════
    // Turns
    // ═══════════════════════════════════════════════════════════════

    /**
     * One chat turn: the user's [message] in, the governor's answer out.
     *
     * @throws NoSuchElementException when there is no session [sessionId]
     */
    suspend fun chat(
        sessionId: String,
        message: String,
        userId: String? = null,
        userRole: String? = null,
        images: List<LlmImage> = emptyList(),
        provider: LlmProvider? = null,
    ): ConversationResponse {
        val session = getSession(sessionId) ?: throw NoSuchElementException("Session not found: $sessionId")
        if (session.userId == null) session.userId = userId?.toLongOrNull()
        detectLanguage(message, session)?.let { session.sessionLanguage = it }
        session.addUserMessage(message)
        indexTurn(session, MessageRole.USER, message)
        return runTurn(session, images, provider ?: session.llmProvider, TurnLog(message, userRole))
    }

    /** The B-side name of [chat]. */
    suspend fun process(
        sessionId: String,
        message: String,
        userId: String? = null,
        role: String? = null,
    ): ConversationResponse = chat(sessionId, message, userId, role)

    /**
     * Continues a session after a background job finished: [prompt] (what the job produced and
     * what to do with it) goes in as a system note, and a turn runs without a new user message.
     */
    suspend fun resumeAfterJob(
        sessionId: String,
        prompt: String,
        userId: String?,
        role: String?,
        provider: LlmProvider?,
    ): ConversationResponse {
        val session = getSession(sessionId) ?: throw NoSuchElementException("Session not found: $sessionId")
        if (session.userId == null) session.userId = userId?.toLongOrNull()
        session.history.add(ConversationMessage(MessageRole.SYSTEM, prompt))
        return runTurn(session, emptyList(), provider ?: session.llmProvider, TurnLog(prompt, role))
    }

    /** What [startJobCommand] gives back: the job's id, or null when the command already ended. */
    data class JobStart(val jobId: String?, val exitCode: Int?, val stdout: String)

    /**
     * Starts [command] for the session's `soltemex-job run|serve`: it runs in the session's
     * workspace, and if it is still running after [JOB_START_WINDOW_MS] it goes on as a background
     * job of the session's user (a TASK with [resume] set resumes the session when it ends).
     */
    suspend fun startJobCommand(
        session: ConversationSession,
        command: String,
        name: String?,
        kind: String,
        port: Int?,
        resume: Boolean,
    ): JobStart {
        val params = buildMap {
            put("_promoteAfterMs", JOB_START_WINDOW_MS.toString())
            put("_jobKind", kind)
            put("_jobResume", resume.toString())
            session.userId?.let { put("_jobUser", it.toString()) }
            put("_jobSession", session.sessionId)
            name?.let { put("_jobName", it) }
            port?.let { put("_jobPort", it.toString()) }
            session.lastUserMessage?.let { put("_jobOrig", it) }
        }
        val knife = session.context.swissKnifeContext
        val step = ExecutionStep.CommandStep(
            stepId = UUID.randomUUID().toString(), command = command,
            env = knife?.env.orEmpty(), workingDir = knife?.workingDir?.toString(), params = params,
        )
        val result = withContext(Dispatchers.IO) {
            CommandExecutor.INSTANCE.execute(step, ExecutionContext(sessionId = session.sessionId))
        }
        val output = when (result) {
            is ExecutionResult.Success -> result.output
            is ExecutionResult.Failure -> result.partialOutput
            is ExecutionResult.Cancelled -> result.partialOutput
        }
        val exitCode = output?.exitCode ?: (output?.json?.get("exitCode") as? JsonPrimitive)?.content?.toIntOrNull()
        val stdout = output?.stdout ?: (output?.json?.get("stdout") as? JsonPrimitive)?.content
            ?: (result as? ExecutionResult.Failure)?.error?.message.orEmpty()
        return JobStart(output?.artifacts?.get("jobId"), exitCode, stdout)
    }

    /** Decide, act, answer — the body of every turn; the turn ends with its one audit record ([log]). */
    private suspend fun runTurn(
        session: ConversationSession,
        images: List<LlmImage>,
        requested: LlmProvider?,
        log: TurnLog,
    ): ConversationResponse {
        val job = currentCoroutineContext()[Job]
        if (job != null) turnJobs[session.sessionId] = job
        try {
            val provider = TurnUsageProvider(requested ?: providerFor(session)
                ?: return answer(session, ActionType.REPLY, noProviderMessage(session), error = "NO_LLM_PROVIDER"))
            log.provider = provider
            if (requested != null) session.llmProvider = requested
            SessionEvidence.attach(session)
            FindingsLedger.awaitPending(session)
            val model = modelFor(session)
            log.model = model
            val mcp = McpToolAdapter.entries(session.userId?.let { mcpClientManager?.store?.listForUser(it, session.projectId) }.orEmpty())
            val tools = openAiTools(session.context.swissKnifeContext != null) + McpToolAdapter.toolDefinitions(mcp)
            val executor = toolExecutorFor(session, provider, mcp)
            val system = systemPrompt(session)
            val messages = historyMessages(session)
            var pendingImages = images + session.context.recentAttachments
            var step = 0
            val outputs = StringBuilder()

            while (true) {
                currentCoroutineContext().ensureActive()
                if (!takeInterventions(session, messages, provider, model)) {
                    log.status = "ABORTED"
                    return answer(session, ActionType.CANCEL, localizedFailure(
                        session,
                        ko = "요청에 따라 작업을 멈췄습니다.",
                        en = "Stopped as you asked.",
                        ja = "ご依頼どおり作業を止めました。",
                    ))
                }
                progress(session, BuildEventType.LLM_THINKING, "model: $model", step)
                val allowTools = tools.isNotEmpty() && step < maxAgentSteps
                val request = LlmRequest(
                    action = LlmAction.COMPLETE,
                    prompt = session.lastUserMessage ?: "",
                    model = model,
                    maxTokens = provider.defaultMaxTokens,
                    images = pendingImages,
                    systemPrompt = system,
                    tools = if (allowTools) tools else null,
                    toolChoice = if (allowTools) "auto" else null,
                    messages = messages.toList(),
                )
                pendingImages = emptyList()
                val response = call(provider, request, session)
                if (!response.hasToolUse() || !allowTools) {
                    val result = decideAnswer(session, response.content, provider, model)
                    FindingsLedger.launchUpdate(session, provider.base, model, session.lastUserMessage ?: "", result.message, outputs.toString())
                    return result
                }
                messages += LlmMessage(role = "assistant", content = response.content.ifBlank { null }, toolUseBlocks = response.toolUseBlocks)
                for (block in response.toolUseBlocks) {
                    currentCoroutineContext().ensureActive()
                    step++
                    val result = if (block.name == ExecuteTaskParameters.tool.name) {
                        // A document task answers the turn; any other task goes on with the tools.
                        val began = System.currentTimeMillis()
                        val task = runCatching { startTask(session, provider, model, block.input) }
                        log.step("task-$step", block.name, System.currentTimeMillis() - began, task.exceptionOrNull()?.let { it.message ?: it.toString() }, task.exceptionOrNull() is CancellationException)
                        task.getOrThrow()?.let { return it }
                        SoltemexToolExecutor.ToolResult("OK")
                    } else runTool(session, executor, block.name, block.input, step, log)
                    outputs.append("### ").append(block.name).append('\n').append(result.output.take(MAX_STREAMED_OUTPUT_CHARS)).append('\n')
                    // A script that types its data in gets a caveat for the model.
                    val caveat = if (block.name in CODE_TOOLS) {
                        TypedDataCheck.note(block.input.toString(), messages.mapNotNull { it.toolResultContent?.let { c -> "OBSERVATION: $c" } }, session)
                    } else null
                    messages += LlmMessage(
                        role = "tool_result",
                        toolResultId = block.id,
                        toolResultContent = result.output.take(MAX_TOOL_OUTPUT_CHARS) + (caveat?.let { "\n\n$it" } ?: ""),
                        toolResultIsError = result.isError,
                    )
                }
            }
        } catch (e: CancellationException) {
            log.status = "ABORTED"
            throw e
        } catch (e: Exception) {
            log.status = "FAILED"
            log.failure = e.message ?: e.toString()
            throw e
        } finally {
            if (job != null) turnJobs.remove(session.sessionId, job)
            recordTurn(session, log)
        }
    }

    /** The turn as session statistics, the daily request limits and the audit list read it: one record. */
    private fun recordTurn(session: ConversationSession, log: TurnLog) {
        val error = log.failure ?: session.lastError.takeIf { log.status == "COMPLETED" }
        val usage = log.provider?.usage ?: LlmUsage.ZERO
        runCatching {
            auditStore()?.insert(AuditRecord(
                executionPath = ExecutionPath.COMMAND_AGENT, sessionId = session.sessionId,
                userId = session.userId?.toString(), role = log.role, userInput = log.input,
                projectId = session.projectId, taskType = session.draftSpec.taskType?.name,
                status = if (error != null && log.status == "COMPLETED") "FAILED" else log.status,
                durationMs = System.currentTimeMillis() - log.started, nodeCount = log.steps.size,
                error = error?.let { SecretMask.mask(it).take(500) },
                llmModel = (usage.model ?: log.model)?.take(100),
                llmPromptTokens = usage.promptTokens.takeIf { it > 0 },
                llmCompletionTokens = usage.completionTokens.takeIf { it > 0 },
                llmCredit = usage.credits.takeIf { it > 0 }, llmCostUsd = usage.costUsd.takeIf { it > 0 },
                nodeRecordsJson = JsonArray(log.steps).toString(),
            ))
        }.onFailure { println("[AUDIT] turn of session ${session.sessionId.take(8)} not recorded: ${it.message}") }
    }

    /** Calls the model, streaming the text to the session's token listener when one is set. */
    private suspend fun call(provider: LlmProvider, request: LlmRequest, session: ConversationSession): LlmResponse {
        val onToken = session.context.tokenListener
        return if (onToken != null && provider.supportsStreaming) {
            provider.callStreaming(request) { onToken(translate(it)) }
        } else {
            provider.call(request)
        }
    }

    /** Runs one tool call, reporting it as a step. */
    private suspend fun runTool(
        session: ConversationSession,
        executor: SoltemexToolExecutor,
        name: String,
        input: JsonObject,
        index: Int,
        log: TurnLog,
    ): SoltemexToolExecutor.ToolResult {
        val stepId = "step-" + UUID.randomUUID().toString().take(8)
        val title = "$name ${input.entries.firstOrNull()?.value?.let { valueText(it) }?.take(60) ?: ""}".trim()
        val listener = session.context.stepListener?.let { StepCardLogger(it)::logStepCard }
        listener?.invoke(StepEvent(stepId, StepSource.AGENT_LOOP, title, StepStatus.RUNNING, nodeType = name, stepIndex = index))
        val started = System.currentTimeMillis()
        val result = try {
            executor.execute(name, input)
        } catch (e: CancellationException) {
            log.step(stepId, name, System.currentTimeMillis() - started, null, aborted = true)
            throw e
        } catch (e: Exception) {
            SoltemexToolExecutor.ToolResult("ERROR: ${e.message}", isError = true)
        }
        val elapsed = System.currentTimeMillis() - started
        val shown = translate(result.output)
        session.context.outputStreamListener?.invoke(name, shown.take(MAX_STREAMED_OUTPUT_CHARS))
        session.context.resultPool.add(
            type = evidenceType(name),
            command = title,
            output = shown,
            success = !result.isError,
        )
        listener?.invoke(
            StepEvent(
                stepId, StepSource.AGENT_LOOP, title,
                if (result.isError) StepStatus.FAIL else StepStatus.SUCCESS,
                nodeType = name, stepIndex = index, durationMs = elapsed,
                summary = shown.lineSequence().firstOrNull { it.isNotBlank() }?.take(200),
                detail = StepDetail(actionType = name, input = input.toString().take(2000), output = shown.take(2000)),
            )
        )
        log.step(stepId, name, elapsed, if (result.isError) shown else null)
        return result
    }

    /**
     * Turns the model's final text into the answer. A text in the decision form (a
     * [GovernorAction] object, bare or in a ```json fence) updates the draft spec and carries its
     * action; any other text is a plain reply.
     */
    private suspend fun decideAnswer(session: ConversationSession, text: String, provider: LlmProvider, model: String): ConversationResponse {
        val decision = parseDecision(text)
        if (decision == null) {
            val disclosure = TypedDataCheck.disclosure(text, session)
            return answer(session, ActionType.REPLY, listOfNotNull(disclosure, text.trim()).joinToString("\n\n"))
        }
        decision.specUpdates?.let { session.applyUpdates(it) }
        if (decision.taskSwitch != null) session.suspendCurrentWork()
        if (decision.action == ActionType.EXECUTE && session.draftSpec.taskType == TaskType.DOCUMENT_AUTHOR) {
            val request = AiaDocumentEditor.request(JsonObject(emptyMap()), session.draftSpec)
            return authorDocument(session, provider, model, request, decision.message)
        }
        return when (decision.action) {
            ActionType.CANCEL -> {
                session.cancelTask()
                answer(session, ActionType.CANCEL, decision.message)
            }
            else -> answer(session, decision.action, decision.message, askingFor = decision.askingFor)
        }
    }

    /**
     * The `execute_task` call: the task goes into the draft spec; a DOCUMENT_AUTHOR task runs the
     * document pipeline and its answer ends the turn (null for any other task).
     */
    private suspend fun startTask(session: ConversationSession, provider: LlmProvider, model: String, input: JsonObject): ConversationResponse? {
        val type = (input["task_type"] as? JsonPrimitive)?.content
        session.applyUpdates(listOfNotNull(
            type?.let { "taskType" to JsonPrimitive(it) },
            (input["task_description"] as? JsonPrimitive)?.let { "intent" to it },
        ).toMap())
        if (type == null || session.draftSpec.taskType != TaskType.DOCUMENT_AUTHOR) return null
        return authorDocument(session, provider, model, AiaDocumentEditor.request(input, session.draftSpec), "")
    }

    /** Runs the AIA document pipeline; the answer names the written document in an `aia` block. */
    private suspend fun authorDocument(
        session: ConversationSession,
        provider: LlmProvider,
        model: String,
        request: AiaDocumentEditor.Request,
        message: String,
    ): ConversationResponse {
        val document = AiaDocumentEditor(session, provider, model, webSourceRegistry).runFlow(request)
        return answer(session, ActionType.EXECUTE, listOf(message, document.aiaBlock()).filter { it.isNotBlank() }.joinToString("\n\n"))
    }

    private fun parseDecision(text: String): GovernorAction? {
        val body = text.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        if (!body.startsWith("{") || !body.endsWith("}")) return null
        return runCatching { lenientJson.decodeFromString(GovernorAction.serializer(), body) }.getOrNull()
    }

    /** Records the governor's answer in the session and builds the response. */
    private fun answer(
        session: ConversationSession,
        action: ActionType,
        message: String,
        askingFor: String? = null,
        error: String? = null,
    ): ConversationResponse {
        val rendered = renderMessage(fixWeekdays(message))
        session.addGovernorMessage(rendered)
        session.lastResponse = rendered
        session.lastError = error
        indexTurn(session, MessageRole.GOVERNOR, rendered)
        val next = when (action) {
            ActionType.CONFIRM -> NextAction.NEEDS_CONFIRMATION
            ActionType.EXECUTE -> NextAction.CONTINUE_EXECUTION
            else -> NextAction.AWAIT_USER
        }
        return ConversationResponse(
            action = action,
            message = rendered,
            sessionId = session.sessionId,
            draftSpec = session.draftSpec,
            askingFor = askingFor,
            error = error,
            nextAction = next,
            sessionLanguage = session.sessionLanguage,
        ).withAutoFormCard()
    }

    private fun noProviderMessage(session: ConversationSession): String =
        localizedFailure(
            session,
            ko = "LLM 제공자가 설정되지 않았습니다. 설정에서 LLM 연결을 먼저 등록해 주세요.",
            en = "No LLM provider is configured. Register an LLM connection in the settings first.",
            ja = "LLMプロバイダーが設定されていません。設定でLLM接続を登録してください。",
        )

    /**
     * Moves the user messages queued during the turn into the conversation; false when one of
     * them asks to stop ([classifyIntervention] says ABORT).
     */
    private suspend fun takeInterventions(
        session: ConversationSession,
        messages: MutableList<LlmMessage>,
        provider: LlmProvider,
        model: String,
    ): Boolean {
        val callback = session.context.interventionCallback ?: return true
        while (true) {
            val pending = callback.checkPendingIntervention() ?: return true
            session.addUserMessage(pending.message)
            indexTurn(session, MessageRole.USER, pending.message)
            val kind = pending.type ?: classifyIntervention(provider, model, pending.message)
            if (kind == InterventionKind.ABORT) return false
            messages += LlmMessage(role = "user", content = pending.message)
        }
    }

    /** The evidence type a tool's run is logged under. */
    private fun evidenceType(tool: String): String = when {
        tool == "shell_run" || tool == "git_command" -> "COMMAND"
        tool == "db_query" || tool == "db_schema" -> "DB_QUERY"
        tool == "http_request" -> "API_CALL"
        tool == "hlw_run" -> "HLW"
        tool.startsWith(PluginToolAdapter.PREFIX) -> "PLUGIN"
        else -> tool.uppercase()
    }

    private fun progress(session: ConversationSession, type: BuildEventType, detail: String?, step: Int) {
        session.context.progressListener?.onProgress(
            ProgressEvent(type, detail, stepIndex = step, totalSteps = maxAgentSteps)
        )
    }

    /** The conversation so far as model messages (system notes become user-side context). */
    private fun historyMessages(session: ConversationSession): MutableList<LlmMessage> =
        session.history.takeLast(MAX_HISTORY_MESSAGES).map { m ->
            when (m.role) {
                MessageRole.USER -> LlmMessage(role = "user", content = m.content)
                MessageRole.GOVERNOR -> LlmMessage(role = "assistant", content = m.content)
                else -> LlmMessage(role = "user", content = m.content)
            }
        }.toMutableList()

    // ═══════════════════════════════════════════════════════════════
    // Models, prompts, tools
    // ═══════════════════════════════════════════════════════════════

    /** The session's own provider, else the governor's. */
    fun providerFor(session: ChatSession): LlmProvider? = session.llmProvider ?: defaultProvider()

    /** As [providerFor], for callers that need one. */
    fun llmProviderFor(session: ChatSession): LlmProvider =
        providerFor(session) ?: throw IllegalStateException("No LLM provider configured")

    fun chatProviderFor(session: ChatSession): LlmProvider? = providerFor(session)

    /** The model for the session: its per-request model, else the primary tier, else the provider's. */
    fun modelFor(session: ChatSession): String =
        session.context.requestModel
            ?: session.context.requestModelTiers?.primary
            ?: tiers()?.primary?.takeIf { session.llmProvider == null && it.isNotBlank() }
            ?: providerFor(session)?.defaultModel
            ?: ""

    fun defaultModel(): String = tiers()?.primary?.takeIf { it.isNotBlank() } ?: defaultProvider()?.defaultModel ?: ""

    /** [model] if set, else [provider]'s default. */
    fun resolveModel(model: String, provider: LlmProvider): String = model.ifBlank { provider.defaultModel }

    /** The session-independent part of the system prompt (the assembled prompt sections). */
    fun systemPrompt(): String = assembled(null, null)

    /** The system prompt of a turn: the prompt sections for the task, then the turn's context. */
    private suspend fun systemPrompt(session: ConversationSession): String {
        val spec = session.draftSpec
        val sections = assembled(spec.domain, spec.taskType?.name)
        val memoryText = recallMemoryText(session, session.lastUserMessage ?: "")
        val recalled = recallSessionVectors(session, session.lastUserMessage ?: "")
        val context = buildString {
            appendLine("[CONTEXT]")
            appendLine("now: ${GovernorPrompt.formatDate(ZonedDateTime.now())} ${ZonedDateTime.now().toLocalTime().withNano(0)}")
            session.sessionLanguage?.let { appendLine("language: $it") }
            session.context.swissKnifeContext?.let { appendLine("workspace: ${it.workingDir}") }
            if (spec != DraftSpec.empty()) appendLine("spec: ${lenientJson.encodeToString(DraftSpec.serializer(), spec)}")
            session.conversationSummary?.let { appendLine("summary: $it") }
            if (!memoryText.isNullOrBlank()) appendLine("memory:\n$memoryText")
            recalled?.forEach { appendLine("recall(${it.role.name}): ${it.content.take(400)}") }
            session.documents?.retrieve(session.lastUserMessage ?: "")?.forEach {
                appendLine("document(${it.filename} ${it.index + 1}/${it.totalChunks}):\n${it.text}")
            }
        }
        return listOf(sections, FindingsLedger.block(session), context).filter { it.isNotBlank() }.joinToString("\n\n")
    }

    private fun assembled(domain: String?, taskType: String?): String =
        try { PromptSectionStore.assembleForContext(domain, taskType) } catch (_: Exception) { "" }

    /**
     * Tool definitions for the model: the built-in tools (without the workspace ones when the
     * session has no workspace) and one tool per action of every loaded plug-in.
     */
    fun openAiTools(hasWorkspace: Boolean): List<ToolDefinition> {
        val builtIn = if (hasWorkspace) ToolCatalog.allTools() else ToolCatalog.allTools().filter { it.name !in WORKSPACE_TOOLS }
        val plugins = pluginRegistry?.let { PluginToolAdapter.toolDefinitions(it) } ?: emptyList()
        return builtIn + ExecuteTaskParameters.tool + plugins
    }

    private fun toolExecutorFor(session: ConversationSession, provider: LlmProvider, mcp: List<McpCatalog.Entry>): SoltemexToolExecutor =
        SoltemexToolExecutor(
            swissKnifeContext = session.context.swissKnifeContext,
            knowledgePipeline = knowledgePipeline,
            pluginRegistry = pluginRegistry,
            knowledgeProvider = knowledgeProvider,
            projectId = session.projectId,
            platformStore = platformStore,
            llmProvider = provider,
            webSourceRegistry = webSourceRegistry,
            userId = session.userId?.toString(),
            sessionId = session.sessionId,
            mcpClientManager = mcpClientManager,
            mcpEntries = mcp,
        )

    fun memoryService(): MemoryService? = memory

    // ═══════════════════════════════════════════════════════════════
    // Memory
    // ═══════════════════════════════════════════════════════════════

    private fun indexTurn(session: ConversationSession, role: MessageRole, text: String) {
        val index = session.vectorMemory ?: return
        background.launch { indexMessageAsync(index, role, text) }
    }

    /**
     * Extracts lasting facts about the user from the session's messages into long-term memory.
     * Needs a user, the memory service, a provider and the extraction prompt; without any of them
     * nothing is extracted.
     */
    suspend fun autoExtractMemory(session: ConversationSession) {
        val userId = session.userId ?: return
        val service = memory ?: return
        val provider = providerFor(session) ?: return
        val instruction = GovernorPrompt.loadSection("cmd-agent-sections", "LLM_MEMORY_EXTRACT")
        if (instruction.isBlank()) return
        val userText = session.history.filter { it.role == MessageRole.USER }.joinToString("\n") { it.content.take(500) }
        if (userText.isBlank()) return
        val response = provider.call(
            LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = userText.take(6_000),
                model = tiers()?.micro?.takeIf { it.isNotBlank() && session.llmProvider == null } ?: modelFor(session),
                maxTokens = 600,
                systemPrompt = instruction,
            )
        )
        response.content.lines().map { it.trim().removePrefix("-").trim() }.filter { ':' in it }.take(10).forEach { line ->
            val title = line.substringBefore(':').trim().take(100)
            val content = line.substringAfter(':').trim()
            if (title.isNotEmpty() && content.isNotEmpty()) {
                service.remember(
                    userId = userId,
                    content = content,
                    title = title,
                    type = io.soltemex.memory.LongTermMemoryType.SEMANTIC,
                    source = io.soltemex.memory.LongTermMemorySource.AUTO_EXTRACT,
                    sessionId = session.sessionId,
                )
            }
        }
    }

    /** Records what the user asked for in this session as an activity of the user. */
    suspend fun autoRecordActivity(session: ConversationSession) {
        val userId = session.userId ?: return
        val service = memory ?: return
        val asked = session.history.filter { it.role == MessageRole.USER }
        if (asked.isEmpty()) return
        val title = (session.title ?: asked.first().content).lineSequence().first().take(80)
        val content = asked.joinToString("\n") { "- " + it.content.lineSequence().first().take(200) }
        service.logActivity(userId, title, content.take(2_000), session.sessionId)
    }

    // ═══════════════════════════════════════════════════════════════
    // Rendering, secrets, language
    // ═══════════════════════════════════════════════════════════════

    /** The text as shown to the user: every known secret masked. */
    fun renderMessage(text: String): String = SecretMask.mask(translate(text))

    /** [text] with the governor's secrets masked. */
    fun translate(text: String): String {
        if (secrets.isEmpty() || text.isEmpty()) return text
        var out = text
        for (s in secrets) if (out.contains(s)) out = out.replace(s, maskSecret(s))
        return out
    }

    /** The secrets [translate] masks; empty when there is nothing to mask. */
    fun translations(): Set<String> = secrets

    /**
     * The language of [text] by its script (Hangul "ko", kana "ja", Han "zh", Latin "en"), or the
     * session's language when the text says nothing.
     */
    fun detectLanguage(text: String, s: ChatSession?): String? {
        var hangul = 0; var kana = 0; var han = 0; var latin = 0
        for (ch in text) {
            when (Character.UnicodeScript.of(ch.code)) {
                Character.UnicodeScript.HANGUL -> hangul++
                Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA -> kana++
                Character.UnicodeScript.HAN -> han++
                Character.UnicodeScript.LATIN -> latin++
                else -> {}
            }
        }
        return when {
            hangul > 0 && hangul >= kana -> "ko"
            kana > 0 -> "ja"
            han > 0 -> "zh"
            latin > 0 -> "en"
            else -> s?.sessionLanguage
        }
    }

    /** Picks the [ko], [en] or [ja] text by the session's language (Korean when unknown). */
    fun localizedFailure(session: ChatSession?, ko: String, en: String, ja: String): String {
        val lang = session?.sessionLanguage?.lowercase() ?: "ko"
        return when {
            lang.startsWith("ko") -> ko
            lang.startsWith("ja") -> ja
            else -> en
        }
    }

    /** The weekday of [year]-[month]-[day], null when there is no such date. */
    fun resolveDayOfWeek(year: Int, month: Int, day: Int): DayOfWeek? =
        runCatching { LocalDate.of(year, month, day).dayOfWeek }.getOrNull()

    /** [text] with the weekday written next to each date set right (Korean, Japanese, English dates). */
    fun fixWeekdays(text: String): String {
        val year = LocalDate.now().year
        return text.replace(KO_DATE_WEEKDAY, KoreanWeekdayFixer(year, KO_WEEKDAYS, this))
            .replace(JA_DATE_WEEKDAY, JapaneseWeekdayFixer(year, JA_WEEKDAYS, this))
            .replace(EN_DATE_WEEKDAY, WeekdayNameFixer(year, EN_MONTHS, EN_WEEKDAYS, this))
    }

    /** A JSON element in brief: nested up to [maxDepth], longer lists and strings cut. */
    fun summarizeJson(element: JsonElement, depth: Int, maxDepth: Int): String = when (element) {
        is JsonObject -> if (depth >= maxDepth) "{…${element.size} keys}" else {
            val indent = "  ".repeat(depth)
            "{\n" + element.entries.take(20).joinToString(",\n") { (k, v) ->
                "$indent  \"$k\": ${summarizeJson(v, depth + 1, maxDepth)}"
            } + (if (element.size > 20) ",\n$indent  …" else "") + "\n$indent}"
        }
        is JsonArray -> if (element.isEmpty()) "[]" else "[${element.size} × ${summarizeJson(element[0], depth + 1, maxDepth)}]"
        is JsonNull -> "null"
        is JsonPrimitive -> if (element.isString) JsonPrimitive(element.content.take(80)).toString() else element.toString()
    }

    /**
     * Wider search terms for [q]: the query itself, then what the model suggests (one per line);
     * without a provider or the expansion prompt just the query.
     */
    suspend fun expandQuery(q: String, provider: LlmProvider?): Collection<String> {
        val llm = provider ?: defaultProvider() ?: return listOf(q)
        val instruction = GovernorPrompt.loadSection("cmd-agent-sections", "LLM_EXPAND_QUERY")
        if (instruction.isBlank()) return listOf(q)
        return try {
            val response = llm.call(
                LlmRequest(
                    action = LlmAction.COMPLETE, prompt = q, model = llm.defaultModel,
                    maxTokens = 200, systemPrompt = instruction,
                )
            )
            (listOf(q) + response.content.lines().map { it.trim().removePrefix("-").trim() }.filter { it.isNotEmpty() })
                .distinct().take(6)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            listOf(q)
        }
    }

    private fun valueText(e: JsonElement): String = if (e is JsonPrimitive) e.content else e.toString()

    companion object {
        const val DEFAULT_MAX_AGENT_STEPS = 24
        /** How long a job command may run in the foreground before it goes on as a background job. */
        const val JOB_START_WINDOW_MS = 2_000L
        private const val MAX_TOOL_OUTPUT_CHARS = 30_000
        private const val MAX_STREAMED_OUTPUT_CHARS = 4_000
        private const val MAX_HISTORY_MESSAGES = 40

        /** Tools whose input is code that may type its data in. */
        private val CODE_TOOLS = setOf("shell_run", "code_write", "file_write", "file_write_batch")

        /** Tools that need the session's workspace (files, shell, builds). */
        private val WORKSPACE_TOOLS = setOf(
            "shell_run", "file_read", "file_write", "file_write_batch", "code_write", "file_edit",
            "file_find", "content_search", "scan", "git_command", "image_resize",
        )

        private val KO_WEEKDAYS = listOf("월", "화", "수", "목", "금", "토", "일")
        private val JA_WEEKDAYS = listOf("月", "火", "水", "木", "金", "土", "日")
        private val EN_WEEKDAYS = DayOfWeek.entries.map { d -> d.name.lowercase().replaceFirstChar { it.uppercase() } }
        private val EN_MONTHS = java.time.Month.entries.map { m -> m.name.lowercase().replaceFirstChar { it.uppercase() } }

        /** Groups: year (optional), month, day, what stands between, the weekday written. */
        private val KO_DATE_WEEKDAY = Regex("""(?:(\d{4})년\s*)?(\d{1,2})월\s*(\d{1,2})일(\s*\(?\s*)([월화수목금토일])요일""")
        private val JA_DATE_WEEKDAY = Regex("""(?:(\d{4})年\s*)?(\d{1,2})月\s*(\d{1,2})日(\s*[（(]?\s*)([月火水木金土日])曜日""")

        /** Groups: month name, day, year (optional), what stands between, the weekday written. */
        private val EN_DATE_WEEKDAY = Regex(
            "(" + EN_MONTHS.joinToString("|") + """) (\d{1,2})(?:st|nd|rd|th)?(?:,? (\d{4}))?(,?\s*\(?)(""" +
                EN_WEEKDAYS.joinToString("|") + ")"
        )

        private val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

        /** A secret as it may be shown: its first characters, the rest hidden. */
        fun maskSecret(secret: String): String = CredentialMasker.maskValue(secret)

        /** The keys of [obj], nested ones one level deep, e.g. `id, items[].{name, price}`. */
        fun jsonKeyHint(obj: JsonObject, depth: Int): String =
            obj.keys.joinToString(", ", transform = JsonKeyPathFormatter(obj, depth))
    }
}
