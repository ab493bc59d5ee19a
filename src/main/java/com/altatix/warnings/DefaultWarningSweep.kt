package com.altatix.warnings

import com.altatix.client.response.ProblemResponse
import com.altatix.client.response.WarningSweepResponse
import com.altatix.codewriter.CodeWriter
import com.altatix.compiler.Compiler
import com.altatix.notification.Notifier
import com.altatix.warnings.fix.FileFix
import com.altatix.warnings.fix.FileFixer
import com.altatix.warnings.fix.FixedEdit
import com.altatix.warnings.fix.PlacedEdit
import com.altatix.warnings.fix.WarningFixer
import com.altatix.warnings.store.KeptSweep
import com.altatix.warnings.store.MemorySweepStore
import com.altatix.warnings.store.SweepStore
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultWarningSweep(
    private val compiler: Compiler,
    private val writer: CodeWriter,
    private val fixer: WarningFixer,
    private val notifier: Notifier = Notifier.NONE,
    private val parallel: Int = 3,
    private val now: () -> Long = { System.currentTimeMillis() },
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val store: SweepStore = MemorySweepStore(),
) : WarningSweep {

    // The supervisor keeps one failed child from cancelling the rest.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    private val lock = Mutex()
    private val folders = LinkedHashMap<Path, Held>()

    /** Folders answered from disk already, so an empty or broken store is asked once. */
    private val asked = HashSet<Path>()

    private val keeping = Mutex()

    private val state = MutableStateFlow<List<WarningSweepResponse>>(emptyList())
    private val files = FileFixer(fixer)
    private var revision = 0L
    override val sweeps: StateFlow<List<WarningSweepResponse>> = state.asStateFlow()

    /** The current sweep of a folder, or an empty one if there is none. */
    override suspend fun current(root: Path): WarningSweepResponse {
        val folder = canonical(root)
        restore(folder)
        return lock.withLock {
            folders[folder]?.sweep
        } ?: WarningSweepResponse(folder.toString())
    }

    /**
     * Loads the kept sweep of a folder once, unless a sweep of that folder is
     * already held. The revision counter rises to at least the kept revision.
     */
    private suspend fun restore(folder: Path) {
        val alreadyAsked = lock.withLock { folder in asked }
        if (alreadyAsked) return

        val kept: KeptSweep? = try {
            // The blocking read runs on the IO dispatcher and stays cancellable.
            runInterruptible(Dispatchers.IO) { store.latest(folder.toString()) }
        } catch (e: CancellationException) {
            // Cancellation is passed on, not reported as a failed read.
            throw e
        } catch (e: Exception) {
            System.err.println("Warnings sweep: the kept sweep could not be read. ${e::class.simpleName}: ${e.message}")
            // A failed read counts as no kept sweep. The folder is still marked as asked below, so
            // the store is not read again.
            null
        }

        lock.withLock {
            // The store is read outside the lock, so two callers may both read. Only the first to
            // add the folder applies its result, and a sweep already held wins over the kept one.
            if (!asked.add(folder) || kept == null || folder in folders) return

            // The counter is raised first so it never falls below the kept revision.
            revision = maxOf(revision, kept.sweep.revision)
            val held = Held(
                kept.sweep.copy(
                    notes = (kept.sweep.notes + RESTORED).distinct(),
                    revision = next(),
                    kept = true,
                ),
            )

            held.fixes.putAll(
                kept.fixes.mapValues { (_, fix) ->
                    Kept(
                        original = fix.original,
                        fix = FileFix(
                            fix.before,
                            fix.after,
                            fix.edits.map { FixedEdit(PlacedEdit(it.index, it.from, it.to, it.insert), it.warnings) },
                            fix.skipped,
                        ),
                        asked = fix.asked,
                    )
                },
            )

            // Files without an order count as 0, as does an empty list: orders 1, 3 and none give
            // 3.
            held.written = kept.sweep.files.maxOfOrNull { it.order ?: 0 } ?: 0
            // Ids like "w12" give 12, and ids that do not parse count as 0: "w7", "w12" and "x"
            // give 12.
            held.named = kept.sweep.warnings.maxOfOrNull { it.id.removePrefix("w").toIntOrNull() ?: 0 } ?: 0
            folders[folder] = held
            publish()
        }
    }

    /** A file's original text with the fix made for it. */
    private class Kept(
        val original: String,
        val fix: FileFix,
        val asked: Map<Int, String>,
    )

    companion object {
        /**
         * Digits are grouped in the default locale, for example 1 gives "1 warning" and 1200 gives
         * "1,200 errors".
         */
        private fun count(count: Int, word: String): String =
            "%,d".format(count) + " " + word + (if (count == 1) "" else "s")

        const val MAX_CHARS = 200000

        private const val WARNING = "warning"
        private const val ERROR = "error"
        private const val GRADLE = "gradle"
        private const val RESTORED =
            "This is the sweep from before the app started again. The code may have changed since: scan again for a fresh list."
        private const val NO_FIX = "That file has no fix to show."
        private const val UNREACHABLE =
            "The model could not be reached, so nothing was fixed. Check the provider in Settings, then fix again."

        private val BUILDING = setOf("waiting", "installing", "building")
        private val RESTING = setOf("listed", "done", "stopped", "failed")
        private val FIXABLE = setOf("found", "skipped", "remains", "undone")
        private val UNREACHED = setOf("waiting", "fixing")
        private val PUT_BACK = setOf("written", "fixed", "remains")

        /**
         * Problems sort by file name ignoring case, then by full path, then by line.
         */
        private val ORDER = compareBy<ProblemResponse>(
            { it.file.substringAfterLast('/').lowercase() },
            { it.file },
            { it.line },
        )
    }
}
