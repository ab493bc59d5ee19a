/*
 * Keeps each root's sweeps in a list in save order, with every public call synchronized on the
 * store. put drops any sweep with the same id and appends the new one with the current time. It
 * then removes from the front until at most SweepStore.KEEP remain. So latest is the last element,
 * and list reverses the list to newest first.
 */
package com.altatix.warnings.store

import com.altatix.client.response.SweepSummaryResponse
import com.altatix.client.response.WarningSweepResponse

/** Keeps sweeps in memory, for as long as the app runs. */
class MemorySweepStore : SweepStore {

    private class Saved(val sweep: KeptSweep, val savedAt: Long)

    /** Each root's sweeps, oldest first. */
    private val roots = HashMap<String, ArrayList<Saved>>()

    @Synchronized
    override fun put(root: String, sweep: KeptSweep) {
        val saved = roots.getOrPut(root) { ArrayList() }
        saved.removeAll { it.sweep.sweep.id == sweep.sweep.id }
        saved += Saved(sweep, System.currentTimeMillis())
        while (saved.size > SweepStore.KEEP) saved.removeAt(0)
    }

    @Synchronized
    override fun latest(root: String): KeptSweep? = roots[root]?.lastOrNull()?.sweep

    @Synchronized
    override fun sweep(root: String, id: String): WarningSweepResponse? = kept(root, id)?.sweep?.sweep

    @Synchronized
    override fun list(root: String): List<SweepSummaryResponse> =
        roots[root].orEmpty().reversed().map { SweepSummary.of(it.sweep, it.savedAt) }

    @Synchronized
    override fun fix(root: String, id: String, path: String): KeptFix? = kept(root, id)?.sweep?.fixes?.get(path)

    /**
     * put keeps ids unique within a root, so the first match is the only one.
     */
    private fun kept(root: String, id: String): Saved? = roots[root]?.firstOrNull { it.sweep.sweep.id == id }
}
