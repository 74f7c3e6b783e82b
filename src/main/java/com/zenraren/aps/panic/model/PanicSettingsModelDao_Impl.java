/*
 * Backs PanicSettingsModelDao with SQLite through Room. Writes go through an insertion adapter
 * that binds each model field to a fixed position in an INSERT OR REPLACE statement. Both reads
 * run the same id-1 query and build a PanicSettingsModel column by column, giving null when the
 * table is empty. The LiveData read registers a table observer on its first computation and
 * requeries whenever PanicSettingsModel is invalidated. The direct read queries once and releases
 * its statement straight away.
 */
package com.zenraren.aps.panic.model;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.Set;

@SuppressWarnings("unchecked")
public class PanicSettingsModelDao_Impl implements PanicSettingsModelDao {
  /**
   * The database that supplies transactions, queries and the invalidation tracker for every method
   * here.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused for each insert; it compiles the statement from
   * createQuery and fills it with bind.
   */
  private final EntityInsertionAdapter __insertionAdapterOfPanicSettingsModel;

  public PanicSettingsModelDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPanicSettingsModel = new EntityInsertionAdapter<PanicSettingsModel>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `PanicSettingsModel`(`id`,`PanicCode`,`CancelCode`,`AutotestCode`,`TestCode`,`RoadsideCode`,`MedicalCode`,`FireCode`,`AutotestDelay`,`PanicDelay`,`StartDelay`,`PlaySound`,`PowerButtonClicks`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PanicSettingsModel value) {
        // Bind positions start at 1 and follow the column order in createQuery, so adding a column
        // means changing both the SQL and every index after it.
        stmt.bindLong(1, value.id);
        // Nullable strings need bindNull, while the int and boolean fields are always bound as
        // longs.
        if (value.getPanicCode() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPanicCode());
        }
        if (value.getCancelCode() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCancelCode());
        }
        if (value.getAutotestCode() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAutotestCode());
        }
        if (value.getTestCode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getTestCode());
        }
        if (value.getRoadsideCode() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getRoadsideCode());
        }
        if (value.getMedicalCode() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMedicalCode());
        }
        if (value.getFireCode() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getFireCode());
        }
        stmt.bindLong(9, value.getAutotestDelay());
        stmt.bindLong(10, value.getPanicDelay());
        stmt.bindLong(11, value.getStartDelay());
        final int _tmp;
        // SQLite has no boolean type, so PlaySound is stored as 1 or 0 and turned back into a
        // boolean by the reads below.
        _tmp = value.isPlaySound() ? 1 : 0;
        stmt.bindLong(12, _tmp);
        stmt.bindLong(13, value.getPowerButtonClicks());
      }
    };
  }

  @Override
  public void addSettings(PanicSettingsModel settingsModel) {
    // Without setTransactionSuccessful the finally block's endTransaction rolls back, so an
    // exception during insert leaves the old row unchanged.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPanicSettingsModel.insert(settingsModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<PanicSettingsModel> getSettingsItem() {
    final String _sql = "Select * from PanicSettingsModel where id = 1";
    // The statement is held for the life of the LiveData, because compute may run many times; it
    // is released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<PanicSettingsModel>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected PanicSettingsModel compute() {
        // The observer is made lazily on the first computation; after that, any change to the
        // PanicSettingsModel table calls invalidate, which reruns compute and posts a fresh model.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("PanicSettingsModel") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          // Registered as a weak observer, so the tracker does not keep this LiveData alive once
          // nothing else refers to it.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks a column,
          // instead of reading from a wrong index.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfPanicCode = _cursor.getColumnIndexOrThrow("PanicCode");
          final int _cursorIndexOfCancelCode = _cursor.getColumnIndexOrThrow("CancelCode");
          final int _cursorIndexOfAutotestCode = _cursor.getColumnIndexOrThrow("AutotestCode");
          final int _cursorIndexOfTestCode = _cursor.getColumnIndexOrThrow("TestCode");
          final int _cursorIndexOfRoadsideCode = _cursor.getColumnIndexOrThrow("RoadsideCode");
          final int _cursorIndexOfMedicalCode = _cursor.getColumnIndexOrThrow("MedicalCode");
          final int _cursorIndexOfFireCode = _cursor.getColumnIndexOrThrow("FireCode");
          final int _cursorIndexOfAutotestDelay = _cursor.getColumnIndexOrThrow("AutotestDelay");
          final int _cursorIndexOfPanicDelay = _cursor.getColumnIndexOrThrow("PanicDelay");
          final int _cursorIndexOfStartDelay = _cursor.getColumnIndexOrThrow("StartDelay");
          final int _cursorIndexOfPlaySound = _cursor.getColumnIndexOrThrow("PlaySound");
          final int _cursorIndexOfPowerButtonClicks = _cursor.getColumnIndexOrThrow("PowerButtonClicks");
          final PanicSettingsModel _result;
          // At most one row can match id 1; an empty table leaves moveToFirst false and gives a
          // null model, so observers must handle null before the first save.
          if(_cursor.moveToFirst()) {
            _result = new PanicSettingsModel();
            _result.id = _cursor.getInt(_cursorIndexOfId);
            _result.setPanicCode(_cursor.getString(_cursorIndexOfPanicCode));
            _result.setCancelCode(_cursor.getString(_cursorIndexOfCancelCode));
            _result.setAutotestCode(_cursor.getString(_cursorIndexOfAutotestCode));
            _result.setTestCode(_cursor.getString(_cursorIndexOfTestCode));
            _result.setRoadsideCode(_cursor.getString(_cursorIndexOfRoadsideCode));
            _result.setMedicalCode(_cursor.getString(_cursorIndexOfMedicalCode));
            _result.setFireCode(_cursor.getString(_cursorIndexOfFireCode));
            _result.setAutotestDelay(_cursor.getInt(_cursorIndexOfAutotestDelay));
            _result.setPanicDelay(_cursor.getInt(_cursorIndexOfPanicDelay));
            _result.setStartDelay(_cursor.getInt(_cursorIndexOfStartDelay));
            final boolean _tmp;
            // Any nonzero stored value reads as true.
            _tmp = _cursor.getInt(_cursorIndexOfPlaySound) != 0;
            _result.setPlaySound(_tmp);
            _result.setPowerButtonClicks(_cursor.getInt(_cursorIndexOfPowerButtonClicks));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the held statement to Room's pool when this LiveData is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public PanicSettingsModel getSettingsItemValue() {
    final String _sql = "Select * from PanicSettingsModel where id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs on the calling thread and blocks it until the cursor is filled.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfPanicCode = _cursor.getColumnIndexOrThrow("PanicCode");
      final int _cursorIndexOfCancelCode = _cursor.getColumnIndexOrThrow("CancelCode");
      final int _cursorIndexOfAutotestCode = _cursor.getColumnIndexOrThrow("AutotestCode");
      final int _cursorIndexOfTestCode = _cursor.getColumnIndexOrThrow("TestCode");
      final int _cursorIndexOfRoadsideCode = _cursor.getColumnIndexOrThrow("RoadsideCode");
      final int _cursorIndexOfMedicalCode = _cursor.getColumnIndexOrThrow("MedicalCode");
      final int _cursorIndexOfFireCode = _cursor.getColumnIndexOrThrow("FireCode");
      final int _cursorIndexOfAutotestDelay = _cursor.getColumnIndexOrThrow("AutotestDelay");
      final int _cursorIndexOfPanicDelay = _cursor.getColumnIndexOrThrow("PanicDelay");
      final int _cursorIndexOfStartDelay = _cursor.getColumnIndexOrThrow("StartDelay");
      final int _cursorIndexOfPlaySound = _cursor.getColumnIndexOrThrow("PlaySound");
      final int _cursorIndexOfPowerButtonClicks = _cursor.getColumnIndexOrThrow("PowerButtonClicks");
      final PanicSettingsModel _result;
      if(_cursor.moveToFirst()) {
        _result = new PanicSettingsModel();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.setPanicCode(_cursor.getString(_cursorIndexOfPanicCode));
        _result.setCancelCode(_cursor.getString(_cursorIndexOfCancelCode));
        _result.setAutotestCode(_cursor.getString(_cursorIndexOfAutotestCode));
        _result.setTestCode(_cursor.getString(_cursorIndexOfTestCode));
        _result.setRoadsideCode(_cursor.getString(_cursorIndexOfRoadsideCode));
        _result.setMedicalCode(_cursor.getString(_cursorIndexOfMedicalCode));
        _result.setFireCode(_cursor.getString(_cursorIndexOfFireCode));
        _result.setAutotestDelay(_cursor.getInt(_cursorIndexOfAutotestDelay));
        _result.setPanicDelay(_cursor.getInt(_cursorIndexOfPanicDelay));
        _result.setStartDelay(_cursor.getInt(_cursorIndexOfStartDelay));
        final boolean _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPlaySound) != 0;
        _result.setPlaySound(_tmp);
        _result.setPowerButtonClicks(_cursor.getInt(_cursorIndexOfPowerButtonClicks));
      } else {
        _result = null;
      }
      // Null means no settings row exists yet, which callers must treat as "use defaults".
      return _result;
    } finally {
      _cursor.close();
      // Released in the same finally block as the cursor, because this statement is used only
      // once, unlike the one held by the LiveData read.
      _statement.release();
    }
  }
}
