package com.altatix.warnings.fix

/** One fix of the answer: the warnings it fixes, the text it replaces and what replaces it. */
data class FixEdit(val warnings: List<Int>, val old: String, val new: String)
