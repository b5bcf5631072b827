/*
 * Always adds two spaces and a dash, even to lines already bulleted.
 */
package io.soltemex.governor

val indentBullet = fun(l: String): String = "  - $l"
