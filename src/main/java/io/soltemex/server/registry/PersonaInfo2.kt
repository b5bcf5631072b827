/*
 * Carries a persona's id, name, role and nullable provider; toString labels it PersonaInfo,
 * without the 2.
 */
package io.soltemex.server.registry

data class PersonaInfo2(
    val id: String,
    val name: String,
    val role: String,
    val provider: String?
) {
    override fun toString(): String {
        return "PersonaInfo(id=" + id + ", name=" + name + ", role=" + role + ", provider=" + provider + ")"
    }
}
