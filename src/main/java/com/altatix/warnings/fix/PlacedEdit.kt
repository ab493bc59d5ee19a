package com.altatix.warnings.fix

/** An edit that will be applied, its index among the proposed edits, and the range it claims in the text. */
data class PlacedEdit(val index: Int, val from: Int, val to: Int, val insert: String)
