/*
 * Appends buffers to a file through its channel and forces written data to disk on flush.
 */
package alravik.writer

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.SyncFailedException
import java.nio.ByteBuffer

class FileWriter(path: File) : Writer {
    val fos: FileOutputStream = FileOutputStream(path, true)
    val c = fos.channel

    override fun write(data: ByteBuffer) {
        // Flip expects the caller to have filled the buffer, switching it for reading.
        data.flip()
        c.write(data)
    }

    @Throws(SyncFailedException::class)
    override fun flush() {
        c.force(true)
        fos.fd.sync()
    }

    override fun close() {
        c.close()
        fos.close()
    }

    @Throws(IOException::class)
    fun size(): Long = c.size()
}
