package io.soltemex.governor

import io.soltemex.platform.credential.CredentialSummary2
import java.util.Locale

private object CredentialDescriber : (CredentialSummary2) -> CharSequence {
    /**
     * Locale.ROOT keeps the lowercased type name the same under any default locale.
     */
    override fun invoke(c: CredentialSummary2): CharSequence =
        "${c.displayName} (${c.type.name.lowercase(Locale.ROOT)})"

}
