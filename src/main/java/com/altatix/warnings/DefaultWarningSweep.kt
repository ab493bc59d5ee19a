package com.altatix.warnings

import com.altatix.ai.AiFailure
import com.altatix.client.response.BuildStatusResponse
import com.altatix.client.response.BuildUnitResponse
import com.altatix.client.response.ProblemResponse
import com.altatix.client.response.SweepEditResponse
import com.altatix.client.response.SweepFileResponse
import com.altatix.client.response.SweepFixResponse
import com.altatix.client.response.SweepSummaryResponse
import com.altatix.client.response.SweepWarningResponse
import com.altatix.client.response.WarningSweepResponse
import com.altatix.codewriter.Author
import com.altatix.codewriter.CodeWriter
import com.altatix.codewriter.CodeWriterException
import com.altatix.codewriter.FileChange
import com.altatix.compiler.Compiler
import com.altatix.compiler.CompilerException
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.warnings.fix.FileFix
import com.altatix.warnings.fix.FileFixer
import com.altatix.warnings.fix.FixRequest
import com.altatix.warnings.fix.FixWarning
import com.altatix.warnings.fix.FixedEdit
import com.altatix.warnings.fix.PlacedEdit
import com.altatix.warnings.fix.WarningFixer
import com.altatix.warnings.store.KeptEdit
import com.altatix.warnings.store.KeptFix
import com.altatix.warnings.store.KeptSweep
import com.altatix.warnings.store.MemorySweepStore
import com.altatix.warnings.store.SweepStore
import com.altatix.warnings.store.SweepSummary
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * In-process, folder-scoped implementation of the warning sweep.
 *
 * Runs warning sweeps over folders. A folder holds at most one running sweep at a time; opening a
 * folder either starts a scan of its build units or only lists them.
 */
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
    private val fileFixer = FileFixer(fixer)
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

    private fun keepAfter(folder: Path, held: Held) {
        held.keep = scope.launch { rest(folder, held) }
    }

    // Copies a resting sweep into stored form under the lock, then saves it off the lock.
    private suspend fun rest(folder: Path, held: Held) {
        // Once started, the save runs to the end even if the job or scope is cancelled.
        withContext(NonCancellable) {
            // Holding this across the store write keeps saves in order, one at a time, while
            // `lock` is released before the slow I/O.
            keeping.withLock {
                val kept = lock.withLock {
                    // A newer Held for this folder, or a sweep that is no longer resting, means
                    // this save is stale, so nothing is written.
                    if (folders[folder] !== held || held.sweep.phase !in RESTING) {
                        return@withLock null
                    }
                    KeptSweep(
                        held.sweep,
                        held.fixes.mapValues { (_, kept) ->
                            KeptFix(
                                kept.original,
                                kept.fix.before,
                                kept.fix.after,
                                kept.fix.edits.map {
                                    KeptEdit(
                                        it.placed.index,
                                        it.placed.from,
                                        it.placed.to,
                                        it.placed.insert,
                                        it.warnings
                                    )
                                },
                                kept.fix.skipped,
                                kept.asked
                            )
                        }
                    )
                }
                if (kept == null) return@withLock
                try {
                    runInterruptible(Dispatchers.IO) { store.put(folder.toString(), kept) }
                } catch (e: Exception) {
                    // A failed save is only reported, not rethrown, so the launched job ends
                    // normally.
                    System.err.println(
                        "Warnings sweep: the sweep could not be kept. ${e::class.simpleName}: ${e.message}"
                    )
                }
            }
        }
    }

    override suspend fun open(
        root: Path,
        files: List<String>,
        scope: String,
        scan: Boolean,
        only: List<String>,
    ): WarningSweepResponse {
        // Entries in `folders` are keyed by this form of the path.
        val folder = canonical(root)
        restore(folder)
        val within = SweepScope.normal(scope)
        // An empty scope means the whole folder, so no existence check is made. The blocking check
        // runs on the IO dispatcher and can be interrupted on cancellation.
        if (within.isNotEmpty() && !runInterruptible(Dispatchers.IO) { Files.exists(folder.resolve(within)) }) {
            throw SweepException(404, "That file or folder is no longer there.")
        }
        // The folder's units, narrowed to the scoped area and then to the parts named.
        val discovered = compiler.units(folder, files)
        // An empty `only` keeps every unit in scope.
        val units = SweepScope.units(discovered.units, within).filter { only.isEmpty() || it.id in only }
        if (units.isEmpty()) {
            throw SweepException(
                404,
                "Nothing here is built by a tool the app knows (Gradle, TypeScript, Python, Go or Cargo), so" +
                    " there are no compiler warnings to read.",
            )
        }
        val ids = units.map { it.id }
        val held = lock.withLock {
            val previous = folders[folder]
            // Only a job that is still active blocks a new sweep. A finished sweep, or one that
            // only listed units, is replaced.
            if (previous?.job?.isActive == true) {
                throw SweepException(409, "A sweep is still running here. Stop it first.")
            }
            val sweep = WarningSweepResponse(
                folder = folder.toString(),
                id = UUID.randomUUID().toString(),
                scope = within,
                units = ids,
                phase = if (scan) "scanning" else "listed",
                scanned = scan,
                revision = next(),
            )
            Held(sweep).also {
                folders[folder] = it
                // The job is launched dormant under the lock and started only after the lock is released.
                if (scan) {
                    // `this.scope` is needed because the `scope` parameter shadows the class's
                    // coroutine scope.
                    it.job = this.scope.launch(start = CoroutineStart.LAZY) { scan(folder, it, files) }
                }
                publish()
            }
        }
        if (scan) {
            held.job?.start()
        } else {
            // Without a scan the units are only listed, then the rest is done here.
            list(folder, held, units)
            rest(folder, held)
        }
        // Reads the current entry rather than returning `held.sweep`.
        return current(folder)
    }

    /**
     * Builds the sweep's units, then lists the warnings they left.
     *
     * A failed compile and any other failure are recorded in the held state instead of
     * being thrown; a cancellation is still thrown after its cleanup. [keepAfter] runs
     * however the scan ends.
     */
    private suspend fun scan(folder: Path, held: Held, files: List<String>) {
        val units = held.sweep.units
        // CancellationException is an Exception, so its handler must stay ahead of the general
        // one; otherwise a cancellation would be swallowed and recorded as a failed scan.
        try {
            val built = built(folder, files, units)
            list(folder, held, built)
        } catch (cause: CancellationException) {
            // The cleanup has to finish even though this coroutine is being cancelled.
            withContext(NonCancellable) {
                change(held) { state -> state.copy(phase = "stopped", scanned = false) }
            }
            throw cause
        } catch (cause: CompilerException) {
            // The compiler's message becomes the sweep's error.
            change(held) { state -> scanFailed(cause, state.copy(scanned = false)) }
        } catch (cause: Exception) {
            System.err.println(
                "Warnings sweep: the scan failed. " +
                    "${cause::class.simpleName}: ${cause.message}"
            )
            change(held) { state -> scanUnrunnable(state.copy(scanned = false)) }
        } finally {
            keepAfter(folder, held)
        }
    }

    /**
     * Compiles the given units and waits for the first compiler status that reports
     * every wanted unit of this folder, none of them still building.
     */
    private suspend fun built(
        folder: Path,
        files: List<String>,
        units: List<String>,
    ): List<BuildUnitResponse> {
        compiler.build(folder, files, units, true)
        val wanted = units.toSet()
        return compiler.statuses
            .map { status -> status.units(folder).filter { it.id in wanted } }
            .first { found -> found.size == wanted.size && found.none { it.state in BUILDING } }
    }

    /** The units of [folder] in this list of compiler statuses; none when it has no status. */
    private fun List<BuildStatusResponse>.units(folder: Path): List<BuildUnitResponse> =
        firstOrNull { it.root == folder.toString() }?.units.orEmpty()

    /**
     * Lists the warnings the build left for the sweep's units and scope.
     *
     * Warnings on files changed since the build are left out and counted in a note.
     */
    private suspend fun list(folder: Path, held: Held, units: List<BuildUnitResponse>) {
        // The sweep is read again under the lock, so the listing uses the units and scope held
        // now, not those captured before the build.
        val sweep = lock.withLock { held.sweep }
        val mine =
            compiler.problems(folder).problems.filter { problem ->
                problem.unit in sweep.units &&
                    problem.severity == WARNING &&
                    SweepScope.holds(sweep.scope, problem.path)
            }
        val fresh = mine.filter { !it.stale }.sortedWith(ORDER)
        val notes = ArrayList<String>()
        // Unit notes come first, and the stale-warnings note follows.
        units.mapNotNullTo(notes) { unnoticed(it, sweep.scanned) }
        // Stale warnings are counted, not listed: 5 matching and 3 fresh gives left = 2.
        val left = mine.size - fresh.size
        if (left > 0) {
            val what = count(left, WARNING)
            val whose =
                when (left) {
                    1 -> "its file"
                    else -> "their files"
                }
            notes.add("$what left out: $whose changed since the build. Scan to read them again.")
        }
        change(held) { state -> listed(fresh, this, notes, held, state) }
    }

    /** Why a unit's warnings may not be the whole story, or null when they are. */
    private fun unnoticed(
        unit: BuildUnitResponse,
        scanned: Boolean,
    ): String? =
        when {
            unit.state == "not_built" ->
                "${unit.name} has not been built, so none of its warnings are known. Scan to read them."
            unit.state == "stopped" ->
                "${unit.name}'s build was stopped, so its warnings may be incomplete."
            // Must precede the plain "failed" case, which covers failures with no counted errors.
            unit.state == "failed" && unit.errors > 0 ->
                "${unit.name} did not compile (${count(unit.errors, ERROR)}), so its warnings may be incomplete: a compiler stops at its errors."
            unit.state == "failed" ->
                "${unit.name}'s build failed without naming a file, so its warnings may be incomplete. Its output in the Run panel says why."
            !scanned && unit.tool == GRADLE ->
                "${unit.name}'s warnings are what its last build said. Gradle compiles only what changed, so a scan may find more."
            else -> null
        }

    /** Lists a problem as a sweep warning under the folder's next id. */
    private fun warning(
        held: Held,
        problem: ProblemResponse,
        note: String? = null,
    ): SweepWarningResponse {
        // Incremented before use, so a folder's first warning is "w1", and ids never repeat for a held
        // folder.
        held.named++
        return SweepWarningResponse(
            "w${held.named}",
            problem.unit,
            problem.path,
            problem.line,
            problem.column,
            problem.endLine,
            problem.endColumn,
            problem.message,
            problem.code,
            problem.tool,
            WarningKinds.of(problem.message),
            note = note,
        )
    }

    override suspend fun fix(
        root: Path,
        files: List<String>,
        warnings: List<String>,
    ): WarningSweepResponse {
        // Canonical paths let two spellings of one folder share one entry in folders.
        val folder = canonical(root)
        restore(folder)
        fixer.ready()
        // Read before any state changes and handed to the run as the error baseline from before
        // fixing.
        val before = errors(folder)
        val job =
            lock.withLock {
                val held =
                    folders[folder]?.takeIf { it.sweep.phase != "idle" }
                        ?: throw SweepException(404, "No warnings are listed here yet. Scan first.")
                // Checked before the phase, so a running sweep is told to stop rather than to scan again.
                if (held.job?.isActive == true) {
                    throw SweepException(409, "This sweep is still running. Stop it first.")
                }
                if (held.sweep.phase !in RESTING) {
                    throw SweepException(409, "These warnings cannot be fixed now. Scan again.")
                }
                // An empty list of ids asks for every warning that can be fixed.
                val chosen =
                    held.sweep.warnings.filter { (warnings.isEmpty() || it.id in warnings) && it.state in FIXABLE }
                if (chosen.isEmpty()) {
                    throw SweepException(400, "None of those warnings can be fixed now.")
                }
                val ids = chosen.map { it.id }.toSet()
                // Each chosen file's entry is replaced by a "waiting" one at the end; unchosen files keep
                // their order and state.
                val paths = chosen.map { it.path }.distinct()
                held.sweep =
                    held.sweep.copy(
                        phase = "fixing",
                        warnings = held.sweep.warnings.map { if (it.id in ids) it.copy(state = "waiting", note = null) else it },
                        files = held.sweep.files.filter { it.path !in paths } + paths.map { SweepFileResponse(it, "waiting") },
                        error = null,
                        revision = next(),
                    )
                // Started only once the lock is released, so the run can take it.
                held.job = scope.launch(start = CoroutineStart.LAZY) { run(folder, held, files, ids, before) }
                publish()
                held.job
            }
        // Starting here, outside withLock, lets the run take the non-reentrant Mutex itself.
        job?.start()
        return current(folder)
    }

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
            val unreachable = AtomicInteger()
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
            if (written.isEmpty() && unreachable.get() == byFile.size) {
                change(held) { runFailed(it) }
                told.failed(UNREACHABLE)
                return
            }
            // Only the written files are checked again against the errors from before.
            if (written.isNotEmpty()) check(folder, held, files, written.toSet(), errorsBefore)
            val ended = change(held) { runDone(it) }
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

    /** Fixes the files on [waiting] until it is closed, counting those whose model could not be reached. */
    private suspend fun fixWorker(
        waiting: ReceiveChannel<Map.Entry<String, List<SweepWarningResponse>>>,
        held: Held,
        unreachable: AtomicInteger,
    ) {
        for ((path, warnings) in waiting) {
            if (!fixFile(held, path, warnings)) unreachable.incrementAndGet()
        }
    }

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
        change(held) { sweep -> stopped(phase, error ?: sweep.error, sweep) }
    }

    // Returns false only when the model could not be reached; every other outcome lets the sweep go on.
    private suspend fun fixFile(
        held: Held,
        path: String,
        warnings: List<SweepWarningResponse>,
    ): Boolean {
        val ids = warnings.map { it.id }.toSet()
        change(held) { sweep -> fixing(ids, path, sweep) }
        val read = try {
            writer.read(path)
        } catch (e: CodeWriterException) {
            skip(held, path, ids, "The file could not be read.")
            return true
        }
        /**
         * Oversized files are skipped, but the sweep goes on.
         */
        if (read.text.length > MAX_CHARS) {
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
            fileFixer.fix(request, held.sweep.id)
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
                reason(numbers, fix, id)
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
                            in fixed -> it.copy(state = "written", note = null)
                            in ids -> it.copy(state = "skipped", note = why[it.id])
                            else -> it
                        }
                    },
                    files = held.sweep.files.map {
                        if (it.path == path) it.copy(state = "written", edits = fix.edits.size, order = order, note = null, errors = 0) else it
                    },
                    revision = next(),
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
                if (it.id in ids) it.copy(state = "skipped", note = note ?: each(it.id)) else it
            },
            files = sweep.files.map { if (it.path == path) it.copy(state = "skipped") else it },
        )
    }

    // Rebuilds the units of the fixed files, matches each warning of the sweep
    // against what the build still reports and publishes the updated sweep.
    private suspend fun check(
        folder: Path,
        held: Held,
        files: List<String>,
        paths: Set<String>,
        errorsBefore: Map<String, Int>,
    ) {
        val sweep = change(held) { it.copy(phase = "checking", notes = it.notes.filter { n -> !n.startsWith(CHECKING) }) }
        val covered = sweep.warnings.filter { paths.contains(it.path) }
        val units = covered.map { it.unit }.distinct()
        // Build the units of the fixed files. Only units whose result could be
        // read are checked; the others get a note instead.
        val built = built(folder, files, units)
        /**
         * A unit counts as read when it passed, or when it failed with at least one error; a
         * failure with no errors gives nothing to compare against.
         */
        val fit = built.filter { it.state == "passed" || (it.state == "failed" && it.errors > 0) }.map { it.id }.toSet()
        val notes = built.filter { !fit.contains(it.id) }.map {
            CHECKING + it.name + " could not be read, so its fixes are written but not checked. Its output in the Run panel says why."
        }
        val reported = compiler.problems(folder).problems.filter { it.unit in fit }
        lock.withLock {
            // The sweep is read again under the lock, because it may have changed while the build
            // ran without it.
            val current = held.sweep
            // Only warnings within the sweep's scope can match a held warning or be listed as new.
            val unused = reported.filter { it.severity == WARNING && SweepScope.holds(current.scope, it.path) }.toMutableList()
            val shaped = current.warnings.map { warning ->
                if (warning.unit !in fit) return@map warning
                val fix = held.fixes[warning.path]
                // A fix may have moved the lines of its file, so a report is
                // matched within the shifted range of the warning's line.
                val range = (if (fix != null && paths.contains(warning.path)) fix.fix.shift.after(warning.line) else null)
                    ?: warning.line..warning.line
                val hit = unused.firstOrNull { it.path == warning.path && it.code == warning.code && it.message == warning.message && it.line in range }
                // No report left in the range, so the warning counts as fixed.
                if (hit == null) {
                    warning.copy(state = "fixed", note = null)
                } else {
                    // Each report matches at most one warning; the reports left over are listed as
                    // new below.
                    unused.remove(hit)
                    val moved = warning.copy(line = hit.line, column = hit.column, endLine = hit.endLine, endColumn = hit.endColumn)
                    // A written fix whose warning is still reported remains; a fixed or undone
                    // warning that is reported again is found.
                    when (warning.state) {
                        "written" -> moved.copy(state = "remains", note = "The build still reports it after the fix.")
                        "fixed", "undone" -> moved.copy(state = "found", note = null)
                        else -> moved
                    }
                }
            }
            // In ORDER: by file name, then by full path, then by line.
            val found = unused.sortedWith(ORDER).map { warning(held, it, "New since the fixes.") }
            val done = built.filter { it.id in fit }
            val warnings = shaped + found
            // Recount the errors of the checked files; other files stay as they were.
            val files = current.files.map { if (paths.contains(it.path)) it.copy(errors = reported.count { p -> p.severity == ERROR && p.path == it.path }) else it }
            // Drop the notes of earlier checks; this check's notes are added below.
            val kept = current.notes.filter { !it.startsWith(CHECKING) }
            // Errors added since the fixes across the read units, never below zero;
            // null when no unit could be read.
            val count = if (done.isEmpty()) null else maxOf(0, done.sumOf { it.errors } - done.sumOf { errorsBefore[it.id] ?: 0 })
            // With 5 errors after and 3 before, errors is 2; with 2 after and 4 before, it is 0.
            held.sweep = current.copy(warnings = warnings, files = files, notes = (kept + notes).distinct(), error = null, revision = next(), newErrors = count)
            publish()
        }
    }

    /** The error count per unit, keyed by the unit's id. */
    private fun errors(folder: Path): Map<String, Int> {
        // A folder with no status gives an empty map; if two units share an id, the later count
        // wins.
        return compiler.statuses.value.units(folder).associate { it.id to it.errors }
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
            fixed + written == 0 -> "None of ${count(mine.size, WARNING)} could be fixed.$broke"
            written > 0 ->
                "Fixes written for ${fixed + written} of ${count(mine.size, WARNING)}; " +
                    "${if (written == 1) "one is" else "$written are"} not checked.$broke"
            else -> "$fixed of ${count(mine.size, WARNING)} fixed.$broke"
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
            // Each fix not yet put back, also one whose file a later fix skipped or a stop dropped.
            val back = held.fixes
                .filter { (file, _) -> path == null || file == path }
                .map { (file, kept) -> FileChange(file, kept.fix.after, kept.original) }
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
            fun putWarning(warning: SweepWarningResponse) = if (warning.path in done && warning.state in PUT_BACK) {
                warning.copy(state = "undone", note = null)
            } else {
                warning
            }
            fun putFile(file: SweepFileResponse) = when {
                file.path in done -> file.copy(state = "undone", note = null, errors = 0)
                file.path in kept -> file.copy(note = "It changed since its fix, so it was not put back.")
                else -> file
            }
            held.sweep = held.sweep.copy(
                warnings = held.sweep.warnings.map { putWarning(it) },
                files = held.sweep.files.map { putFile(it) },
                revision = next(),
            )
            publish()
        }
        rest(folder, held)
        return current(folder)
    }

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
                    throw SweepException(404, NO_FIX)
                }
                matched?.let { h ->
                    val kept = h.fixes[path] ?: throw SweepException(404, NO_FIX)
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
                ?: throw SweepException(404, NO_FIX)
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

    /** Load a kept sweep, from memory when it is resting there, else from the store. */
    override suspend fun kept(root: Path, id: String): WarningSweepResponse {
        val folder = canonical(root)
        restore(folder)
        val cached = lock.withLock {
            // Only a resting sweep with the same id is served from memory. A running one falls
            // through to the store.
            folders[folder]?.sweep?.takeIf { it.id == id && it.phase in RESTING }
        }
        // The store is read on the IO dispatcher outside the lock, and a miss there becomes a 404.
        return cached ?: runInterruptible(Dispatchers.IO) { store.sweep(folder.toString(), id) }
            ?: throw SweepException(404, "That sweep is no longer kept.")
    }

    private suspend fun change(
        held: Held,
        transform: (WarningSweepResponse) -> WarningSweepResponse,
    ): WarningSweepResponse = lock.withLock {
        // The transform, the revision bump and the publish all happen under the lock, so next()
        // and publish() touch shared state only while it is held.
        transform(held.sweep).copy(revision = next()).also {
            held.sweep = it
            publish()
        }
    }

    private fun publish() {
        state.value = folders.values.map { it.sweep }
    }

    // Revisions follow the clock but always grow, even when the clock does not.
    private fun next(): Long {
        // With the clock at 500 and the last revision at 700, the next revision is 701. With the
        // clock at 900, it is 900.
        revision = maxOf(now(), revision + 1)
        return revision
    }

    private suspend fun canonical(root: Path): Path = runInterruptible(Dispatchers.IO) {
        try {
            root.toRealPath()
        } catch (error: Exception) {
            throw SweepException(400, "The folder does not exist.")
        }
    }

    /** Cancel running work and close the store. */
    override fun close() {
        scope.cancel()
        store.close()
    }

    /** A file's original text with the fix made for it. */
    private class Kept(
        val original: String,
        val fix: FileFix,
        val asked: Map<Int, String>,
    )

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

        /**
         * Notes that start with this belong to a check and are dropped by the next one.
         */
        private const val CHECKING: String = "The check of "

        private fun scanFailed(error: CompilerException, sweep: WarningSweepResponse) =
            sweep.copy(phase = "failed", error = error.message)

        private fun scanUnrunnable(sweep: WarningSweepResponse) = sweep.copy(
            phase = "failed",
            error = "The scan could not be run. The projects' builds in the Run panel say why.",
        )

        private fun listed(
            warnings: List<ProblemResponse>,
            owner: DefaultWarningSweep,
            findings: List<String>,
            held: Held,
            sweep: WarningSweepResponse,
        ) = sweep.copy(
            phase = "listed",
            warnings = warnings.map { owner.warning(held, it) },
            files = emptyList(),
            revision = owner.now(),
            notes = findings,
            error = null,
        )

        private fun runFailed(sweep: WarningSweepResponse) = sweep.copy(
            phase = "failed",
            error = UNREACHABLE,
        )

        private fun runDone(sweep: WarningSweepResponse) = sweep.copy(phase = "done")

        private fun stopped(
            phase: String,
            error: String?,
            sweep: WarningSweepResponse,
        ) = sweep.copy(
            phase = phase,
            warnings = sweep.warnings.map {
                // Stopping returns warnings that were waiting or being fixed to found and drops
                // files still waiting or fixing.
                if (it.state in UNREACHED) {
                    it.copy(state = "found")
                } else {
                    it
                }
            },
            files = sweep.files.filterNot { it.state == "waiting" || it.state == "fixing" },
            error = error,
        )

        private fun fixing(
            ids: Set<String>,
            path: String,
            sweep: WarningSweepResponse,
        ) = sweep.copy(
            warnings = sweep.warnings.map {
                if (it.id in ids) {
                    it.copy(state = "fixing")
                } else {
                    it
                }
            },
            files = sweep.files.map {
                if (it.path == path) {
                    it.copy(state = "fixing")
                } else {
                    it
                }
            },
        )

        private fun reason(
            numbers: Map<Int, String>,
            fix: FileFix,
            id: String,
        ) = numbers.entries.firstOrNull { it.value == id }?.key?.let { fix.skipped[it] }
    }
}
