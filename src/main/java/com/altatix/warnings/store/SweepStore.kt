/*
 * Declares persistence of kept sweeps per root: put stores one, while latest, sweep, list and fix
 * read them back; close does nothing unless an implementation overrides it.
 */
package com.altatix.warnings.store

import com.altatix.client.response.SweepSummaryResponse
import com.altatix.client.response.WarningSweepResponse

/** Persists sweeps, keyed by root. */
interface SweepStore : AutoCloseable {
    fun put(root: String, sweep: KeptSweep)

    fun latest(root: String): KeptSweep?

    fun sweep(root: String, id: String): WarningSweepResponse?

    fun list(root: String): List<SweepSummaryResponse>

    fun fix(root: String, id: String, path: String): KeptFix?

    override fun close() {}

    companion object {
        const val KEEP = 30
    }
}
