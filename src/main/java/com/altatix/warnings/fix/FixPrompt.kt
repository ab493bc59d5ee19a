/*
 * Builds the text sent to a model that fixes compiler warnings in one file: a fixed system prompt
 * and a per-file input. The input shows each line of the request text with its number and a tab,
 * then each warning with its number. When refused edits are passed, it adds a retry section with
 * their warnings, the reason and the old text. The numbers shown here are the ones the model's
 * JSON answer refers back to.
 */
package com.altatix.warnings.fix

/**
 * The system prompt and the input block of a fix request.
 */
object FixPrompt {

    /**
     * trimMargin drops everything up to and including each '|', so the source indentation does not
     * reach the prompt.
     */
    val SYSTEM = """
        |You fix compiler warnings in one source file. You are given the file, each line after its number and a tab, and the warnings its compiler reported in it.
        |
        |For each warning, change the code so the compiler no longer reports it, keeping what the program does:
        |- Make the smallest change that removes the cause. Do not reformat, rename or tidy anything else, and change nothing no warning is about.
        |- Do not silence a warning (an annotation, a comment or a setting that hides it) unless the code is right as it stands and hiding it is the usual answer in this language.
        |- You can change this file only. Skip a warning whose fix needs another file changed (a parameter other files pass, a declaration elsewhere), or that you cannot fix without changing what the code does, and say why.
        |
        |Answer with one JSON object and nothing else:
        |{"fixes":[{"warnings":[1,2],"old":"text exactly as it is in the file","new":"what replaces it"}],"skipped":[{"warning":3,"why":"one sentence"}]}
        |
        |- "old" is copied from the file character for character, without the line numbers and their tabs: whole lines with their indentation, and enough of them that the text is in the file exactly once. "new" is what those lines become; "" takes them out.
        |- No two fixes share a line. Warnings fixed by the same lines go under one fix.
        |- Every warning is under "fixes" or "skipped", once.
    """.trimMargin()

    /**
     * [refused] non-empty asks for those warnings again: the first answer's edits could not be made,
     * and the model is shown the text they had to match.
     */
    fun input(request: FixRequest, refused: List<RefusedEdit>): String = buildString {
        appendLine("File: ${request.path}")
        appendLine()
        // Numbering starts at 1. A trailing newline yields one more empty numbered line: "a\nb\n"
        // shows as 1 a, 2 b, 3 and an empty line.
        request.text.split("\n").forEachIndexed { index, line -> appendLine("${index + 1}\t$line") }
        appendLine()
        appendLine("Warnings:")
        request.warnings.forEach { warning ->
            append("${warning.number}. line ${warning.line}")
            warning.column?.let { append(", column $it") }
            warning.code?.let { append(" [$it]") }
            // Continuation lines of a multi-line message are indented three spaces so they stay
            // under their entry.
            appendLine(": ${warning.message.trim().replace("\n", "\n   ")}")
        }
        // With no refused edits, the input ends after the warnings list.
        if (refused.isNotEmpty()) {
            appendLine()
            appendLine("Your first answer had fixes that could not be made in the file. Answer again for their warnings only, in the same JSON form:")
            refused.forEach { edit ->
                appendLine("- warnings ${edit.edit.warnings.joinToString(", ")}: ${edit.why} Its \"old\" was:")
                // Trailing newlines are cut first, so no empty indented line follows the quoted
                // old text.
                appendLine(edit.edit.old.trimEnd('\n').prependIndent("    "))
            }
        }
    }
}
