/*
 * Drives FileFixer with Scripted, a WarningFixer that plays back answers in order and records the
 * refused edits each call was given. It then checks Replacements, LineShift and
 * ModelWarningFixer.read directly. The three-line text and warnings 1 to 3 are shared by the
 * FileFixer cases. Scripted throws on a call beyond its answers, because removeFirst fails on an
 * empty ArrayDeque, so each test supplies exactly the calls it expects.
 */
package com.altatix.warnings.fix

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FixTest {

    /** Answers each call with the next of [answers], and keeps what each call was told was refused. */
    private class Scripted(vararg answers: FixAnswer) : WarningFixer {
        private val left = ArrayDeque(answers.toList())
        val refused = ArrayList<List<RefusedEdit>>()
        override fun ready() {}
        override suspend fun fix(request: FixRequest, refused: List<RefusedEdit>, turnId: String?): FixAnswer {
            this.refused += refused
            return left.removeFirst()
        }
    }

    private val text = "a = 1\nb = 2\nc = 3\n"
    private val request = FixRequest("f.txt", text, (1..3).map { FixWarning(it, it, null, "w$it", null) })

    @Test
    fun `edits are placed, the model's skips kept, and no second call made`() = runBlocking {
        val fixer = Scripted(FixAnswer(listOf(FixEdit(listOf(1), "a = 1", "a = 10")), listOf(FixSkip(2, "needs another file"))))
        val fix = FileFixer(fixer).fix(request, "turn")
        assertEquals("a = 10\nb = 2\nc = 3\n", fix.after)
        assertEquals(setOf(1), fix.fixed)
        assertEquals(mapOf(2 to "needs another file"), fix.skipped)
        // One call is recorded, with an empty refused list, because the first placement refused
        // nothing.
        assertEquals(1, fixer.refused.size)
    }

    @Test
    fun `a refused edit is asked again and placed beside the accepted one`() = runBlocking {
        val fixer = Scripted(
            FixAnswer(listOf(FixEdit(listOf(1), "a = 1", "a = 10"), FixEdit(listOf(2), "b = 9", "b = 20"))),
            FixAnswer(listOf(FixEdit(listOf(2), "b = 2", "b = 20"))),
        )
        val fix = FileFixer(fixer).fix(request, null)
        assertEquals("a = 10\nb = 20\nc = 3\n", fix.after)
        // The second call is given the refused edit with its reason.
        assertEquals(listOf(RefusedEdit(FixEdit(listOf(2), "b = 9", "b = 20"), "The text it replaces is not in the file.")), fixer.refused[1])
        // Indexes are those of the combined list, offsets those of the original text.
        assertEquals(listOf(PlacedEdit(0, 0, 5, "a = 10"), PlacedEdit(1, 6, 11, "b = 20")), fix.edits.map { it.placed })
        assertEquals(emptyMap<Int, String>(), fix.skipped)
    }

    @Test
    fun `an edit still refused leaves its warnings skipped with why, and a failed answer fixes nothing`() = runBlocking {
        val refused = FileFixer(Scripted(
            FixAnswer(listOf(FixEdit(listOf(1, 3), "= ", "=  "))),
            FixAnswer(listOf(FixEdit(listOf(1, 3), "x", "y"))),
        )).fix(request, null)
        assertEquals(text, refused.after)
        // "= " occurs on all three lines, so the first edit is refused as repeated. The retry's
        // "x" is absent, so both warnings end skipped with the reason from the second placement.
        assertEquals(mapOf(1 to "The text it replaces is not in the file.", 3 to "The text it replaces is not in the file."), refused.skipped)

        // A failed answer carries no edits, so nothing is refused and no second call is made.
        val failed = FileFixer(Scripted(FixAnswer(failed = true))).fix(request, null)
        assertTrue(failed.edits.isEmpty())
        assertEquals(text, failed.after)
    }

    @Test
    fun `replacements refuse empty, idle, missing, repeated and overlapping edits`() {
        val replaced = Replacements.apply("aaa bc bc", listOf(
            Replacement("", "x"),
            Replacement("bc", "bc"),
            Replacement("zz", "y"),
            Replacement("aa", "y"),
            Replacement("bc bc", "d"),
            Replacement("c bc", "e"),
        ))
        assertEquals(
            mapOf(
                0 to "It named no text to replace.",
                1 to "It changes nothing.",
                2 to "The text it replaces is not in the file.",
                3 to "The text it replaces is in the file more than once.",
                5 to "It overlaps another fix of this file.",
            ),
            replaced.refused,
        )
        // "aa" matches at offsets 0 and 1, so it counts as repeated. "bc bc" is placed at offset
        // 4, giving "aaa d", and "c bc" overlaps it.
        assertEquals("aaa d", replaced.text)
    }

    @Test
    fun `line shift follows edits that add and remove lines`() {
        val before = "a\nb\nc\nd\ne\n"
        val added = Replacements.apply(before, listOf(Replacement("b\n", "x\ny\n"), Replacement("d\n", "")))
        val shift = LineShift(before, added.placed)
        assertEquals("a\nx\ny\nc\ne\n", added.text)
        assertEquals(1..1, shift.after(1))
        assertEquals(2..3, shift.after(2))
        assertEquals(4..4, shift.after(3))
        assertTrue(shift.after(4).isEmpty())
        assertEquals(5..5, shift.after(5))
    }

    @Test
    fun `the reply drops numbers never asked, and one that is not JSON fails`() {
        val answer = ModelWarningFixer.read(
            """Here: {"fixes":[{"warnings":[1,7],"old":"a","new":"b"},{"warnings":[7],"old":"c","new":"d"}],
              "skipped":[{"warning":2,"why":" no "},{"warning":9,"why":"x"}]}""",
            setOf(1, 2),
        )
        // Text before the JSON is ignored. Warning 7 is dropped from the first fix, the fix naming
        // only 7 disappears, skip 9 is dropped, and " no " is trimmed.
        assertEquals(FixAnswer(listOf(FixEdit(listOf(1), "a", "b")), listOf(FixSkip(2, "no"))), answer)
        assertEquals(FixAnswer(failed = true), ModelWarningFixer.read("I could not do it.", setOf(1)))
    }
}
