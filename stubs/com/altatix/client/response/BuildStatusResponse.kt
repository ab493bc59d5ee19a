package com.altatix.client.response

/** Stand-in for the app's build status of one folder: root is the folder as a string. */
data class BuildStatusResponse(val root: String, val units: List<BuildUnitResponse>)
