/*
 * Enumerates build failure kinds across compile, dependency, test, runtime and shell stages; each
 * constant holds only two fixed strings, with no matching or classification logic of its own.
 */
package io.soltemex.governor

/**
 * BuildErrorCategory — Build Error Pre-Classification
 *
 * ## 역할
 *
 * 빌드 에러를 **사전 분류**하여 모델이 증상이 아닌 **원인을 수정**하도록 유도한다.
 * 각 카테고리는 표시용 [label]과 모델에게 전달할 수정 방향 [fixStrategy]를 가진다.
 */
enum class BuildErrorCategory(
    val label: String,
    val fixStrategy: String
) {

    /**
     * The instruction sends the model to the declaration first, then to the dependency version for
     * library symbols, and only then to rewriting the call site.
     */
    COMPILE_UNRESOLVED(
        "Unresolved Reference",
        """심볼 선언 파일을 찾아 거기를 수정하라. 사용처가 아니라 선언을 고쳐라. import 누락이면 import를 추가하라.
⚠ 외부 라이브러리 심볼이 unresolved면: build.gradle.kts의 의존성 **버전**을 확인하고, 해당 버전에 맞는 API를 사용하라.
예: jjwt 0.12.x는 Jwts.parser().verifyWith(key).build().parseSignedClaims(token)을 사용한다 (parserBuilder/parseClaimsJws는 제거됨).
⚠ 프로젝트 내부에 해당 심볼 선언이 없으면, 사용처 코드를 수정하여 올바른 API로 대체하라."""
    ),
    /**
     * Entity field types win here, so dependent layers are changed to match the entity rather than
     * the reverse.
     */
    COMPILE_TYPE_MISMATCH(
        "Type Mismatch",
        """Entity/Model 클래스의 필드 타입이 source of truth다. Service/Controller/DTO/DataInitializer 코드를 Entity에 맞춰 수정하라.
예: Entity가 price: BigDecimal이면 Service도 BigDecimal 사용. Entity가 role: MemberRole (enum)이면 String 대신 MemberRole 사용.
생성자 파라미터 이름과 타입을 Entity 정의와 정확히 일치시켜라. createdAt 등 default값이 있는 필드는 생성자에서 제외해도 된다."""
    ),
    COMPILE_SYNTAX(
        "Syntax Error",
        "문법 에러 줄을 직접 수정하라. 괄호, 세미콜론, 키워드 오타를 확인하라."
    ),
    DEPENDENCY(
        "Dependency Resolution",
        "빌드 파일(build.gradle.kts / pom.xml / package.json)을 수정하라. 없는 의존성을 사용하지 말고, 사용을 제거하거나 의존성을 추가하라."
    ),
    TEST_ASSERTION(
        "Test Assertion Failure",
        "테스트와 소스 둘 다 확인하라. 작업지시서 기준으로 소스가 맞으면 테스트를 수정하고, 테스트가 맞으면 소스를 수정하라."
    ),
    TEST_RUNTIME(
        "Test Runtime Error",
        "테스트 설정 문제(데이터, Mock, @BeforeEach)를 의심하라. 소스보다 테스트 설정을 먼저 확인하라."
    ),
    RUNTIME_CONFIG(
        "Runtime Configuration",
        "application.yml / Config 클래스를 점검하라. Bean 정의, 포트, DB URL, 프로파일을 확인하라."
    ),
    RUNTIME_DATA(
        "Runtime Data / SQL",
        "data.sql / schema.sql을 점검하라. 컬럼명=@Column, 테이블명=@Table 매칭을 확인하라."
    ),
    /**
     * This one steers away from code edits toward build scripts and tooling.
     */
    SHELL_ERROR(
        "Shell / Environment Error",
        "빌드 명령 자체가 실패했다. 파일 누락(No such file), 권한(Permission denied), 명령 미설치(command not found) 등 환경 문제다. 코드 수정이 아닌 빌드 설정(package.json scripts, build tool)을 점검하라."
    ),
    /**
     * Generic fallback instruction with no file or layer hint.
     */
    UNKNOWN(
        "Unknown Error",
        "에러 메시지를 주의 깊게 읽고, 가장 관련 있는 파일을 찾아 수정하라."
    )
}
