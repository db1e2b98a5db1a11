/*
 * Writes three records to a snapshot file, reads the first through a FileReader positioned by a
 * new FileOffset, and pushes that record to the offset. A second reader and offset are then built
 * from the two files alone and must yield only the records after the first.
 */
package alravik

import alravik.offset.FileOffset
import alravik.reader.FileReader
import alravik.reader.ReaderIterator
import alravik.writer.FileWriter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class RecordFileTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun readingResumesAtTheStoredOffsetAfterARestart() {
        val snapshot = tmp.newFile("snapshot")
        val offsetFile = File(tmp.root, "snapshot.offset")
        val writer = FileWriter(snapshot)
        listOf("one", "two", "three").forEach { writer.write(Record.toByteBuffer(Record.wrap(it.toByteArray()))) }
        // The writer is flushed and closed before any reader opens the file, so all three records
        // are on disk.
        writer.flush()
        writer.close()

        val offset = FileOffset.new(offsetFile)
        val reader = FileReader(snapshot, offset.current().pos)
        val first = reader.next()
        assertEquals("one", String(first.data))
        offset.push(first)
        reader.close()

        // as after a restart: both rebuilt from the files alone
        val resumed = FileReader(snapshot, FileOffset.new(offsetFile).current().pos)
        assertEquals(listOf("two", "three"), ReaderIterator(resumed).asSequence().map { String(it.data) }.toList())
        resumed.close()
    }
}
