/*
 * Returns the name of a blueprint step's type enum value.
 */
package io.soltemex.governor

import io.soltemex.blueprint.BlueprintStep

private fun BlueprintStep.stepTypeName() = this.type.name
