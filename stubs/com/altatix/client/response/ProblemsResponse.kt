package com.altatix.client.response

/** Stand-in for the app's list of a folder's problems from its last builds. */
data class ProblemsResponse(val problems: List<ProblemResponse>)
