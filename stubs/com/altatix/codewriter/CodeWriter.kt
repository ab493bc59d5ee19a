// Stand-in for the app's code writer, which writes files for the editor and keeps their history.
// This one reads and writes the files under one root on disk, and keeps no history.
package com.altatix.codewriter

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

/** Who a write is made for. */
enum class Author { ASSISTANT, USER }

class CodeWriterException(message: String) : RuntimeException(message)

/** A change to one file: [old] is the text the file must still hold, [new] what it becomes. */
data class FileChange(val path: String, val old: String, val new: String)

/** A file's text, with the version a save must name. */
class FileText(val text: String, val version: String)

/** Whether every change of an apply was written. */
class Applied(val complete: Boolean)

/** Reads and writes the files under [root]; paths are relative to it, with `/`. */
class CodeWriter(private val root: Path) {

    @Synchronized
    fun read(path: String): FileText {
        val text = try {
            Files.readString(root.resolve(path))
        } catch (e: IOException) {
            throw CodeWriterException("$path could not be read: ${e.message}")
        }
        return FileText(text, version(text))
    }

    /** Writes [text] to [path] unless the file is no longer at [version]. */
    @Synchronized
    fun save(path: String, text: String, version: String, author: Author, turnId: String?) {
        if (read(path).version != version) throw CodeWriterException("$path changed since it was read.")
        Files.writeString(root.resolve(path), text)
    }

    /** Writes each change whose file still holds its old text. */
    @Synchronized
    fun apply(changes: List<FileChange>, author: Author): Applied {
        val written = changes.count { change ->
            val file = root.resolve(change.path)
            (Files.isRegularFile(file) && Files.readString(file) == change.old).also {
                if (it) Files.writeString(file, change.new)
            }
        }
        return Applied(written == changes.size)
    }

    private fun version(text: String): String =
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))
}
