/*
 * Frames byte arrays as length-prefixed records. toByteBuffer writes the size and then the data,
 * and fromChannel reads the same layout back from a FileChannel's position, moving that position
 * forward. readFully loops because one channel read may return fewer bytes than asked for.
 */
package alravik

import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * One record of a record file: a 4-byte big-endian length, then that many bytes of data.
 */
class Record(val data: ByteArray) {

    companion object {
        const val HEADER_SIZE = 4

        fun wrap(bytes: ByteArray): Record = Record(bytes)

        /**
         * Left in fill mode; the writer flips it.
         */
        fun toByteBuffer(record: Record): ByteBuffer {
            val buf = ByteBuffer.allocate(HEADER_SIZE + record.data.size)
            // ByteBuffer writes big-endian by default, so a 3-byte record becomes 00 00 00 03 and
            // then its three bytes, 7 bytes in all.
            buf.putInt(record.data.size)
            buf.put(record.data)
            return buf
        }

        /**
         * Reads the record at the channel's position; the first value is the number of bytes
         * consumed, header included.
         */
        fun fromChannel(ch: FileChannel): Pair<Long, Record> {
            val header = readFully(ch, HEADER_SIZE)
            val size = header.int
            val data = readFully(ch, size)
            return Pair((HEADER_SIZE + size).toLong(), Record(data.array()))
        }

        private fun readFully(ch: FileChannel, size: Int): ByteBuffer {
            val buf = ByteBuffer.allocate(size)
            while (buf.hasRemaining()) {
                // A read of -1 means end of file. Reaching it before the buffer is full throws
                // EOFException, and that includes a clean end of file just before a header.
                if (ch.read(buf) < 0) throw EOFException("record cut short")
            }
            buf.flip()
            return buf
        }
    }
}
