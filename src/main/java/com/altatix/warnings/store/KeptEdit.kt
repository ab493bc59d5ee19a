/*
 * Holds one kept edit as plain data; warnings default to an empty list.
 */
package com.altatix.warnings.store

data class KeptEdit(
    val index: Int,
    val from: Int,
    val to: Int,
    val insert: String,
    val warnings: List<Int> = emptyList(),
)
