/*
 * Declares the tool catalogue as JSON-Schema-style parameter objects, each wrapped in a
 * ToolDefinition with a name and a description for the model. Most schemas come from the private
 * schema builder, which runs a block of prop calls and then emits an object with "type", ordered
 * "properties" and, only when something was marked required, a "required" array. FILE_WRITE_BATCH
 * is built by hand because it needs a nested array-of-objects shape that prop cannot express. The
 * object's vals are created once on first access, and builtinTools() returns those same instances
 * in a fixed order; coreTools() takes seven of them.
 */
package io.soltemex.governor.tools

import io.soltemex.execution.impl.ToolDefinition
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * 도구 레지스트리 — builtinTools가 단일 진실 소스
 *
 * 도구 정의(ToolDefinition)를 여기서 관리.
 */
object SoltemexTools {

    /* ============================================
     * 셸/파일 도구
     * ============================================ */

    val SHELL_RUN = ToolDefinition(
        name = "shell_run",
        description = "셸 명령을 실행합니다. stdout, stderr, exit code를 반환합니다.",
        parameters = schema {
            // Only command goes into the "required" array here, so this schema comes out as
            // {"type":"object","properties":{command,cwd,timeout_ms},"required":["command"]}.
            prop("command", "string", "실행할 셸 명령어", required = true)
            prop("cwd", "string", "작업 디렉토리 (선택)")
            // The 30000 default is only description text; prop writes no "default" key, so nothing
            // in the schema itself enforces it.
            prop("timeout_ms", "number", "타임아웃 (밀리초, 기본: 30000)")
        }
    )

    /**
     * Every parameter of this definition is a flat scalar, so the shared builder covers it.
     */
    val FILE_READ = ToolDefinition(
        name = "file_read",
        description = "파일 내용을 읽습니다. 줄 번호와 함께 반환합니다.",
        parameters = schema {
            prop("path", "string", "파일 절대 경로", required = true)
            // The 1-based rule for offset lives only in the description; the schema just declares
            // "number", so it allows fractions and zero.
            prop("offset", "number", "시작 줄 번호 (1-based, 선택)")
            prop("limit", "number", "읽을 줄 수 (선택)")
        }
    )

    val FILE_WRITE = ToolDefinition(
        name = "file_write",
        description = "파일을 생성하거나 덮어씁니다. 디렉토리가 없으면 자동 생성합니다.",
        parameters = schema {
            prop("path", "string", "파일 절대 경로", required = true)
            prop("content", "string", "파일 내용", required = true)
            // Optional booleans like append are simply left out of "required"; omitting them
            // leaves the default to whatever reads the call.
            prop("append", "boolean", "이어쓰기 모드 (기본: false)")
        }
    )

    /**
     * The batch schema is written out directly because prop only writes "type" and "description"
     * and cannot nest an "items" object inside an array.
     */
    val FILE_WRITE_BATCH = ToolDefinition(
        name = "file_write_batch",
        description = "여러 파일을 한 번에 생성합니다. 설정 파일(JSON, YAML, .env 등)에 적합합니다. 소스 코드 파일은 code_write를 사용하세요.",
        parameters = buildJsonObject {
            put("type", JsonPrimitive("object"))
            putJsonObject("properties") {
                putJsonObject("files") {
                    put("type", JsonPrimitive("array"))
                    put("description", JsonPrimitive("생성할 파일 목록"))
                    // "items" describes each element of files: an object whose own required list
                    // demands both path and content.
                    putJsonObject("items") {
                        put("type", JsonPrimitive("object"))
                        putJsonObject("properties") {
                            putJsonObject("path") { put("type", JsonPrimitive("string")); put("description", JsonPrimitive("파일 절대 경로")) }
                            putJsonObject("content") { put("type", JsonPrimitive("string")); put("description", JsonPrimitive("파일 내용")) }
                        }
                        // This inner required array applies per file entry, independent of the
                        // top-level required list below.
                        putJsonArray("required") { add(JsonPrimitive("path")); add(JsonPrimitive("content")) }
                    }
                }
            }
            // At top level only files is required, so a call with an empty array still matches
            // this schema.
            putJsonArray("required") { add(JsonPrimitive("files")) }
        }
    )

    /**
     * code_write — 소스 코드 파일 전용 생성 도구.
     *
     * ===FILE: path=== / ===END=== 마커 포맷을 사용한다.
     * JSON 이스케이프 불필요.
     */
    val CODE_WRITE = ToolDefinition(
        name = "code_write",
        description = """
            여러 소스 코드 파일을 한 번에 생성합니다. Kotlin, Java, JavaScript, TypeScript, Python 등 소스 코드에 최적화되어 있습니다.
            ⚠️ 소스 코드 파일 생성 시 file_write_batch 대신 반드시 이 도구를 사용하세요.
            JSON 이스케이프가 불필요합니다 — 코드를 있는 그대로 작성하세요.
            형식: ===FILE: 경로=== 다음 줄부터 코드 내용, ===END=== 로 파일 종료.
        """.trimIndent(),
        parameters = schema {
            // Only bundle is marked required, so path, content and append stay optional even
            // though the descriptions present them as the single-file alternative.
            prop("bundle", "string", """여러 파일을 한 번에 작성하려면 사용 (대부분의 경우 이 방식이 편합니다).
포맷:
===FILE: 파일절대경로===
코드 내용
===END===

예시:
===FILE: /path/to/User.kt===
package com.example
data class User(val id: Long)
===END===

===FILE: /path/to/App.kt===
fun main() {}
===END===""", required = true)
            // Since bundle is still required, a caller using path and content must also send
            // bundle to satisfy the schema.
            prop("path", "string", "단일 파일 생성 시 절대 경로 (bundle 사용 시 불필요)")
            prop("content", "string", "단일 파일 생성 시 코드 내용 (bundle 사용 시 불필요)")
            prop("append", "boolean", "이어쓰기 모드 (기본: false)")
        }
    )

    /**
     * The uniqueness demand on old_text is stated only in the description; the schema just
     * requires the three strings.
     */
    val FILE_EDIT = ToolDefinition(
        name = "file_edit",
        description = "파일에서 텍스트를 찾아 교체합니다. old_text는 파일에서 유일해야 합니다.",
        parameters = schema {
            prop("path", "string", "파일 절대 경로", required = true)
            prop("old_text", "string", "찾을 텍스트", required = true)
            prop("new_text", "string", "대체할 텍스트", required = true)
        }
    )

    /**
     * Both glob patterns quoted in the description are plain text; the schema only types pattern
     * as a string.
     */
    val FILE_FIND = ToolDefinition(
        name = "file_find",
        description = "glob 패턴으로 파일을 검색합니다. 예: *.kt, src/**/*.ts",
        parameters = schema {
            prop("pattern", "string", "glob 패턴", required = true)
            prop("path", "string", "검색 루트 디렉토리 (선택)")
        }
    )

    /**
     * Unlike file_find, pattern here is described as a regular expression, while the schema still
     * types it only as a string.
     */
    val CONTENT_SEARCH = ToolDefinition(
        name = "content_search",
        description = "파일 내용에서 정규식 패턴을 검색합니다 (grep). 일치하는 줄과 파일명을 반환합니다.",
        parameters = schema {
            prop("pattern", "string", "정규식 패턴", required = true)
            prop("path", "string", "검색 루트 디렉토리 (선택)")
            prop("context_lines", "number", "전후 줄 수 (선택)")
        }
    )

    /* ============================================
     * Knowledge 도구 — 문서 탐색 (Browse → Search → Read 3단계)
     * ============================================ */

    val KNOWLEDGE_VECTOR_SEARCH = ToolDefinition(
        name = "knowledge_vector_search",
        description = "지식 베이스(Knowledge)에서 유사한 문서를 벡터 검색합니다. API 스펙, 가이드 등을 찾을 때 사용합니다.",
        parameters = schema {
            prop("query", "string", "검색 쿼리", required = true)
            prop("top_k", "number", "반환 결과 수 (기본: 5)")
            // The 0 to 1 range and the 0.3 default appear only in the description; the schema has
            // no minimum or maximum keys.
            prop("min_score", "number", "최소 유사도 0~1 (기본: 0.3)")
        }
    )

    /**
     * A single optional field means this schema has an empty required list, so the builder omits
     * "required" entirely.
     */
    val KNOWLEDGE_LIST = ToolDefinition(
        name = "knowledge_list",
        description = "프로젝트에 등록된 Knowledge 문서 목록을 조회합니다. 문서 ID, 제목, 설명, 크기를 반환합니다. " +
            "API 스펙, DB 스키마 등 프로젝트 문서가 필요할 때 먼저 이 도구로 목록을 확인하세요.",
        parameters = schema {
            prop("project_id", "string", "프로젝트 ID (선택, 기본: default)")
        }
    )

    /**
     * document_id is the only parameter and is required, linking this tool to IDs returned by
     * knowledge_list.
     */
    val KNOWLEDGE_READ = ToolDefinition(
        name = "knowledge_read",
        description = "Knowledge 문서의 전문을 읽습니다. knowledge_list로 확인한 문서 ID를 지정하세요. " +
            "API URL, 인증 정보, DB 스키마 등은 반드시 이 도구로 확인 후 사용하세요. 추측하지 마세요.",
        parameters = schema {
            prop("document_id", "string", "문서 ID (knowledge_list에서 확인)", required = true)
        }
    )

    /**
     * The description is a raw string with no trimIndent, so its line breaks are kept exactly as
     * written.
     */
    val KNOWLEDGE_BROWSE = ToolDefinition(
        name = "knowledge_browse",
        description = """대규모 Knowledge 문서 탐색 도구 (1000+ 문서 프로젝트용).
카테고리 인덱스에서 관심 카테고리를 선택한 후, 해당 카테고리의 문서 목록을 조회합니다.
- level="categories": 전체 카테고리 목록 (이름, 요약, 문서 수)
- level="documents" + category_id: 해당 카테고리의 문서 목록 (제목, 요약, 크기)
문서 원문은 knowledge_read 도구로 읽으세요.""",
        parameters = schema {
            prop("level", "string", "조회 수준: categories 또는 documents", required = true)
            // category_id is conditionally needed when level is documents, but the schema cannot
            // express that and marks it optional.
            prop("category_id", "string", "카테고리 ID (level=documents일 때 필수)")
            prop("project_id", "string", "프로젝트 ID (선택, 기본: default)")
        }
    )

    /**
     * Results carry metadata only, so this tool is meant to be followed by knowledge_read.
     */
    val KNOWLEDGE_SEARCH = ToolDefinition(
        name = "knowledge_search",
        description = """Knowledge 문서 키워드 검색. 제목, 요약, 태그, 본문에서 키워드를 찾습니다.
날짜 범위, 카테고리 필터와 함께 사용 가능.
"김건희 관련 기사", "2024년 부동산 정책" 같은 질문에 적합합니다.
결과는 메타데이터만 반환 — 원문은 knowledge_read로 읽으세요.""",
        parameters = schema {
            prop("query", "string", "검색 키워드", required = true)
            prop("category_id", "string", "카테고리 ID로 필터")
            prop("from_date", "string", "검색 시작 날짜 (ISO 형식, 예: 2024-01-01)")
            prop("to_date", "string", "검색 종료 날짜 (ISO 형식, 예: 2024-12-31)")
            prop("project_id", "string", "프로젝트 ID (선택, 기본: default)")
            // The cap of 30 exists only in the description; the schema places no bound on
            // max_results.
            prop("max_results", "number", "최대 결과 수 (기본: 10, 최대: 30)")
        }
    )

    /**
     * http_request — HTTP API 호출 도구
     */
    val HTTP_REQUEST = ToolDefinition(
        name = "http_request",
        description = "HTTP API를 호출합니다. REST API 데이터 조회/생성/수정/삭제에 사용합니다.",
        parameters = schema {
            // The method list in the description is text only; the schema accepts any string.
            prop("method", "string", "HTTP 메서드 (GET, POST, PUT, DELETE)", required = true)
            prop("url", "string", "요청 URL (예: http://localhost:8235/api/v1/files)", required = true)
            // headers is typed as a string holding JSON, not as an object, so it arrives still
            // serialized.
            prop("headers", "string", "HTTP 헤더 JSON 문자열 (예: {\"X-Credential-Id\": \"xxx\", \"Content-Type\": \"application/json\"})")
            prop("body", "string", "요청 Body (POST, PUT 시 JSON 문자열)")
        }
    )

    /**
     * Of the six parameters only sql and database are required; connection fields fall back to the
     * defaults named in their descriptions.
     */
    val DB_QUERY = ToolDefinition(
        name = "db_query",
        description = "데이터베이스에 SQL 쿼리를 실행합니다. 외부 DB 접속 시 host/port/user/password를 지정하세요. shell_run으로 mysql CLI를 직접 실행하지 말고 이 도구를 사용하세요.",
        parameters = schema {
            prop("sql", "string", "SQL 쿼리문", required = true)
            prop("host", "string", "DB 호스트 (기본: localhost)")
            prop("port", "number", "DB 포트 (기본: 3306)")
            // database is declared after host and port but the required array follows call order,
            // giving ["sql","database"].
            prop("database", "string", "데이터베이스 이름", required = true)
            prop("user", "string", "사용자 이름 (기본: root)")
            prop("password", "string", "비밀번호 (기본: 빈 문자열)")
        }
    )

    /**
     * Scope values are only listed in the description; scope itself is optional and not restricted
     * by an enum.
     */
    val DB_SCHEMA = ToolDefinition(
        name = "db_schema",
        description = """데이터베이스 스키마를 한 번에 전체 조회합니다. DB 구조 파악, DDL 추출, 샘플 데이터 확인에 사용하세요.
⚠️ 중요: DB 구조를 알아야 할 때 db_query로 SHOW TABLES, DESCRIBE 등을 여러 번 호출하지 마세요. 이 도구 한 번이면 충분합니다.
- overview(기본): 모든 테이블의 컬럼, 타입, 키, 인덱스, FK, 행 수 + CREATE TABLE DDL까지 한 번에 반환. DDL이 필요하면 overview만 호출하면 됩니다.
- ddl: CREATE TABLE DDL만 별도로 반환 (overview에 이미 포함되므로 보통 불필요)
- sample: 각 테이블의 샘플 데이터(3행)를 반환하여 실제 데이터 구조 파악
⚠️ 이전 턴에서 이미 조회한 DB 정보는 Result Pool에 저장되어 있습니다. 같은 DB를 다시 조회하지 마세요.""",
        parameters = schema {
            prop("scope", "string", "조회 범위: overview(개요+DDL), ddl(DDL만), sample(샘플데이터). 기본: overview")
            // prop writes just "type":"array" here, so no "items" schema says what the elements
            // are.
            prop("tables", "array", "특정 테이블만 조회 (생략 시 전체). 예: [\"users\", \"orders\"]")
            prop("host", "string", "DB 호스트 (기본: localhost)")
            prop("port", "number", "DB 포트 (기본: 3306)")
            prop("database", "string", "데이터베이스 이름", required = true)
            prop("user", "string", "사용자 이름 (기본: root)")
            // The blank-password default is described but not encoded in the schema.
            prop("password", "string", "비밀번호 (기본: 빈 문자열)")
        }
    )

    /**
     * name accepts either a name or an ID in one string field.
     */
    val HLW_RUN = ToolDefinition(
        name = "hlw_run",
        description = "저장된 HLW 워크플로우를 실행합니다. 워크플로우 이름 또는 ID로 지정합니다.",
        parameters = schema {
            prop("name", "string", "워크플로우 이름 또는 ID", required = true)
        }
    )

    /**
     * An empty block yields {"type":"object","properties":{}} with no "required" key, since the
     * required list stays empty.
     */
    val HLW_LIST = ToolDefinition(
        name = "hlw_list",
        description = "저장된 HLW 워크플로우 목록을 조회합니다.",
        parameters = schema {
        }
    )

    /**
     * workflow_search — soltemex 워크플로우 검색 (2단계: 목록 → 상세)
     *
     * 1단계: 메타데이터 목록 조회
     * 2단계: 관심 항목은 workflow_detail로 상세 조회
     */
    val WORKFLOW_SEARCH = ToolDefinition(
        name = "workflow_search",
        description = """soltemex 플랫폼에 저장된 HLW 워크플로우를 검색합니다.
⚠ 사용자가 "워크플로우 목록", "WF 보여줘", "저장된 워크플로우" 등을 요청하면 반드시 이 도구를 사용하세요.
파일 시스템에서 .yml을 찾지 마세요 — soltemex 워크플로우는 DB에 저장되어 있습니다.
- keyword: 이름/설명/intent에서 검색 (생략하면 전체 목록)
- content: 워크플로우 내부 노드/설정에서 검색 (예: "slack", "메일", "재고")
- date_from/date_to: 생성일 범위
- updated_after: 특정 시점 이후 수정된 것
결과는 메타데이터만 반환. 상세 내용은 workflow_detail로 확인.""",
        parameters = schema {
            // Every search field is optional, so a call with no arguments is valid under this
            // schema.
            prop("keyword", "string", "이름/설명/intent 검색 키워드 (생략 시 전체 목록)")
            prop("content", "string", "워크플로우 내부 구성 검색 (JSON 내용에서 텍스트 검색)")
            prop("date_from", "string", "생성일 시작 날짜 (ISO 형식, 예: 2026-02-22)")
            prop("date_to", "string", "생성일 종료 날짜 (ISO 형식)")
            prop("updated_after", "string", "이 날짜/시각 이후 수정된 것만 (ISO 형식)")
        }
    )

    /**
     * id is the only field and is required; the description says a name is also accepted in it.
     */
    val WORKFLOW_DETAIL = ToolDefinition(
        name = "workflow_detail",
        description = """워크플로우의 상세 내용을 의미론적으로 설명합니다. 워크플로우 ID 또는 이름으로 조회.
노드 구성, 각 노드의 역할, 입력/출력 변수, 전체 흐름을 사람이 읽을 수 있게 설명합니다.""",
        parameters = schema {
            prop("id", "string", "워크플로우 ID (workflow_search로 확인)", required = true)
        }
    )

    /**
     * scan — 대상을 분석하여 압축된 이해를 반환하는 도구
     */
    val SCAN = ToolDefinition(
        name = "scan",
        description = """대상(폴더, 프로젝트, DB, 파일)을 분석하여 압축된 이해를 반환합니다.
- 폴더 경로를 주면 자동으로 유형을 판별합니다 (코드 프로젝트, 데이터 폴더, 문서 등)
- 코드 프로젝트: Entity, Repository, Service, Controller, 빌드 설정, API 엔드포인트까지 파악
- 일반 폴더: 파일 목록 + 유형별 통계
- 이미 scan한 대상은 Result Pool에 저장되어 있으므로 다시 호출하지 마세요""",
        parameters = schema {
            // target is the single required field, a free-form string path.
            prop("target", "string", "스캔 대상 (폴더 경로, 프로젝트 경로 등). 사용자 메시지에서 경로를 추출하세요.", required = true)
        }
    )

    /**
     * git_command — Git 명령 실행 도구
     */
    val GIT_COMMAND = ToolDefinition(
        name = "git_command",
        description = "Git 명령을 실행합니다. status, log, diff, add, commit, branch 등을 지원합니다. push/force 명령은 사용자 확인이 필요합니다.",
        parameters = schema {
            // Each of subcommand, args and cwd is a plain string, so args carries all extra flags
            // as one unparsed text.
            prop("subcommand", "string", "git 서브 커맨드 (예: status, log, diff, add, commit, push, branch)", required = true)
            prop("args", "string", "추가 인수 (예: -m \"커밋 메시지\", --oneline, file.txt)")
            prop("cwd", "string", "작업 디렉토리")
        }
    )

    /**
     * image_resize — 이미지 리사이즈 도구
     */
    val IMAGE_RESIZE = ToolDefinition(
        name = "image_resize",
        description = """이미지를 고품질로 리사이즈합니다.
Lanczos 리샘플링 + 다단계 축소 + 언샤프 마스크로 사진 품질을 최대한 보존합니다.
사용자가 이미지 크기 조정, 리사이즈, 축소 등을 요청하면 shell_run으로 Python을 직접 작성하지 말고 반드시 이 도구를 사용하세요.""",
        parameters = schema {
            prop("input", "string", "입력 이미지 절대 경로", required = true)
            prop("width", "number", "목표 폭 (px)", required = true)
            // height is optional, so a call giving only width keeps the aspect ratio.
            prop("height", "number", "목표 높이 (px). width만 지정 시 비율 유지")
            // The naming pattern for the output file is only described; the schema marks output
            // optional.
            prop("output", "string", "출력 파일 절대 경로. 미지정 시 원본과 같은 폴더에 {name}_{W}x{H}.jpg로 저장")
            prop("quality", "number", "JPEG 품질 (기본: 95)")
            prop("format", "string", "출력 포맷: PNG, JPEG, WEBP (기본: 입력과 동일)")
        }
    )

    /**
     * web_search — 웹 검색 도구
     */
    val WEB_SEARCH = ToolDefinition(
        name = "web_search",
        description = "웹 검색을 수행합니다. 최신 정보, 기술 문서, API 레퍼런스 등을 찾을 때 사용하세요. 검색 결과로 제목, URL, 스니펫을 반환합니다.",
        parameters = schema {
            // query is the only parameter, so the schema's required array is ["query"].
            prop("query", "string", "검색 쿼리", required = true)
        }
    )

    /* ============================================
     * 전체 목록
     * ============================================ */

    /** 코어 도구 7개 */
    fun coreTools(): List<ToolDefinition> = listOf(
        SHELL_RUN, FILE_READ, FILE_WRITE, FILE_EDIT, FILE_FIND, CONTENT_SEARCH, KNOWLEDGE_VECTOR_SEARCH
    )

    /** 내장 도구 전체 (단일 진실 소스) */
    fun builtinTools(): List<ToolDefinition> = listOf(
        SHELL_RUN, FILE_READ, FILE_WRITE, FILE_WRITE_BATCH, CODE_WRITE, FILE_EDIT, FILE_FIND, CONTENT_SEARCH,
        KNOWLEDGE_VECTOR_SEARCH, KNOWLEDGE_LIST, KNOWLEDGE_READ,
        KNOWLEDGE_BROWSE, KNOWLEDGE_SEARCH,
        HTTP_REQUEST, DB_QUERY, DB_SCHEMA, SCAN, HLW_RUN, HLW_LIST, WORKFLOW_SEARCH, WORKFLOW_DETAIL,
        GIT_COMMAND, WEB_SEARCH, IMAGE_RESIZE
    )

    /** 모든 도구 (builtinTools()와 동일) */
    fun allTools(): List<ToolDefinition> = builtinTools()

    /* ============================================
     * 스키마 빌더
     * ============================================ */

    private fun schema(block: SchemaBuilder.() -> Unit): JsonObject {
        // A fresh builder per call keeps each tool's properties and required list separate.
        val builder = SchemaBuilder()
        // The block must run before build(), since build reads whatever prop calls have filled in.
        builder.block()
        return builder.build()
    }

    /**
     * Collects one tool's parameters as prop is called, then build() turns them into a single
     * object schema.
     */
    private class SchemaBuilder {
        /**
         * mutableMapOf keeps insertion order, so properties are emitted in the order prop was
         * called; a repeated name replaces the earlier schema but keeps its first position.
         */
        val properties = mutableMapOf<String, JsonObject>()
        /**
         * Names are appended in call order, so the emitted "required" array follows declaration
         * order, not alphabetical order.
         */
        val required = mutableListOf<String>()

        /**
         * Each property gets exactly a type and a description; no enum, default, items or bounds
         * are ever written.
         */
        fun prop(name: String, type: String, description: String, required: Boolean = false) {
            properties[name] = buildJsonObject {
                put("type", JsonPrimitive(type))
                put("description", JsonPrimitive(description))
            }
            if (required) {
                // The qualified receiver is needed because the Boolean parameter named required
                // shadows this list inside prop.
                this@SchemaBuilder.required.add(name)
            }
        }

        /**
         * Builds the final object; for example prop("query","string",...,required = true) alone
         * produces {"type":"object","properties":{"query":{...}},"required":["query"]}.
         */
        fun build(): JsonObject = buildJsonObject {
            put("type", JsonPrimitive("object"))
            // "properties" is always written, even when empty, so every schema has that key.
            putJsonObject("properties") {
                for ((name, propSchema) in properties) {
                    put(name, propSchema)
                }
            }
            // Skipping an empty "required" array keeps tools with only optional fields free of the
            // key.
            if (required.isNotEmpty()) {
                putJsonArray("required") {
                    for (name in required) add(JsonPrimitive(name))
                }
            }
        }
    }
}
