package com.altatix.warnings.store

import com.altatix.client.response.WarningSweepResponse

/** A kept sweep: the sweep response, plus the fix behind each path. */
data class KeptSweep(
    val sweep: WarningSweepResponse,
    val fixes: Map<String, KeptFix> = emptyMap(),
)
