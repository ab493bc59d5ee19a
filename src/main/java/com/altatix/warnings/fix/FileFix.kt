package com.altatix.warnings.fix

/**
 * Everything a file fix is told, held between the building and the deciding.
 *
 * @property before the file as it was when the run began.
 * @property after the file with every applied edit in it.
 * @property edits each edit applied, with where it was placed and the warnings it fixes.
 * @property skipped proposals that were not applied, with the reason.
 */
class FileFix(
    val before: String,
    val after: String,
    val edits: List<FixedEdit>,
    val skipped: Map<Int, String>
) {
    /** How the applied edits move the lines of [before]. */
    internal val shift: LineShift by lazy { LineShift(before, edits.map { it.placed }) }

    /** The warnings the applied edits fix. */
    val fixed: Set<Int> get() = edits.flatMap { it.warnings }.toSet()
}
