/*
 * Room DAO for the BluetoothSettingsModel table. addSettings writes inside a transaction with
 * INSERT OR REPLACE, binding id, Active as 1, 0 or NULL, and the device list as a string from
 * ArrayListBluetoothStringConverter. Both reads select only the row with id = 1 and reverse these
 * conversions. getSettingsItem wraps the read in LiveData that recomputes on table invalidation,
 * while getSettingsItemValue runs once and releases its statement. Because the model's id defaults
 * to 1, a model saved without changing id is the one the reads return.
 */
package com.zenraren.aps.bluetooth.model;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;

import com.zenraren.aps.bluetooth.helper.ArrayListBluetoothStringConverter;

import java.util.ArrayList;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public class BluetoothSettingsModelDao_Impl implements BluetoothSettingsModelDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfBluetoothSettingsModel;

  public BluetoothSettingsModelDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBluetoothSettingsModel = new EntityInsertionAdapter<BluetoothSettingsModel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `BluetoothSettingsModel`(`id`,`Active`,`SelectedDevices`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BluetoothSettingsModel value) {
        // id is a primitive int, so it is always bound as a number and never as NULL.
        stmt.bindLong(1, value.id);
        final Integer _tmp;
        // Three-way mapping: a null flag is stored as NULL, true as 1 and false as 0.
        if (value.isActive() == null) {
          _tmp = null;
        } else {
          _tmp = value.isActive()?1:0;
        }
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        final String _tmp_1;
        // The device list is stored as the converter's string; a null result is bound as SQL NULL.
        _tmp_1 = ArrayListBluetoothStringConverter.fromArrayList(value.getSelectedDevices());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
      }
    };
  }

  @Override
  public void addSettings(BluetoothSettingsModel itemToAdd) {
    // The write commits only if insert returns normally; if it throws, endTransaction without the
    // success mark rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfBluetoothSettingsModel.insert(itemToAdd);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<BluetoothSettingsModel> getSettingsItem() {
    // The id is a literal in the SQL, so the query is acquired with zero arguments.
    final String _sql = "Select * from bluetoothsettingsmodel where id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<BluetoothSettingsModel>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected BluetoothSettingsModel compute() {
        // The observer is registered lazily on the first compute and held weakly; a change to the
        // table triggers invalidate and then a fresh compute.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("bluetoothsettingsmodel") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("Active");
          final int _cursorIndexOfSelectedDevices = _cursor.getColumnIndexOrThrow("SelectedDevices");
          final BluetoothSettingsModel _result;
          // With no row for id 1, observers receive null rather than a default model.
          if(_cursor.moveToFirst()) {
            _result = new BluetoothSettingsModel();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _result.id = _tmpId;
            final Boolean _tmpActive;
            final Integer _tmp;
            // The column is tested for NULL before getInt, so a stored NULL becomes a null
            // Boolean. Any nonzero integer reads as true, e.g. 1 gives true and 0 gives false.
            if (_cursor.isNull(_cursorIndexOfActive)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfActive);
            }
            if (_tmp == null) {
              _tmpActive = null;
            } else {
              _tmpActive = _tmp != 0;
            }
            _result.setActive(_tmpActive);
            final ArrayList<BluetoothDevice> _tmpSelectedDevices;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfSelectedDevices);
            // The stored string is turned back into a device list by the same converter used when
            // writing.
            _tmpSelectedDevices = ArrayListBluetoothStringConverter.fromString(_tmp_1);
            _result.setSelectedDevices(_tmpSelectedDevices);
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
        // The query object is reused across recomputes, so it is released only when this LiveData
        // source is finalized.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public BluetoothSettingsModel getSettingsItemValue() {
    final String _sql = "Select * from bluetoothsettingsmodel where id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs synchronously on the calling thread and returns null when there is no row with id 1.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("Active");
      final int _cursorIndexOfSelectedDevices = _cursor.getColumnIndexOrThrow("SelectedDevices");
      final BluetoothSettingsModel _result;
      if(_cursor.moveToFirst()) {
        _result = new BluetoothSettingsModel();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.id = _tmpId;
        final Boolean _tmpActive;
        final Integer _tmp;
        // Same NULL-aware mapping as in getSettingsItem: NULL gives a null flag, 0 gives false,
        // and any other integer gives true.
        if (_cursor.isNull(_cursorIndexOfActive)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfActive);
        }
        if (_tmp == null) {
          _tmpActive = null;
        } else {
          _tmpActive = _tmp != 0;
        }
        _result.setActive(_tmpActive);
        final ArrayList<BluetoothDevice> _tmpSelectedDevices;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfSelectedDevices);
        _tmpSelectedDevices = ArrayListBluetoothStringConverter.fromString(_tmp_1);
        _result.setSelectedDevices(_tmpSelectedDevices);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released in finally, so the query object is returned even if mapping the row throws.
      _statement.release();
    }
  }
}
