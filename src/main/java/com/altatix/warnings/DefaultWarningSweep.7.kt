package com.altatix.warnings

import com.altatix.compiler.Compiler
import java.nio.file.Path
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DefaultWarningSweep(
  private val compiler: Compiler
) : WarningSweep {
  private val lock = Mutex()

  private suspend fun stopped(folder: Path, held: Held, phase: String = "stopped", error: String? = null) {
    // Units are only stopped while the sweep is still in its checking phase.
    val checking = lock.withLock { held.sweep.phase == "checking" }
    if (checking) {
      for (unit in held.sweep.units) {
        // Best-effort release; never let a single stop failure abort the others.
        runCatching { compiler.stop(folder, unit) }
      }
    }
    // A null error keeps the existing message, and the phase is set even when no units were
    // stopped.
    change(held) { sweep -> sweep.copy(phase = phase, message = error ?: sweep.message) }
  }

  companion object {
    /**
     * Under an English default locale, count(1200, "warning") gives "1,200 warnings"; only 1 stays
     * singular, so 0 is plural.
     */
    private fun count(count: Int, word: String): String {
      return "%,d".format(count) + " " + word + (if (count == 1) "" else "s")
    }
  }
}
