/*
 * Reads records in sequence from a file starting at a byte offset, returning with each the offset
 * just past it.
 */
package alravik.reader

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

import alravik.Record
import alravik.offset.Current

class FileReader @Throws(FileNotFoundException::class) constructor(file: File, initalOffset: Long) : Reader {
    val input = FileInputStream(file)
    val channel = input.channel

    var offset = initalOffset

    init {
        // The channel shares this stream's position, so skipping here makes the first record read
        // start at the offset.
        input.skip(initalOffset)
    }

    override fun next(): ReadResult {
        val (size, rec) = Record.fromChannel(channel)
        offset += size
        return ReadResult(Current(offset), rec.data)
    }

    override fun hasNext(): Boolean = input.available() > 0

    @Throws(IOException::class)
    override fun close() {
        input.close()
    }

    override fun size(): Long = channel.size()
}
