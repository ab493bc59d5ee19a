package com.altatix.client.response

/** Stand-in for the app's build unit: dir is relative to the folder, empty for the folder itself. */
data class BuildUnitResponse(
    val id: String,
    val name: String,
    val dir: String,
    val tool: String,
    val state: String,
    val errors: Int = 0,
)
