/*
 * Persists kept sweeps in a SQLite file through Exposed. SweepTable holds one row per sweep and
 * SweepFixTable one row per entry of its fixes map, each stored as Jackson JSON and keyed by root
 * and sweep id. put replaces an id by deleting its rows before inserting, then trims the root to
 * the SweepStore.KEEP newest by savedAt. All reads order by savedAt descending, so latest and list
 * follow save order. Each call runs in its own transaction on the database connected at
 * construction.
 */
package com.altatix.warnings.store

import com.altatix.client.response.SweepSummaryResponse
import com.altatix.client.response.WarningSweepResponse
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import tools.jackson.module.kotlin.jacksonObjectMapper
import tools.jackson.module.kotlin.readValue

/** Keeps sweeps in a SQLite database [file], across restarts of the app. */
class DatabaseSweepStore(file: Path) : SweepStore {

    private val database = Database.connect("jdbc:sqlite:$file", "org.sqlite.JDBC")
    private val json = jacksonObjectMapper()

    init {
        // Exposed creates only the tables not yet present, so reopening an existing file keeps its
        // rows.
        transaction(database) { SchemaUtils.create(SweepTable, SweepFixTable) }
    }

    override fun put(root: String, sweep: KeptSweep) = transaction(database) {
        val id = sweep.sweep.id
        // Deleting the id first turns a repeated put into a replacement: one row remains, and its
        // fix rows are only the new ones.
        delete(root, listOf(id))
        // Saved after every sweep of the root, so the newest is last even within one millisecond.
        val last = newest(root).limit(1).firstOrNull()?.get(SweepTable.savedAt)
        // For example, if the newest row was saved at 1000 and the clock still reads 1000, savedAt
        // becomes 1001; if the clock reads 1500, it is 1500.
        val savedAt = maxOf(System.currentTimeMillis(), (last ?: 0L) + 1)
        SweepTable.insert {
            it[SweepTable.root] = root
            it[SweepTable.id] = id
            it[SweepTable.savedAt] = savedAt
            // The summary is stored beside the full sweep so list can decode it without reading
            // whole sweeps.
            it[summary] = json.writeValueAsString(SweepSummary.of(sweep, savedAt))
            it[value] = json.writeValueAsString(sweep.sweep)
        }
        sweep.fixes.forEach { (path, fix) ->
            SweepFixTable.insert {
                it[SweepFixTable.root] = root
                it[SweepFixTable.sweep] = id
                it[SweepFixTable.path] = path
                it[value] = json.writeValueAsString(fix)
            }
        }
        // The row just inserted sorts first, so dropping KEEP rows leaves only the surplus oldest
        // ones. For example, with KEEP rows already kept and one more saved, exactly the oldest is
        // deleted with its fixes.
        val older = newest(root).drop(SweepStore.KEEP).map { it[SweepTable.id] }
        if (older.isNotEmpty()) delete(root, older)
    }

    override fun latest(root: String): KeptSweep? = transaction(database) {
        // Rebuilds a KeptSweep from the newest row and every fix row saved under the same root and
        // id, keyed by path.
        newest(root).limit(1).firstOrNull()?.let { row ->
            val id = row[SweepTable.id]
            val fixes = SweepFixTable.selectAll()
                .where { (SweepFixTable.root eq root) and (SweepFixTable.sweep eq id) }
                .associate { it[SweepFixTable.path] to json.readValue<KeptFix>(it[SweepFixTable.value]) }
            KeptSweep(sweep(row), fixes)
        }
    }

    override fun sweep(root: String, id: String): WarningSweepResponse? = transaction(database) {
        // Null when the root has no sweep of that id, including one trimmed away by put.
        SweepTable.selectAll().where { (SweepTable.root eq root) and (SweepTable.id eq id) }.firstOrNull()?.let(::sweep)
    }

    override fun list(root: String): List<SweepSummaryResponse> = transaction(database) {
        // Newest first, decoded from the stored summaries only.
        newest(root).map { json.readValue<SweepSummaryResponse>(it[SweepTable.summary]) }
    }

    override fun fix(root: String, id: String, path: String): KeptFix? = transaction(database) {
        SweepFixTable.selectAll()
            .where { (SweepFixTable.root eq root) and (SweepFixTable.sweep eq id) and (SweepFixTable.path eq path) }
            .firstOrNull()?.let { json.readValue<KeptFix>(it[SweepFixTable.value]) }
    }

    override fun close() = TransactionManager.closeAndUnregister(database)

    private fun newest(root: String) =
        SweepTable.selectAll().where { SweepTable.root eq root }.orderBy(SweepTable.savedAt, SortOrder.DESC)

    private fun sweep(row: ResultRow): WarningSweepResponse = json.readValue(row[SweepTable.value])

    /** Deletes the sweeps [ids] of [root] with their fixes. */
    private fun delete(root: String, ids: List<String>) {
        SweepTable.deleteWhere { (SweepTable.root eq root) and (SweepTable.id inList ids) }
        // Fix rows are removed with the same root and ids, so no fix outlives its sweep.
        SweepFixTable.deleteWhere { (SweepFixTable.root eq root) and (SweepFixTable.sweep inList ids) }
    }
}
