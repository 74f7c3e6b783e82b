/*
 * Maps RendezVousSettingsModel to and from a SQLite table through Room. Writes go through one
 * insertion adapter that binds thirteen columns in a fixed order inside a transaction. Reads
 * select the row with id 1 and copy each column into a new model, either once on the calling
 * thread or inside a ComputableLiveData that recomputes whenever the table changes. The calendar
 * passes through CalendarConverter as a nullable long, and booleans are stored as 1 or 0.
 */
package com.zenraren.aps.onMyWay.model;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.zenraren.aps.settings.converter.CalendarConverter;

import java.util.Calendar;
import java.util.Set;

@SuppressWarnings("unchecked")
public class RendezVousSettingsModelDao_Impl implements RendezVousSettingsModelDao {
    /**
     * Database shared by the insert and both queries. Its invalidation tracker drives the LiveData
     * refresh.
     */
    private final RoomDatabase __db;
    /**
     * Built once in the constructor and reused by every addSettings call.
     */
    private final EntityInsertionAdapter __insertionAdapterOfRendezVousSettingsModel;

    public RendezVousSettingsModelDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // The adapter supplies the SQL and binds one model per insert. Placeholder indexes start
        // at 1 and must follow the column order listed in createQuery, or values land in the wrong
        // columns.
        this.__insertionAdapterOfRendezVousSettingsModel = new EntityInsertionAdapter<RendezVousSettingsModel>(__db) {
            public String createQuery() {
                // With INSERT OR REPLACE, saving a model whose id already exists overwrites that
                // row instead of failing. Repeated saves with id 1 therefore keep a single row.
                return "INSERT OR REPLACE INTO `RendezVousSettingsModel`(`id`,`omwRadius`,`omwLatitude`,`omwLongitude`,`omwCalendar`,`omwCheckInDelay`,`omwActive`,`omwCreationCode`,`omwCancellationCode`,`omwFollowMeCode`,`omwCheckInCode`,`omwFollowMeDelay`,`omwEnabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            public void bind(SupportSQLiteStatement stmt, RendezVousSettingsModel value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.getOmwRadius());
                stmt.bindDouble(3, value.getOmwLatitude());
                stmt.bindDouble(4, value.getOmwLongitude());
                final Long _tmp;
                // A null from the converter is stored as SQL NULL, and the reads pass that NULL
                // back into toCalendar.
                _tmp = CalendarConverter.toLong(value.getOmwCalendar());
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, _tmp);
                }
                stmt.bindLong(6, value.getOmwCheckInDelay());
                final int _tmp_1;
                // Booleans are written as integers: true becomes 1 and false becomes 0.
                _tmp_1 = value.isOmwActive() ? 1 : 0;
                stmt.bindLong(7, _tmp_1);
                // Each code string that is null is bound as SQL NULL. getString on the read side
                // then returns null for it.
                if (value.getOmwCreationCode() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getOmwCreationCode());
                }
                if (value.getOmwCancellationCode() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getOmwCancellationCode());
                }
                if (value.getOmwFollowMeCode() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getOmwFollowMeCode());
                }
                if (value.getOmwCheckInCode() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getOmwCheckInCode());
                }
                stmt.bindLong(12, value.getOmwFollowMeDelay());
                final int _tmp_2;
                _tmp_2 = value.isOmwEnabled() ? 1 : 0;
                stmt.bindLong(13, _tmp_2);
            }
        };
    }

    @Override
    public void addSettings(RendezVousSettingsModel rendezVousSettingsModel) {
        // The insert runs in its own transaction. If insert throws, setTransactionSuccessful is
        // skipped and endTransaction in the finally block rolls the write back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfRendezVousSettingsModel.insert(rendezVousSettingsModel);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public LiveData<RendezVousSettingsModel> getSettingsItem() {
        // The id is a literal in the SQL, so acquire below is given zero bind arguments.
        final String _sql = "Select * from RendezVousSettingsModel where id = 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // ComputableLiveData runs compute when the LiveData becomes active and again after each
        // invalidate, then publishes the result to observers.
        return new ComputableLiveData<RendezVousSettingsModel>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected RendezVousSettingsModel compute() {
                // The observer is created and registered only on the first compute. Because the
                // registration is weak, the tracker does not keep this LiveData alive.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("RendezVousSettingsModel") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            // Any write to the RendezVousSettingsModel table, including
                            // addSettings, marks the value stale. That triggers another compute
                            // and a fresh row for observers.
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    // Column positions are looked up by name, so the order of SELECT * does not
                    // matter. A missing column makes getColumnIndexOrThrow throw
                    // IllegalArgumentException.
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfOmwRadius = _cursor.getColumnIndexOrThrow("omwRadius");
                    final int _cursorIndexOfOmwLatitude = _cursor.getColumnIndexOrThrow("omwLatitude");
                    final int _cursorIndexOfOmwLongitude = _cursor.getColumnIndexOrThrow("omwLongitude");
                    final int _cursorIndexOfOmwCalendar = _cursor.getColumnIndexOrThrow("omwCalendar");
                    final int _cursorIndexOfOmwCheckInDelay = _cursor.getColumnIndexOrThrow("omwCheckInDelay");
                    final int _cursorIndexOfOmwActive = _cursor.getColumnIndexOrThrow("omwActive");
                    final int _cursorIndexOfOmwCreationCode = _cursor.getColumnIndexOrThrow("omwCreationCode");
                    final int _cursorIndexOfOmwCancellationCode = _cursor.getColumnIndexOrThrow("omwCancellationCode");
                    final int _cursorIndexOfOmwFollowMeCode = _cursor.getColumnIndexOrThrow("omwFollowMeCode");
                    final int _cursorIndexOfOmwCheckInCode = _cursor.getColumnIndexOrThrow("omwCheckInCode");
                    final int _cursorIndexOfOmwFollowMeDelay = _cursor.getColumnIndexOrThrow("omwFollowMeDelay");
                    final int _cursorIndexOfOmwEnabled = _cursor.getColumnIndexOrThrow("omwEnabled");
                    final RendezVousSettingsModel _result;
                    // Only the first row is read. When the table has no row with id 1, for example
                    // before the first addSettings, observers receive null.
                    if(_cursor.moveToFirst()) {
                        _result = new RendezVousSettingsModel();
                        _result.id = _cursor.getInt(_cursorIndexOfId);
                        _result.setOmwRadius(_cursor.getInt(_cursorIndexOfOmwRadius));
                        _result.setOmwLatitude(_cursor.getDouble(_cursorIndexOfOmwLatitude));
                        _result.setOmwLongitude(_cursor.getDouble(_cursorIndexOfOmwLongitude));
                        final Calendar _tmpOmwCalendar;
                        final Long _tmp;
                        // NULL is checked first so that a stored NULL reaches toCalendar as null
                        // rather than as a number.
                        if (_cursor.isNull(_cursorIndexOfOmwCalendar)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getLong(_cursorIndexOfOmwCalendar);
                        }
                        _tmpOmwCalendar = CalendarConverter.toCalendar(_tmp);
                        _result.setOmwCalendar(_tmpOmwCalendar);
                        _result.setOmwCheckInDelay(_cursor.getLong(_cursorIndexOfOmwCheckInDelay));
                        final boolean _tmpOmwActive;
                        // Any non-zero integer reads as true, which matches the 1 or 0 written by
                        // bind.
                        _tmpOmwActive = _cursor.getInt(_cursorIndexOfOmwActive) != 0;
                        _result.setOmwActive(_tmpOmwActive);
                        _result.setOmwCreationCode(_cursor.getString(_cursorIndexOfOmwCreationCode));
                        _result.setOmwCancellationCode(_cursor.getString(_cursorIndexOfOmwCancellationCode));
                        _result.setOmwFollowMeCode(_cursor.getString(_cursorIndexOfOmwFollowMeCode));
                        _result.setOmwCheckInCode(_cursor.getString(_cursorIndexOfOmwCheckInCode));
                        _result.setOmwFollowMeDelay(_cursor.getInt(_cursorIndexOfOmwFollowMeDelay));
                        final boolean _tmpOmwEnabled;
                        _tmpOmwEnabled = _cursor.getInt(_cursorIndexOfOmwEnabled) != 0;
                        _result.setOmwEnabled(_tmpOmwEnabled);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor is closed even if a lookup throws. The statement is not released
                    // here, because later recomputes query it again.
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
    public RendezVousSettingsModel getSettingsItemValue() {
        final String _sql = "Select * from RendezVousSettingsModel where id = 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfOmwRadius = _cursor.getColumnIndexOrThrow("omwRadius");
            final int _cursorIndexOfOmwLatitude = _cursor.getColumnIndexOrThrow("omwLatitude");
            final int _cursorIndexOfOmwLongitude = _cursor.getColumnIndexOrThrow("omwLongitude");
            final int _cursorIndexOfOmwCalendar = _cursor.getColumnIndexOrThrow("omwCalendar");
            final int _cursorIndexOfOmwCheckInDelay = _cursor.getColumnIndexOrThrow("omwCheckInDelay");
            final int _cursorIndexOfOmwActive = _cursor.getColumnIndexOrThrow("omwActive");
            final int _cursorIndexOfOmwCreationCode = _cursor.getColumnIndexOrThrow("omwCreationCode");
            final int _cursorIndexOfOmwCancellationCode = _cursor.getColumnIndexOrThrow("omwCancellationCode");
            final int _cursorIndexOfOmwFollowMeCode = _cursor.getColumnIndexOrThrow("omwFollowMeCode");
            final int _cursorIndexOfOmwCheckInCode = _cursor.getColumnIndexOrThrow("omwCheckInCode");
            final int _cursorIndexOfOmwFollowMeDelay = _cursor.getColumnIndexOrThrow("omwFollowMeDelay");
            final int _cursorIndexOfOmwEnabled = _cursor.getColumnIndexOrThrow("omwEnabled");
            final RendezVousSettingsModel _result;
            // With an empty table, moveToFirst is false and the method returns null rather than a
            // default model.
            if(_cursor.moveToFirst()) {
                _result = new RendezVousSettingsModel();
                _result.id = _cursor.getInt(_cursorIndexOfId);
                _result.setOmwRadius(_cursor.getInt(_cursorIndexOfOmwRadius));
                _result.setOmwLatitude(_cursor.getDouble(_cursorIndexOfOmwLatitude));
                _result.setOmwLongitude(_cursor.getDouble(_cursorIndexOfOmwLongitude));
                final Calendar _tmpOmwCalendar;
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfOmwCalendar)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfOmwCalendar);
                }
                _tmpOmwCalendar = CalendarConverter.toCalendar(_tmp);
                _result.setOmwCalendar(_tmpOmwCalendar);
                _result.setOmwCheckInDelay(_cursor.getLong(_cursorIndexOfOmwCheckInDelay));
                final boolean _tmpOmwActive;
                _tmpOmwActive = _cursor.getInt(_cursorIndexOfOmwActive) != 0;
                _result.setOmwActive(_tmpOmwActive);
                _result.setOmwCreationCode(_cursor.getString(_cursorIndexOfOmwCreationCode));
                _result.setOmwCancellationCode(_cursor.getString(_cursorIndexOfOmwCancellationCode));
                _result.setOmwFollowMeCode(_cursor.getString(_cursorIndexOfOmwFollowMeCode));
                _result.setOmwCheckInCode(_cursor.getString(_cursorIndexOfOmwCheckInCode));
                _result.setOmwFollowMeDelay(_cursor.getInt(_cursorIndexOfOmwFollowMeDelay));
                final boolean _tmpOmwEnabled;
                _tmpOmwEnabled = _cursor.getInt(_cursorIndexOfOmwEnabled) != 0;
                _result.setOmwEnabled(_tmpOmwEnabled);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // Unlike the LiveData query, this statement serves a single read, so it is released
            // right after the cursor closes.
            _statement.release();
        }
    }
}
