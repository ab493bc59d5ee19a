package com.altatix.warnings.fix

/**
 * Applies replacements only where the text they replace is exactly one occurrence in the
 * current file, and refuses, keyed by their index, any that do not fit.
 */
object Replacements {
  fun apply(text: String, edits: List<Replacement>): Replaced {
    val placed = ArrayList<PlacedEdit>()
    val refused = LinkedHashMap<Int, String>()

    edits.forEachIndexed { index, edit ->
      val at = text.indexOf(edit.old)
      val why =
          when {
            edit.old.isEmpty() -> "It named no text to replace."
            edit.old == edit.new -> "It changes nothing."
            at < 0 -> "The text it replaces is not in the file."
            // Searching again from at + 1 also catches overlapping repeats: "aa" in "aaa" is found
            // at 0 and 1.
            text.indexOf(edit.old, at + 1) >= 0 -> "The text it replaces is in the file more than once."
            // Ranges are half-open offsets into the original text, so edits whose ends only touch
            // are accepted.
            placed.any { at < it.to && it.from < at + edit.old.length } ->
                "It overlaps another fix of this file."
            else -> null
          }
      if (why == null) placed += PlacedEdit(index, at, at + edit.old.length, edit.new)
      else refused[index] = why
    }

    // The cursor walk below needs edits in text order, not input order.
    placed.sortBy { it.from }
    val out = StringBuilder(text.length)
    var cursor = 0
    for (edit in placed) {
      out.append(text, cursor, edit.from).append(edit.insert)
      cursor = edit.to
    }
    out.append(text, cursor, text.length)

    return Replaced(out.toString(), placed, refused)
  }
}
