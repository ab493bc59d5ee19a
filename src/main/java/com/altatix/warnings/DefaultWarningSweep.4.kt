package com.altatix.warnings

import com.altatix.client.response.BuildUnitResponse
import com.altatix.compiler.Compiler
import com.altatix.compiler.CompilerException
import com.altatix.warnings.fix.FileFixer
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DefaultWarningSweep(
    internal val compiler: Compiler,
    internal val lock: Mutex,
    private val files: FileFixer,
) : WarningSweep {
    /**
     * Builds the sweep's units, then lists the warnings they left.
     *
     * A failed compile and any other failure are recorded in the held state instead of
     * being thrown; a cancellation is still thrown after its cleanup. [keepAfter] runs
     * however the scan ends.
     */
    internal suspend fun scan(folder: Path, held: Held, files: List<String>) {
        val units = held.sweep.units
        // CancellationException is an Exception, so its handler must stay ahead of the general
        // one; otherwise a cancellation would be swallowed and recorded as a failed scan.
        try {
            val built = built(folder, files, units)
            list(folder, held, built)
        } catch (cause: CancellationException) {
            // The cleanup has to finish even though this coroutine is being cancelled.
            withContext(NonCancellable) {
                change(held) { state -> state.copy(scanned = false) }
            }
            throw cause
        } catch (cause: CompilerException) {
            // A null message becomes an empty note.
            change(held) { state -> state.copy(scanned = false, note = cause.message ?: "") }
        } catch (cause: Exception) {
            System.err.println(
                "Warnings sweep: the scan failed. " +
                    "${cause::class.simpleName}: ${cause.message}"
            )
            change(held) { state -> state.copy(scanned = false) }
        } finally {
            keepAfter(folder, held)
        }
    }

    /**
     * Compiles the given units and waits for the first compiler status that reports
     * every wanted unit of this folder.
     */
    private suspend fun built(
        folder: Path,
        files: List<String>,
        units: List<String>,
    ): List<BuildUnitResponse> {
        compiler.build(folder, files, units, true)
        val wanted = units.toSet()
        return compiler.statuses
            .map { status -> status.units(folder).filter { it.id in wanted } }
            .first { found -> found.size == wanted.size }
    }

    /**
     * Lists the warnings the build left for the sweep's units and scope.
     *
     * Warnings on files changed since the build are left out and counted in a note.
     */
    private suspend fun list(folder: Path, held: Held, units: List<BuildUnitResponse>) {
        // The sweep is read again under the lock, so the listing uses the units and scope held
        // now, not those captured before the build.
        val scope = lock.withLock { held.sweep }
        val mine =
            compiler.problems(folder).problems.filter { problem ->
                problem.unit in scope.units &&
                    problem.severity == "warning" &&
                    SweepScope.holds(scope.scope, problem.path)
            }
        val fresh = mine.filter { !it.stale }.sortedWith(ORDER)
        val notes = ArrayList<String>()
        // Unit notes come first, and the stale-warnings note follows.
        units.mapNotNullTo(notes) { unnoticed(it, scope.scanned) }
        // Stale warnings are counted, not listed: 5 matching and 3 fresh gives left = 2.
        val left = mine.size - fresh.size
        if (left > 0) {
            val what = count(left, "warning")
            val moot =
                when (left) {
                    1 -> "its file"
                    else -> "their files"
                }
            notes.add("$what left out: $moot changed since the build. Scan to read them again.")
        }
        change(held) { state ->
            state.copy(
                problems = fresh,
                note = notes.joinToString(" "),
            )
        }
    }

}
