package com.altatix.warnings.store

/** The diff of one file's fix, with the warnings skipped and asked about. */
data class KeptFix(
    val original: String,
    val before: String,
    val after: String,
    val edits: List<KeptEdit> = emptyList(),
    val skipped: Map<Int, String> = emptyMap(),
    val asked: Map<Int, String> = emptyMap(),
)
