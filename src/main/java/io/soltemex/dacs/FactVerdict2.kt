/*
 * Three outcomes a fact check can give: verified, false, uncertain.
 */
package io.soltemex.dacs

enum class FactVerdict2 { VERIFIED, FALSE, UNCERTAIN }
