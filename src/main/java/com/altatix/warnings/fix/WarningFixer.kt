package com.altatix.warnings.fix

/** Fixes the warnings of one request at a time. */
interface WarningFixer {
    /** Prepares the fixer before the first file. */
    fun ready()

    /** Fix one file's warnings, taking into account the edits that were refused. */
    suspend fun fix(
        request: FixRequest,
        refused: List<RefusedEdit> = emptyList(),
        turnId: String? = null,
    ): FixAnswer
}
