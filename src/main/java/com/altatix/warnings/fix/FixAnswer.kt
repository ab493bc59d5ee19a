package com.altatix.warnings.fix

/** What the model answered for one file; [failed] when its reply could not be read. */
data class FixAnswer(
    val edits: List<FixEdit> = emptyList(),
    val skipped: List<FixSkip> = emptyList(),
    val failed: Boolean = false,
)
