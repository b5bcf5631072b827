package io.soltemex.platform.credential

/** ServiceType — the B-side name of [CredentialServiceType] (one enum of credential service types). */
typealias ServiceType = CredentialServiceType
