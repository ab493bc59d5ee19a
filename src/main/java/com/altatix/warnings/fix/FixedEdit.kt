package com.altatix.warnings.fix

/** A placed edit and the warnings it was meant to fix. */
data class FixedEdit(val placed: PlacedEdit, val warnings: List<Int>)
