/*
 * Runs one full sweep of the folder named by the first argument from the command line and prints
 * each result. It builds a DefaultWarningSweep over a compiler, a code writer for that folder, a
 * model-backed fixer, a printing notifier and a database store. Then it scans, fixes, shows one
 * written file, prints the kept history and undoes every file. Each step that starts background
 * work is followed by rested, which waits until the folder's sweep reaches a resting phase. The
 * file texts read before the fix let the last line check that undo restored them.
 */
package com.altatix.warnings.example

import com.altatix.ai.AiModels
import com.altatix.ai.CastFixingModel
import com.altatix.client.response.WarningSweepResponse
import com.altatix.codewriter.CodeWriter
import com.altatix.compiler.Compiler
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.warnings.DefaultWarningSweep
import com.altatix.warnings.WarningSweep
import com.altatix.warnings.fix.ModelWarningFixer
import com.altatix.warnings.store.DatabaseSweepStore
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** Sweeps the folder in args[0] once, keeping its sweeps in the database file args[1]. */
fun main(args: Array<String>) = runBlocking {
    // toRealPath throws if the folder does not exist and resolves links and relative parts. The
    // resulting string is what rested compares with each sweep's folder.
    val folder = Path.of(args[0]).toRealPath()
    // Each task's end is only printed, so the summary the sweep reports shows up in the output.
    val notifier = object : Notifier {
        override fun begin(work: Work) = object : Notifier.Task {
            override fun done(summary: String) = println("Told: $summary")
            override fun failed(message: String) = println("Told: failed. $message")
        }
    }
    val sweep = DefaultWarningSweep(
        Compiler(),
        CodeWriter(folder),
        ModelWarningFixer(AiModels(CastFixingModel())),
        notifier,
        store = DatabaseSweepStore(Path.of(args[1])),
    )
    sweep.use {
        sweep.open(folder, emptyList(), "", scan = true)
        val listed = sweep.rested(folder)
        println("Listed (${listed.phase}):")
        listed.warnings.forEach { println("  ${it.id} ${it.path}:${it.line}:${it.column} ${it.message}") }
        // The texts are read before the fix, one per distinct path, so the final comparison has
        // the untouched contents.
        val texts = listed.warnings.map { it.path }.distinct().associateWith { Files.readString(folder.resolve(it)) }

        sweep.fix(folder, emptyList(), emptyList())
        val fixed = sweep.rested(folder)
        println("Fixed (${fixed.phase}, new errors ${fixed.newErrors}):")
        fixed.warnings.forEach { println("  ${it.id} ${it.state}${it.note?.let { note -> ": $note" } ?: ""}") }

        // first throws when no file of the sweep reached the written state, for example when the
        // model skipped every warning.
        val written = fixed.files.first { it.state == "written" }.path
        val shown = sweep.shown(folder, written)
        println("Shown $written, before:\n${shown.before}after:\n${shown.after}")

        println("History:")
        sweep.history(folder).forEach {
            println("  ${it.id} ${it.phase}: ${it.warnings} warnings, ${it.fixed} fixed, ${it.skipped} skipped, ${it.undone} undone")
        }

        // A null path asks undo for the sweep's files rather than one of them.
        val undone = sweep.undo(folder, null)
        println("Undone:")
        undone.files.forEach { println("  ${it.path} ${it.state}") }
        println("Files back as they were: ${texts.all { (path, text) -> Files.readString(folder.resolve(path)) == text }}")
    }
}

/** The sweep of [folder] once it rests; stop then waits for the work's last steps, after the phase. */
private suspend fun WarningSweep.rested(folder: Path): WarningSweepResponse {
    // Suspends until some emission of the sweeps flow holds a sweep of this folder in a resting
    // phase. The matched list itself is discarded, and stop supplies the result.
    sweeps.first { all -> all.any { it.folder == folder.toString() && it.phase in RESTING } }
    return stop(folder)
}

/**
 * Phases in which no scan or fix is running for the folder.
 */
private val RESTING = setOf("listed", "done", "stopped", "failed")
