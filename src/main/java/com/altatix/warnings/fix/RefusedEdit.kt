package com.altatix.warnings.fix

/** An edit that was refused, with the reason why. */
data class RefusedEdit(val edit: FixEdit, val why: String)
