/*
 * Runs each operation of DefaultWarningSweep against a fresh copy of example/sample in a temporary
 * folder, with the real compiler and code writer and a chat model chosen per test. The helpers
 * rested, scanned and fixed chain the usual order: open with a scan, wait for a resting phase,
 * then fix and wait again. Stopping after each wait returns the final state. The notifier
 * completes one deferred with a summary or with cancelled, so a test can await what the user was
 * told. Refusals surface through status as the SweepException's code.
 */
package com.altatix.warnings

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.CastFixingModel
import com.altatix.client.response.WarningSweepResponse
import com.altatix.codewriter.CodeWriter
import com.altatix.compiler.Compiler
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.warnings.fix.ModelWarningFixer
import com.altatix.warnings.store.DatabaseSweepStore
import com.altatix.warnings.store.MemorySweepStore
import com.altatix.warnings.store.SweepStore
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Each job of the sweep, on a copy of example/sample, through the stand-ins. */
class SweepJobsTest {

    /**
     * JUnit gives each test its own empty directory, so no two tests share files.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * A deferred completes once, so the awaited value is the first task ending reported in the
     * test; later ones are ignored.
     */
    private val told = CompletableDeferred<String>()
    private val notifier = object : Notifier {
        override fun begin(work: Work) = object : Notifier.Task {
            override fun done(summary: String) { told.complete(summary) }
            override fun cancelled() { told.complete("cancelled") }
        }
    }

    private val names = "src/main/java/demo/Names.java"
    private val totals = "src/main/java/demo/Totals.java"

    private fun sample(): Path {
        val from = Path.of("example/sample")
        // The walk starts with example/sample itself, whose relative path is empty, so the temp
        // dir is first deleted and then copied back as an empty directory. Parents come before
        // their contents, and deleting each target first lets Files.copy run, since it refuses an
        // existing target. The source path is relative, so tests must run from the project root.
        Files.walk(from).use { paths ->
            paths.forEach { Files.copy(it, dir.resolve(from.relativize(it).toString()).also(Files::deleteIfExists)) }
        }
        // The real path matches the folder string that the sweeps report and that rested compares
        // against.
        return dir.toRealPath()
    }

    /**
     * A null model yields AiModels with no model, which is how a test turns AI off.
     */
    private fun sweep(folder: Path, model: ChatModel? = CastFixingModel(), store: SweepStore = MemorySweepStore(), compiler: Compiler = Compiler()) =
        DefaultWarningSweep(compiler, CodeWriter(folder), ModelWarningFixer(AiModels(model)), notifier, store = store)

    /** The sweep of [folder] once it rests; stop then waits for the work's last steps, after the phase. */
    private suspend fun WarningSweep.rested(folder: Path): WarningSweepResponse = withTimeout(60_000) {
        // These phases are the ones in which no scan or fix is running.
        sweeps.first { all -> all.any { it.folder == folder.toString() && it.phase in setOf("listed", "done", "stopped", "failed") } }
        stop(folder)
    }

    private suspend fun WarningSweep.scanned(folder: Path): WarningSweepResponse {
        open(folder, emptyList(), "", true)
        return rested(folder)
    }

    private suspend fun WarningSweep.fixed(folder: Path): WarningSweepResponse {
        scanned(folder)
        fix(folder, emptyList(), emptyList())
        return rested(folder)
    }

    /**
     * Returns 0 when the call completes, else the SweepException's status; any other exception
     * propagates.
     */
    private suspend fun status(call: suspend () -> Unit): Int =
        try { call(); 0 } catch (e: SweepException) { e.status }

    private fun states(sweep: WarningSweepResponse) = sweep.warnings.map { it.state }

    private fun read(folder: Path, path: String): String = Files.readString(folder.resolve(path))

    @Test
    fun `a scan builds the units and lists their warnings`() = runBlocking {
        val folder = sample()
        sweep(folder).use { sweep ->
            assertEquals("scanning", sweep.open(folder, emptyList(), "", true).phase)
            val listed = sweep.rested(folder)
            assertEquals("listed", listed.phase)
            assertTrue(listed.scanned)
            assertEquals(
                listOf("w1 Names.java:7", "w2 Names.java:12", "w3 Totals.java:5", "w4 Totals.java:13"),
                listed.warnings.map { "${it.id} ${it.path.substringAfterLast('/')}:${it.line}" },
            )
            assertEquals(emptyList<String>(), listed.notes)
        }
    }

    @Test
    fun `listing only tells what the last build left`() = runBlocking {
        val folder = sample()
        sweep(folder).use { sweep ->
            val unbuilt = sweep.open(folder, emptyList(), "", false)
            assertEquals("listed", unbuilt.phase)
            assertTrue(unbuilt.warnings.isEmpty())
            assertTrue(unbuilt.notes.single().endsWith("has not been built, so none of its warnings are known. Scan to read them."))

            sweep.scanned(folder)
            // Appending a newline changes Names.java after the build, so its two warnings are left
            // out and only the two of Totals.java remain, as the second note counts.
            Files.writeString(folder.resolve(names), read(folder, names) + "\n")
            val listed = sweep.open(folder, emptyList(), "", false)
            assertEquals(listOf(totals, totals), listed.warnings.map { it.path })
            assertTrue(listed.notes[0].endsWith("Gradle compiles only what changed, so a scan may find more."))
            assertEquals("2 warnings left out: their files changed since the build. Scan to read them again.", listed.notes[1])
        }
    }

    @Test
    fun `a fix writes the casts, and the check finds them fixed`() = runBlocking {
        val folder = sample()
        sweep(folder).use { sweep ->
            val done = sweep.fixed(folder)
            assertEquals("done", done.phase)
            // The third warning is on the Totals class line, not a cast, so the model skips it
            // with a note.
            assertEquals(listOf("fixed", "fixed", "skipped", "fixed"), states(done))
            assertTrue(done.warnings[2].note!!.startsWith("Only redundant casts are fixed here"))
            assertEquals(0, done.newErrors)
            assertFalse(read(folder, names).contains("(String)"))
            // The summary counts fixed warnings over all listed ones: 3 of 4.
            assertEquals("3 of 4 warnings fixed.", withTimeout(60_000) { told.await() })
        }
    }

    @Test
    fun `stop ends a running fix or scan stopped, and nothing opens meanwhile`() = runBlocking {
        val folder = sample()
        // Released on the first model call, so the test knows the fix is waiting inside doChat.
        val asked = CountDownLatch(1)
        val slow = object : ChatModel {
            override fun doChat(request: ChatRequest): ChatResponse {
                asked.countDown()
                // Only an interrupt ends this sleep early; otherwise the error is thrown after a
                // minute.
                Thread.sleep(60_000)
                error("The fix was not stopped.")
            }
        }
        val compiler = Compiler()
        sweep(folder, slow, compiler = compiler).use { sweep ->
            sweep.scanned(folder)
            sweep.fix(folder, emptyList(), emptyList())
            asked.await()
            // While the fix runs, opening a scan of the same folder is refused with 409.
            assertEquals(409, status { sweep.open(folder, emptyList(), "", true) })
            val stopped = sweep.stop(folder)
            assertEquals("stopped", stopped.phase)
            // The stopped fix wrote nothing: every warning is still found and no file is listed.
            assertEquals(listOf("found", "found", "found", "found"), states(stopped))
            assertTrue(stopped.files.isEmpty())
            assertEquals("cancelled", told.await())

            // A class large enough that javac is still at it when the stop comes.
            val methods = (1..6000).joinToString("") { "    int m$it() { return $it; }\n" }
            Files.writeString(folder.resolve("src/main/java/demo/Large.java"), "package demo;\n\nclass Large {\n$methods}\n")
            sweep.open(folder, emptyList(), "", true)
            // Waits until the compiler reports its unit building, so the stop lands mid-compile.
            // single throws if the compiler lists more than one unit.
            withTimeout(60_000) { compiler.statuses.first { all -> all.any { it.units.single().state == "building" } } }
            val scan = sweep.stop(folder)
            // The scan did not finish, so the sweep is not marked scanned.
            assertEquals("stopped" to false, scan.phase to scan.scanned)
            assertEquals("stopped", compiler.statuses.value.single().units.single().state)
        }
    }

    @Test
    fun `undo puts back one file, then the rest, even one fixed again in vain, but not a file changed since`() = runBlocking {
        val folder = sample()
        val original = read(folder, names)
        sweep(folder).use { sweep ->
            sweep.fixed(folder)
            // Only Names.java is put back: its two warnings become undone, and the cast in
            // Totals.java stays fixed.
            val one = sweep.undo(folder, names)
            assertEquals(original, read(folder, names))
            assertEquals(listOf("undone", "undone", "skipped", "fixed"), states(one))
            // Names.java has nothing left to put back, so a second undo of it finds nothing and
            // gives 404.
            assertEquals(404, status { sweep.undo(folder, names) })

            // w3 is skipped again, which leaves Totals' earlier fix to put back.
            sweep.fix(folder, emptyList(), listOf("w1", "w2", "w3"))
            sweep.rested(folder)
            // Changing Names.java after its second fix makes undo leave it written, with a note.
            Files.writeString(folder.resolve(names), read(folder, names) + "// mine\n")
            val all = sweep.undo(folder, null)
            assertEquals(
                mapOf(names to ("written" to "It changed since its fix, so it was not put back."), totals to ("undone" to null)),
                all.files.associate { it.path to (it.state to it.note) },
            )
            // Totals.java gets its cast back from the first sweep's fix, though the second fix
            // wrote nothing to it.
            assertTrue(read(folder, totals).contains("(int)"))
            assertTrue(read(folder, names).endsWith("// mine\n"))
        }
    }

    @Test
    fun `shown gives a written file's before, after and edits`() = runBlocking {
        val folder = sample()
        val original = read(folder, names)
        sweep(folder).use { sweep ->
            val done = sweep.fixed(folder)
            val shown = sweep.shown(folder, names)
            assertEquals(original, shown.before)
            assertEquals(read(folder, names), shown.after)
            // One edit per cast, each carrying the id of the warning it fixes.
            assertEquals(listOf(listOf("w1"), listOf("w2")), shown.edits.map { it.warnings })
            assertEquals(404, status { sweep.shown(folder, "src/main/java/demo/Other.java") })
            // An unknown sweep id gives 404, as does a path that was not written.
            assertEquals(404, status { sweep.shown(folder, names, "an older sweep") })
            // Naming the current sweep's id gives the same result as the default.
            assertEquals(shown, sweep.shown(folder, names, done.id))
        }
    }

    @Test
    fun `history lists kept sweeps, and kept gives one`() = runBlocking {
        val folder = sample()
        sweep(folder).use { sweep ->
            val first = sweep.fixed(folder)
            val second = sweep.scanned(folder)
            val history = sweep.history(folder)
            // History lists newest first.
            assertEquals(listOf(second.id, first.id), history.map { it.id })
            // The first sweep fixed three warnings and skipped one.
            assertEquals(listOf(3, 1), history[1].let { listOf(it.fixed, it.skipped) })
            assertEquals("done", sweep.kept(folder, first.id).phase)
            assertEquals(404, status { sweep.kept(folder, "unknown") })
        }
    }

    @Test
    fun `mistakes are refused, and a fix with AI off touches nothing`() = runBlocking {
        val folder = sample()
        val original = read(folder, names)
        sweep(folder).use { sweep ->
            assertEquals(400, status { sweep.open(folder, emptyList(), "src/../..", true) })
            // A unit name that matches no unit gives 404.
            assertEquals(404, status { sweep.open(folder, emptyList(), "", true, listOf(":nothing")) })
            // Fixing before any sweep exists, or undoing when nothing was written, gives 404.
            assertEquals(404, status { sweep.fix(folder, emptyList(), emptyList()) })
            sweep.scanned(folder)
            assertEquals(404, status { sweep.undo(folder, null) })
        }
        sweep(folder, model = null).use { sweep ->
            sweep.scanned(folder)
            // With AI off, fix throws AiFailure before touching files, and the sweep stays listed.
            val off = runCatching { sweep.fix(folder, emptyList(), emptyList()) }.exceptionOrNull()
            assertEquals("AI_OFF", (off as AiFailure).code)
            assertEquals(original, read(folder, names))
            assertEquals("listed", sweep.current(folder).phase)
        }
    }

    @Test
    fun `a new sweep on the same database restores the last, and can show, undo and fix it`(@TempDir data: Path) = runBlocking {
        val folder = sample()
        val original = read(folder, names)
        val db = data.resolve("sweeps.db")
        // first is the fixed sweep, returned out of use.
        val first = sweep(folder, store = DatabaseSweepStore(db)).use { sweep ->
            sweep.fixed(folder)
        }
        sweep(folder, store = DatabaseSweepStore(db)).use { sweep ->
            val restored = sweep.current(folder)
            assertEquals(first.id, restored.id)
            assertTrue(restored.kept)
            assertTrue(restored.notes.single().startsWith("This is the sweep from before the app started again."))
            assertEquals(listOf(first.id), sweep.history(folder).map { it.id })
            assertEquals(read(folder, names), sweep.shown(folder, names).after)
            sweep.undo(folder, names)
            assertEquals(original, read(folder, names))
            // A restored sweep can still be fixed: w1, put back just above, is fixed again.
            sweep.fix(folder, emptyList(), listOf("w1"))
            assertEquals("fixed", sweep.rested(folder).warnings[0].state)
        }
    }
}
