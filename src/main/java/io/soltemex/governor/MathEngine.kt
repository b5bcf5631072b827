/*
 * Evaluates a calculator expression given as text and returns the answer as text. evaluate first
 * rewrites Korean magnitude words and currency words into plain digits. It then hands the string
 * to a recursive-descent Parser, whose methods share one cursor and nest by precedence: addition
 * and subtraction, then multiplication, division and remainder, then power, then unary sign, then
 * parentheses, function calls and numbers. Function calls are resolved by name in callFunction,
 * which covers basic math and several finance formulas. The BigDecimal result is formatted with a
 * Korean magnitude hint, and any exception becomes an error string.
 */
package io.soltemex.governor

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * MathEngine
 *
 * 금융/재무 계산 기능이 포함된 수식 파서.
 *
 * 핵심 수식:
 * - 산술: +, -, *, /, ^, %
 * - 금융: margin(매출, 원가), compound(원금, 이율, 연수), pv(미래가치, 할인율, 연수)
 * - 투자: bep(고정비, 단가, 변동비), cagr(시작, 종료, 연수)
 * - 감가: decay(초기, 감쇠율, 기간수)
 * - 함수: abs, sqrt, round, ceil, floor, pow, min, max
 */
object MathEngine {

    /**
     * DECIMAL128 gives 34 significant digits with half-even rounding. The parser's add, subtract,
     * multiply, divide, remainder and pow calls round to it, while formatResult uses its own fixed
     * scale.
     */
    private val MC = MathContext.DECIMAL128

    /**
     * 수식 문자열을 평가하여 결과 반환. 오류 시 오류 메시지를 반환.
     * comma 구분 및 한국어 자릿수 단위(만, 억 등)를 지원.
     */
    fun evaluate(expression: String): String {
        // 한국어 단위 사전 전처리
        val normalized = normalizeKoreanUnits(expression.trim())
        // Parser errors, division by zero and wrong argument counts are all Exceptions, so they
        // come back as a string starting with "계산 오류:" rather than being thrown to the caller.
        return try {
            // A new Parser is built for each call because it keeps its read position as mutable
            // state.
            val result = Parser(normalized).parseExpression()
            formatResult(result)
        } catch (e: Exception) {
            "계산 오류: ${e.message}"
        }
    }

    private fun normalizeKoreanUnits(expr: String): String {
        // Units are applied in the map's insertion order, smallest first. For "3억2천만" the 천 pass
        // gives "3억2000만", the 만 pass gives "3억20000000" and the 억 pass adds the two parts to give
        // "320000000".
        val units = mapOf("백" to BigDecimal("100"), "천" to BigDecimal("1000"), "만" to BigDecimal("10000"), "억" to BigDecimal("100000000"), "조" to BigDecimal("1000000000000"))
        var result = expr
        
        for ((unit, multiplier) in units) {
            // Only the digits directly before the unit are scaled, and one trailing currency
            // word is consumed with it, so "3억원" becomes "300000000". Digits written right after
            // the unit are the lower-order part and are added, so "2만5천" becomes "25000".
            result = Regex("""(\d+(?:,\d{3})*(?:\.\d+)?)\s*$unit(?:(\d+(?:\.\d+)?)|원|달러|불|엔|위안)?""").replace(result) { match ->
                val num = match.groupValues[1].replace(",", "")
                // Group 2 holds the lower-order digits and is empty when the unit was followed by
                // a currency word or by nothing.
                val rest = match.groupValues[2]
                // Commas were removed from group 1 above, so "1,500만" scales 1500 by 10000 to
                // 15000000.
                val scaled = BigDecimal(num).multiply(multiplier)
                (if (rest.isEmpty()) scaled else scaled.add(BigDecimal(rest))).toPlainString()
            }
        }
        // Strip currency suffixes that remain directly after a digit
        result = Regex("""(\d)(원|달러|불|엔|위안)""").replace(result) { match ->
            match.groupValues[1]
        }
        // Digits not followed by a unit, including their thousands commas, pass through unchanged
        // for the parser to read.
        return result
    }

    /**
     * The threshold test uses the absolute value, so negatives get the same hint with their sign
     * kept, and only the largest matching unit is shown.
     */
    private fun formatResult(value: BigDecimal): String {
        // stripTrailingZeros makes 2.50 print as 2.5. The toPlainString calls below avoid the
        // exponent form, such as 1E+3, that stripping can produce.
        val plain = value.stripTrailingZeros()
        val abs = plain.abs()
        
        return when {
            abs >= BigDecimal("1000000000000") -> {
                // The hint is rounded half-up to at most four decimal places with trailing zeros
                // dropped, so 1234567890000 shows "(1.2346조)".
                val jo = plain.divide(BigDecimal("1000000000000"), 4, RoundingMode.HALF_UP).stripTrailingZeros()
                "${plain.toPlainString()} (${jo.toPlainString()}조)"
            }
            abs >= BigDecimal("100000000") -> {
                // For example, 123456789 becomes "123456789 (1.2346억)".
                val eok = plain.divide(BigDecimal("100000000"), 4, RoundingMode.HALF_UP).stripTrailingZeros()
                "${plain.toPlainString()} (${eok.toPlainString()}억)"
            }
            abs >= BigDecimal("10000") -> {
                // For example, 25000 becomes "25000 (2.5만)". Values below 10000 fall to the plain
                // branch with no hint.
                val man = plain.divide(BigDecimal("10000"), 4, RoundingMode.HALF_UP).stripTrailingZeros()
                "${plain.toPlainString()} (${man.toPlainString()}만)"
            }
            else -> {
                plain.toPlainString()
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════
    // Parser (재귀 하강 파서)
    // ════════════════════════════════════════════════════════════════════

    private class Parser(private val input: String) {
        /**
         * Cursor into input, shared by every parse method. Each method starts reading at pos and
         * leaves it just past what it consumed, so callers look at input[pos] afterwards to decide
         * the next step.
         */
        private var pos = 0

        /**
         * Entry point. The whole input must be consumed, so "2 3" parses 2, stops at '3' and
         * throws with that character and position.
         */
        fun parseExpression(): BigDecimal {
            val result = parseAddSub()
            skipWhitespace()
            if (pos < input.length) {
                throw IllegalArgumentException("예상치 못한 문자: '${input[pos]}' (위치 $pos)")
            }
            return result
        }

        /**
         * Lowest precedence level. The loop folds operators left to right, so "10-3-2" is (10-3)-2
         * = 5.
         */
        private fun parseAddSub(): BigDecimal {
            var left = parseMulDiv()
            while (pos < input.length) {
                skipWhitespace()
                if (pos >= input.length) break
                when (input[pos]) {
                    '+' -> { pos++; left = left.add(parseMulDiv(), MC) }
                    '-' -> { pos++; left = left.subtract(parseMulDiv(), MC) }
                    else -> break
                }
            }
            return left
        }

        /**
         * Same left-to-right folding one level up. '×' is accepted as a multiplication sign
         * alongside '*'.
         */
        private fun parseMulDiv(): BigDecimal {
            var left = parsePower()
            while (pos < input.length) {
                skipWhitespace()
                if (pos >= input.length) break
                when (input[pos]) {
                    '*', '×' -> { pos++; left = left.multiply(parsePower(), MC) }
                    '/' -> {
                        pos++
                        val right = parsePower()
                        // compareTo is used because BigDecimal equals also compares scale, so 0.0
                        // would not equal ZERO.
                        if (right.compareTo(BigDecimal.ZERO) == 0) {
                            throw ArithmeticException("0으로 나눌 수 없습니다")
                        }
                        // Division is rounded to 34 digits, so 1/3 yields 0.333… rather than
                        // failing on a non-terminating quotient.
                        left = left.divide(right, MC)
                    }
                    '%' -> {
                        pos++
                        val right = parsePower()
                        if (right.compareTo(BigDecimal.ZERO) == 0) {
                            throw ArithmeticException("0으로 나눌 수 없습니다")
                        }
                        // remainder keeps the sign of the dividend, so -7 % 3 is -1.
                        left = left.remainder(right, MC)
                    }
                    else -> break
                }
            }
            return left
        }

        /**
         * At most one '^' is handled here, and both operands come from parseUnary, so a sign on
         * either side belongs to that operand.
         */
        private fun parsePower(): BigDecimal {
            val base = parseUnary()
            skipWhitespace()
            if (pos < input.length && input[pos] == '^') {
                pos++
                val exp = parseUnary()
                return bigPow(base, exp)
            }
            return base
        }

        /**
         * Signs nest recursively, so "--5" is 5 and "-+5" is -5.
         */
        private fun parseUnary(): BigDecimal {
            skipWhitespace()
            if (pos < input.length && input[pos] == '-') {
                pos++
                return parseUnary().negate()
            }
            if (pos < input.length && input[pos] == '+') {
                pos++
                return parseUnary()
            }
            return parseAtom()
        }

        /**
         * Handles the three forms that can begin an operand: a parenthesised sub-expression, a
         * name followed by an argument list, or a number.
         */
        private fun parseAtom(): BigDecimal {
            skipWhitespace()
            if (pos >= input.length) throw IllegalArgumentException("수식이 불완전합니다")

            if (input[pos] == '(') {
                pos++
                val result = parseAddSub()
                skipWhitespace()
                if (pos < input.length && input[pos] == ')') {
                    pos++
                    return result
                }
                throw IllegalArgumentException("닫는 괄호가 없습니다")
            }

            // 함수 호출 판별
            val funcMatch = Regex("^([a-zA-Z_]\\w*)").find(input.substring(pos))
            if (funcMatch != null) {
                // Lower-casing makes "SQRT(4)" and "sqrt(4)" the same call.
                val funcName = funcMatch.value.lowercase()
                pos += funcMatch.value.length
                skipWhitespace()
                if (pos < input.length && input[pos] == '(') {
                    pos++
                    val args = parseArgList()
                    skipWhitespace()
                    if (pos < input.length && input[pos] == ')') {
                        pos++
                        return callFunction(funcName, args)
                    }
                    throw IllegalArgumentException("함수 닫는 괄호가 없습니다")
                }
                // A name without a following '(' is rejected, so bare identifiers cannot stand for
                // values.
                throw IllegalArgumentException("알 수 없는 식별자: '$funcName'")
            }

            // Anything else, including leftover non-ASCII text, must be a number, or parseNumber
            // throws.
            return parseNumber()
        }

        /**
         * Returns an empty list for "f()", and otherwise one full expression per comma-separated
         * argument. The caller checks for the closing parenthesis.
         */
        private fun parseArgList(): List<BigDecimal> {
            val args = mutableListOf<BigDecimal>()
            skipWhitespace()
            // The empty list then reaches callFunction, where each function's count check rejects
            // it.
            if (pos < input.length && input[pos] == ')') return args // 인수 없는 함수
            args.add(parseAddSub())
            while (pos < input.length) {
                skipWhitespace()
                if (pos < input.length && input[pos] == ',') {
                    pos++
                    args.add(parseAddSub())
                } else break
            }
            return args
        }

        private fun parseNumber(): BigDecimal {
            skipWhitespace()
            val start = pos
            if (pos < input.length && (input[pos] == '-' || input[pos] == '+')) pos++
            if (pos < input.length && (input[pos].isDigit() || input[pos] == '.')) {
                // Underscores are allowed as digit separators and removed below, so "1_000" reads
                // as 1000.
                while (pos < input.length && (input[pos].isDigit() || input[pos] == '.' || input[pos] == '_')) {
                    pos++
                }
                // 천 단위 comma 지원 (예: 1,000 -> 1000). 쉼표 뒤 숫자가 정확히 세 자리일 때만 인정하여 함수 인자 구분자 comma와 구별
                while (pos < input.length && input[pos] == ',' && pos + 3 < input.length &&
                       input[pos+1].isDigit() && input[pos+2].isDigit() && input[pos+3].isDigit() &&
                       (pos + 4 >= input.length || !input[pos+4].isDigit())) {
                    // Each accepted group moves the cursor past the comma and its three digits.
                    pos += 4
                }
                // A fractional part after grouped digits, as in "1,000.5", is picked up here.
                if (pos < input.length && input[pos] == '.') {
                    pos++
                    while (pos < input.length && input[pos].isDigit()) pos++
                }
                // Separators are stripped before conversion. Text with several dots, such as
                // "1.2.3", fails in the BigDecimal constructor and is reported as an invalid
                // number.
                val numStr = input.substring(start, pos).replace("_", "").replace(",", "")
                return try {
                    BigDecimal(numStr, MC)
                } catch (e: NumberFormatException) {
                    throw IllegalArgumentException("잘못된 숫자: '$numStr'")
                }
            }
            // Reached when no digit or dot starts the operand, as with the '*' in "5+*2".
            throw IllegalArgumentException("숫자가 필요합니다 (위치 $start)")
        }

        private fun skipWhitespace() {
            while (pos < input.length && input[pos].isWhitespace()) pos++
        }

        // ════════════════════════════════════════════════════════════════
        // 내장 함수
        // ════════════════════════════════════════════════════════════════

        private fun callFunction(name: String, args: List<BigDecimal>): BigDecimal {
            // Dispatches on the lower-cased name. Each branch checks its argument count first and
            // then computes at MC precision.
            return when (name) {
                // ─── 기본 수학 함수 ───
                "abs" -> { req(args, 1, "abs(x)"); args[0].abs(MC) }
                "sqrt" -> { req(args, 1, "sqrt(x)"); args[0].sqrt(MC) }
                "pow" -> { req(args, 2, "pow(base, exp)"); bigPow(args[0], args[1]) }
                "min" -> {
                    if (args.size < 2) throw IllegalArgumentException("min(a, b, ...): 인수 2개 이상 필요")
                    // reduce keeps the running smallest, so min(3, 1, 2) is 1; max works the same
                    // way.
                    args.reduce { a, b -> a.min(b) }
                }
                "max" -> {
                    if (args.size < 2) throw IllegalArgumentException("max(a, b, ...): 인수 2개 이상 필요")
                    args.reduce { a, b -> a.max(b) }
                }
                "round" -> {
                    when (args.size) {
                        // ceil and floor below use the same helper at scale 0, so ceil(-1.2) is -1
                        // and floor(-1.2) is -2.
                        1 -> setScaleBounded(args[0], 0, RoundingMode.HALF_UP)
                        // The place count must be an integer, so round(1.25, 1) is 1.3, while
                        // round(1, 1.5) throws from intValueExact.
                        2 -> setScaleBounded(args[0], args[1].intValueExact(), RoundingMode.HALF_UP)
                        else -> throw IllegalArgumentException("round(x, [소수점자리]): 인수 1~2개")
                    }
                }
                "ceil" -> { req(args, 1, "ceil(x)"); setScaleBounded(args[0], 0, RoundingMode.CEILING) }
                "floor" -> { req(args, 1, "floor(x)"); setScaleBounded(args[0], 0, RoundingMode.FLOOR) }

                // ─── 금융 함수 ───
                // compound(원금, 이율, 연수) = 원금 × (1 + 이율)^연수
                // 예: compound(1000000, 0.05, 10) → 10년 후 100만원이 연 5%로 성장한 금액
                "compound" -> {
                    // A whole year count goes through exact BigDecimal pow, so compound(1000000,
                    // 0.05, 10) is about 1628894.63. Fractional years take the double path in
                    // bigPow.
                    req(args, 3, "compound(원금, 연이율, 년수)")
                    val principal = args[0]
                    val rate = args[1]
                    val years = args[2]
                    principal.multiply(BigDecimal.ONE.add(rate, MC).let { bigPow(it, years) }, MC)
                }

                // margin(매출, 원가) = (매출 - 원가) / 매출 (마진율)
                // 예: margin(500000000, 300000000) → 0.4 (40%)
                "margin" -> {
                    req(args, 2, "margin(매출, 원가)")
                    val revenue = args[0]
                    val cost = args[1]
                    if (revenue.compareTo(BigDecimal.ZERO) == 0) throw ArithmeticException("매출이 0입니다")
                    // Costs above revenue give a negative margin; for example, margin(100, 150) is
                    // -0.5.
                    revenue.subtract(cost, MC).divide(revenue, MC)
                }

                // pv(미래가치, 할인율, 년수) = 미래가치 / (1 + 할인율)^연수 (현재가치)
                "pv" -> {
                    req(args, 3, "pv(미래가치, 할인율, 년수)")
                    val fv = args[0]
                    val rate = args[1]
                    val years = args[2]
                    // With a rate of -1 and a positive whole number of years, the divisor is zero
                    // and divide throws, which evaluate reports as an error.
                    fv.divide(BigDecimal.ONE.add(rate, MC).let { bigPow(it, years) }, MC)
                }

                // cagr(시작값, 종료값, 년수) = (종료값/시작값)^(1/년수) - 1 (연평균 성장률)
                // 예: cagr(1000000, 2000000, 5) → 약 14.87%
                "cagr" -> {
                    req(args, 3, "cagr(시작값, 종료값, 년수)")
                    val start = args[0]
                    val end = args[1]
                    val years = args[2]
                    if (start.compareTo(BigDecimal.ZERO) == 0) throw ArithmeticException("시작값이 0입니다")
                    val ratio = end.divide(start, MC)
                    // The exponent 1/years is usually fractional, so bigPow falls back to double
                    // math: cagr(1000000, 2000000, 5) gives 2^0.2 - 1 ≈ 0.1487. Years of 0 make
                    // this division throw.
                    val exponent = BigDecimal.ONE.divide(years, MC)
                    // A negative ratio with a fractional exponent, as when start and end have
                    // opposite signs, is rejected inside bigPow.
                    bigPow(ratio, exponent).subtract(BigDecimal.ONE, MC)
                }

                // bep(고정비, 단가, 변동비) = 고정비 / (단가 - 변동비) (손익분기점 수량)
                "bep" -> {
                    req(args, 3, "bep(고정비, 단가, 변동비)")
                    val fixedCost = args[0]
                    val price = args[1]
                    val varCost = args[2]
                    val margin = price.subtract(varCost, MC)
                    if (margin.compareTo(BigDecimal.ZERO) == 0) throw ArithmeticException("단가와 변동비가 같습니다")
                    // For bep(1000000, 5000, 3000) the unit margin is 2000 and the result is 500
                    // units. A price below variable cost gives a negative count.
                    fixedCost.divide(margin, MC)
                }

                // decay(초기값, 감쇠율, 기간수) = 초기값 × (1 - 감쇠율)^기간수 (감가상각)
                "decay" -> {
                    req(args, 3, "decay(초기값, 감쇠율, 기간수)")
                    val initial = args[0]
                    val rate = args[1]
                    val periods = args[2]
                    // For example, decay(1000, 0.1, 2) is 1000 × 0.9^2 = 810.
                    initial.multiply(BigDecimal.ONE.subtract(rate, MC).let { bigPow(it, periods) }, MC)
                }

                else -> throw IllegalArgumentException("알 수 없는 함수: $name")
            }
        }

        /**
         * Whole exponents within Int range, negative ones included, use BigDecimal.pow rounded to
         * MC. Fractional exponents, and whole ones beyond Int range, make intValueExact throw and
         * drop to double arithmetic.
         */
        private fun bigPow(base: BigDecimal, exp: BigDecimal): BigDecimal {
            try {
                val intExp = exp.intValueExact()
                return base.pow(intExp, MC)
            } catch (e: ArithmeticException) {
                // The fallback has only double precision, so the extra digits of the 34-digit
                // result come from the double's binary value. For example, 2^0.5 matches the true
                // root only to about 16 digits.
                val d = base.toDouble()
                val expDouble = exp.toDouble()
                // A base at or below zero with a non-whole exponent is rejected, because Math.pow
                // gives NaN for a negative base. Whole-valued doubles such as 2.0 still pass.
                if (d <= 0 && expDouble != expDouble.toLong().toDouble()) {
                    throw ArithmeticException("음수의 비정수 거듭제곱은 지원하지 않습니다")
                }
                return BigDecimal(Math.pow(d, expDouble), MC)
            }
        }

        /**
         * Rounds value to scale decimal places with mode. Shared by round, ceil and floor.
         */
        private fun setScaleBounded(value: BigDecimal, scale: Int, mode: RoundingMode): BigDecimal {
            // 자릿수를 늘리는 경우 값은 그대로이므로 0을 덧붙이지 않는다
            if (scale >= value.scale()) return value
            // |value| < 0.1 단위이면 부호만 결과를 결정하므로 같은 부호의 0.1 단위 값으로 반올림한다
            if (value.precision().toLong() - value.scale().toLong() < -scale.toLong()) {
                // Example ceil(0.004): precision 1 minus scale 3 is -2, which is below 0, so 0.1
                // is rounded instead; CEILING gives 1, while HALF_UP would give 0.
                return BigDecimal.valueOf(value.signum().toLong(), scale + 1).setScale(scale, mode)
            }
            // Ordinary case: floor(7.9) is 7 and round(2.345, 2) is 2.35.
            return value.setScale(scale, mode)
        }

        /**
         * Exact-count check shared by the fixed-arity functions. The signature text names the
         * expected call form in the error.
         */
        private fun req(args: List<BigDecimal>, n: Int, signature: String) {
            if (args.size != n) throw IllegalArgumentException("$signature: 인수 ${n}개 필요")
        }
    }
}
