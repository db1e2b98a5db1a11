/*
 * Moves Folder rows between the folder table and Folder objects through Room, for one
 * RoomDatabase. The constructor prepares an insert adapter, an update adapter and four reusable
 * statements. The write methods acquire one of these, bind it, run it inside a transaction and
 * release it. Blocking methods first assert that they are not inside a suspending transaction,
 * while suspend methods hand a Callable to CoroutinesRoom.execute and resume the Continuation with
 * its result. LiveData queries keep their bound statement and re-run it whenever Room reports a
 * write to the folder table, while one-shot queries release the statement after reading.
 */
package lv.inbox.v2.folders.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FolderDao_Impl implements FolderDao {
  // Every adapter and statement below is tied to this database, and every method opens its
  // transactions on it.
  private final RoomDatabase __db;

  // Shared by add and addAll. The one adapter inserts either a single row or a whole collection.
  private final EntityInsertionAdapter<Folder> __insertionAdapterOfFolder;

  // Used only by updateFolder, and it finds the target row by _id.
  private final EntityDeletionOrUpdateAdapter<Folder> __updateAdapterOfFolder;

  // A SharedSQLiteStatement hands out its cached compiled statement when that statement is free,
  // and compiles a fresh one while it is in use. Every acquire must therefore be paired with a
  // release.
  private final SharedSQLiteStatement __preparedStmtOfClean;

  private final SharedSQLiteStatement __preparedStmtOfCleanAsync;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFolder;

  private final SharedSQLiteStatement __preparedStmtOfUpdateUnreadFor;

  public FolderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFolder = new EntityInsertionAdapter<Folder>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that clashes with an existing row on a primary or unique key
        // replaces that row instead of failing. Re-adding a folder therefore overwrites the stored
        // one.
        return "INSERT OR REPLACE INTO `folder` (`_id`,`account`,`name`,`fullname`,`unread`,`recent`,`highestmodseq`,`uidvalidity`,`push_enabled`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Folder value) {
        // Parameter indexes are 1-based and follow the column list in the SQL. Nullable fields
        // bind SQL NULL, and the numeric fields bind directly.
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.get_id());
        }
        if (value.getAccount() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAccount());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getFullname() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFullname());
        }
        stmt.bindLong(5, value.getUnread());
        stmt.bindLong(6, value.getRecent());
        stmt.bindLong(7, value.getHighestmodseq());
        stmt.bindLong(8, value.getUidvalidity());
        // SQLite has no boolean type, so pushEnabled is stored as 1 or 0. The readers below turn
        // any non-zero value back into true.
        final int _tmp;
        _tmp = value.getPushEnabled() ? 1 : 0;
        stmt.bindLong(9, _tmp);
      }
    };
    this.__updateAdapterOfFolder = new EntityDeletionOrUpdateAdapter<Folder>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT stops the statement on a constraint clash and undoes its changes. The tenth
        // placeholder is the WHERE key, so the same _id is both written to _id and used to find
        // the row.
        return "UPDATE OR ABORT `folder` SET `_id` = ?,`account` = ?,`name` = ?,`fullname` = ?,`unread` = ?,`recent` = ?,`highestmodseq` = ?,`uidvalidity` = ?,`push_enabled` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Folder value) {
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.get_id());
        }
        if (value.getAccount() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAccount());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        if (value.getFullname() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFullname());
        }
        stmt.bindLong(5, value.getUnread());
        stmt.bindLong(6, value.getRecent());
        stmt.bindLong(7, value.getHighestmodseq());
        stmt.bindLong(8, value.getUidvalidity());
        final int _tmp;
        _tmp = value.getPushEnabled() ? 1 : 0;
        stmt.bindLong(9, _tmp);
        // A null _id binds NULL into the WHERE clause. Since _id = NULL is never true in SQL, such
        // a folder updates no row.
        if (value.get_id() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.get_id());
        }
      }
    };
    this.__preparedStmtOfClean = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every folder of one account. A null account removes nothing, because account =
        // NULL is never true.
        final String _query = "DELETE FROM folder WHERE account = ?";
        return _query;
      }
    };
    this.__preparedStmtOfCleanAsync = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM folder WHERE account = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteFolder = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM folder WHERE account = ? AND fullname = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUnreadFor = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The first placeholder is the new count, and the row is found by account plus full name.
        final String _query = "UPDATE folder SET unread = ? WHERE account = ? AND fullname = ?";
        return _query;
      }
    };
  }

  @Override
  public void add(final Folder folder) {
    // Room throws here if the calling thread is inside a suspending Room transaction, so this
    // blocking insert must be called outside one.
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped, and endTransaction in the finally
    // block rolls the transaction back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFolder.insert(folder);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addAll(final Collection<Folder> folders) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in under one transaction, so a failure on any row leaves none of the
      // collection written. An empty collection commits an empty transaction.
      __insertionAdapterOfFolder.insert(folders);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Object updateFolder(final Folder folder, final Continuation<? super Unit> continuation) {
    // The true flag runs the Callable on Room's transaction executor, and the caller suspends
    // until the update commits or throws.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of changed rows, which is dropped here. A folder whose _id
          // matches no row therefore completes without error.
          __updateAdapterOfFolder.handle(folder);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public void clean(final String account) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction starts and released in finally after
    // endTransaction. That way it is returned for reuse whether the delete succeeds or throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClean.acquire();
    int _argIndex = 1;
    if (account == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, account);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClean.release(_stmt);
    }
  }

  @Override
  public Object cleanAsync(final String account, final Continuation<? super Unit> continuation) {
    // Runs the same delete as clean, but on Room's transaction executor while the caller suspends.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired inside call, on the executor thread, so it is held only while
        // the delete runs.
        final SupportSQLiteStatement _stmt = __preparedStmtOfCleanAsync.acquire();
        int _argIndex = 1;
        if (account == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, account);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfCleanAsync.release(_stmt);
        }
      }
    }, continuation);
  }

  // Deletes only rows that match both account and full name. If either argument is null, nothing
  // is deleted.
  @Override
  public void deleteFolder(final String account, final String folder) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFolder.acquire();
    int _argIndex = 1;
    if (account == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, account);
    }
    // _argIndex is set explicitly before each bind, so the bind blocks must stay in the same order
    // as the placeholders in the SQL.
    _argIndex = 2;
    if (folder == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, folder);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFolder.release(_stmt);
    }
  }

  // The count is bound first because unread = ? is the first placeholder. For example,
  // updateUnreadFor("a", "x", 3) runs UPDATE folder SET unread = 3 WHERE account = 'a' AND
  // fullname = 'x'.
  @Override
  public Object updateUnreadFor(final String account, final String folder, final int unread,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUnreadFor.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, unread);
        _argIndex = 2;
        if (account == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, account);
        }
        _argIndex = 3;
        if (folder == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, folder);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateUnreadFor.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public LiveData<List<Folder>> getFolders(final String account) {
    // Rows are ordered by _id ascending, so the list keeps the same order across refreshes.
    final String _sql = "SELECT * FROM folder WHERE account = ? ORDER BY _id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (account == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, account);
    }
    // The LiveData watches the folder table and re-runs call whenever Room's invalidation tracker
    // sees a write to it, so any add, update or delete gives active observers a fresh list. The
    // false flag runs the query outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"folder"}, false, new Callable<List<Folder>>() {
      @Override
      public List<Folder> call() throws Exception {
        // The same bound statement is reused on every re-run and is not released here. It is
        // released in finalize below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name because SELECT * does not fix their order. A missing
          // column makes the lookup throw.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfFullname = CursorUtil.getColumnIndexOrThrow(_cursor, "fullname");
          final int _cursorIndexOfUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "unread");
          final int _cursorIndexOfRecent = CursorUtil.getColumnIndexOrThrow(_cursor, "recent");
          final int _cursorIndexOfHighestmodseq = CursorUtil.getColumnIndexOrThrow(_cursor, "highestmodseq");
          final int _cursorIndexOfUidvalidity = CursorUtil.getColumnIndexOrThrow(_cursor, "uidvalidity");
          final int _cursorIndexOfPushEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "push_enabled");
          // getCount sizes the list up front. An account with no folders yields an empty list,
          // never null.
          final List<Folder> _result = new ArrayList<Folder>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Folder _item;
            final Integer _tmp_id;
            // _id and the three text columns keep SQL NULL as null. The four numeric columns are
            // read as longs with no null check.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmp_id = null;
            } else {
              _tmp_id = _cursor.getInt(_cursorIndexOfId);
            }
            final String _tmpAccount;
            if (_cursor.isNull(_cursorIndexOfAccount)) {
              _tmpAccount = null;
            } else {
              _tmpAccount = _cursor.getString(_cursorIndexOfAccount);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpFullname;
            if (_cursor.isNull(_cursorIndexOfFullname)) {
              _tmpFullname = null;
            } else {
              _tmpFullname = _cursor.getString(_cursorIndexOfFullname);
            }
            final long _tmpUnread;
            _tmpUnread = _cursor.getLong(_cursorIndexOfUnread);
            final long _tmpRecent;
            _tmpRecent = _cursor.getLong(_cursorIndexOfRecent);
            final long _tmpHighestmodseq;
            _tmpHighestmodseq = _cursor.getLong(_cursorIndexOfHighestmodseq);
            final long _tmpUidvalidity;
            _tmpUidvalidity = _cursor.getLong(_cursorIndexOfUidvalidity);
            final boolean _tmpPushEnabled;
            final int _tmp;
            // push_enabled is read as an int, and any non-zero value becomes true. For example, 1
            // becomes true, 0 becomes false and 2 becomes true.
            _tmp = _cursor.getInt(_cursorIndexOfPushEnabled);
            _tmpPushEnabled = _tmp != 0;
            _item = new Folder(_tmp_id,_tmpAccount,_tmpName,_tmpFullname,_tmpUnread,_tmpRecent,_tmpHighestmodseq,_tmpUidvalidity,_tmpPushEnabled);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound statement goes back to Room's query pool only when this Callable is
      // garbage-collected, because until then the LiveData may re-run the query at any time.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public int getUnreadCount(final String account, final String folder) {
    // The placeholder order here is fullname then account, so folder is bound before account,
    // unlike in the other queries.
    final String _sql = "SELECT unread from folder WHERE fullname = ? AND account = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (folder == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, folder);
    }
    _argIndex = 2;
    if (account == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, account);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // Only the first row is read. When no folder matches, 0 is returned rather than an error.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // This is a one-shot query, so the statement is released right after the cursor is closed.
      _statement.release();
    }
  }

  @Override
  public LiveData<List<AcccountWithRecent>> allRecent(final String bl1, final String bl2,
      final String bl3, final String bl4) {
    // Sums recent per account over every folder except the four full names passed in. For example,
    // one account with INBOX recent 2, Sent recent 5 and Spam recent 1, and bl1..bl4 set to Sent,
    // Spam, Trash and Drafts, gives one row with num_recent 2. If any bl value is null, NOT IN
    // yields NULL instead of true for names not in the list, so no rows are counted.
    final String _sql = "SELECT account,  sum(recent) as num_recent from folder WHERE fullname NOT IN (?, ?, ?, ?) GROUP BY account";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (bl1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bl1);
    }
    _argIndex = 2;
    if (bl2 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bl2);
    }
    _argIndex = 3;
    if (bl3 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bl3);
    }
    _argIndex = 4;
    if (bl4 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bl4);
    }
    // Like getFolders, this LiveData re-runs the sum whenever the folder table changes.
    return __db.getInvalidationTracker().createLiveData(new String[]{"folder"}, false, new Callable<List<AcccountWithRecent>>() {
      @Override
      public List<AcccountWithRecent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The indexes are fixed at 0 and 1 because the SELECT list names account and then
          // num_recent, in that order.
          final int _cursorIndexOfAccount = 0;
          final int _cursorIndexOfNumRecent = 1;
          final List<AcccountWithRecent> _result = new ArrayList<AcccountWithRecent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AcccountWithRecent _item;
            final String _tmpAccount;
            if (_cursor.isNull(_cursorIndexOfAccount)) {
              _tmpAccount = null;
            } else {
              _tmpAccount = _cursor.getString(_cursorIndexOfAccount);
            }
            final long _tmpNum_recent;
            // GROUP BY only forms groups from rows that passed the WHERE clause. An account whose
            // folders are all excluded produces no row, rather than a row with zero.
            _tmpNum_recent = _cursor.getLong(_cursorIndexOfNumRecent);
            _item = new AcccountWithRecent(_tmpAccount,_tmpNum_recent);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Uses the same SQL and row mapping as getFolders, but runs once on the calling thread and
  // returns a plain list instead of LiveData.
  @Override
  public List<Folder> javaGetFolders(final String account) {
    final String _sql = "SELECT * FROM folder WHERE account = ? ORDER BY _id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (account == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, account);
    }
    // The assert runs after binding but before the query, so a call made inside a suspending
    // transaction throws before it touches the database.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFullname = CursorUtil.getColumnIndexOrThrow(_cursor, "fullname");
      final int _cursorIndexOfUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "unread");
      final int _cursorIndexOfRecent = CursorUtil.getColumnIndexOrThrow(_cursor, "recent");
      final int _cursorIndexOfHighestmodseq = CursorUtil.getColumnIndexOrThrow(_cursor, "highestmodseq");
      final int _cursorIndexOfUidvalidity = CursorUtil.getColumnIndexOrThrow(_cursor, "uidvalidity");
      final int _cursorIndexOfPushEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "push_enabled");
      final List<Folder> _result = new ArrayList<Folder>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Folder _item;
        final Integer _tmp_id;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmp_id = null;
        } else {
          _tmp_id = _cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpAccount;
        if (_cursor.isNull(_cursorIndexOfAccount)) {
          _tmpAccount = null;
        } else {
          _tmpAccount = _cursor.getString(_cursorIndexOfAccount);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpFullname;
        if (_cursor.isNull(_cursorIndexOfFullname)) {
          _tmpFullname = null;
        } else {
          _tmpFullname = _cursor.getString(_cursorIndexOfFullname);
        }
        final long _tmpUnread;
        _tmpUnread = _cursor.getLong(_cursorIndexOfUnread);
        final long _tmpRecent;
        _tmpRecent = _cursor.getLong(_cursorIndexOfRecent);
        final long _tmpHighestmodseq;
        _tmpHighestmodseq = _cursor.getLong(_cursorIndexOfHighestmodseq);
        final long _tmpUidvalidity;
        _tmpUidvalidity = _cursor.getLong(_cursorIndexOfUidvalidity);
        final boolean _tmpPushEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPushEnabled);
        _tmpPushEnabled = _tmp != 0;
        _item = new Folder(_tmp_id,_tmpAccount,_tmpName,_tmpFullname,_tmpUnread,_tmpRecent,_tmpHighestmodseq,_tmpUidvalidity,_tmpPushEnabled);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Folder>> getCursorLoaderWithSkipFolder(final String account, final String folder) {
    // <> leaves out exactly one full name for the account. A null folder makes fullname <> NULL
    // never true, so the list comes back empty.
    final String _sql = "SELECT * FROM folder WHERE account = ? AND fullname <> ? ORDER BY _id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (account == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, account);
    }
    _argIndex = 2;
    if (folder == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, folder);
    }
    // Re-queried on every write to the folder table, the same way as getFolders.
    return __db.getInvalidationTracker().createLiveData(new String[]{"folder"}, false, new Callable<List<Folder>>() {
      @Override
      public List<Folder> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfFullname = CursorUtil.getColumnIndexOrThrow(_cursor, "fullname");
          final int _cursorIndexOfUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "unread");
          final int _cursorIndexOfRecent = CursorUtil.getColumnIndexOrThrow(_cursor, "recent");
          final int _cursorIndexOfHighestmodseq = CursorUtil.getColumnIndexOrThrow(_cursor, "highestmodseq");
          final int _cursorIndexOfUidvalidity = CursorUtil.getColumnIndexOrThrow(_cursor, "uidvalidity");
          final int _cursorIndexOfPushEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "push_enabled");
          final List<Folder> _result = new ArrayList<Folder>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Folder _item;
            final Integer _tmp_id;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmp_id = null;
            } else {
              _tmp_id = _cursor.getInt(_cursorIndexOfId);
            }
            final String _tmpAccount;
            if (_cursor.isNull(_cursorIndexOfAccount)) {
              _tmpAccount = null;
            } else {
              _tmpAccount = _cursor.getString(_cursorIndexOfAccount);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpFullname;
            if (_cursor.isNull(_cursorIndexOfFullname)) {
              _tmpFullname = null;
            } else {
              _tmpFullname = _cursor.getString(_cursorIndexOfFullname);
            }
            final long _tmpUnread;
            _tmpUnread = _cursor.getLong(_cursorIndexOfUnread);
            final long _tmpRecent;
            _tmpRecent = _cursor.getLong(_cursorIndexOfRecent);
            final long _tmpHighestmodseq;
            _tmpHighestmodseq = _cursor.getLong(_cursorIndexOfHighestmodseq);
            final long _tmpUidvalidity;
            _tmpUidvalidity = _cursor.getLong(_cursorIndexOfUidvalidity);
            final boolean _tmpPushEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPushEnabled);
            _tmpPushEnabled = _tmp != 0;
            _item = new Folder(_tmp_id,_tmpAccount,_tmpName,_tmpFullname,_tmpUnread,_tmpRecent,_tmpHighestmodseq,_tmpUidvalidity,_tmpPushEnabled);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getFolderByName(final String account, final String folder,
      final Continuation<? super Folder> continuation) {
    // Looks up one folder by account and full name. If several rows match, only the first is
    // returned, and if none match the result is null.
    final String _sql = "SELECT * FROM folder WHERE account = ? AND fullname = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (account == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, account);
    }
    _argIndex = 2;
    if (folder == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, folder);
    }
    // The signal lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks this as a plain read, run on Room's query executor instead of inside a
    // transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Folder>() {
      @Override
      public Folder call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "account");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfFullname = CursorUtil.getColumnIndexOrThrow(_cursor, "fullname");
          final int _cursorIndexOfUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "unread");
          final int _cursorIndexOfRecent = CursorUtil.getColumnIndexOrThrow(_cursor, "recent");
          final int _cursorIndexOfHighestmodseq = CursorUtil.getColumnIndexOrThrow(_cursor, "highestmodseq");
          final int _cursorIndexOfUidvalidity = CursorUtil.getColumnIndexOrThrow(_cursor, "uidvalidity");
          final int _cursorIndexOfPushEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "push_enabled");
          final Folder _result;
          if(_cursor.moveToFirst()) {
            final Folder _item;
            final Integer _tmp_id;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmp_id = null;
            } else {
              _tmp_id = _cursor.getInt(_cursorIndexOfId);
            }
            final String _tmpAccount;
            if (_cursor.isNull(_cursorIndexOfAccount)) {
              _tmpAccount = null;
            } else {
              _tmpAccount = _cursor.getString(_cursorIndexOfAccount);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpFullname;
            if (_cursor.isNull(_cursorIndexOfFullname)) {
              _tmpFullname = null;
            } else {
              _tmpFullname = _cursor.getString(_cursorIndexOfFullname);
            }
            final long _tmpUnread;
            _tmpUnread = _cursor.getLong(_cursorIndexOfUnread);
            final long _tmpRecent;
            _tmpRecent = _cursor.getLong(_cursorIndexOfRecent);
            final long _tmpHighestmodseq;
            _tmpHighestmodseq = _cursor.getLong(_cursorIndexOfHighestmodseq);
            final long _tmpUidvalidity;
            _tmpUidvalidity = _cursor.getLong(_cursorIndexOfUidvalidity);
            final boolean _tmpPushEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPushEnabled);
            _tmpPushEnabled = _tmp != 0;
            _item = new Folder(_tmp_id,_tmpAccount,_tmpName,_tmpFullname,_tmpUnread,_tmpRecent,_tmpHighestmodseq,_tmpUidvalidity,_tmpPushEnabled);
            _result = _item;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement is released inside call, so it is freed once the lookup finishes or
          // throws.
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns an empty list because every column maps directly to a string, integer, long or
  // boolean, so no TypeConverter classes are required.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
