package com.altatix.client.response

/** Stand-in for the app's fix of one file, as shown to the user. */
data class SweepFixResponse(val path: String, val before: String, val after: String, val edits: List<SweepEditResponse>)
