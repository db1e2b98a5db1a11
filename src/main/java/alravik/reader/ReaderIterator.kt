/*
 * Adapts a Reader to Kotlin's Iterator by delegating both calls.
 */
package alravik.reader

class ReaderIterator(val reader: Reader) : Iterator<ReadResult> {
    override fun hasNext(): Boolean = reader.hasNext()
    override fun next(): ReadResult = reader.next()
}
