package com.altatix.client.response

/** Stand-in for the app's edit of a shown fix: offsets into before, the text put in, and the warning ids. */
data class SweepEditResponse(val from: Int, val to: Int, val insert: String, val warnings: List<String>)
