package com.altatix.warnings

import com.altatix.client.response.WarningSweepResponse
import com.altatix.compiler.Compiler
import java.nio.file.Path
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultWarningSweep(
    private val compiler: Compiler,
) : WarningSweep {
    private val lock = Mutex()

    private val folders = LinkedHashMap<Path, Held>()

    /** The error count per unit, keyed by the unit's id. */
    private fun errors(folder: Path): Map<String, Int> {
        val response = compiler.statuses.value.firstOrNull { it.root == folder.toString() }
        // A folder with no status gives an empty map; if two units share an id, the later count
        // wins.
        return response?.units.orEmpty().associate { it.id to it.errors }
    }

    /** What the build has to say about the choices, as one sentence the extension can show. */
    private fun summary(
        sweep: WarningSweepResponse,
        chosen: Set<String>,
    ): String {
        val mine = sweep.warnings.filter { it.id in chosen }
        val fixed = mine.count { it.state == "fixed" }
        val written = mine.count { it.state == "written" }
        // A null or zero newErrors adds no sentence.
        val broke = sweep.newErrors?.takeIf { it > 0 }?.let { " The build has ${count(it, "more error")} than before." }.orEmpty()
        return when {
            // Also taken when no chosen id matches any warning.
            fixed + written == 0 -> "None of ${count(mine.size, "warning")} could be fixed.$broke"
            written > 0 ->
                "Fixes written for ${fixed + written} of ${count(mine.size, "warning")}; " +
                    "${if (written == 1) "one is" else "$written are"} not checked.$broke"
            else -> "$fixed of ${count(mine.size, "warning")} fixed.$broke"
        }
    }

    /** Restores the folder, stops what a sweep is doing there, and says where things stand. */
    override suspend fun stop(root: Path): WarningSweepResponse {
        val folder = canonical(root)
        restore(folder)
        val held = lock.withLock { folders[folder] }
        // Both waits finish before current is read, so the response reflects a stopped sweep; a
        // folder with no entry skips them.
        held?.job?.cancelAndJoin()
        held?.keep?.join()
        return current(folder)
    }
}
