package com.altatix.warnings.fix

/** One exact-match substitution; the input of [Replacements]. */
data class Replacement(val old: String, val new: String)
