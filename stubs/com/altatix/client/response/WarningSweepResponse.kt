package com.altatix.client.response

/** Stand-in for the app's answer of one warnings sweep. */
data class WarningSweepResponse(
    val folder: String,
    val id: String = "",
    val scope: String = "",
    val units: List<String> = emptyList(),
    val phase: String = "idle",
    val scanned: Boolean = false,
    val warnings: List<SweepWarningResponse> = emptyList(),
    val files: List<SweepFileResponse> = emptyList(),
    val notes: List<String> = emptyList(),
    val error: String? = null,
    val newErrors: Int? = null,
    val revision: Long = 0L,
    val kept: Boolean = false,
)
