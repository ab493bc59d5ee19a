/*
 * Runs one scenario against both SweepStore implementations. It saves KEEP plus one sweeps of one
 * root and one of another, then repeats the id s5 with a new phase. It checks that the oldest
 * sweep is trimmed with its fix, that the repeat becomes newest and replaces its value, and that
 * roots stay apart.
 */
package com.altatix.warnings.store

import com.altatix.client.response.SweepFileResponse
import com.altatix.client.response.WarningSweepResponse
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StoreTest {

    private fun kept(id: String, phase: String = "done") = KeptSweep(
        WarningSweepResponse("/r", id, phase = phase, files = listOf(SweepFileResponse("a.java", "written"))),
        mapOf("a.java" to KeptFix("o", "b", "a", listOf(KeptEdit(0, 1, 2, "x", listOf(1))), mapOf(2 to "why"), mapOf(1 to "w1"))),
    )

    private fun keepsNewestAndReplaces(store: SweepStore) = store.use {
        (0..SweepStore.KEEP).forEach { store.put("/r", kept("s$it")) }
        store.put("/other", kept("o"))
        store.put("/r", kept("s5", phase = "stopped"))

        val ids = store.list("/r").map { it.id }
        // s0 was trimmed; the re-saved s5 leads, followed by the rest from sKEEP down to s1.
        assertEquals(listOf("s5") + (SweepStore.KEEP downTo 1).map { "s$it" }.filter { it != "s5" }, ids)
        // The one file of each kept sweep is in the written state, so one file is counted.
        assertEquals(1, store.list("/r").first().filesWritten)
        assertNull(store.sweep("/r", "s0"))
        assertNull(store.fix("/r", "s0", "a.java"))
        assertEquals("stopped", store.sweep("/r", "s5")?.phase)
        assertEquals(kept("s5", phase = "stopped"), store.latest("/r"))
        assertEquals(kept("s3").fixes["a.java"], store.fix("/r", "s3", "a.java"))
        assertEquals(listOf("o"), store.list("/other").map { it.id })
    }

    @Test
    fun `memory store keeps the newest and replaces a kept id`() = keepsNewestAndReplaces(MemorySweepStore())

    @Test
    fun `database store keeps the newest and replaces a kept id`(@TempDir dir: Path) =
        keepsNewestAndReplaces(DatabaseSweepStore(dir.resolve("s.db")))
}
