/*
 * Declares a Room database with Folder and ImportedContact tables at schema version 3, and hands
 * out one shared instance through getDatabase, from which callers reach the two DAOs.
 */
package lv.inbox.v2

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import lv.inbox.v2.folders.data.Folder
import lv.inbox.v2.folders.data.FolderDao
import lv.inbox.v2.sync.contacts.data.ImportedContact
import lv.inbox.v2.sync.contacts.data.ImportedContactDao

@Database(
    entities = [
        Folder::class,
        ImportedContact::class
    ], version = 3
)
abstract class MailAppDatabase : RoomDatabase() {
    abstract fun folderDao(): FolderDao
    abstract fun importedContactDao(): ImportedContactDao

    companion object {
        // Singleton prevents multiple instances of database opening at the
        // same time.
        @Volatile
        private var INSTANCE: MailAppDatabase? = null

        fun getDatabase(context: Context): MailAppDatabase {
            // A set INSTANCE is returned without taking the lock; otherwise the database is built
            // while holding the companion's lock.
            return INSTANCE ?: synchronized(this) {
                // The application context keeps an Activity from being held by the database; on a
                // version change without a migration, the tables are dropped and recreated, losing
                // stored folders and contacts.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    MailAppDatabase::class.java,
                    "mailapp_v2"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                // The volatile write lets later lock-free reads on other threads see the built
                // instance.
                INSTANCE = instance
                instance
            }
        }
    }
}
