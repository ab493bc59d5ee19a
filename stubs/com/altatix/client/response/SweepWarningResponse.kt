package com.altatix.client.response

/** Stand-in for the app's warning of a sweep. */
data class SweepWarningResponse(
    val id: String,
    val unit: String,
    val path: String,
    val line: Int,
    val column: Int?,
    val endLine: Int?,
    val endColumn: Int?,
    val message: String,
    val code: String?,
    val tool: String,
    val kind: String,
    val state: String = "found",
    val note: String? = null,
)
