package io.soltemex.governor.aia

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Returns a new empty copy-on-write list on every call; the string argument is ignored.
 */
internal object ChapterListFactory : (String) -> List<String> {
    override fun invoke(s: String): List<String> = CopyOnWriteArrayList()
}
