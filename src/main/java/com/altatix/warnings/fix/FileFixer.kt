package com.altatix.warnings.fix

/**
 * Turns the fixer's answer for one file into a [FileFix]: its edits are placed on the file's text,
 * and those that do not fit are asked for once more.
 */
class FileFixer(private val fixer: WarningFixer) {

    suspend fun fix(request: FixRequest, turnId: String?): FileFix {
        val first = fixer.fix(request, emptyList(), turnId)
        var edits = first.edits
        var skips = first.skipped
        var replaced = place(request.text, edits)
        if (replaced.refused.isNotEmpty()) {
            val again = fixer.fix(request, replaced.refused.map { (index, why) -> RefusedEdit(edits[index], why) }, turnId)
            // The new edits join the accepted ones, and all are placed on the original text again.
            edits = replaced.placed.map { edits[it.index] } + again.edits
            skips = skips + again.skipped
            replaced = place(request.text, edits)
        }
        val skipped = LinkedHashMap<Int, String>()
        skips.forEach { skipped[it.warning] = it.why }
        replaced.refused.forEach { (index, why) -> edits[index].warnings.forEach { skipped[it] = why } }
        return FileFix(request.text, replaced.text, replaced.placed.map { FixedEdit(it, edits[it.index].warnings) }, skipped)
    }

    private fun place(text: String, edits: List<FixEdit>): Replaced =
        Replacements.apply(text, edits.map { Replacement(it.old, it.new) })
}
