package com.altatix.warnings

import com.altatix.client.response.ProblemResponse
import com.altatix.client.response.WarningSweepResponse
import com.altatix.compiler.CompilerException
import com.altatix.warnings.fix.FileFix
import com.altatix.warnings.store.SweepStore
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultWarningSweep private constructor(
    private val store: SweepStore,
    private val now: () -> Long,
) : WarningSweep {
    private val scope = CoroutineScope(Job() + Dispatchers.Default)
    private val lock = Mutex()
    /**
     * Insertion order keeps the published list in the order folders were first added.
     */
    private val folders = LinkedHashMap<Path, Held>()

    private val state = MutableStateFlow<List<WarningSweepResponse>>(emptyList())

    private var revision = 0L

    /** Load a kept sweep, from memory when it is resting there, else from the store. */
    override suspend fun kept(root: Path, id: String): WarningSweepResponse {
        val folder = canonical(root)
        restore(folder)
        val cached = lock.withLock {
            // Only a resting sweep with the same id is served from memory. A running one falls
            // through to the store.
            folders[folder]?.sweep?.takeIf { it.id == id && it.phase in RESTING }
        }
        // The store is read on the IO dispatcher outside the lock, and a miss there becomes a 404.
        return cached ?: runInterruptible(Dispatchers.IO) { store.sweep(folder.toString(), id) }
            ?: throw SweepException(404, "That sweep is no longer kept.")
    }

    private suspend fun change(
        held: Held,
        transform: (WarningSweepResponse) -> WarningSweepResponse,
    ): WarningSweepResponse = lock.withLock {
        // The transform, the revision bump and the publish all happen under the lock, so next()
        // and publish() touch shared state only while it is held.
        transform(held.sweep).copy(revision = next()).also {
            held.sweep = it
            publish()
        }
    }

    private fun publish() {
        state.value = folders.values.map { it.sweep }
    }

    // Revisions follow the clock but always grow, even when the clock does not.
    private fun next(): Long {
        // With the clock at 500 and the last revision at 700, the next revision is 701. With the
        // clock at 900, it is 900.
        revision = maxOf(now(), revision + 1)
        return revision
    }

    private suspend fun canonical(root: Path): Path = runInterruptible(Dispatchers.IO) {
        try {
            root.toRealPath()
        } catch (error: Exception) {
            throw SweepException(400, "The folder does not exist.")
        }
    }

    /** Cancel running work and close the store. */
    override fun close() {
        scope.cancel()
        store.close()
    }

    private companion object {
        /** Phases in which a sweep is no longer running. */
        val RESTING = setOf("listed", "failed", "done")

        val UNREACHED = setOf("waiting", "fixing")

        fun scanFailed(error: CompilerException, now: WarningSweepResponse) =
            now.copy(phase = "failed", error = error.message)

        fun scanUnrunnable(now: WarningSweepResponse) = now.copy(
            phase = "failed",
            error = "The scan could not be run. The projects' builds in the Run panel say why.",
        )

        fun listed(
            warnings: List<ProblemResponse>,
            owner: DefaultWarningSweep,
            findings: List<String>,
            held: Held,
            now: WarningSweepResponse,
        ) = now.copy(
            phase = "listed",
            warnings = warnings.map { owner.warning(held, it) },
            files = emptyList(),
            updated = owner.now(),
            notes = findings,
            error = null,
        )

        fun runFailed(now: WarningSweepResponse) = now.copy(
            phase = "failed",
            error = "The model could not be reached, so nothing was fixed. Check the provider " +
                "in Settings, then fix again.",
        )

        fun runDone(now: WarningSweepResponse) = now.copy(phase = "done")

        fun stopped(
            phase: String,
            error: String?,
            sweep: WarningSweepResponse,
        ) = sweep.copy(
            phase = phase,
            warnings = sweep.warnings.map {
                // Stopping returns warnings that were waiting or being fixed to found and drops
                // files still waiting or fixing.
                if (it.state in UNREACHED) {
                    it.copy(state = "found")
                } else {
                    it
                }
            },
            files = sweep.files.filterNot { it.state == "waiting" || it.state == "fixing" },
            error = error,
        )

        fun fixFileSweep(
            ids: Set<String>,
            path: String,
            sweep: WarningSweepResponse,
        ) = sweep.copy(
            warnings = sweep.warnings.map {
                if (it.id in ids) {
                    it.copy(state = "fixing")
                } else {
                    it
                }
            },
            files = sweep.files.map {
                if (it.path == path) {
                    it.copy(state = "fixing")
                } else {
                    it
                }
            },
        )

        fun fixFileId(
            numbers: Map<String, String>,
            fix: FileFix,
            id: String,
        ) = numbers.entries.firstOrNull { it.value == id }?.key?.let { fix.skipped[it] }
    }
}
