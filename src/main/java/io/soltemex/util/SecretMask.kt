/*
 * Collects secret strings and replaces each one with "***" in text. The first accepted add
 * replaces System.out with a PrintStream whose String and Any print and println calls pass their
 * text through mask before writing.
 */
package io.soltemex.util

import java.io.PrintStream
import java.util.concurrent.ConcurrentHashMap

object SecretMask {
    private val secrets = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var installed = false

    fun add(value: String?) {
        // Null values and values shorter than four characters are never stored.
        if (value == null || value.length < 4) return
        secrets.add(value)
        install()
    }

    fun mask(text: String): String {
        if (secrets.isEmpty() || text.isEmpty()) return text
        var out = text
        for (s in secrets) {
            // Secrets are replaced in set iteration order. When one secret contains another, the
            // output depends on which is replaced first.
            if (out.contains(s)) out = out.replace(s, "***")
        }
        return out
    }

    @Synchronized
    private fun install() {
        // Being synchronized and guarded, repeated adds wrap System.out only once.
        if (installed) return
        val origOut = System.out
        // Wraps whatever System.out is at install time, with autoflush on and UTF-8 encoding.
        System.setOut(object : PrintStream(origOut, true, "UTF-8") {
            override fun println(x: String?) { super.println(if (x != null) mask(x) else null) }
            override fun print(x: String?) { super.print(if (x != null) mask(x) else null) }
            override fun println(x: Any?) { val s = x?.toString(); super.println(if (s != null) mask(s) else null) }
            override fun print(x: Any?) { val s = x?.toString(); super.print(if (s != null) mask(s) else null) }
        })
        installed = true
    }
}
