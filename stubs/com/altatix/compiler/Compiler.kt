// Stand-in for the app's compiler service, which runs the build tools of a folder and reads their
// problems. This one takes each folder holding a build.gradle or build.gradle.kts as a unit (tool
// "gradle") and compiles its src/main/java with the JDK's own javac and -Xlint:all.
package com.altatix.compiler

import com.altatix.client.response.BuildStatusResponse
import com.altatix.client.response.BuildUnitResponse
import com.altatix.client.response.BuildUnitsResponse
import com.altatix.client.response.ProblemResponse
import com.altatix.client.response.ProblemsResponse
import com.sun.source.util.JavacTask
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.tools.Diagnostic
import javax.tools.DiagnosticCollector
import javax.tools.JavaCompiler
import javax.tools.JavaFileObject
import javax.tools.ToolProvider
import kotlin.io.path.extension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runInterruptible

class CompilerException(message: String) : RuntimeException(message)

class Compiler {

    /** A unit's problems from its last build, and the text of each file as that build read it. */
    private class Built(val problems: List<ProblemResponse>, val texts: Map<Path, String>)

    /** Units and their last builds, by folder and unit id. */
    private val known = LinkedHashMap<String, LinkedHashMap<String, BuildUnitResponse>>()
    private val builds = HashMap<String, HashMap<String, Built>>()

    private val state = MutableStateFlow<List<BuildStatusResponse>>(emptyList())
    val statuses: StateFlow<List<BuildStatusResponse>> = state.asStateFlow()

    /** The units of [folder], each in the state its last build left, "not_built" before one. */
    fun units(folder: Path, files: List<String>): BuildUnitsResponse {
        val dirs = Files.walk(folder).use { paths ->
            paths.filter { dir -> MARKERS.any { Files.isRegularFile(dir.resolve(it)) } }.toList()
        }
        return BuildUnitsResponse(dirs.map { dir ->
            val relative = folder.relativize(dir).joinToString("/")
            val id = ":" + relative.replace('/', ':')
            synchronized(this) { known[folder.toString()]?.get(id) }
                ?: BuildUnitResponse(id, dir.fileName.toString(), relative, "gradle", "not_built")
        })
    }

    /** Builds the [units] of [folder] one after another, and returns once all have ended. */
    suspend fun build(folder: Path, files: List<String>, units: List<String>, full: Boolean) {
        val javac = ToolProvider.getSystemJavaCompiler() ?: throw CompilerException("This Java runtime has no javac.")
        val all = units(folder, files).units.associateBy { it.id }
        val wanted = units.map { all[it] ?: throw CompilerException("$it is not a build unit of $folder.") }
        wanted.forEach { set(folder, it.copy(state = "waiting")) }
        try {
            for (unit in wanted) {
                set(folder, unit.copy(state = "building"))
                val built = try {
                    runInterruptible(Dispatchers.IO) { compile(javac, folder, unit) }
                } catch (e: Exception) {
                    // javac, once interrupted, fails with an error of its own; a stop still ends as one.
                    currentCoroutineContext().ensureActive()
                    throw e
                }
                val errors = built.problems.count { it.severity == "error" }
                synchronized(this) { builds.getOrPut(folder.toString()) { HashMap() }[unit.id] = built }
                set(folder, unit.copy(state = if (errors > 0) "failed" else "passed", errors = errors))
            }
        } catch (e: CancellationException) {
            units.forEach { stop(folder, it) }
            throw e
        }
    }

    /** The problems the last builds of [folder] left; stale where the file changed since. */
    fun problems(folder: Path): ProblemsResponse {
        val built = synchronized(this) { builds[folder.toString()]?.values?.toList().orEmpty() }
        return ProblemsResponse(built.flatMap { unit ->
            val stale = unit.texts.filter { (file, text) -> !Files.isRegularFile(file) || Files.readString(file) != text }.keys
            unit.problems.map { it.copy(stale = Path.of(it.file) in stale) }
        })
    }

    /** Marks [unit] stopped if it is waiting or building. */
    fun stop(folder: Path, unit: String) {
        synchronized(this) { known[folder.toString()]?.get(unit) }
            ?.takeIf { it.state == "waiting" || it.state == "building" }
            ?.let { set(folder, it.copy(state = "stopped")) }
    }

    @Synchronized
    private fun set(folder: Path, unit: BuildUnitResponse) {
        known.getOrPut(folder.toString()) { LinkedHashMap() }[unit.id] = unit
        state.value = known.map { (root, units) -> BuildStatusResponse(root, units.values.toList()) }
    }

    private fun compile(javac: JavaCompiler, folder: Path, unit: BuildUnitResponse): Built {
        val sources = folder.resolve(unit.dir).resolve("src/main/java")
        val texts = if (!Files.isDirectory(sources)) emptyMap() else Files.walk(sources).use { paths ->
            paths.filter { it.extension == "java" }.toList().associateWith { Files.readString(it) }
        }
        if (texts.isEmpty()) return Built(emptyList(), texts)
        val found = DiagnosticCollector<JavaFileObject>()
        javac.getStandardFileManager(null, Locale.ENGLISH, Charsets.UTF_8).use { files ->
            val task = javac.getTask(null, files, found, listOf("-Xlint:all", "-proc:none"), null, files.getJavaFileObjectsFromPaths(texts.keys))
            (task as JavacTask).analyze()
        }
        return Built(found.diagnostics.mapNotNull { problem(folder, unit, texts, it) }, texts)
    }

    private fun problem(folder: Path, unit: BuildUnitResponse, texts: Map<Path, String>, found: Diagnostic<out JavaFileObject>): ProblemResponse? {
        val severity = when (found.kind) {
            Diagnostic.Kind.ERROR -> "error"
            Diagnostic.Kind.WARNING, Diagnostic.Kind.MANDATORY_WARNING -> "warning"
            else -> return null
        }
        val file = found.source?.let { Path.of(it.toUri()) } ?: return null
        val text = texts[file] ?: return null
        val end = found.endPosition.takeIf { it != Diagnostic.NOPOS }?.toInt()
        val endLine = end?.let { text.substring(0, it).count { c -> c == '\n' } + 1 }
        return ProblemResponse(
            file = file.toString(),
            path = folder.relativize(file).joinToString("/"),
            unit = unit.id,
            line = found.lineNumber.toInt().coerceAtLeast(1),
            column = found.columnNumber.takeIf { it != Diagnostic.NOPOS }?.toInt(),
            endLine = endLine,
            endColumn = end?.let { it - text.lastIndexOf('\n', it - 1) },
            message = found.getMessage(Locale.ENGLISH),
            code = found.code,
            tool = "gradle",
            severity = severity,
            stale = false,
        )
    }

    private companion object {
        val MARKERS = listOf("build.gradle", "build.gradle.kts")
    }
}
