package com.altatix.warnings

import com.altatix.client.response.ProblemResponse
import com.altatix.client.response.WarningSweepResponse
import com.altatix.compiler.Compiler
import com.altatix.warnings.fix.FileFix
import com.altatix.warnings.fix.FileFixer
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultWarningSweep(
    private val compiler: Compiler,
    private val now: () -> Long,
) : WarningSweep {

    // What is kept for a fixed file: its original text, the fix written to it
    // and the asked map of that fix.
    private class Kept(val original: String, val fix: FileFix, val asked: Map<Int, String>)

    // The lock guards the held sweeps, the state flow publishes them and the
    // file fixer writes fixes to disk.
    private val lock: Mutex = Mutex()
    private val state: MutableStateFlow<List<WarningSweepResponse>> = MutableStateFlow(emptyList())
    private val files: FileFixer = FileFixer()

    // Rebuilds the units of the fixed files, matches each warning of the sweep
    // against what the build still reports and publishes the updated sweep.
    private suspend fun check(
        folder: Path,
        held: Held,
        files: List<String>,
        paths: Set<String>,
        errorsBefore: Map<String, Int>,
    ) {
        val sweep = change(held) { it.copy(notes = (it.notes.filter { n -> !n.startsWith(CHECKING) })) }
        val covered = sweep.warnings.filter { paths.contains(it.path) }
        val units = covered.map { it.unit }.distinct()
        // Build the units of the fixed files. Only units whose result could be
        // read are checked; the others get a note instead.
        val built = built(folder, files, units)
        /**
         * A unit counts as read when it passed, or when it failed with at least one error; a
         * failure with no errors gives nothing to compare against.
         */
        val fit = built.filter { it.state == "passed" || (it.state == "failed" && it.errors > 0) }.map { it.id }.toSet()
        val notes = built.filter { !fit.contains(it.id) }.map {
            CHECKING + it.name + " could not be read, so its fixes are written but not checked. Its output in the Run panel says why."
        }
        val reported = compiler.problems(folder).problems.filter { it.unit in fit }
        lock.withLock {
            // The sweep is read again under the lock, because it may have changed while the build
            // ran without it.
            val current = held.sweep
            // Only warnings within the sweep's scope can match a held warning or be listed as new.
            val unused = reported.filter { it.severity == "warning" && SweepScope.holds(current.scope, it.path) }.toMutableList()
            val shaped = current.warnings.map { warning ->
                if (warning.unit !in fit) return@map warning
                val fix = held.fixes[warning.path]
                // A fix may have moved the lines of its file, so a report is
                // matched within the shifted range of the warning's line.
                val range = (if (fix != null && paths.contains(warning.path)) fix.fix.shift?.after(warning.line) else null)
                    ?: warning.line..warning.line
                val hit = unused.firstOrNull { it.path == warning.path && it.code == warning.code && it.message == warning.message && it.line in range }
                // No report left in the range, so the warning counts as fixed.
                if (hit == null) {
                    warning.copy(state = "fixed", note = null)
                } else {
                    // Each report matches at most one warning; the reports left over are listed as
                    // new below.
                    unused.remove(hit)
                    val moved = warning.copy(line = hit.line, column = hit.column, endLine = hit.endLine, endColumn = hit.endColumn)
                    // A written fix whose warning is still reported remains; a fixed or undone
                    // warning that is reported again is found.
                    when (warning.state) {
                        "written" -> moved.copy(state = "remains", note = "The build still reports it after the fix.")
                        "fixed", "undone" -> moved.copy(state = "found", note = null)
                        else -> moved
                    }
                }
            }
            // Higher severity rank first, then by path, line and column.
            val found = unused.sortedWith(ORDER).map { warning(held, it, "New since the fixes.") }
            val done = built.filter { it.id in fit }
            val warnings = shaped + found
            // Recount the errors of the checked files; other files stay as they were.
            val files = current.files.map { if (paths.contains(it.path)) it.copy(errors = reported.count { p -> p.severity == "error" && p.path == it.path }) else it }
            // Drop the notes of earlier checks; this check's notes are added below.
            val kept = current.notes.filter { !it.startsWith(CHECKING) }
            // Errors added since the fixes across the read units, never below zero;
            // null when no unit could be read.
            val count = if (done.isEmpty()) null else maxOf(0, done.sumOf { it.errors } - done.sumOf { errorsBefore[it.id] ?: 0 })
            // With 5 errors after and 3 before, errors is 2; with 2 after and 4 before, it is 0.
            held.sweep = current.copy(warnings = warnings, files = files, notes = (kept + notes).distinct(), error = null, updated = next(), errors = count)
            publish()
        }
    }

    companion object {
        /**
         * Notes that start with this belong to a check and are dropped by the next one.
         */
        private const val CHECKING: String = "The check of "

        // The order in which newly reported warnings are listed.
        private val ORDER: Comparator<ProblemResponse> =
            compareBy({ 2 - SweepSeverity.rank(it.severity) }, { it.path }, { it.line }, { it.column })
    }
}
