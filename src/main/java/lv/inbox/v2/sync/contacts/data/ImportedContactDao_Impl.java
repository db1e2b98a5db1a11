/*
 * Room DAO over the imported_contact table, which records per account the imported ids and whether
 * each is dirty. addNew inserts a row unless it conflicts, updateDirty sets the flag for one
 * account and importedId pair, and findDirty lists the importedIds of an account whose flag
 * matches. Booleans are stored as 1 and 0 on every path, so writes and reads agree.
 */
package lv.inbox.v2.sync.contacts.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ImportedContactDao_Impl implements ImportedContactDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<ImportedContact> __insertionAdapterOfImportedContact;

  public final SharedSQLiteStatement __preparedStmtOfUpdateDirty;

  public ImportedContactDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfImportedContact = new EntityInsertionAdapter<ImportedContact>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE drops a row that breaks a table constraint, such as a duplicate key, instead
        // of failing, so addNew on such a row leaves the stored one unchanged.
        return "INSERT OR IGNORE INTO `imported_contact` (`_id`,`account`,`importedId`,`dirty`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImportedContact value) {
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
        stmt.bindLong(3, value.getImportedId());
        final int _tmp;
        _tmp = value.getDirty() ? 1 : 0;
        stmt.bindLong(4, _tmp);
      }
    };
    this.__preparedStmtOfUpdateDirty = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by account and importedId, not _id, so every row with that pair
        // changes; if none match, nothing is updated and no error is raised.
        final String _query = "UPDATE imported_contact SET dirty = ? WHERE account = ? AND importedId = ?";
        return _query;
      }
    };
  }

  @Override
  public void addNew(ImportedContact contact) {
    // Room throws here when called inside a suspending transaction, before any write starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfImportedContact.insert(contact);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateDirty(String account, long importedId, boolean dirty) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDirty.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = dirty ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    // A null account binds NULL, and account = NULL is never true in SQL, so no row is updated.
    if (account == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, account);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, importedId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The shared statement goes back to its pool only after the transaction ends, whether it
      // committed or threw.
      __preparedStmtOfUpdateDirty.release(_stmt);
    }
  }

  @Override
  public List<Long> findDirty(String account, boolean dirty) {
    final String _sql = "SELECT importedId from imported_contact WHERE account = ? and dirty = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (account == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, account);
    }
    _argIndex = 2;
    final int _tmp;
    _tmp = dirty ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The cursor count presizes the list; a NULL importedId becomes a null entry, and no
      // matching rows give an empty list.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
