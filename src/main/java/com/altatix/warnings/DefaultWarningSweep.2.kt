package com.altatix.warnings

import com.altatix.warnings.fix.FileFix
import com.altatix.warnings.store.KeptEdit
import com.altatix.warnings.store.KeptFix
import com.altatix.warnings.store.KeptSweep
import com.altatix.warnings.store.SweepStore
import java.nio.file.Path
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultWarningSweep(
    private val store: SweepStore,
    private val scope: CoroutineScope,
) : WarningSweep {

    private class Kept(val original: String, val fix: FileFix, val asked: Map<Int, String>)

    private val lock = Mutex()

    private val keeping = Mutex()

    private val folders = LinkedHashMap<Path, Held>()

    private fun keepAfter(folder: Path, held: Held) {
        held.keep = scope.launch { rest(folder, held) }
    }

    // Copies a resting sweep into stored form under the lock, then saves it off the lock.
    private suspend fun rest(folder: Path, held: Held) {
        // Once started, the save runs to the end even if the job or scope is cancelled.
        withContext(NonCancellable) {
            // Holding this across the store write keeps saves in order, one at a time, while
            // `lock` is released before the slow I/O.
            keeping.withLock {
                val kept = lock.withLock {
                    // A newer Held for this folder, or a sweep that has left APPLIED/FLAGGED,
                    // means this save is stale, so nothing is written.
                    if (folders[folder] !== held || held.sweep.phase !in RESTING) {
                        return@withLock null
                    }
                    KeptSweep(
                        held.sweep,
                        held.fixes.mapValues { (_, kept) ->
                            KeptFix(
                                kept.original,
                                kept.fix.before,
                                kept.fix.after,
                                kept.fix.edits.map {
                                    KeptEdit(
                                        it.placed.index,
                                        it.placed.from,
                                        it.placed.to,
                                        it.placed.insert,
                                        it.warnings
                                    )
                                },
                                kept.fix.skipped,
                                kept.asked
                            )
                        }
                    )
                }
                if (kept == null) return@withLock
                try {
                    runInterruptible(Dispatchers.IO) { store.put(folder.toString(), kept) }
                } catch (e: Exception) {
                    // A failed save is only reported, not rethrown, so the launched job ends
                    // normally.
                    System.err.println(
                        "Warnings sweep: the sweep could not be kept. ${e::class.simpleName}: ${e.message}"
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Only sweeps in these phases are written to the store.
         */
        private val RESTING: Set<String> = setOf("APPLIED", "FLAGGED")
    }
}
