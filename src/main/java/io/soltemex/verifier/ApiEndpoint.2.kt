package io.soltemex.verifier

/**
 * Fields are private, yet equals, hashCode and copy still use all four.
 */
data class ApiEndpoint(
    private val method: String,
    private val path: String,
    private val description: String = "",
    private val service: String = ""
) {
    fun getMethodName() = method
    fun getPathName() = path
    fun getDescriptionText() = description
    fun getServiceName() = service
}
