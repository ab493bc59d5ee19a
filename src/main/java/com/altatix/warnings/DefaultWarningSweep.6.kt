package com.altatix.warnings

import com.altatix.client.response.SweepWarningResponse
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.warnings.fix.FileFixer
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DefaultWarningSweep(
    private val notifier: Notifier,
    private val parallel: Int,
    internal val lock: Mutex,
    private val files: FileFixer,
) : WarningSweep {

    /** Fixes the chosen warnings file by file, checks the written files again, and reports the outcome. */
    private suspend fun run(
        folder: Path,
        held: Held,
        files: List<String>,
        chosen: Set<String>,
        errorsBefore: Map<String, Int>,
    ) {
        val told =
            notifier.begin(
                Work(
                    "warning-fix",
                    "Warning fixes",
                    folder.toString(),
                ),
            )
        try {
            val selected = lock.withLock { held.sweep.warnings.filter { it.id in chosen } }
            val byFile = selected.groupBy { it.path }
            // Several workers drain a channel of files; each file goes to one worker only.
            val waiting = Channel<Map.Entry<String, List<SweepWarningResponse>>>(Channel.UNLIMITED)
            byFile.entries.forEach { waiting.trySend(it) }
            // Closing after queueing lets each worker's receive loop end once the channel is
            // drained, instead of waiting for more files.
            waiting.close()
            // Counts the files whose fix could not reach the model at all.
            val unreachable = Ref.IntRef()
            // Returns only after every worker ends; a failing worker cancels the rest and its
            // exception lands in the catch below.
            coroutineScope {
                // No more workers than files, so none start idle; with no files, none start at
                // all.
                repeat(parallel.coerceAtMost(byFile.size)) { launch { fixWorker(waiting, held, unreachable) } }
            }
            // The files this pass wrote.
            val written = lock.withLock { held.sweep.files.filter { byFile.containsKey(it.path) && it.state == "written" }.map { it.path } }
            // The sweep fails only when every file was unreachable and nothing was written; any
            // partial progress goes on to the check.
            if (written.isEmpty() && unreachable.element == byFile.size) {
                change(held) { it.copy(phase = "failed", error = "The model could not be reached, so nothing was fixed. Check the provider in Settings, then fix again.") }
                told.failed("The model could not be reached, so nothing was fixed. Check the provider in Settings, then fix again.")
                return
            }
            // Only the written files are checked again against the errors from before.
            if (written.isNotEmpty()) check(folder, held, files, written.toSet(), errorsBefore)
            val ended = change(held) { it.copy(phase = "fixed") }
            told.done(summary(ended, chosen))
        } catch (problem: CancellationException) {
            // Cancellation stops the sweep without marking it failed.
            withContext(NonCancellable) { stopped(folder, held) }
            told.cancelled()
            // Rethrown so the caller's cancellation still goes ahead after the state is recorded.
            throw problem
        } catch (problem: Exception) {
            System.err.println(
                "Warnings sweep: fixing failed. ${problem::class.simpleName}: ${problem.message}",
            )
            // Runs even if the job is cancelled meanwhile, so the failed state is still stored.
            withContext(NonCancellable) {
                stopped(
                    folder,
                    held,
                    phase = "failed",
                    error = "The fixes could not be finished. What was written stays written, and can be put back.",
                )
            }
            told.failed("The fixes could not be finished.")
        } finally {
            // Runs on every exit, including the early return and the rethrown cancellation.
            keepAfter(folder, held)
        }
    }
}
