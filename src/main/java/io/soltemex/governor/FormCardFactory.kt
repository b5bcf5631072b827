/*
 * Builds the form cards that prompt the user for input, and finds a project folder in the sandbox.
 * createActionCard turns an action type and hint into a fixed card. createInputCard turns the
 * fields of a workflow input node into card fields through toFormField. Both first reduce a
 * language tag to a short code, then pass each label through localize or localizeByLanguage. Those
 * return the Korean text, the English text, or UiTextTranslator's translation of the English text.
 * Every card gets a fresh random UUID, so two calls with the same input give cards with different
 * ids.
 */
package io.soltemex.governor

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.InputField
import io.soltemex.sandbox.SandboxManager
import java.io.File
import java.nio.file.Files

private const val searchNoResultsMessage = "[SEARCH-NO-RESULTS] 웹 검색 결과를 받지 못했습니다(검색 중계 실패 또는 결과 없음). 같은 검색어를 되풀이하지 마세요. 답이 실린 공식 페이지 주소(예: 기관 공식 사이트)를 확실히 안다면 그 페이지를 직접 받아 읽어 확인해도 됩니다. 그렇지 않으면 답변 첫머리에 지금은 웹 검색 결과 없이 알고 있는 내용으로 답한다는 것을 한 문장으로 밝히고, 알고 있는 내용으로 충실히 답변한 뒤 DONE:으로 마무리하세요. 최신 수치·날짜처럼 검색으로 확인해야 했던 부분은 확인이 필요하다고 적으세요."
private const val webSearchStateKey = "__webSearchState"
private const val toolCallRunKeyPrefix = "__toolCallRun:"

/**
 * Returns null when the type is neither CONFIRM nor ASK, when an ASK hint is null, and when an ASK
 * hint matches no branch. A CONFIRM card ignores the hint. The three confirmation hints are
 * compared exactly before normalization. So "Hazard_Confirmation" misses them, falls through to
 * the normalized checks, and also ends as null.
 */
fun createActionCard(type: ActionType, hint: String?, spec: DraftSpec?, languageTag: String? = null): FormCard? {
    // Maps the lowercased tag by prefix, for example "ko-KR" to "ko" and "pt-BR" to "en".
    // "zh-Hant-TW" becomes "zh-hant-tw", which neither starts with "zh-tw" nor equals "zh-hant",
    // so it maps to "zh-CN". A null tag gives "ko" here, while createInputCard falls back to "en".
    val lang = languageTag?.lowercase()?.let { tag ->
        when {
            tag.startsWith("ko") -> "ko"
            tag.startsWith("ja") -> "ja"
            tag.startsWith("zh-tw") || tag == "zh-hant" -> "zh-TW"
            tag.startsWith("zh") -> "zh-CN"
            tag.startsWith("es") -> "es"
            tag.startsWith("fr") -> "fr"
            tag.startsWith("de") -> "de"
            tag.startsWith("vi") -> "vi"
            tag.startsWith("id") -> "id"
            else -> "en"
        }
    } ?: "ko"
    // When this is true, localize returns the Korean text without calling the translator.
    val isKo = lang == "ko"

    // The description is the first 80 characters of the draft intent, or null when either the spec
    // or its intent is null.
    if (type == ActionType.CONFIRM) {
        return FormCard(
            id = java.util.UUID.randomUUID().toString(),
            title = localize(isKo, lang, "확인", "Confirm"),
            description = spec?.intent?.take(80),
            fields = emptyList(),
            actions = listOf(
                FormAction(id = "confirm_yes", label = localize(isKo, lang, "진행", "Proceed"), style = ActionStyle.PRIMARY),
                FormAction(id = "confirm_no", label = localize(isKo, lang, "취소", "Cancel"), style = ActionStyle.DEFAULT),
            ),
        )
    }

    if (type != ActionType.ASK || hint == null) return null

    if (hint == "hazard_confirmation") {
        return FormCard(
            id = java.util.UUID.randomUUID().toString(),
            title = localize(isKo, lang, "위험 감지", "Hazard Detected"),
            fields = emptyList(),
            actions = listOf(
                FormAction(id = "hazard_proceed", label = localize(isKo, lang, "실행", "Execute"), style = ActionStyle.DANGER),
                FormAction(id = "hazard_cancel", label = localize(isKo, lang, "취소", "Cancel"), style = ActionStyle.DEFAULT),
            ),
        )
    }

    if (hint == "dacs_confirmation") {
        return FormCard(
            id = java.util.UUID.randomUUID().toString(),
            title = localize(isKo, lang, "위험 감지", "Risk Detected"),
            fields = emptyList(),
            actions = listOf(
                FormAction(id = "dacs_proceed", label = localize(isKo, lang, "실행", "Execute"), style = ActionStyle.DANGER),
                FormAction(id = "dacs_cancel", label = localize(isKo, lang, "취소", "Cancel"), style = ActionStyle.DEFAULT),
            ),
        )
    }

    // This is the only fixed card that carries a field: a required, multiline reason of at most
    // 500 characters, submitted as dacs_reason. Its action ids are the same as in
    // dacs_confirmation, so the chosen action alone does not tell the two cards apart.
    if (hint == "dacs_critical_confirmation") {
        return FormCard(
            id = java.util.UUID.randomUUID().toString(),
            title = localize(isKo, lang, "위험 감지 — 사유 입력 필수", "Risk Detected — Reason Required"),
            fields = listOf(
                FormField.Text(
                    name = "dacs_reason",
                    label = localize(isKo, lang, "실행 사유", "Execution Reason"),
                    required = true,
                    placeholder = localize(isKo, lang, "이 작업을 실행하는 이유를 입력하세요", "Enter your reason for executing this action"),
                    multiline = true,
                    maxLength = 500,
                ),
            ),
            actions = listOf(
                FormAction(id = "dacs_proceed", label = localize(isKo, lang, "사유 입력 후 실행", "Execute with Reason"), style = ActionStyle.DANGER),
                FormAction(id = "dacs_cancel", label = localize(isKo, lang, "취소", "Cancel"), style = ActionStyle.DEFAULT),
            ),
        )
    }

    // Lowercases the hint and strips all whitespace, so "Log in" becomes "login" and gets the
    // credentials card. The when branches are tried in order: "Product Name" becomes
    // "productname", which matches the product branch before the name check in the search branch
    // is reached.
    val normalized = hint.lowercase().replace("\\s+".toRegex(), "")

    return when {
        normalized == "confirm" || normalized == "confirmation" -> FormCard(
            id = java.util.UUID.randomUUID().toString(),
            title = localize(isKo, lang, "확인", "Confirm"),
            fields = emptyList(),
            actions = listOf(
                FormAction(id = "confirm_yes", label = localize(isKo, lang, "예", "Yes"), style = ActionStyle.PRIMARY),
                FormAction(id = "confirm_no", label = localize(isKo, lang, "아니오", "No"), style = ActionStyle.DEFAULT),
            ),
        )

        // The option labels are localized only through the fixed strings shown. The option
        // descriptions and the "기타" label are fixed Korean text that never passes through
        // localize.
        normalized == "domain" -> FormCard(
            id = java.util.UUID.randomUUID().toString(),
            title = localize(isKo, lang, "대상 시스템 선택", "Select Target System"),
            description = localize(isKo, lang, "워크플로우가 동작할 대상 시스템을 선택해주세요.", "Please select the target system for the workflow."),
            fields = listOf(
                FormField.Select(
                    name = "domain",
                    label = localize(isKo, lang, "대상 시스템", "Target System"),
                    options = listOf(
                        FormOption(value = "api", label = "REST API", description = "HTTP 기반 API 호출"),
                        FormOption(value = "database", label = "Database", description = "SQL 데이터베이스 조작"),
                        FormOption(value = "file", label = "File System", description = "파일 읽기/쓰기"),
                        FormOption(value = "email", label = "Email", description = "이메일 발송/수신"),
                        FormOption(value = "web", label = "Web Scraping", description = "웹 페이지 크롤링"),
                        FormOption(value = "custom", label = "기타", description = "직접 입력"),
                    ),
                ),
            ),
            actions = listOf(
                FormAction(id = "submit", label = localize(isKo, lang, "선택", "Select"), style = ActionStyle.PRIMARY),
            ),
        )

        normalized == "login" || normalized == "credentials" -> FormCard(
            id = java.util.UUID.randomUUID().toString(),
            title = localize(isKo, lang, "인증 정보", "Credentials"),
            description = localize(isKo, lang, "접속에 필요한 인증 정보를 입력해주세요.", "Please enter the credentials for access."),
            fields = listOf(
                FormField.Text(
                    name = "email",
                    label = localize(isKo, lang, "이메일", "Email"),
                    placeholder = "example@domain.com",
                    pattern = "^[^@]+@[^@]+\\.[^@]+$",
                    patternMessage = localize(isKo, lang, "올바른 이메일 형식을 입력해주세요.", "Please enter a valid email address."),
                ),
                FormField.Text(
                    name = "password",
                    label = localize(isKo, lang, "비밀번호", "Password"),
                    placeholder = localize(isKo, lang, "비밀번호를 입력해주세요.", "Enter your password."),
                ),
            ),
            actions = listOf(
                FormAction(id = "submit", label = localize(isKo, lang, "확인", "Confirm"), style = ActionStyle.PRIMARY),
            ),
        )

        // Uses the DIALOG layout. Price and stock have a minimum of 0, stock steps by 1, and the
        // description field alone is marked not required.
        normalized.contains("상품") || normalized.contains("product") -> FormCard(
            id = java.util.UUID.randomUUID().toString(),
            title = localize(isKo, lang, "상품 정보", "Product Info"),
            description = localize(isKo, lang, "등록할 상품 정보를 입력해주세요.", "Enter product details to register."),
            layout = FormLayout.DIALOG,
            fields = listOf(
                FormField.Text(name = "name", label = localize(isKo, lang, "상품명", "Product Name"), placeholder = localize(isKo, lang, "예: 무선 블루투스 이어폰", "e.g. Wireless Bluetooth Earbuds")),
                FormField.Number(name = "price", label = localize(isKo, lang, "가격 (원)", "Price"), placeholder = localize(isKo, lang, "예: 29900", "e.g. 29900"), min = 0.0),
                FormField.Select(
                    name = "category",
                    label = localize(isKo, lang, "카테고리", "Category"),
                    options = listOf(
                        FormOption(value = "electronics", label = localize(isKo, lang, "전자제품", "Electronics")),
                        FormOption(value = "clothing", label = localize(isKo, lang, "의류", "Clothing")),
                        FormOption(value = "food", label = localize(isKo, lang, "식품", "Food")),
                        FormOption(value = "books", label = localize(isKo, lang, "도서", "Books")),
                        FormOption(value = "home", label = localize(isKo, lang, "생활용품", "Home & Living")),
                        FormOption(value = "sports", label = localize(isKo, lang, "스포츠", "Sports")),
                        FormOption(value = "other", label = localize(isKo, lang, "기타", "Other")),
                    ),
                ),
                FormField.Number(name = "stock", label = localize(isKo, lang, "재고 수량", "Stock Quantity"), placeholder = localize(isKo, lang, "예: 100", "e.g. 100"), min = 0.0, step = 1.0),
                FormField.Text(name = "description", label = localize(isKo, lang, "상품 설명", "Description"), required = false, placeholder = localize(isKo, lang, "상품에 대한 간단한 설명", "Brief product description"), multiline = true, maxLength = 500),
            ),
            actions = listOf(
                FormAction(id = "submit", label = localize(isKo, lang, "등록", "Register"), style = ActionStyle.PRIMARY),
                FormAction(id = "cancel", label = localize(isKo, lang, "취소", "Cancel"), style = ActionStyle.DEFAULT),
            ),
        )

        // These are substring tests, so a hint such as "username" or "filename" also yields the
        // search card. The first category option has an empty value and is labelled as all
        // categories.
        normalized.contains("search") || normalized.contains("keyword") ||
            normalized.contains("검색") || normalized.contains("query") ||
            normalized.contains("이름") || normalized.contains("name") -> FormCard(
            id = java.util.UUID.randomUUID().toString(),
            title = localize(isKo, lang, "검색", "Search"),
            description = localize(isKo, lang, "검색할 키워드를 입력해주세요.", "Enter search keywords."),
            fields = listOf(
                FormField.Text(name = "keyword", label = localize(isKo, lang, "검색어", "Keyword"), placeholder = localize(isKo, lang, "예: 노트북, 아이폰", "e.g. laptop, iPhone")),
                FormField.Select(
                    name = "category",
                    label = localize(isKo, lang, "카테고리", "Category"),
                    options = listOf(
                        FormOption(value = "", label = localize(isKo, lang, "전체", "All"), description = localize(isKo, lang, "모든 카테고리", "All categories")),
                        FormOption(value = "electronics", label = localize(isKo, lang, "전자제품", "Electronics")),
                        FormOption(value = "clothing", label = localize(isKo, lang, "의류", "Clothing")),
                        FormOption(value = "food", label = localize(isKo, lang, "식품", "Food")),
                        FormOption(value = "books", label = localize(isKo, lang, "도서", "Books")),
                        FormOption(value = "other", label = localize(isKo, lang, "기타", "Other")),
                    ),
                ),
            ),
            actions = listOf(
                FormAction(id = "submit", label = localize(isKo, lang, "검색", "Search"), style = ActionStyle.PRIMARY),
            ),
        )

        else -> null
    }
}

/**
 * A null session or a null session language gives "en". The layout becomes DIALOG only above three
 * fields: four fields give DIALOG and three give INLINE. A blank node description falls back to a
 * localized default title.
 */
fun createInputCard(input: HlwNode.Input, session: ChatSession? = null): FormCard {
    val lang = session?.sessionLanguage?.lowercase()?.let { tag ->
        when {
            tag.startsWith("ko") -> "ko"
            tag.startsWith("ja") -> "ja"
            tag.startsWith("zh-tw") || tag == "zh-hant" -> "zh-TW"
            tag.startsWith("zh") -> "zh-CN"
            tag.startsWith("es") -> "es"
            tag.startsWith("fr") -> "fr"
            tag.startsWith("de") -> "de"
            tag.startsWith("vi") -> "vi"
            tag.startsWith("id") -> "id"
            else -> "en"
        }
    } ?: "en"
    return FormCard(
        id = java.util.UUID.randomUUID().toString(),
        title = input.description.ifBlank { localizeByLanguage(lang, "워크플로우 입력", "Workflow Input") },
        description = localizeByLanguage(lang, "실행에 필요한 정보를 입력해주세요.", "Please enter the required information."),
        layout = if (input.fields.size > 3) FormLayout.DIALOG else FormLayout.INLINE,
        fields = input.fields.map { it.toFormField() },
        actions = listOf(
            FormAction(id = "submit", label = localizeByLanguage(lang, "실행", "Execute"), style = ActionStyle.PRIMARY),
            FormAction(id = "cancel", label = localizeByLanguage(lang, "취소", "Cancel"), style = ActionStyle.DEFAULT),
        ),
    )
}

/**
 * Maps by the type string, and any type not listed becomes a single-line Text that keeps its
 * pattern. Select and radio turn null options into an empty list. Select uses the hint as a
 * placeholder, while radio and checkbox use it as a description. The checkbox default is read with
 * toBooleanStrictOrNull, so only the exact strings "true" and "false" count; "TRUE" or "yes" gives
 * false. Number fields default to a step of 1.0. For email, url, date and datetime, an explicit
 * hint or pattern wins over the built-in placeholder and pattern. Only email and date have a
 * built-in pattern.
 */
private fun InputField.toFormField(): FormField {
    return when (type) {
        "select" -> FormField.Select(
            name = name,
            label = label,
            required = required,
            placeholder = hint,
            options = options?.map { FormOption(value = it.value, label = it.label) } ?: emptyList(),
        )

        "radio" -> FormField.Radio(
            name = name,
            label = label,
            required = required,
            description = hint,
            options = options?.map { FormOption(value = it.value, label = it.label) } ?: emptyList(),
        )

        "checkbox" -> FormField.Checkbox(
            name = name,
            label = label,
            required = required,
            description = hint,
            defaultValue = defaultValue?.toBooleanStrictOrNull() ?: false,
        )

        "number" -> FormField.Number(
            name = name,
            label = label,
            required = required,
            placeholder = hint,
            min = min,
            max = max,
            step = step ?: 1.0,
        )

        "email", "url", "date", "datetime" -> FormField.Text(
            name = name,
            label = label,
            required = required,
            placeholder = hint ?: when (type) {
                "email" -> "user@example.com"
                "url" -> "https://..."
                "date" -> "YYYY-MM-DD"
                "datetime" -> "YYYY-MM-DDTHH:mm:ss"
                else -> null
            },
            maxLength = maxLength,
            pattern = pattern ?: when (type) {
                "email" -> "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}"
                "date" -> "\\d{4}-\\d{2}-\\d{2}"
                else -> null
            },
            patternMessage = patternMessage,
        )

        "textarea" -> FormField.Text(
            name = name,
            label = label,
            required = required,
            placeholder = hint,
            maxLength = maxLength,
            multiline = true,
        )

        else -> FormField.Text(
            name = name,
            label = label,
            required = required,
            placeholder = hint,
            maxLength = maxLength,
            pattern = pattern,
            patternMessage = patternMessage,
        )
    }
}

// Looks for a project directory containing soltemex.md: first by names mentioned in the text,
// then by the draft's domain or intent, then by the path reported in a recent successful scan step.
private fun findProjectDir(session: ChatSession, text: String, userName: String?): String? {
    // A null user becomes "local", and the path searched is <default root>/home/<user>/projects.
    // If that folder does not exist, none of the later stages are tried.
    val user = userName ?: "local"
    val projectsDir = SandboxManager.resolveDefaultRoot().resolve("home").resolve(user).resolve("projects")
    if (!Files.exists(projectsDir)) return null

    // Each pattern is tried in order, and only its first match in the text is used. Java's \w
    // without the Unicode flag covers only ASCII word characters, so a folder name written in
    // Korean is never captured. The last pattern needs whitespace after the name.
    val patterns = listOf(
        Regex("""(\w[\w\-]+)\s*(폴더|프로젝트|디렉토리|경로)"""),
        Regex("""(폴더|프로젝트|디렉토리)\s*(\w[\w\-]+)"""),
        Regex("""projects/(\w[\w\-]+)"""),
        Regex("""sandbox.*?(\w[\w\-]+)\s"""),
    )
    for (pattern in patterns) {
        val match = pattern.find(text)
        if (match != null) {
            // drop(1) skips the whole-match group. The first group longer than two characters that
            // is not one of the keywords becomes the candidate. For example, "myapp 폴더" gives
            // "myapp", and "프로젝트 demo-app" gives "demo-app" from the second pattern.
            val candidate = match.groupValues.drop(1).firstOrNull { it.length > 2 && it !in listOf("폴더", "프로젝트", "디렉토리", "경로") }
            if (candidate != null) {
                // A candidate can only contain word characters and hyphens, so it never holds a
                // path separator. It is accepted only when the folder holds soltemex.md.
                val dir = projectsDir.resolve(candidate)
                if (Files.exists(dir.resolve("soltemex.md"))) return dir.toString()
            }
        }
    }

    // The domain is tried before the intent slug.
    val domain = session.draftSpec.domain
    // Takes the first 50 characters, lowercases them, replaces each run of characters other than
    // a-z and 0-9 with one hyphen, and trims hyphens at the ends. For example, "Build CRM App!"
    // becomes "build-crm-app".
    val intentSlug = session.draftSpec.intent?.take(50)?.lowercase()?.replace(Regex("[^a-z0-9]+"), "-")?.trim('-')
    for (name in listOfNotNull(domain, intentSlug)) {
        val dir = projectsDir.resolve(name)
        if (Files.exists(dir.resolve("soltemex.md"))) return dir.toString()
    }

    // Only the five most recent steps are checked, and only the first successful step whose action
    // contains "scan" is used. The first path in its output ending in projects/<name> is accepted
    // if that folder holds soltemex.md.
    val recentSteps = session.store.history.recent(5)
    val scanStep = recentSteps.find { it.action.contains("scan") && it.success }
    if (scanStep != null) {
        // The path must start with "/" and end in projects/<name>. For example, the output "saved
        // to /sb/home/local/projects/shop now" gives "/sb/home/local/projects/shop". Because the
        // greedy [^\s]+ backtracks, a path with two projects segments yields the name after the
        // last one.
        val pathMatch = Regex("""(/[^\s]+/projects/[\w\-]+)""").find(scanStep.output)
        if (pathMatch != null) {
            val foundPath = pathMatch.groupValues[1]
            if (File(foundPath, "soltemex.md").exists()) return foundPath
        }
    }

    return null
}

/**
 * Korean wins when isKorean is true, and "en" returns the English text. Any other code translates
 * the English text, never the Korean one. createActionCard derives isKorean from lang == "ko", so
 * this gives the same result as localizeByLanguage there.
 */
private fun localize(isKorean: Boolean, lang: String, korean: String, english: String): String {
    if (isKorean) return korean
    if (lang == "en") return english
    return UiTextTranslator.translate(english, lang)
}

/**
 * Decides from the language code alone. As in localize, the translator only ever receives the
 * English text.
 */
private fun localizeByLanguage(lang: String, korean: String, english: String): String {
    return when {
        lang == "ko" -> korean
        lang == "en" -> english
        else -> UiTextTranslator.translate(english, lang)
    }
}

/**
 * Public entry point for the project folder lookup; it returns null when no folder with soltemex.md
 * is found.
 */
fun resolveProjectDir(session: ChatSession, text: String, userName: String?): String? = findProjectDir(session, text, userName)
