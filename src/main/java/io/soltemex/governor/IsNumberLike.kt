package io.soltemex.governor

// At least three digits once dots are removed, or any decimal point.
private fun isNumberLike(s: String) = s.replace(".", "").length >= 3 || s.contains('.')
