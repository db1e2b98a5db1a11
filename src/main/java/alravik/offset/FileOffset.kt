/*
 * Keeps a read position as decimal text in a file. The constructor loads the value, commit writes
 * it durably and then updates the copy in memory that current() returns. A missing file, or one
 * whose text is not a number, starts from 0.
 */
package alravik.offset

import alravik.reader.ReadResult
import java.io.File
import java.io.FileOutputStream

/**
 * An Offset kept in a small file, so reading resumes there after the process was stopped.
 */
class FileOffset private constructor(private val file: File) : Offset {
    private var current = Current(read(file))

    fun current(): Current = current

    /**
     * Commits the position just past the record that was read.
     */
    fun push(result: ReadResult) = commit(result.offset)

    override fun commit(offset: Current) {
        // Written to a side file and renamed over the old one, so a crash leaves one whole value.
        val tmp = File(file.path + ".tmp")
        FileOutputStream(tmp).use {
            it.write(offset.pos.toString().toByteArray())
            it.fd.sync()
        }
        if (!tmp.renameTo(file)) {
            // If the rename fails, the value is written straight into the file and the side file
            // is removed.
            file.writeText(offset.pos.toString())
            tmp.delete()
        }
        // Set last, so a write that throws leaves current() at the previous value.
        current = offset
    }

    companion object {
        fun new(file: File): FileOffset = FileOffset(file)

        private fun read(file: File): Long =
            if (file.exists()) file.readText().trim().toLongOrNull() ?: 0L else 0L
    }
}
