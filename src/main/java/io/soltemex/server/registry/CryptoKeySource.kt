package io.soltemex.server.registry

import io.soltemex.platform.crypto.CryptoKey

/** Supplies the current CryptoKey value. */
internal class CryptoKeySource(private val key: CryptoKey) : () -> String {
    /**
     * Calls key.value() on each invocation rather than capturing it at construction.
     */
    override fun invoke(): String = key.value()
}
