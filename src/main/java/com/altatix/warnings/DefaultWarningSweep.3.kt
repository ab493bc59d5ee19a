package com.altatix.warnings

import com.altatix.client.response.WarningSweepResponse
import com.altatix.compiler.Compiler
import com.altatix.warnings.fix.FileFixer
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs warning sweeps over folders. A folder holds at most one running sweep at a time; opening a
 * folder either starts a scan of its build units or only lists them.
 */
class DefaultWarningSweep(
    private val compiler: Compiler,
    private val files: FileFixer,
    private val scope: CoroutineScope,
) : WarningSweep {

    private val lock = Mutex()

    private val folders = LinkedHashMap<Path, Held>()

    override suspend fun open(
        root: Path,
        files: List<String>,
        scope: String,
        scan: Boolean,
        only: List<String>,
    ): WarningSweepResponse {
        // Entries in `folders` are keyed by this form of the path.
        val folder = canonical(root)
        restore(folder)
        val within = SweepScope.normal(scope)
        // An empty scope means the whole folder, so no existence check is made. The blocking check
        // runs on the IO dispatcher and can be interrupted on cancellation.
        if (within.isNotEmpty() && !runInterruptible(Dispatchers.IO) { Files.exists(folder.resolve(within)) }) {
            throw SweepException(404, "That file or folder is no longer there.")
        }
        // The folder's units, narrowed to the scoped area and then to the parts named.
        val discovered = compiler.units(folder, files)
        // An empty `only` keeps every unit in scope.
        val units = SweepScope.units(discovered.units, within).filter { only.isEmpty() || it.id in only }
        if (units.isEmpty()) {
            throw SweepException(
                404,
                "Nothing here is built by a tool the app knows (Gradle, TypeScript, Python, Go or Cargo), so" +
                    " there are no compiler warnings to read.",
            )
        }
        val ids = units.map { it.id }
        val held = lock.withLock {
            val previous = folders[folder]
            // Only a job that is still active blocks a new sweep. A finished sweep, or one that
            // only listed units, is replaced.
            if (previous?.job?.isActive == true) {
                throw SweepException(409, "A sweep is still running here. Stop it first.")
            }
            val sweep = WarningSweepResponse(
                folder = folder.toString(),
                runId = UUID.randomUUID().toString(),
                scope = within,
                units = ids,
                state = if (scan) "scanning" else "listed",
                scan = scan,
                version = next(),
            )
            Held(sweep).also {
                folders[folder] = it
                // The job is launched dormant under the lock and started only after the lock is released.
                if (scan) {
                    // `this.scope` is needed because the `scope` parameter shadows the class's
                    // coroutine scope.
                    it.job = this.scope.launch(start = CoroutineStart.LAZY) { runHeld(folder, it, files) }
                }
                publish()
            }
        }
        if (scan) {
            held.job?.start()
        } else {
            // Without a scan the units are only listed, then the rest is done here.
            list(folder, held, units)
            rest(folder, held)
        }
        // Reads the current entry rather than returning `held.sweep`.
        return current(folder)
    }
}
