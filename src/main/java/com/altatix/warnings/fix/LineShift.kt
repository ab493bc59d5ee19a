package com.altatix.warnings.fix

/**
 * Where a line of the file ends up once the applied edits are written.
 *
 * @param before the text the edits were matched against.
 * @param edits the applied edits.
 */
internal class LineShift(before: String, edits: List<PlacedEdit>) {

    /** First line, last line and length of what one edit writes, and lines it took in. */
    private class Span(val first: Int, val last: Int, val written: Int, val added: Int)

    private val spans: List<Span>

    init {
        var line = 1
        var end = 0
        /**
         * Sorted by start, with newlines counted from the previous edit's end, so the text is
         * scanned once; edits must not overlap.
         */
        spans = edits.sortedBy { it.from }.map { edit ->
            // The line of the original text the edit starts on.
            val first = line + newlines(before, end, edit.from)
            val after = first + newlines(before, edit.from, edit.to)
            // Removed text that ends in a newline does not reach into the next line.
            val last = if (edit.to > edit.from && before[edit.to - 1] == '\n') after - 1 else after
            val added = edit.insert.count { it == '\n' } - (after - first)
            // A deletion starting at a line's beginning may write no line at all.
            val kept = edit.insert.isEmpty() && (edit.from == 0 || before[edit.from - 1] == '\n')
            // Replacing "b\n" in "a\nb\nc\n" with "x\ny\n" gives Span(2, 2, 2, 1); deleting it
            // gives written 0, so after(2) is empty.
            Span(first, last, maxOf(if (kept) 0 else 1, last - first + 1 + added), added).also {
                line = after
                end = edit.to
            }
        }
    }

    /**
     * The lines written by the edit whose span holds [line], or the single line [line] moves to.
     */
    fun after(line: Int): IntRange {
        var shift = 0
        for (span in spans) {
            // Spans are in order of first line, so no later span can hold the line.
            if (line < span.first) break
            if (line <= span.last) return (span.first + shift) until (span.first + shift + span.written)
            shift += span.added
        }
        // A line outside every span moves by what earlier edits added.
        return (line + shift)..(line + shift)
    }

    private fun newlines(text: String, from: Int, to: Int): Int {
        var count = 0
        for (i in from until to) {
            if (text[i] == '\n') count++
        }
        return count
    }
}
