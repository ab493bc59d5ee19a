package com.altatix.warnings.fix

/** A warning with the number the prompt shows it under. */
data class FixWarning(val number: Int, val line: Int, val column: Int?, val message: String, val code: String?)
