package alravik.offset

/**
 * A byte position in a record file, always at a record boundary.
 */
data class Current(val pos: Long)
