package com.altatix.client.response

/** Stand-in for the app's list of a folder's build units. */
data class BuildUnitsResponse(val units: List<BuildUnitResponse>)
