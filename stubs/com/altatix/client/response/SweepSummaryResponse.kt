package com.altatix.client.response

/** Stand-in for the app's summary of a kept sweep. */
data class SweepSummaryResponse(
    val id: String,
    val scope: String,
    val units: List<String>,
    val phase: String,
    val scanned: Boolean,
    val savedAt: Long,
    val warnings: Int,
    val fixed: Int,
    val written: Int,
    val remains: Int,
    val skipped: Int,
    val undone: Int,
    val filesWritten: Int,
    val newErrors: Int?,
)
