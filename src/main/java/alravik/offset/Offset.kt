/*
 * Single-method contract, which FileOffset implements by writing the position to a file.
 */
package alravik.offset

/**
 * Keeps how far a record file has been read.
 */
interface Offset {
    fun commit(offset: Current)
}
