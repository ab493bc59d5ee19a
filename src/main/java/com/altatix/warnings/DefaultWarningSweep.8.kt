package com.altatix.warnings

import com.altatix.ai.AiFailure
import com.altatix.client.response.SweepWarningResponse
import com.altatix.client.response.WarningSweepResponse
import com.altatix.codewriter.Author
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.CodeWriterException
import com.altatix.warnings.fix.FileFix
import com.altatix.warnings.fix.FileFixer
import com.altatix.warnings.fix.FixRequest
import com.altatix.warnings.fix.FixWarning
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultWarningSweep(
    private val writer: CodeWriter,
    internal val lock: Mutex,
    private val files: FileFixer,
) : WarningSweep {

    // The text a file had before its first fix, the latest fix, and the warning number to id map sent with it.
    private class Kept(
        val original: String,
        val fix: FileFix,
        val asked: Map<Int, String>,
    )

    // Returns false only when the model could not be reached; every other outcome lets the sweep go on.
    internal suspend fun fixFile(
        held: Held,
        path: String,
        warnings: List<SweepWarningResponse>,
    ): Boolean {
        val ids = warnings.map { it.id }.toSet()
        change(held) { sweep ->
            sweep.copy(
                warnings = sweep.warnings.map { if (it.id in ids) it.copy(status = "fixing") else it },
                files = sweep.files.map { if (it.path == path) it.copy(status = "fixing") else it },
            )
        }
        val read = try {
            writer.read(path)
        } catch (e: CodeWriterException) {
            skip(held, path, ids, "The file could not be read.")
            return true
        }
        /**
         * Oversized files are skipped, but the sweep goes on.
         */
        if (read.text.length > 200000) {
            skip(
                held,
                path,
                ids,
                "The file is too large to be fixed in one go (${"%,d".format(read.text.length)} characters).",
            )
            return true
        }
        // Warnings are numbered from 1 in the request sent to the model.
        val asked = warnings.mapIndexed { index, warning -> (index + 1) to warning }
        val request = FixRequest(
            path,
            read.text,
            asked.map { (number, warning) ->
                FixWarning(number, warning.line, warning.column, warning.message, warning.code)
            },
        )
        val fix = try {
            files.fix(request, held.sweep.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val code = (e as? AiFailure)?.code ?: e::class.simpleName
            System.err.println("Warnings sweep: no fix for $path. $code: ${e.message}")
            skip(held, path, ids, "The model could not be reached for this file.")
            return false
        }
        val numbers = asked.associate { (number, warning) -> number to warning.id }
        if (fix.edits.isEmpty()) {
            // With no note, each warning takes the model's reason for its own number, or the
            // default text.
            skip(held, path, ids, null) { id ->
                numbers.entries.firstOrNull { it.value == id }?.let { fix.skipped[it.key] }
                    ?: "The model made no change for this warning."
            }
            return true
        }
        // Once the fix is written, its result must be recorded even if the sweep is cancelled.
        withContext(NonCancellable) {
            try {
                writer.save(path, fix.after, read.version, Author.ASSISTANT, held.sweep.id)
            } catch (e: CodeWriterException) {
                // A failed save marks the file's warnings skipped and still returns true.
                skip(held, path, ids, "The file changed while it was being fixed, so its fix was not written.")
                return@withContext
            }
            lock.withLock {
                // On a later fix of the same path, the text from before the first fix is kept, not
                // the text just read.
                held.fixes[path] = Kept(held.fixes[path]?.original ?: read.text, fix, numbers)
                held.written += 1
                // The count is raised under the lock, so each written file gets a distinct order,
                // starting at 1.
                val order = held.written
                // Numbers the model returns that were never asked are dropped here.
                val fixed = fix.fixed.mapNotNull { numbers[it] }.toSet()
                val why = fix.skipped.mapNotNull { (number, reason) -> numbers[number]?.let { it to reason } }.toMap()
                held.sweep = held.sweep.copy(
                    warnings = held.sweep.warnings.map {
                        // Asked warnings the model did not list as fixed become skipped, with its
                        // reason for that number or no reason.
                        when (it.id) {
                            in fixed -> it.copy(status = "written", reason = null)
                            in ids -> it.copy(status = "skipped", reason = why[it.id])
                            else -> it
                        }
                    },
                    files = held.sweep.files.map {
                        if (it.path == path) it.copy(it.path, "written", fix.edits.size, order, null, 0) else it
                    },
                    seq = next(),
                )
                publish()
            }
        }
        return true
    }

    private suspend fun skip(
        held: Held,
        path: String,
        ids: Set<String>,
        note: String?,
        each: (String) -> String = { it },
    ): WarningSweepResponse = change(held) { sweep ->
        sweep.copy(
            warnings = sweep.warnings.map {
                // A non-null note is used for every warning and overrides the per-warning reason.
                if (it.id in ids) it.copy(status = "skipped", reason = note ?: each(it.id)) else it
            },
            files = sweep.files.map { if (it.path == path) it.copy(status = "skipped") else it },
        )
    }
}
