/*
 * Declares a byte-buffer sink that supports flushing and closing.
 */
package alravik.writer

import java.io.SyncFailedException
import java.nio.ByteBuffer

interface Writer {

    fun write(data: ByteBuffer)

    @Throws(SyncFailedException::class)
    fun flush()

    fun close()
}
