/*
 * Evaluates a text formula to a BigDecimal and returns it as a string, adding a 만/억/조 hint for
 * large results. In evaluate, expandUnits first rewrites Korean unit amounts such as 2500만 into
 * plain digits and strips currency suffixes. A fresh FormulaParser then reads the text by
 * recursive descent, applying built-in functions as it goes. formatAmount renders the value. Every
 * arithmetic step shares one DECIMAL128 context, and parse or arithmetic failures come back as an
 * error string rather than an exception.
 */
package io.soltemex.governor

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * FormulaCalculator
 *
 * 수식 문자열을 BigDecimal 정밀도로 계산한다.
 *
 * ### 지원 기능
 * - 사칙연산: +, -, *, /, ^ (거듭제곱), % (나머지)
 * - 괄호 중첩: ((10 + 20) * 3)
 * - 한국 금액 단위: 조, 억, 만, 천, 백 (1억, 2500만원, 1조)
 * - 콤마 숫자: 1,000,000
 * - 내장 함수: margin, compound, pv, abs, bep, max, min, pow, cagr, ceil, floor, round, sqrt, decay
 * - BigDecimal 정밀도: 부동소수점 오류 없음
 *
 * ### 사용 예
 * ```
 * FormulaCalculator.evaluate("margin(10000000, 3000000)")  → "0.7"
 * FormulaCalculator.evaluate("compound(10000000, 0.05, 3)") → "11576250 (1157.625만)"
 * FormulaCalculator.evaluate("1억 * 1.05")                   → "105000000 (1.05억)"
 * ```
 */
object FormulaCalculator {

    /**
     * Shared by every parser operation and unit expansion: 34 significant digits with HALF_EVEN
     * rounding, so 1/3 yields 0.333… with 34 threes rather than throwing for a non-terminating
     * decimal.
     */
    private val mathContext = MathContext.DECIMAL128

    /**
     * 수식 문자열을 계산하고 결과를 반환한다.
     *
     * @param expression 계산할 수식
     * @return 계산 결과 문자열. 오류 시 "계산 오류: ..." 형태로 반환
     */
    fun evaluate(expression: String): String {
        // Unit expansion runs before the try block, so only exceptions from parsing, arithmetic
        // and formatting are turned into the "계산 오류" string.
        val expandedExpr = expandUnits(expression.trim())
        return try {
            // A new parser is built per call because its cursor only moves forward and is never
            // reset.
            val result = FormulaParser(expandedExpr).parse()
            formatAmount(result)
        } catch (e: Exception) {
            "계산 오류: ${e.message}"
        }
    }

    /**
     * 한국 금액 단위 한정자를 BigDecimal 곱셈으로 확장한다.
     *
     * 단위가 붙은 숫자를 미리 값으로 변환한다:
     * - "1억" → "100000000"
     * - "3.5조" → "3500000000000"
     */
    private fun expandUnits(expr: String): String {
        // Multipliers are exact BigDecimal powers of ten, so the expansion itself adds no rounding
        // for inputs within 34 significant digits.
        val unitMap = mapOf(
            "조" to BigDecimal("1000000000000"),
            "억" to BigDecimal("100000000"),
            "만" to BigDecimal("10000"),
            "천" to BigDecimal("1000"),
            "백" to BigDecimal("100")
        )

        var result = expr

        // mapOf keeps insertion order; it is walked in reverse, so units are expanded from 백 up to 조.
        for ((unit, multiplier) in unitMap.entries.reversed()) {
            // "숫자+단위" 패턴 찾기: 1억, 3.5조 등
            val pattern = """(\d+(?:,\d{3})*(?:\.\d+)?)\s*${unit}(?:원|달러|불|엔|위안)?(?!\d)""".toRegex()
            // The whole match, including any currency word after the unit, is replaced by the
            // computed digits; for example "2500만원" becomes "25000000".
            result = pattern.replace(result) { match ->
                val numStr = match.groupValues[1].replace(",", "")
                val num = BigDecimal(numStr)
                // toPlainString keeps the result as plain digits; the parser's number scanner does
                // not read exponent notation such as 1E+8, which BigDecimal.toString can produce.
                num.multiply(multiplier, mathContext).toPlainString()
            }
        }

        // 숫자 뒤에 남은 화폐 접미사 제거: "1000원" → "1000"
        result = result.replace(Regex("""(\d)(원|달러|불|엔|위안)"""), "$1")

        return result
    }

    /**
     * BigDecimal을 금액 친화적으로 포맷한다.
     *
     * 큰 수는 만/억/조 단위 힌트를 붙여서 가독성 향상.
     * - 10000000000000 → "10000000000000 (10조)"
     * - 100000000 → "100000000 (1억)"
     * - 7777777 → "7777777 (777.7777만)"
     */
    private fun formatAmount(value: BigDecimal): String {
        // Stripping trailing zeros lets 100000000.00 print as "100000000" and the unit hint as "1"
        // rather than "1.0000".
        val stripped = value.stripTrailingZeros()
        val abs = stripped.abs()

        // Thresholds are checked from largest to smallest, so the first match picks the biggest
        // unit the absolute value reaches. Using abs lets -50000 print as "-50000 (-5만)".
        return when {
            abs >= BigDecimal("1000000000000") -> {
                // The hint is rounded to four decimals: 1234567890123 / 10^12 gives 1.2346조.
                val units = stripped.divide(BigDecimal("1000000000000"), 4, RoundingMode.HALF_UP)
                    .stripTrailingZeros()
                "${stripped.toPlainString()} (${units.toPlainString()}조)"
            }
            abs >= BigDecimal("100000000") -> {
                // For example, 123456789 / 10^8 = 1.23456789, rounded to 1.2346억.
                val units = stripped.divide(BigDecimal("100000000"), 4, RoundingMode.HALF_UP)
                    .stripTrailingZeros()
                "${stripped.toPlainString()} (${units.toPlainString()}억)"
            }
            // Values under 10000 in absolute value take the else branch and get no hint.
            abs >= BigDecimal("10000") -> {
                val units = stripped.divide(BigDecimal("10000"), 4, RoundingMode.HALF_UP)
                    .stripTrailingZeros()
                "${stripped.toPlainString()} (${units.toPlainString()}만)"
            }
            else -> stripped.toPlainString()
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // 재귀 하강 파서 (Recursive Descent Parser)
    // ═══════════════════════════════════════════════════════════════

    /**
     * 수식 파서.
     *
     * ### 문법 (BNF)
     * ```
     * expression → additive
     * additive   → multiplicative (('+' | '-') multiplicative)*
     * mult       → power (('*' | '×' | '/' | '%') power)*
     * power      → unary ('^' unary)?
     * unary      → '-' unary | '+' unary | primary
     * primary    → NUMBER | IDENTIFIER '(' args ')' | '(' additive ')'
     * args       → additive (',' additive)*
     * ```
     */
    private class FormulaParser(private val input: String) {

        /**
         * Cursor into input that all parse methods share and advance; each method starts reading
         * where the previous one stopped.
         */
        private var position = 0

        /**
         * The top-level rule must consume the whole input. Leftover text such as the ')' in "1+2)"
         * is reported with its index.
         */
        fun parse(): BigDecimal {
            val result = parseAdditive()
            skipWhitespace()
            if (position < input.length) {
                throw IllegalArgumentException(
                    "예상치 못한 문자: '${input[position]}' (위치 $position)"
                )
            }
            return result
        }

        // additive → multiplicative (('+' | '-') multiplicative)*
        private fun parseAdditive(): BigDecimal {
            // Operators are folded left to right, so 10 - 3 - 2 evaluates as (10 - 3) - 2 = 5.
            var left = parseMultiplicative()

            while (true) {
                skipWhitespace()
                if (position >= input.length) break
                val op = input[position]
                // Any other character ends this level and is left for the caller, such as ')' or
                // ',' for a function argument.
                if (op != '+' && op != '-') break
                position++
                val right = parseMultiplicative()
                left = if (op == '+') left.add(right, mathContext)
                       else left.subtract(right, mathContext)
            }

            return left
        }

        // mult → power (('*' | '×' | '/' | '%') power)*
        private fun parseMultiplicative(): BigDecimal {
            // As with addition, the fold is left-associative: 100 / 10 / 2 = 5.
            var left = parsePower()

            while (true) {
                skipWhitespace()
                if (position >= input.length) break
                val op = input[position]
                when (op) {
                    '*', '×' -> {
                        position++
                        val right = parsePower()
                        left = left.multiply(right, mathContext)
                    }
                    '/' -> {
                        position++
                        val right = parsePower()
                        // The zero test uses compareTo, so 0.00 counts as zero too, whatever its
                        // scale.
                        if (right.compareTo(BigDecimal.ZERO) == 0) {
                            throw ArithmeticException("0으로 나눌 수 없습니다")
                        }
                        left = left.divide(right, mathContext)
                    }
                    '%' -> {
                        position++
                        val right = parsePower()
                        if (right.compareTo(BigDecimal.ZERO) == 0) {
                            throw ArithmeticException("0으로 나눌 수 없습니다")
                        }
                        // BigDecimal remainder takes the sign of the dividend, so -7 % 3 gives -1.
                        left = left.remainder(right, mathContext)
                    }
                    else -> break
                }
            }

            return left
        }

        // power → unary ('^' unary)?
        private fun parsePower(): BigDecimal {
            // The base comes from parseUnary, so a leading minus binds tighter than '^': -2^2
            // evaluates as (-2)^2 = 4.
            var base = parseUnary()
            skipWhitespace()
            // At most one '^' is taken per call, and the exponent is a unary term, so an exponent
            // that is itself an expression needs parentheses, as in 2^(1+1).
            if (position < input.length && input[position] == '^') {
                position++
                val exponent = parseUnary()
                base = power(base, exponent)
            }
            return base
        }

        // unary → '-' unary | '+' unary | primary
        private fun parseUnary(): BigDecimal {
            // Signs may repeat, so --5 evaluates to 5 and -+5 to -5.
            skipWhitespace()
            if (position < input.length && input[position] == '-') {
                position++
                return parseUnary().negate()
            }
            if (position < input.length && input[position] == '+') {
                position++
                return parseUnary()
            }
            return parsePrimary()
        }

        // primary → NUMBER | IDENTIFIER '(' args ')' | '(' additive ')'
        private fun parsePrimary(): BigDecimal {
            skipWhitespace()

            // Reached when an operator has no right operand, as in "3 +".
            if (position >= input.length) {
                throw IllegalArgumentException("수식이 불완전합니다")
            }

            // 괄호
            if (input[position] == '(') {
                // The parenthesised part restarts at the lowest-precedence rule, which is how
                // nesting of any depth is handled.
                position++
                val result = parseAdditive()
                skipWhitespace()
                if (position < input.length && input[position] == ')') {
                    position++
                } else {
                    throw IllegalArgumentException("닫는 괄호가 없습니다")
                }
                return result
            }

            // 함수명 (알파벳으로 시작)
            val funcMatch = Regex("""^([a-zA-Z_]\w*)""").find(input.substring(position))
            // Function names are matched before numbers, so any text starting with a letter or
            // underscore must name a function followed by '('.
            if (funcMatch != null) {
                // Lowercasing lets "MAX(1, 2)" and "max(1, 2)" resolve to the same function.
                val funcName = funcMatch.value.lowercase()
                position += funcMatch.value.length
                skipWhitespace()

                if (position < input.length && input[position] == '(') {
                    position++
                    val args = parseArguments()
                    skipWhitespace()
                    if (position < input.length && input[position] == ')') {
                        position++
                    } else {
                        throw IllegalArgumentException("함수 닫는 괄호가 없습니다")
                    }
                    return callFunction(funcName, args)
                }

                // A bare name without parentheses, such as "pi", is rejected rather than treated
                // as a constant.
                throw IllegalArgumentException("알 수 없는 식별자: '$funcName'")
            }

            // 숫자
            return parseNumber()
        }

        // args → additive (',' additive)*
        private fun parseArguments(): List<BigDecimal> {
            val args = mutableListOf<BigDecimal>()
            skipWhitespace()

            // An empty argument list is returned as is; each function's own argument-count check
            // then reports the error.
            if (position < input.length && input[position] == ')') {
                return args  // 빈 인자
            }

            args.add(parseAdditive())

            while (true) {
                skipWhitespace()
                // A comma directly followed by exactly three digits is consumed inside parseNumber
                // as a thousands separator, so max(1,234) has one argument while max(1, 234) has
                // two.
                if (position >= input.length || input[position] != ',') break
                position++
                args.add(parseAdditive())
            }

            return args
        }

        // NUMBER (정수, 소수, 음수는 unary에서 처리)
        private fun parseNumber(): BigDecimal {
            skipWhitespace()
            val start = position

            // 음수 부호 (parseUnary에서 처리하지 않은 경우 대비)
            if (position < input.length && (input[position] == '-' || input[position] == '+')) {
                // The cursor moves past the sign, and substring(start, position) later keeps it in
                // the text BigDecimal parses.
                position++
            }

            // 숫자 읽기 (정수, 소수, 콤마 포함)
            if (position < input.length && (input[position].isDigit() || input[position] == '.')) {
                // Underscores are accepted between digits and removed before conversion, so 1_000
                // reads as 1000.
                while (position < input.length &&
                       (input[position].isDigit() || input[position] == '.' || input[position] == '_')) {
                    position++
                }

                // 콤마가 천 단위 구분자 (3자리 숫자가 이어짐)
                while (position < input.length && input[position] == ',' &&
                       position + 3 < input.length &&
                       input[position + 1].isDigit() &&
                       input[position + 2].isDigit() &&
                       input[position + 3].isDigit() &&
                       (position + 4 >= input.length || !input[position + 4].isDigit())) {
                    // Each pass consumes one ",ddd" group, and only when no fourth digit follows;
                    // "1,000,000" takes two passes, while "1,0000" stops before the comma.
                    position += 4  // 콤마 + 3자리
                }
                // A fraction may follow the comma groups, as in 1,234.56.
                if (position < input.length && input[position] == '.') {
                    position++
                    while (position < input.length && input[position].isDigit()) position++
                }

                val numStr = input.substring(start, position)
                    .replace("_", "")
                    .replace(",", "")

                return try {
                    // Malformed digit runs such as "1.2.3" reach this constructor and fail there,
                    // and the context rounds literals longer than 34 significant digits.
                    BigDecimal(numStr, mathContext)
                } catch (e: NumberFormatException) {
                    throw IllegalArgumentException("잘못된 숫자: '$numStr'")
                }
            }

            // Reached when the current character cannot start a number, such as '*' in "3 + * 4",
            // with start pointing at it.
            throw IllegalArgumentException("숫자가 필요합니다 (위치 $start)")
        }

        /**
         * Every rule calls this before inspecting a character, so spaces are allowed between any
         * tokens.
         */
        private fun skipWhitespace() {
            while (position < input.length && input[position].isWhitespace()) {
                position++
            }
        }

        // ═══════════════════════════════════════════════════════════
        // 내장 함수
        // ═══════════════════════════════════════════════════════════

        private fun callFunction(name: String, args: List<BigDecimal>): BigDecimal {
            // The name arrives lowercased and the arguments fully evaluated; an unknown name is
            // reported only after its arguments have been parsed.
            return when (name) {
                // ── 기본 수학 ──
                "abs" -> {
                    require(args.size == 1) { "abs(x): 인수 1개 필요" }; args[0].abs(mathContext)
                }

                "ceil" -> {
                    require(args.size == 1) { "ceil(x): 인수 1개 필요" }
                    // ceil and floor round to a whole number toward positive and negative
                    // infinity: ceil(-1.5) = -1, floor(-1.5) = -2.
                    args[0].setScale(0, RoundingMode.CEILING)
                }

                "floor" -> {
                    require(args.size == 1) { "floor(x): 인수 1개 필요" }
                    args[0].setScale(0, RoundingMode.FLOOR)
                }

                "round" -> {
                    if (args.size == 1) {
                        args[0].setScale(0, RoundingMode.HALF_UP)
                    } else if (args.size == 2) {
                        // The place count must be an exact integer, or intValueExact throws;
                        // round(2.345, 2) gives 2.35 with HALF_UP.
                        args[0].setScale(args[1].intValueExact(), RoundingMode.HALF_UP)
                    } else {
                        throw IllegalArgumentException("round(x, [소수점자리]): 인수 1~2개")
                    }
                }

                "max" -> {
                    require(args.size >= 2) { "max(a, b, ...): 인수 2개 이상 필요" }
                    // reduce folds pairwise across any number of arguments: max(3, 7, 5) gives 7.
                    args.reduce { a, b -> a.max(b) }
                }

                "min" -> {
                    require(args.size >= 2) { "min(a, b, ...): 인수 2개 이상 필요" }
                    args.reduce { a, b -> a.min(b) }
                }

                "pow" -> {
                    require(args.size == 2) { "pow(base, exp): 인수 2개 필요" }
                    power(args[0], args[1])
                }

                "sqrt" -> {
                    require(args.size == 1) { "sqrt(x): 인수 1개 필요" }
                    // BigDecimal.sqrt throws ArithmeticException for a negative argument, which
                    // evaluate turns into an error string.
                    args[0].sqrt(mathContext)
                }

                // ── 금융 공식 ──
                "margin" -> {
                    require(args.size == 2) { "margin(매출, 원가): 인수 2개 필요" }
                    val 매출 = args[0]
                    val 원가 = args[1]
                    if (매출.compareTo(BigDecimal.ZERO) == 0) {
                        throw ArithmeticException("매출이 0입니다")
                    }
                    // Computes (revenue - cost) / revenue: margin(10000000, 3000000) = 7000000 /
                    // 10000000 = 0.7.
                    매출.subtract(원가, mathContext).divide(매출, mathContext)
                }

                "compound" -> {
                    require(args.size == 3) { "compound(원금, 연이율, 년수): 인수 3개 필요" }
                    val 원금 = args[0]
                    val 이율 = args[1]
                    val 년수 = args[2]
                    val base = BigDecimal.ONE.add(이율, mathContext)
                    // Computes principal × (1 + rate)^years: compound(10000000, 0.05, 3) =
                    // 10000000 × 1.157625 = 11576250.
                    원금.multiply(power(base, 년수), mathContext)
                }

                "pv" -> {
                    require(args.size == 3) { "pv(미래가치, 할인율, 년수): 인수 3개 필요" }
                    val 미래가치 = args[0]
                    val 할인율 = args[1]
                    val 년수 = args[2]
                    val base = BigDecimal.ONE.add(할인율, mathContext)
                    // Discounts a future value by (1 + rate)^years: pv(11576250, 0.05, 3) =
                    // 10000000.
                    미래가치.divide(power(base, 년수), mathContext)
                }

                "bep" -> {
                    // 손익분기점: 고정비 / (단가 - 변동비)
                    require(args.size == 3) { "bep(고정비, 단가, 변동비): 인수 3개 필요" }
                    val 고정비 = args[0]
                    val 공헌이익 = args[1].subtract(args[2], mathContext)
                    if (공헌이익.compareTo(BigDecimal.ZERO) == 0) {
                        throw ArithmeticException("단가와 변동비가 같습니다")
                    }
                    // Divides fixed cost by contribution per unit: bep(1000000, 5000, 3000) =
                    // 1000000 / 2000 = 500.
                    고정비.divide(공헌이익, mathContext)
                }

                "cagr" -> {
                    // 연평균 성장률: (최종/시작)^(1/년수) - 1
                    require(args.size == 3) { "cagr(시작값, 종료값, 년수): 인수 3개 필요" }
                    val 시작 = args[0]
                    val 종료 = args[1]
                    val 년수 = args[2]
                    if (시작.compareTo(BigDecimal.ZERO) == 0) {
                        throw ArithmeticException("시작값이 0입니다")
                    }
                    val ratio = 종료.divide(시작, mathContext)
                    // A years value of 0 makes this division throw. For most year counts 1/years
                    // is fractional, so power takes its double-precision path.
                    val exp = BigDecimal.ONE.divide(년수, mathContext)
                    // For example, cagr(100, 121, 2) gives ratio 1.21 and exponent 0.5, so the
                    // result is about 1.1 - 1 = 0.1, subject to double rounding.
                    val growth = power(ratio, exp).subtract(BigDecimal.ONE, mathContext)
                    growth
                }

                "decay" -> {
                    // 감쇠 계산: 초기값 * (1 - 감소율)^기간
                    require(args.size == 3) { "decay(초기값, 감쇠율, 기간수): 인수 3개 필요" }
                    val 초기값 = args[0]
                    val 감소율 = args[1]
                    val 기간 = args[2]
                    val factor = BigDecimal.ONE.subtract(감소율, mathContext)
                    // Computes initial × (1 - rate)^periods: decay(1000, 0.1, 2) = 1000 × 0.81 =
                    // 810.
                    초기값.multiply(power(factor, 기간), mathContext)
                }

                else -> throw IllegalArgumentException("알 수 없는 함수: $name")
            }
        }

        // ── 유틸 ──

        /**
         * BigDecimal 거듭제곱.
         *
         * 정수 지수는 BigDecimal.pow() 사용 (정밀도 보장).
         * 소수 지수는 Double 변환 후 계산 (반올림 허용).
         */
        private fun power(base: BigDecimal, exponent: BigDecimal): BigDecimal {
            // intValueExact throws when the exponent has a fractional part or does not fit in an
            // int, and BigDecimal.pow also throws for exponents outside its allowed range; both
            // cases fall through to the double-based catch path. Negative integer exponents stay
            // exact: 2^-1 = 0.5.
            return try {
                base.pow(exponent.intValueExact(), mathContext)
            } catch (e: ArithmeticException) {
                // 소수 지수: Double로 계산
                val baseDouble = base.toDouble()
                val exponentDouble = exponent.toDouble()
                // Rejects a zero or negative base with a fractional exponent, so 0^0.5 fails here
                // as well as (-8)^0.5.
                if (baseDouble <= 0.0 && exponentDouble != exponentDouble.toLong().toDouble()) {
                    throw ArithmeticException("음수의 비정수 거듭제곱은 지원하지 않습니다")
                }
                // If Math.pow returns infinity or NaN, the BigDecimal constructor throws
                // NumberFormatException, which evaluate reports as an error string.
                BigDecimal(Math.pow(baseDouble, exponentDouble), mathContext)
            }
        }
    }
}
