package com.altatix.client.response

/** Stand-in for the app's file of a sweep. */
data class SweepFileResponse(
    val path: String,
    val state: String,
    val edits: Int = 0,
    val order: Int? = null,
    val note: String? = null,
    val errors: Int = 0,
)
