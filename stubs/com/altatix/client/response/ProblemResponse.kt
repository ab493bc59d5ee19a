package com.altatix.client.response

/** Stand-in for the app's compiler problem: file is absolute, path relative to the folder with /. */
data class ProblemResponse(
    val file: String,
    val path: String,
    val unit: String,
    val line: Int,
    val column: Int?,
    val endLine: Int?,
    val endColumn: Int?,
    val message: String,
    val code: String?,
    val tool: String,
    val severity: String,
    val stale: Boolean,
)
