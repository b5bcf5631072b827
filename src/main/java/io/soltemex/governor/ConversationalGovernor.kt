package io.soltemex.governor

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.InputField
import io.soltemex.sandbox.SandboxManager
import java.io.File
import java.nio.file.Files
import java.util.UUID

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
