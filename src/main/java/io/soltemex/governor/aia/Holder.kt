/*
 * Declares an empty class with no members or behavior.
 */
package io.soltemex.governor.aia

class Holder
