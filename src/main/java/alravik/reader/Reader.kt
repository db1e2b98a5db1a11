/*
 * Contract for a sequential record reader: next yields a ReadResult, close may throw IOException,
 * and size counts the whole source.
 */
package alravik.reader

import java.io.IOException

/**
 * Reads records one after the other from where it was opened.
 */
interface Reader {
    fun next(): ReadResult

    fun hasNext(): Boolean

    @Throws(IOException::class)
    fun close()

    /**
     * Size of the whole source in bytes, records before the start included.
     */
    fun size(): Long
}
