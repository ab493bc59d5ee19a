package com.altatix.warnings

import com.altatix.client.response.SweepEditResponse
import com.altatix.client.response.SweepFixResponse
import com.altatix.client.response.SweepSummaryResponse
import com.altatix.warnings.store.SweepStore
import com.altatix.warnings.store.SweepSummary
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** In-process, folder-scoped implementation of the warning sweep. */
class DefaultWarningSweep(
  private val now: () -> Long,
  private val store: SweepStore,
) : WarningSweep {

  private val lock = Mutex()

  private val folders = LinkedHashMap<Path, Held>()

  private class Kept(
    val original: String,
    val fix: com.altatix.warnings.fix.FileFix,
    val asked: Map<Int, String>,
  )

  override suspend fun shown(root: Path, path: String, sweep: String?): SweepFixResponse {
    val folder = canonical(root)
    restore(folder)
    val inMemory =
      lock.withLock {
        // A held sweep only answers when no sweep id was asked for or the ids match.
        val matched = folders[folder]?.takeIf { h -> sweep == null || h.sweep.id == sweep }
        // A null id with nothing held answers 404 at once; a mismatched id falls through to the
        // store instead.
        if (matched == null && sweep == null) {
          throw SweepException(404, "That file has no fix to show.")
        }
        matched?.let { h ->
          val kept = h.fixes[path] ?: throw SweepException(404, "That file has no fix to show.")
          SweepFixResponse(
            path,
            kept.fix.before,
            kept.fix.after,
            kept.fix.edits.map { e ->
              SweepEditResponse(
                e.placed.from,
                e.placed.to,
                e.placed.insert,
                e.warnings.mapNotNull { w -> kept.asked[w] },
              )
            },
          )
        }
      }
    if (inMemory != null) return inMemory
    // Reached only with a sweep id, since a null id either matched in memory or already threw.
    val found =
      runInterruptible(Dispatchers.IO) { store.fix(folder.toString(), sweep ?: "", path) }
        ?: throw SweepException(404, "That file has no fix to show.")
    return SweepFixResponse(
      path,
      found.before,
      found.after,
      found.edits.map { e -> SweepEditResponse(e.from, e.to, e.insert, e.warnings.mapNotNull { w -> found.asked[w] }) },
    )
  }

  override suspend fun history(root: Path): List<SweepSummaryResponse> {
    val folder = canonical(root)
    restore(folder)
    // Read outside the lock so store I/O never holds the mutex.
    val kept = runInterruptible(Dispatchers.IO) { store.list(folder.toString()) }
    val mine =
      lock.withLock {
        // Only a held sweep in a resting phase is listed; one still running is left out.
        folders[folder]?.takeIf { it.sweep.phase in RESTING }?.let { h ->
          val saved = kept.firstOrNull { it.id == h.sweep.id }?.savedAt ?: now()
          SweepSummary.of(h.sweep, saved, h.fixes.keys)
        }
      }
    // The held summary goes first and replaces its stored copy, so no id appears twice.
    return if (mine == null) kept else listOf(mine) + kept.filter { it.id != mine.id }
  }

  companion object {
    private val RESTING = setOf("done", "no-warnings", "nothing-to-fix", "error")
  }
}
