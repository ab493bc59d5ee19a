package com.altatix.warnings

import com.altatix.client.response.WarningSweepResponse
import com.altatix.warnings.fix.FileFix
import kotlinx.coroutines.Job
import java.nio.file.Path

class DefaultWarningSweep : WarningSweep {
  private val asked = HashSet<Path>()

  private class Kept(val original: String, val fix: FileFix, val asked: Map<Int, String>)

  /**
   * The sweep response can be replaced while its fixes, jobs and counters stay.
   */
  private class Held(var sweep: WarningSweepResponse) {
    var job: Job? = null
    // Unlike job, writes to keep are visible to other threads without locking.
    @Volatile var keep: Job? = null
    val fixes = HashMap<String, Kept>()
    var written = 0
    var named = 0
  }

  companion object {
    // Formats the count with grouping separators and adds a plural "s" unless it is exactly one.
    private fun count(count: Int, word: String): String =
      "%,d".format(count) + " " + word + if (count == 1) "" else "s"
  }
}
