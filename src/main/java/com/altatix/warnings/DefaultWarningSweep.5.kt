package com.altatix.warnings

import com.altatix.client.response.BuildUnitResponse
import com.altatix.client.response.ProblemResponse
import com.altatix.client.response.SweepFileResponse
import com.altatix.client.response.SweepWarningResponse
import com.altatix.client.response.WarningSweepResponse
import com.altatix.warnings.fix.FileFixer
import com.altatix.warnings.fix.WarningFixer
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultWarningSweep(
  private val fixer: WarningFixer,
  private val scope: CoroutineScope,
  private val files: FileFixer = FileFixer(),
) : WarningSweep {
  private val lock = Mutex()

  private val folders = LinkedHashMap<Path, Held>()

  /** Why a unit's warnings may not be the whole story, or null when they are. */
  private fun unnoticed(
    unit: BuildUnitResponse,
    scanned: Boolean,
  ): String? =
    when {
      unit.state == "not_built" ->
        "${unit.name} has not been built, so none of its warnings are known. Scan to read them."
      unit.state == "stopped" ->
        "${unit.name}'s build was stopped, so its warnings may be incomplete."
      // Must precede the plain "failed" case, which covers failures with no counted errors.
      unit.state == "failed" && unit.errors > 0 ->
        "${unit.name} did not compile (${count(unit.errors, "error")}), so its warnings may be incomplete: a compiler stops at its errors."
      unit.state == "failed" ->
        "${unit.name}'s build failed without naming a file, so its warnings may be incomplete. Its output in the Run panel says why."
      !scanned && unit.tool == "gradle" ->
        "${unit.name}'s warnings are what its last build said. Gradle compiles only what changed, so a scan may find more."
      else -> null
    }

  /** Lists a problem as a sweep warning under the folder's next id. */
  private fun warning(
    held: Held,
    problem: ProblemResponse,
    note: String? = null,
  ): SweepWarningResponse {
    // Incremented before use, so a folder's first warning is "w1", and ids never repeat for a held
    // folder.
    held.named++
    return SweepWarningResponse(
      "w${held.named}",
      problem.unit,
      problem.path,
      problem.line,
      problem.column,
      problem.endLine,
      problem.endColumn,
      problem.message,
      problem.code,
      problem.tool,
      WarningKinds.of(problem.message),
      note = note,
    )
  }

  override suspend fun fix(
    root: Path,
    files: List<String>,
    warnings: List<String>,
  ): WarningSweepResponse {
    // Canonical paths let two spellings of one folder share one entry in folders.
    val folder = canonical(root)
    restore(folder)
    fixer.ready()
    // Read before any state changes and handed to the run as the error baseline from before
    // fixing.
    val before = errors(folder)
    val job =
      lock.withLock {
        val held =
          folders[folder]?.takeIf { it.sweep.phase != "idle" }
            ?: throw SweepException(404, "No warnings are listed here yet. Scan first.")
        // Checked before the phase, so a running sweep is told to stop rather than to scan again.
        if (held.job?.isActive == true) {
          throw SweepException(409, "This sweep is still running. Stop it first.")
        }
        if (held.sweep.phase !in RESTING) {
          throw SweepException(409, "These warnings cannot be fixed now. Scan again.")
        }
        // An empty list of ids asks for every warning that can be fixed.
        val chosen =
          held.sweep.warnings.filter { (warnings.isEmpty() || it.id in warnings) && it.state in FIXABLE }
        if (chosen.isEmpty()) {
          throw SweepException(400, "None of those warnings can be fixed now.")
        }
        val ids = chosen.map { it.id }.toSet()
        // Each chosen file's entry is replaced by a "waiting" one at the end; unchosen files keep
        // their order and state.
        val paths = chosen.map { it.path }.distinct()
        held.sweep =
          held.sweep.copy(
            phase = "fixing",
            warnings = held.sweep.warnings.map { if (it.id in ids) it.copy(state = "waiting", note = null) else it },
            files = held.sweep.files.filter { it.path !in paths } + paths.map { SweepFileResponse(it, "waiting") },
            message = null,
            error = null,
            updatedAt = next(),
          )
        // Started only once the lock is released, so the run can take it.
        held.job = scope.launch(start = CoroutineStart.LAZY) { run(folder, held, files, ids, before) }
        publish()
        held.job
      }
    // Starting here, outside withLock, lets the run take the non-reentrant Mutex itself.
    job?.start()
    return current(folder)
  }
}
