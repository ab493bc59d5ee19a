package com.altatix.warnings.fix

/** One file's warnings, as the fix prompt shows them to the model. */
data class FixRequest(val path: String, val text: String, val warnings: List<FixWarning>)
