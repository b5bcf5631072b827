/*
 * Describes a credential as its service name followed by its lowercased service type in
 * parentheses; Locale.ROOT keeps the lowercasing independent of the default locale.
 */
package io.soltemex.governor

import io.soltemex.platform.credential.CredentialSummary
import java.util.Locale

private object CredentialDescriber : (CredentialSummary) -> CharSequence {
    override fun invoke(c: CredentialSummary): CharSequence =
        "${c.serviceName} (${c.serviceType.name.lowercase(Locale.ROOT)})"

}
