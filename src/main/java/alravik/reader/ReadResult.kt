/*
 * Pairs a record's data with the file offset following it.
 */
package alravik.reader

import alravik.offset.Current

data class ReadResult(
    val offset: Current,
    val data: ByteArray
)
