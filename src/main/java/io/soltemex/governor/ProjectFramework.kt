/*
 * Names the two Spring Boot project kinds; the Java kind selects .java sources.
 */
package io.soltemex.governor

/** The kind of generated project [IntegrityAnalyzer] checks, when it is known. */
enum class ProjectFramework {
    SPRING_BOOT_JAVA,
    SPRING_BOOT_KOTLIN,
}
