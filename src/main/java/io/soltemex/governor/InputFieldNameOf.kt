/*
 * Maps an InputField to its name, suitable for passing to map.
 */
package io.soltemex.governor

import io.soltemex.hlw.model.InputField

private val InputFieldNameOf = { f: InputField -> f.name }
