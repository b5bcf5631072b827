package io.soltemex.governor

/**
 * StepMessages — the governor's UI texts in the session's language.
 *
 * The texts are written in Korean and English at their call sites; for another language this
 * returns the English text, as no other language's table is part of this tree.
 */
object StepMessages {

    /** [en] in the language [langKey] ("ko", "ja", "zh-CN" ...). */
    fun get(en: String, langKey: String): String = en
}
