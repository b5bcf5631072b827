/*
 * Collects the user's API and CUSTOM credentials from the credential vault, turns each into a
 * ServiceProfile, and hands the profiles with the list URL, headers and output file to
 * ApiFetchAll.run. The string it returns is the result. The vault is read once to list records,
 * then once per record to load its fields.
 */
package io.soltemex.server.routes

import io.soltemex.governor.ApiAuthSupport
import io.soltemex.governor.ServiceCredentials
import io.soltemex.governor.ServiceProfile
import io.soltemex.platform.credential.ServiceType
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.util.ApiFetchAll

import java.io.File

import kotlinx.coroutines.CoroutineScope

import kotlin.jvm.internal.Ref

/**
 * Builds service profiles from the user's API and CUSTOM credentials and
 * hands them with the list URL and headers to [ApiFetchAll.run].
 */
internal class FetchAllTask(
    private val userId: String,
    private val listUrl: String,
    private val headers: Map<String, String>,
    private val outputRef: Ref.ObjectRef<String>,
) {
    suspend fun runText(scope: CoroutineScope): String {
        // With no vault the record list is empty, and ApiFetchAll still runs, just with no
        // profiles.
        val credentialVault = ServiceRegistry.instance.credentialVault()
        val userIdLong = userId.toLongOrNull()
        // A non-numeric userId lists credentials under id 0.
        val records = credentialVault
            ?.list(userId = userIdLong ?: 0L)
            .orEmpty()
            .filter { it.serviceType == ServiceType.API || it.serviceType == ServiceType.CUSTOM }

        // A record whose fields fail to load, or load as null, is dropped instead of failing the
        // whole run.
        val profiles = records.mapNotNull { record ->
            val fields = runCatching { credentialVault?.findFieldsById(record.credentialId) }
                .getOrNull() ?: return@mapNotNull null
            // resolveAuth derives authType, authParam and secret from the fields. Only BASIC also
            // gets username and password, with a missing one as an empty string.
            val auth = ApiAuthSupport.resolveAuth(fields)
            // The domain is the service name lowercased, e.g. "GitHub" → "github". A record with
            // neither baseUrl field gets an empty baseUrl.
            ServiceProfile(
                domain = record.serviceName.lowercase(),
                // Endpoint is stored as `baseUrl`; `base_url` is accepted too.
                baseUrl = fields["baseUrl"] ?: fields["base_url"] ?: "",
                credentials = if (auth.authType == "BASIC") {
                    ServiceCredentials(fields["username"] ?: "", fields["password"] ?: "")
                } else null,
                authType = auth.authType,
                authParam = auth.authParam,
                secret = auth.secret,
            )
        }

        // The output path is taken from outputRef.element at this point, as the file ApiFetchAll
        // writes.
        return ApiFetchAll.run(listUrl, headers, profiles, File(outputRef.element))
    }
}
