package com.altatix.warnings

import com.altatix.client.response.SweepFixResponse
import com.altatix.client.response.SweepSummaryResponse
import com.altatix.client.response.WarningSweepResponse

import java.nio.file.Path

import kotlinx.coroutines.flow.StateFlow

/**
 * A warnings sweep: find the compiler warnings in a build and fix them.
 */
interface WarningSweep : AutoCloseable {

    /**
     * One record per sweep, running or finished.
     */
    val sweeps: StateFlow<List<WarningSweepResponse>>

    /**
     * The sweep on [root], or null when there is none.
     */
    suspend fun current(root: Path): WarningSweepResponse?

    /**
     * Start a sweep on [root].
     *
     * [scope] is a folder to confine the sweep to, and the empty path is the folder itself.
     *
     * [only] restricts the sweep to the units it names by id; empty keeps them all.
     */
    suspend fun open(
        root: Path,
        files: List<String>,
        scope: String,
        scan: Boolean,
        only: List<String> = emptyList()
    ): WarningSweepResponse

    /**
     * Fix what [warnings] names in [files].
     */
    suspend fun fix(root: Path, files: List<String>, warnings: List<String>): WarningSweepResponse

    /**
     * Stop the sweep on [root].
     */
    suspend fun stop(root: Path): WarningSweepResponse

    /**
     * Undo the sweep's edits, to [path] only when it is given.
     */
    suspend fun undo(root: Path, path: String?): WarningSweepResponse

    /**
     * One sweep's part of the file at [path], or null when there is none.
     *
     * [sweep] is which one.
     */
    suspend fun shown(root: Path, path: String, sweep: String? = null): SweepFixResponse?

    /**
     * Summaries of past sweeps on [root].
     */
    suspend fun history(root: Path): List<SweepSummaryResponse>

    /**
     * One sweep on [root], by id.
     */
    suspend fun kept(root: Path, id: String): WarningSweepResponse
}
