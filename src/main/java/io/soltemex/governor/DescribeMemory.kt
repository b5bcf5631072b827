/*
 * Renders a project memory as a dash bullet with its type's enum name in square brackets, followed
 * by its title.
 */
package io.soltemex.governor

import io.soltemex.platform.model.ProjectMemory

private fun describeMemory(m: ProjectMemory) = "- [${m.type.name}] ${m.title}"
