package com.altatix.warnings

import com.altatix.client.response.SweepFileResponse
import com.altatix.client.response.SweepWarningResponse
import com.altatix.client.response.WarningSweepResponse
import com.altatix.codewriter.Author
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.FileChange
import com.altatix.warnings.fix.FileFix
import com.altatix.warnings.fix.FileFixer
import java.nio.file.Path
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultWarningSweep(
    private val writer: CodeWriter,
    private val files: FileFixer,
) : WarningSweep {

    private val lock = Mutex()

    private val folders = LinkedHashMap<Path, Held>()

    /**
     * What is kept for one file that was fixed: its original text, what the
     * fix did, and the warnings it was asked to fix.
     */
    private class Kept(
        val original: String,
        val fix: FileFix,
        val asked: Map<Int, String>,
    )

    /**
     * Put written fixes back — one file, or all in a sweep. Each file is put
     * back as the user's own change, and only if it is still as its fix left
     * it; otherwise it is left and given a note saying why.
     */
    override suspend fun undo(root: Path, path: String?): WarningSweepResponse {
        val folder = canonical(root)
        restore(folder)
        // Which files to put back is settled under the lock, but the writer runs only after the
        // lock is released, so other calls on this sweep are not held up while files are written.
        val (held, back) = lock.withLock {
            val held = folders[folder] ?: throw SweepException(404, "Nothing was fixed here.")
            // A running sweep may still write these files, so undo waits until it stops.
            if (held.job?.isActive == true) {
                throw SweepException(409, "This sweep is still running. Stop it first.")
            }
            val back = held.sweep.files
                .filter { it.state == "written" && (path == null || it.path == path) }
                .mapNotNull { file -> held.fixes[file.path]?.let { FileChange(file.path, it.fix.after, it.original) } }
            if (back.isEmpty()) {
                throw SweepException(
                    404,
                    if (path == null) "No fix is left to put back." else "That file has no fix to put back.",
                )
            }
            held to back
        }
        // Each file is given to the writer on its own; only those it applied in full count as put back.
        val done = back.filter { writer.apply(listOf(it), Author.USER).complete }.map { it.path }.toSet()
        // Files the writer did not apply in full keep their "written" state and only gain a note,
        // so undo can be tried on them again.
        val kept = back.map { it.path }.toSet() - done
        lock.withLock {
            // With its kept fix gone, a later undo finds nothing to put back for that file.
            done.forEach { held.fixes.remove(it) }
            fun putWarning(it: SweepWarningResponse) = if (it.path in done && it.state in PUT_BACK) {
                it.copy(state = "undone", note = null)
            } else {
                it
            }
            fun putFile(it: SweepFileResponse) = when {
                it.path in done -> it.copy(state = "undone", note = null, attempts = 0)
                it.path in kept -> it.copy(note = "It changed since its fix, so it was not put back.")
                else -> it
            }
            held.sweep = held.sweep.copy(
                warnings = held.sweep.warnings.map { putWarning(it) },
                files = held.sweep.files.map { putFile(it) },
                next = next(),
            )
            publish()
        }
        rest(folder, held)
        return current(folder)
    }

    companion object {
        // Warning states that are marked undone when their file is put back.
        private val PUT_BACK = setOf("undone", "pending", "failed")
    }
}
