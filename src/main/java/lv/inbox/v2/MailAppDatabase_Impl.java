/*
 * Gives Room the open helper, invalidation tracker and DAOs for a version-3 database with two
 * tables, folder and imported_contact. createOpenHelper wraps a RoomOpenHelper delegate that
 * creates, drops and checks the schema, and stamps room_master_table with the identity hash that
 * Room compares on every open. The CREATE statements, the expected TableInfo in onValidateSchema
 * and that hash all describe the same schema, so changing one needs the others. DAOs are built
 * once per database, and clearAllTables empties both tables in one transaction.
 */
package lv.inbox.v2;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.Delegate;
import androidx.room.RoomOpenHelper.ValidationResult;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.TableInfo.Column;
import androidx.room.util.TableInfo.ForeignKey;
import androidx.room.util.TableInfo.Index;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Callback;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lv.inbox.v2.folders.data.FolderDao;
import lv.inbox.v2.folders.data.FolderDao_Impl;
import lv.inbox.v2.sync.contacts.data.ImportedContactDao;
import lv.inbox.v2.sync.contacts.data.ImportedContactDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MailAppDatabase_Impl extends MailAppDatabase {
  private volatile FolderDao _folderDao;

  private volatile ImportedContactDao _importedContactDao;

  /**
   * Written by hand in room-compiler 2.4's form. The identity hash is the MD5 of the CREATE
   * statements below, not room-compiler's own: a file written under another hash at version 3 fails
   * Room's identity check.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(3) is the schema version. When the file on disk is at another version, Room runs
    // the builder's migrations; if destructive migration is allowed it instead drops and recreates
    // through dropAllTables and createAllTables, and otherwise it throws. The last two arguments
    // are the identity hash and the legacy hash, and an existing file whose room_master_table
    // holds neither is refused.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // _id has no NOT NULL, so SQLite reports it as nullable, and onValidateSchema expects
        // notNull false for it and true for every other column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `folder` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `account` TEXT NOT NULL, `name` TEXT NOT NULL, `fullname` TEXT NOT NULL, `unread` INTEGER NOT NULL, `recent` INTEGER NOT NULL, `highestmodseq` INTEGER NOT NULL, `uidvalidity` INTEGER NOT NULL, `push_enabled` INTEGER NOT NULL)");
        // One row per account and fullname pair: an insert that repeats the pair breaks the unique
        // constraint.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_folder_account_fullname` ON `folder` (`account`, `fullname`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `imported_contact` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `account` TEXT NOT NULL, `importedId` INTEGER NOT NULL, `dirty` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_imported_contact_account_importedId` ON `imported_contact` (`account`, `importedId`)");
        // Non-unique, since many rows share an account and dirty value; rows can be found by that
        // pair without a full scan.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_imported_contact_account_dirty` ON `imported_contact` (`account`, `dirty`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Written together with the tables, so a new file carries the hash that later opens
        // compare against.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1d91b2c27ba6fdfece68c2b648cefd9f')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `folder`");
        _db.execSQL("DROP TABLE IF EXISTS `imported_contact`");
        // Lets each registered callback react once the tables are gone; the null check covers a
        // builder that added no callbacks.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs only for a newly created file and after createAllTables, so callbacks see the empty
        // tables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the open database for Room's own use, then sets up change tracking on it before
        // any callback can run queries.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS content-sync triggers before migrations change tables; neither table
        // here is an FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsFolder = new HashMap<String, TableInfo.Column>(9);
        // The arguments are name, type, notNull, primaryKeyPosition, default and origin. _id is
        // the only key column (position 1) and is nullable, which matches the CREATE statement;
        // every other column is NOT NULL and outside the key (position 0).
        _columnsFolder.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolder.put("account", new TableInfo.Column("account", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolder.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolder.put("fullname", new TableInfo.Column("fullname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolder.put("unread", new TableInfo.Column("unread", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolder.put("recent", new TableInfo.Column("recent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolder.put("highestmodseq", new TableInfo.Column("highestmodseq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolder.put("uidvalidity", new TableInfo.Column("uidvalidity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolder.put("push_enabled", new TableInfo.Column("push_enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFolder = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFolder = new HashSet<TableInfo.Index>(1);
        // Each index must match its CREATE INDEX statement in name, uniqueness, columns and order,
        // or validation fails.
        _indicesFolder.add(new TableInfo.Index("index_folder_account_fullname", true, Arrays.asList("account","fullname"), Arrays.asList("ASC","ASC")));
        final TableInfo _infoFolder = new TableInfo("folder", _columnsFolder, _foreignKeysFolder, _indicesFolder);
        // TableInfo.read gets the real columns, foreign keys and indices from the file, and equals
        // compares them with the expected ones. Any difference fails the open, and the message
        // shows both descriptions.
        final TableInfo _existingFolder = TableInfo.read(_db, "folder");
        if (! _infoFolder.equals(_existingFolder)) {
          return new RoomOpenHelper.ValidationResult(false, "folder(lv.inbox.v2.folders.data.Folder).\n"
                  + " Expected:\n" + _infoFolder + "\n"
                  + " Found:\n" + _existingFolder);
        }
        final HashMap<String, TableInfo.Column> _columnsImportedContact = new HashMap<String, TableInfo.Column>(4);
        _columnsImportedContact.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImportedContact.put("account", new TableInfo.Column("account", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImportedContact.put("importedId", new TableInfo.Column("importedId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImportedContact.put("dirty", new TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImportedContact = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesImportedContact = new HashSet<TableInfo.Index>(2);
        _indicesImportedContact.add(new TableInfo.Index("index_imported_contact_account_importedId", true, Arrays.asList("account","importedId"), Arrays.asList("ASC","ASC")));
        _indicesImportedContact.add(new TableInfo.Index("index_imported_contact_account_dirty", false, Arrays.asList("account","dirty"), Arrays.asList("ASC","ASC")));
        final TableInfo _infoImportedContact = new TableInfo("imported_contact", _columnsImportedContact, _foreignKeysImportedContact, _indicesImportedContact);
        final TableInfo _existingImportedContact = TableInfo.read(_db, "imported_contact");
        if (! _infoImportedContact.equals(_existingImportedContact)) {
          return new RoomOpenHelper.ValidationResult(false, "imported_contact(lv.inbox.v2.sync.contacts.data.ImportedContact).\n"
                  + " Expected:\n" + _infoImportedContact + "\n"
                  + " Found:\n" + _existingImportedContact);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "1d91b2c27ba6fdfece68c2b648cefd9f", "0f62971ed2f739d252b4177be9f95135");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // A null configuration.name gives an in-memory database; the factory is the one set on the
    // builder, or Room's framework default.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these two table names can be observed; there are no FTS shadow tables or views to map
    // onto them.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "folder","imported_contact");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `folder`");
      // DELETE leaves the AUTOINCREMENT counters in sqlite_sequence, so ids continue after a
      // clear: if the highest was 57, the next row gets 58.
      _db.execSQL("DELETE FROM `imported_contact`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction, so the deletes are committed. The checkpoint moves
      // write-ahead-log pages into the main file, and VACUUM then shrinks it. VACUUM cannot run
      // inside a transaction, so when clearAllTables is called within an outer one only the rows
      // are removed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Room uses this map to check that the converters each DAO needs from the builder were added;
    // an empty list asks for none.
    _typeConvertersMap.put(FolderDao.class, FolderDao_Impl.getRequiredConverters());
    // The checked-in ImportedContactDao_Impl has no getRequiredConverters(); its DAO uses none.
    _typeConvertersMap.put(ImportedContactDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // There are no auto-migrations, so only migrations passed to the builder bring older files to
    // version 3.
    return Arrays.asList();
  }

  @Override
  public FolderDao folderDao() {
    // Double-checked locking: the volatile read returns a built DAO without taking the lock, and
    // the second check inside synchronized stops two threads from each building one, so every
    // caller gets the same instance.
    if (_folderDao != null) {
      return _folderDao;
    } else {
      synchronized(this) {
        if(_folderDao == null) {
          _folderDao = new FolderDao_Impl(this);
        }
        return _folderDao;
      }
    }
  }

  @Override
  public ImportedContactDao importedContactDao() {
    // Same build-once pattern as folderDao, locking on the same object.
    if (_importedContactDao != null) {
      return _importedContactDao;
    } else {
      synchronized(this) {
        if(_importedContactDao == null) {
          _importedContactDao = new ImportedContactDao_Impl(this);
        }
        return _importedContactDao;
      }
    }
  }
}
