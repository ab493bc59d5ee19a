package com.altatix.warnings

/**
 * Reduce a compiler warning to the kind it is an instance of.
 *
 * The compiler embeds the specific text a warning is about inside its own wording, as a quoted
 * part. That part is shortened to its opening and closing quote, so warnings of the same kind
 * read the same.
 */
object WarningKinds {

    /** The first line of the trimmed message, trimmed, with each quoted part shortened. */
    fun of(message: String): String =
        message
            .trim()
            .lineSequence()
            .first()
            .trim()
            .replace(QUOTED) { match -> "${match.value.first()}…${match.value.last()}" }

    /** Single, double or back quotes, each pair on one line. */
    private val QUOTED = Regex("""'[^'\n]*'|"[^"\n]*"|`[^`\n]*`""")
}
