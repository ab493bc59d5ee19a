/*
 * Builds a SweepSummaryResponse from a sweep by counting its warnings per state and its written
 * files that have kept fixes.
 */
package com.altatix.warnings.store

import com.altatix.client.response.SweepSummaryResponse
import com.altatix.client.response.WarningSweepResponse

object SweepSummary {
    /**
     * Passes the kept fix paths as the set of files with fixes.
     */
    fun of(kept: KeptSweep, savedAt: Long): SweepSummaryResponse =
        of(kept.sweep, savedAt, kept.fixes.keys)

    fun of(sweep: WarningSweepResponse, savedAt: Long, fixes: Set<String>): SweepSummaryResponse {
        // For example, states fixed, fixed and remains give fixed 2 and remains 1; any other state
        // counts only toward warnings.
        val states = sweep.warnings.groupingBy { it.state }.eachCount()
        // filesWritten counts a file only when its state is written and its path is among the
        // fixes.
        return SweepSummaryResponse(
            id = sweep.id,
            scope = sweep.scope,
            units = sweep.units,
            phase = sweep.phase,
            scanned = sweep.scanned,
            savedAt = savedAt,
            warnings = sweep.warnings.size,
            fixed = states["fixed"] ?: 0,
            written = states["written"] ?: 0,
            remains = states["remains"] ?: 0,
            skipped = states["skipped"] ?: 0,
            undone = states["undone"] ?: 0,
            filesWritten = sweep.files.count { it.state == "written" && it.path in fixes },
            newErrors = sweep.newErrors,
        )
    }
}
