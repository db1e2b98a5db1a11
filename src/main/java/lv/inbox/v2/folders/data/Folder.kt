/*
 * Room entity for one mailbox folder of an account, with its counters and push flag; the unique
 * index on account plus fullname allows at most one row per full name in each account.
 */
package lv.inbox.v2.folders.data

import android.content.Context

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "folder",
    indices = [Index(value = ["account", "fullname"], unique = true)]
)
data class Folder(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") val _id: Int? = null,
    @ColumnInfo(name = "account") val account: String,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "fullname") val fullname: String,
    @ColumnInfo(name = "unread") val unread: Long,
    @ColumnInfo(name = "recent") val recent: Long,
    @ColumnInfo(name = "highestmodseq") val highestmodseq: Long,
    @ColumnInfo(name = "uidvalidity") val uidvalidity: Long,
    @ColumnInfo(name = "push_enabled") val pushEnabled: Boolean,
) {
    /**
     * Member form of the translated extension, callable from Java as a plain method.
     */
    fun javaTranslated(ctx: Context): String {
        return translated(ctx)

    }
}
