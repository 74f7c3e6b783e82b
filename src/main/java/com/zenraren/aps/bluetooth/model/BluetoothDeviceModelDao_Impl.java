/*
 * Room DAO for the BluetoothDeviceModel table. addDevice writes through an insertion adapter
 * inside a transaction, using INSERT OR REPLACE so a conflicting row is replaced.
 * deleteItemByAddress reuses one shared prepared statement, acquired and released around each
 * call. getDeviceItems returns LiveData that recomputes when the table is invalidated.
 * getDeviceItemValue queries one address synchronously. Both reads map only the first cursor row
 * into a model, or return null when no row exists.
 */
package com.zenraren.aps.bluetooth.model;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public class BluetoothDeviceModelDao_Impl implements BluetoothDeviceModelDao {
  private final RoomDatabase __db;

  // Built once per DAO. Its query and bind methods are used for every insert, binding Address to
  // placeholder 1 and Name to placeholder 2.
  private final EntityInsertionAdapter __insertionAdapterOfBluetoothDeviceModel;

  // Shared delete statement; each acquire must be matched by a release so the statement can be
  // reused by later calls.
  private final SharedSQLiteStatement __preparedStmtOfDeleteItemByAddress;

  public BluetoothDeviceModelDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBluetoothDeviceModel = new EntityInsertionAdapter<BluetoothDeviceModel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `BluetoothDeviceModel`(`Address`,`Name`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BluetoothDeviceModel value) {
        // A null getter value is bound as SQL NULL; otherwise the string itself is bound.
        if (value.getAddress() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAddress());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
      }
    };
    this.__preparedStmtOfDeleteItemByAddress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from BluetoothDeviceModel where address = ?";
        return _query;
      }
    };
  }

  @Override
  public void addDevice(BluetoothDeviceModel model) {
    // The insert commits only if setTransactionSuccessful is reached; if insert throws,
    // endTransaction in finally rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfBluetoothDeviceModel.insert(model);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteItemByAddress(String address) {
    // Acquired before the transaction and released in finally after endTransaction, so the
    // statement is returned even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteItemByAddress.acquire();
    __db.beginTransaction();
    try {
      // A null address binds NULL, and in SQL "address = NULL" is never true, so the delete then
      // removes no rows.
      if (address == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, address);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteItemByAddress.release(_stmt);
    }
  }

  @Override
  public LiveData<BluetoothDeviceModel> getDeviceItems() {
    // Selects every row, but compute maps only the first one, so at most one device reaches
    // observers.
    final String _sql = "Select * from BluetoothDeviceModel";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<BluetoothDeviceModel>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected BluetoothDeviceModel compute() {
        // The observer is registered lazily on the first compute and held weakly by the tracker;
        // any change to the table calls invalidate, which runs compute again.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("BluetoothDeviceModel") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("Address");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("Name");
          final BluetoothDeviceModel _result;
          // An empty table yields a null value for observers instead of a default model.
          if(_cursor.moveToFirst()) {
            _result = new BluetoothDeviceModel();
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            _result.setAddress(_tmpAddress);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _result.setName(_tmpName);
          } else {
            _result = null;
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
    }.getLiveData();
  }

  @Override
  public BluetoothDeviceModel getDeviceItemValue(String address) {
    final String _sql = "Select * from BluetoothDeviceModel where address = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // Placeholder indices start at 1; the single placeholder is the address.
    int _argIndex = 1;
    if (address == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, address);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("Address");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("Name");
      final BluetoothDeviceModel _result;
      if(_cursor.moveToFirst()) {
        _result = new BluetoothDeviceModel();
        final String _tmpAddress;
        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
        _result.setAddress(_tmpAddress);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released in finally, so each call returns its query object even if reading the cursor
      // throws.
      _statement.release();
    }
  }
}
