/*
 * Defines a fixed set of tool definitions, each pairing a name and a usage description with a JSON
 * Schema for its input, and exposes them through the singleton object ToolCatalog. Most schemas
 * come from the private SchemaBuilder: buildSchema creates a fresh builder, runs the lambda's
 * addProperty calls to record flat scalar properties and required names, then build turns that
 * state into an object schema. fileWriteBatch is written directly with buildJsonObject because it
 * needs a nested array of objects. Each definition is a val created once when the object
 * initializes, so the accessors and the list functions return those same instances on every call.
 */
package io.soltemex.governor.tools

import io.soltemex.execution.impl.ToolDefinition
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object ToolCatalog {

    // =========================================================================
    // Internal Schema Builder — 클로저 기반 JSON Schema 빌더
    // =========================================================================

    private class SchemaBuilder {
        /**
         * mutableMapOf keeps insertion order, so properties appear in the schema in the order
         * addProperty was called. Adding a name a second time replaces its schema but keeps its
         * original position.
         */
        internal val properties = mutableMapOf<String, JsonObject>()
        /**
         * Required names are kept in call order and are not deduplicated. Registering the same
         * name twice with isRequired = true lists it twice in the "required" array.
         */
        internal val required = mutableListOf<String>()

        /**
         * Each property gets only "type" and "description", with no default, enum, minimum or
         * maximum keywords. Defaults and limits such as "기본: 30000, 최대: 300000" therefore exist
         * only as text inside the description string.
         */
        fun addProperty(name: String, type: String, description: String, isRequired: Boolean = false) {
            properties[name] = buildJsonObject {
                put("type", JsonPrimitive(type))
                put("description", JsonPrimitive(description))
            }
            // Optional properties are left out of the required list, so a schema's "required"
            // array names exactly the properties added with isRequired = true.
            if (isRequired) required.add(name)
        }

        /**
         * Produces {"type":"object","properties":{...}} from the collected state. The builder is
         * not reset afterwards, and buildSchema calls this method only once per builder.
         */
        fun build(): JsonObject = buildJsonObject {
            put("type", JsonPrimitive("object"))
            putJsonObject("properties") {
                properties.forEach { (name, schema) -> put(name, schema) }
            }
            // The "required" key is omitted entirely when no property is required. For example,
            // knowledgeList, hlwList and workflowSearch register only optional properties, so
            // their schemas have no "required" array.
            if (required.isNotEmpty()) {
                putJsonArray("required") { required.forEach { add(JsonPrimitive(it)) } }
            }
        }
    }

    /**
     * A new SchemaBuilder is created for every call, so properties and required names from one
     * tool's block never leak into another tool's schema.
     */
    private fun buildSchema(block: SchemaBuilder.() -> Unit): JsonObject =
        SchemaBuilder().apply(block).build()

    // =========================================================================
    // 개별 도구 정의
    // =========================================================================

    private val shellRun = ToolDefinition(
        name = "shell_run",
        description = "셸 명령을 실행합니다. stdout, stderr, exit code를 반환합니다.",
        inputSchema = buildSchema {
            // The only required input is command. working_dir and timeout_ms may be omitted, and
            // their defaults are stated only in the description text.
            addProperty("command", "string", "실행할 셸 명령", isRequired = true)
            addProperty("working_dir", "string", "작업 디렉토리 (기본: 샌드박스 홈)")
            addProperty("timeout_ms", "integer", "타임아웃 밀리초 (기본: 30000, 최대: 300000)")
        }
    )

    /**
     * offset and limit are typed "integer", so callers send numbers rather than strings. Reading
     * from the start uses offset 0, since the description states the offset is 0-based.
     */
    private val fileRead = ToolDefinition(
        name = "file_read",
        description = "파일 내용을 읽습니다. 줄 번호와 함께 반환합니다.",
        inputSchema = buildSchema {
            addProperty("path", "string", "읽을 파일 경로", isRequired = true)
            addProperty("offset", "integer", "시작 줄 번호 (0-based, 기본: 0)")
            addProperty("limit", "integer", "읽을 줄 수 (기본: 2000)")
        }
    )

    /**
     * path and content are both required, so a call that sends an empty file still has to include
     * content, as an empty string.
     */
    private val fileWrite = ToolDefinition(
        name = "file_write",
        description = "파일을 생성하거나 덮어씁니다. 디렉토리가 없으면 자동 생성합니다.",
        inputSchema = buildSchema {
            addProperty("path", "string", "쓸 파일 경로", isRequired = true)
            addProperty("content", "string", "파일 내용", isRequired = true)
        }
    )

    /**
     * Built by hand instead of with buildSchema because SchemaBuilder can only emit flat scalar
     * properties, and this input is an array whose items are objects with their own properties and
     * required list.
     */
    private val fileWriteBatch = ToolDefinition(
        name = "file_write_batch",
        description = "여러 파일을 한 번에 생성합니다. 설정 파일(JSON, YAML, .env 등)에 적합합니다. 소스 코드 파일은 code_write를 사용하세요.",
        inputSchema = buildJsonObject {
            put("type", JsonPrimitive("object"))
            putJsonObject("properties") {
                putJsonObject("files") {
                    put("type", JsonPrimitive("array"))
                    // The schema has no maxItems keyword, so the 50-file limit appears only in
                    // this description text.
                    put("description", JsonPrimitive("파일 배열. 각 항목: {\"path\": \"파일경로\", \"content\": \"파일내용\"}. 최대 50개."))
                    putJsonObject("items") {
                        put("type", JsonPrimitive("object"))
                        putJsonObject("properties") {
                            putJsonObject("path") {
                                put("type", JsonPrimitive("string"))
                                put("description", JsonPrimitive("파일 경로"))
                            }
                            putJsonObject("content") {
                                put("type", JsonPrimitive("string"))
                                put("description", JsonPrimitive("파일 내용"))
                            }
                        }
                        // This "required" sits inside "items", so each array element must carry
                        // both path and content. It is separate from the top-level requirement on
                        // files below.
                        putJsonArray("required") { add(JsonPrimitive("path")); add(JsonPrimitive("content")) }
                    }
                }
            }
            // The top-level object requires only files. A request with an empty files array still
            // satisfies this schema.
            putJsonArray("required") { add(JsonPrimitive("files")) }
        }
    )

    /**
     * All files travel in one plain string split by text markers rather than in a JSON array. That
     * is why the description tells callers the code needs no JSON escaping, unlike
     * file_write_batch.
     */
    private val codeWrite = ToolDefinition(
        name = "code_write",
        description = """여러 소스 코드 파일을 한 번에 생성합니다. Kotlin, Java, JavaScript, TypeScript, Python 등 소스 코드에 최적화되어 있습니다.
⚠️ 소스 코드 파일 생성 시 file_write_batch 대신 반드시 이 도구를 사용하세요.
JSON 이스케이프가 불필요합니다 — 코드를 있는 그대로 작성하세요.
형식: ===FILE: 경로=== 다음 줄부터 코드 내용, ===END=== 로 파일 종료.""",
        inputSchema = buildSchema {
            // In Kotlin source, \\n becomes a backslash followed by n in the description string,
            // so the example shows the marker layout on one line. Real input separates the marker
            // lines with actual line breaks.
            addProperty("files_text", "string", "텍스트 마커 형식으로 파일 나열. 각 파일: ===FILE: 경로=== 줄 다음에 코드 내용, ===END=== 로 종료. 예: ===FILE: src/Main.kt===\\nfun main() { println(\"Hello\") }\\n===END===", isRequired = true)
        }
    )

    /**
     * old_text, new_text and path are all required. The description also asks that old_text occur
     * exactly once in the file, a condition the schema itself cannot express.
     */
    private val fileEdit = ToolDefinition(
        name = "file_edit",
        description = "파일에서 텍스트를 찾아 교체합니다. old_text는 파일에서 유일해야 합니다.",
        inputSchema = buildSchema {
            addProperty("path", "string", "편집할 파일 경로", isRequired = true)
            addProperty("old_text", "string", "찾을 텍스트 (정확히 일치해야 함)", isRequired = true)
            addProperty("new_text", "string", "교체할 텍스트", isRequired = true)
        }
    )

    /**
     * max_depth and limit are optional integers whose defaults of 10 and 100 appear only in the
     * descriptions.
     */
    private val fileFind = ToolDefinition(
        name = "file_find",
        description = "glob 패턴으로 파일을 검색합니다. 예: *.kt, src/**/*.ts",
        inputSchema = buildSchema {
            addProperty("pattern", "string", "glob 패턴 (예: *.kt, **/*.json)", isRequired = true)
            addProperty("path", "string", "검색 시작 경로 (기본: 작업 디렉토리)")
            addProperty("max_depth", "integer", "최대 탐색 깊이 (기본: 10)")
            addProperty("limit", "integer", "최대 결과 수 (기본: 100)")
        }
    )

    /**
     * Unlike file_find's glob pattern, pattern here is a regular expression. The separate glob
     * property filters which files are searched.
     */
    private val contentSearch = ToolDefinition(
        name = "content_search",
        description = "파일 내용에서 정규식 패턴을 검색합니다 (grep). 일치하는 줄과 파일명을 반환합니다.",
        inputSchema = buildSchema {
            addProperty("pattern", "string", "검색할 정규식 패턴", isRequired = true)
            addProperty("path", "string", "검색 경로 (기본: 작업 디렉토리)")
            addProperty("glob", "string", "파일 필터 (예: *.kt)")
            addProperty("context_lines", "integer", "전후 컨텍스트 줄 수 (기본: 0)")
            addProperty("max_matches", "integer", "최대 일치 수 (기본: 50)")
        }
    )

    /**
     * top_k is an optional integer, and its default of 5 is stated only in the description.
     */
    private val knowledgeVectorSearch = ToolDefinition(
        name = "knowledge_vector_search",
        description = "지식 베이스(Knowledge)에서 유사한 문서를 벡터 검색합니다. API 스펙, 가이드 등을 찾을 때 사용합니다.",
        inputSchema = buildSchema {
            addProperty("query", "string", "검색 쿼리", isRequired = true)
            addProperty("top_k", "integer", "반환할 최대 결과 수 (기본: 5)")
        }
    )

    /**
     * filter is the only property and it is optional, so this schema has no "required" array and
     * the tool can be called with an empty object.
     */
    private val knowledgeList = ToolDefinition(
        name = "knowledge_list",
        description = "프로젝트에 등록된 Knowledge 문서 목록을 조회합니다. 문서 ID, 제목, 설명, 크기를 반환합니다. API 스펙, DB 스키마 등 프로젝트 문서가 필요할 때 먼저 이 도구로 목록을 확인하세요.",
        inputSchema = buildSchema {
            addProperty("filter", "string", "제목 필터 (부분 일치, 선택)")
        }
    )

    private val knowledgeRead = ToolDefinition(
        name = "knowledge_read",
        description = "Knowledge 문서의 전문을 읽습니다. knowledge_list로 확인한 문서 ID를 지정하세요. API URL, 인증 정보, DB 스키마 등은 반드시 이 도구로 확인 후 사용하세요. 추측하지 마세요.",
        inputSchema = buildSchema {
            // Several IDs travel as one comma-separated string rather than as a JSON array, for
            // example "abc123,def456".
            addProperty("document_ids", "string", "읽을 문서 ID 목록 (쉼표 구분, 예: abc123,def456)", isRequired = true)
        }
    )

    private val knowledgeBrowse = ToolDefinition(
        name = "knowledge_browse",
        description = """대규모 Knowledge 문서 탐색 도구 (1000+ 문서 프로젝트용).
카테고리 인덱스에서 관심 카테고리를 선택한 후, 해당 카테고리의 문서 목록을 조회합니다.
- level="categories": 전체 카테고리 목록 (이름, 요약, 문서 수)
- level="documents" + category_id: 해당 카테고리의 문서 목록 (제목, 요약, 크기)
문서 원문은 knowledge_read 도구로 읽으세요.""",
        inputSchema = buildSchema {
            // The allowed values categories and documents are listed only in the description, not
            // as an enum. category_id is likewise marked optional in the schema even though the
            // description says it is needed when level is documents.
            addProperty("level", "string", "탐색 수준: categories | documents", isRequired = true)
            addProperty("category_id", "string", "카테고리 ID (level=documents일 때 필수)")
            addProperty("filter", "string", "제목/요약 필터 (부분 일치)")
            // date_from and date_to are plain strings. The ISO-8601 format is stated only in the
            // description, since no format keyword is emitted.
            addProperty("date_from", "string", "시작일 (ISO-8601, 예: 2024-01-01T00:00:00Z)")
            addProperty("date_to", "string", "종료일 (ISO-8601, 예: 2024-12-31T23:59:59Z)")
        }
    )

    /**
     * Only keyword is required. The category and date filters and limit narrow the search, and
     * limit defaults to 20 per the description.
     */
    private val knowledgeSearch = ToolDefinition(
        name = "knowledge_search",
        description = """Knowledge 문서 키워드 검색. 제목, 요약, 태그, 본문에서 키워드를 찾습니다.
날짜 범위, 카테고리 필터와 함께 사용 가능.
"김건희 관련 기사", "2024년 부동산 정책" 같은 질문에 적합합니다.
결과는 메타데이터만 반환 — 원문은 knowledge_read로 읽으세요.""",
        inputSchema = buildSchema {
            addProperty("keyword", "string", "검색 키워드 (제목/요약/태그/본문에서 검색)", isRequired = true)
            addProperty("category_id", "string", "카테고리 필터 (선택)")
            addProperty("date_from", "string", "시작일 (ISO-8601, 예: 2024-01-01T00:00:00Z)")
            addProperty("date_to", "string", "종료일 (ISO-8601, 예: 2024-12-31T23:59:59Z)")
            addProperty("limit", "integer", "최대 결과 수 (기본: 20)")
        }
    )

    private val httpRequest = ToolDefinition(
        name = "http_request",
        description = "HTTP API를 호출합니다. REST API 데이터 조회/생성/수정/삭제에 사용합니다.",
        inputSchema = buildSchema {
            // url is the only required field. method falls back to GET, as the next description
            // states.
            addProperty("url", "string", "요청 URL (예: http://api.example:9090/api/products)", isRequired = true)
            addProperty("method", "string", "HTTP 메서드: GET, POST, PUT, DELETE, PATCH (기본: GET)")
            addProperty("body", "string", "요청 본문 (JSON 문자열, POST/PUT/PATCH에서 사용)")
            // Headers are passed as a JSON object encoded inside a string because SchemaBuilder
            // can only declare scalar types, not nested objects.
            addProperty("headers", "string", "커스텀 헤더 (JSON 객체 문자열, 예: {\"Authorization\":\"Bearer xxx\"})")
            addProperty("timeout_ms", "integer", "타임아웃 밀리초 (기본: 30000)")
        }
    )

    /**
     * Only sql is required. Each connection field that is omitted falls back to the environment
     * variable named in its description.
     */
    private val dbQuery = ToolDefinition(
        name = "db_query",
        description = "데이터베이스에 SQL 쿼리를 실행합니다. 외부 DB 접속 시 host/port/user/password를 지정하세요. shell_run으로 mysql CLI를 직접 실행하지 말고 이 도구를 사용하세요.",
        inputSchema = buildSchema {
            addProperty("sql", "string", "실행할 SQL 쿼리", isRequired = true)
            addProperty("database", "string", "데이터베이스 이름")
            addProperty("host", "string", "DB 호스트 (기본: 환경변수 SOLTEMEX_DB_HOST)")
            addProperty("port", "integer", "DB 포트 (기본: 환경변수 SOLTEMEX_DB_PORT)")
            addProperty("user", "string", "DB 사용자 (기본: 환경변수 SOLTEMEX_DB_USER)")
            addProperty("password", "string", "DB 비밀번호 (기본: 환경변수 SOLTEMEX_DB_PASSWORD)")
            // max_rows caps the rows returned, with a default of 100 given only in the
            // description.
            addProperty("max_rows", "integer", "최대 반환 행 수 (기본: 100)")
        }
    )

    private val dbSchema = ToolDefinition(
        name = "db_schema",
        description = """데이터베이스 스키마를 한 번에 전체 조회합니다. DB 구조 파악, DDL 추출, 샘플 데이터 확인에 사용하세요.
⚠️ 중요: DB 구조를 알아야 할 때 db_query로 SHOW TABLES, DESCRIBE 등을 여러 번 호출하지 마세요. 이 도구 한 번이면 충분합니다.
- overview(기본): 모든 테이블의 컬럼, 타입, 키, 인덱스, FK, 행 수 + CREATE TABLE DDL까지 한 번에 반환. DDL이 필요하면 overview만 호출하면 됩니다.
- ddl: CREATE TABLE DDL만 별도로 반환 (overview에 이미 포함되므로 보통 불필요)
- sample: 각 테이블의 샘플 데이터(3행)를 반환하여 실제 데이터 구조 파악
⚠️ 이전 턴에서 이미 조회한 DB 정보는 Result Pool에 저장되어 있습니다. 같은 DB를 다시 조회하지 마세요.""",
        inputSchema = buildSchema {
            // database is required here, whereas db_query leaves it optional. action defaults to
            // overview per the description, and its other values are ddl and sample.
            addProperty("database", "string", "데이터베이스 이름", isRequired = true)
            addProperty("action", "string", "조회 유형: overview(기본) | ddl | sample")
            // Table names are sent as one comma-separated string. Leaving the property out means
            // every table is included.
            addProperty("tables", "string", "특정 테이블만 조회 (쉼표 구분, 예: users,orders). 생략 시 전체 테이블")
            addProperty("host", "string", "DB 호스트 (기본: 환경변수 SOLTEMEX_DB_HOST)")
            addProperty("port", "integer", "DB 포트 (기본: 환경변수 SOLTEMEX_DB_PORT)")
            addProperty("user", "string", "DB 사용자 (기본: 환경변수 SOLTEMEX_DB_USER)")
            addProperty("password", "string", "DB 비밀번호 (기본: 환경변수 SOLTEMEX_DB_PASSWORD)")
        }
    )

    /**
     * workflow accepts either a name or an ID in the same string field. variables is a JSON object
     * encoded as a string, for the same scalar-only reason as http_request headers.
     */
    private val hlwRun = ToolDefinition(
        name = "hlw_run",
        description = "저장된 HLW 워크플로우를 실행합니다. 워크플로우 이름 또는 ID로 지정합니다.",
        inputSchema = buildSchema {
            addProperty("workflow", "string", "워크플로우 이름 또는 ID", isRequired = true)
            addProperty("variables", "string", "입력 변수 (JSON 객체 문자열)")
        }
    )

    private val hlwList = ToolDefinition(
        name = "hlw_list",
        description = "저장된 HLW 워크플로우 목록을 조회합니다.",
        inputSchema = buildSchema {
            addProperty("filter", "string", "이름 필터 (부분 일치)")
        }
    )

    /**
     * Every property is optional, so an empty call is valid, and per the description omitting
     * keyword returns the full list, capped by limit, which defaults to 10.
     */
    private val workflowSearch = ToolDefinition(
        name = "workflow_search",
        description = """soltemex 플랫폼에 저장된 HLW 워크플로우를 검색합니다.
⚠ 사용자가 "워크플로우 목록", "WF 보여줘", "저장된 워크플로우" 등을 요청하면 반드시 이 도구를 사용하세요.
파일 시스템에서 .yml을 찾지 마세요 — soltemex 워크플로우는 DB에 저장되어 있습니다.
- keyword: 이름/설명/intent에서 검색 (생략하면 전체 목록)
- content: 워크플로우 내부 노드/설정에서 검색 (예: "slack", "메일", "재고")
- date_from/date_to: 생성일 범위
- updated_after: 특정 시점 이후 수정된 것
결과는 메타데이터만 반환. 상세 내용은 workflow_detail로 확인.""",
        inputSchema = buildSchema {
            addProperty("keyword", "string", "이름/설명 검색 키워드")
            addProperty("content", "string", "워크플로우 내부 내용 검색 (노드 타입, 설명 등)")
            addProperty("date_from", "string", "생성일 시작 (ISO-8601)")
            addProperty("date_to", "string", "생성일 끝 (ISO-8601)")
            addProperty("updated_after", "string", "이 시점 이후 수정된 것 (ISO-8601)")
            addProperty("limit", "integer", "최대 결과 수 (기본: 10)")
        }
    )

    private val workflowDetail = ToolDefinition(
        name = "workflow_detail",
        description = """워크플로우의 상세 내용을 의미론적으로 설명합니다. 워크플로우 ID 또는 이름으로 조회.
노드 구성, 각 노드의 역할, 입력/출력 변수, 전체 흐름을 사람이 읽을 수 있게 설명합니다.""",
        inputSchema = buildSchema {
            // workflow accepts either an ID or a name, matching hlw_run's workflow property.
            addProperty("workflow", "string", "워크플로우 ID 또는 이름", isRequired = true)
        }
    )

    /**
     * Only path is required. depth is an optional integer whose default of 5 is stated only in the
     * description.
     */
    private val scan = ToolDefinition(
        name = "scan",
        description = """대상(폴더, 프로젝트, DB, 파일)을 분석하여 압축된 이해를 반환합니다.
- 폴더 경로를 주면 자동으로 유형을 판별합니다 (코드 프로젝트, 데이터 폴더, 문서 등)
- 코드 프로젝트: Entity, Repository, Service, Controller, 빌드 설정, API 엔드포인트까지 파악
- 일반 폴더: 파일 목록 + 유형별 통계
- 이미 scan한 대상은 Result Pool에 저장되어 있으므로 다시 호출하지 마세요""",
        inputSchema = buildSchema {
            addProperty("path", "string", "분석할 폴더 또는 파일 경로", isRequired = true)
            addProperty("depth", "integer", "탐색 깊이 (기본: 5)")
        }
    )

    private val gitCommand = ToolDefinition(
        name = "git_command",
        description = "Git 명령을 실행합니다. status, log, diff, add, commit, branch 등을 지원합니다. push/force 명령은 사용자 확인이 필요합니다.",
        inputSchema = buildSchema {
            // The whole git subcommand, including its flags, is one string, such as "log --oneline
            // -10".
            addProperty("subcommand", "string", "Git 하위 명령 (예: status, log --oneline -10, diff, add ., commit -m \"msg\")", isRequired = true)
            addProperty("working_dir", "string", "Git 저장소 경로 (기본: 작업 디렉토리)")
        }
    )

    /**
     * Only input_path is required. output_path, max_dimension, quality and sharpen all fall back
     * to the defaults written in their descriptions.
     */
    private val imageResize = ToolDefinition(
        name = "image_resize",
        description = """이미지를 고품질로 리사이즈합니다.
Lanczos 리샘플링 + 다단계 축소 + 언샤프 마스크로 사진 품질을 최대한 보존합니다.
사용자가 이미지 크기 조정, 리사이즈, 축소 등을 요청하면 shell_run으로 Python을 직접 작성하지 말고 반드시 이 도구를 사용하세요.""",
        inputSchema = buildSchema {
            addProperty("input_path", "string", "원본 이미지 경로", isRequired = true)
            addProperty("output_path", "string", "출력 이미지 경로 (기본: 원본명_resized.확장자)")
            addProperty("max_dimension", "integer", "긴 쪽 최대 픽셀 (기본: 1280)")
            // The 1–100 range for quality is stated only in the text, because the schema has no
            // minimum or maximum keywords.
            addProperty("quality", "integer", "JPEG 품질 1-100 (기본: 92)")
            // The sharpen levels none, light, normal and strong are listed only in the
            // description, not as an enum.
            addProperty("sharpen", "string", "언샤프 마스크 강도: none, light, normal, strong (기본: normal)")
        }
    )

    private val webSearch = ToolDefinition(
        name = "web_search",
        description = "웹 검색을 수행합니다. 최신 정보, 기술 문서, API 레퍼런스 등을 찾을 때 사용하세요. 검색 결과로 제목, URL, 스니펫을 반환합니다.",
        inputSchema = buildSchema {
            addProperty("query", "string", "검색 쿼리 (한국어/영어 모두 가능)", isRequired = true)
            // The default of 5 and maximum of 10 for limit are stated only in the description.
            addProperty("limit", "integer", "결과 수 (기본: 5, 최대: 10)")
        }
    )

    // =========================================================================
    // 새 도구 추가 방법:
    //   1. 위에 val 선언 추가  (SchemaBuilder 사용)
    //   2. ToolCatalog에 접근용 fun 추가
    //   3. allTools()에 등록
    // =========================================================================

    // =========================================================================
    // 접근 메서드
    // =========================================================================

    fun shellRunDefinition() = shellRun
    /**
     * Each accessor returns the val created when the object was initialized, so repeated calls
     * yield the same ToolDefinition instance.
     */
    fun fileReadDefinition() = fileRead
    fun fileWriteDefinition() = fileWrite
    fun fileWriteBatchDefinition() = fileWriteBatch
    fun codeWriteDefinition() = codeWrite
    fun fileEditDefinition() = fileEdit
    fun fileFindDefinition() = fileFind
    fun contentSearchDefinition() = contentSearch
    fun knowledgeVectorSearchDefinition() = knowledgeVectorSearch
    fun knowledgeListDefinition() = knowledgeList
    fun knowledgeReadDefinition() = knowledgeRead
    fun knowledgeBrowseDefinition() = knowledgeBrowse
    fun knowledgeSearchDefinition() = knowledgeSearch
    fun httpRequestDefinition() = httpRequest
    fun dbQueryDefinition() = dbQuery
    fun dbSchemaDefinition() = dbSchema
    fun hlwRunDefinition() = hlwRun
    fun hlwListDefinition() = hlwList
    fun workflowSearchDefinition() = workflowSearch
    fun workflowDetailDefinition() = workflowDetail
    fun scanDefinition() = scan
    fun gitCommandDefinition() = gitCommand
    fun imageResizeDefinition() = imageResize
    fun webSearchDefinition() = webSearch

    /** 핵심 도구 */
    fun coreTools(): List<ToolDefinition> = listOf(
        shellRun, fileRead, fileWrite, fileEdit, fileFind, contentSearch,
        knowledgeVectorSearch
    )

    /** 전체 도구 */
    fun allTools(): List<ToolDefinition> = listOf(
        shellRun, fileRead, fileWrite, fileWriteBatch, codeWrite, fileEdit, fileFind, contentSearch,
        knowledgeVectorSearch, knowledgeList, knowledgeRead, knowledgeBrowse,
        knowledgeSearch, httpRequest, dbQuery, dbSchema, scan,
        hlwRun, hlwList, workflowSearch, workflowDetail, gitCommand
        , webSearch, imageResize
    )

    /** 전체 도구 (allTools와 동일) */
    fun tools(): List<ToolDefinition> = allTools()
}
