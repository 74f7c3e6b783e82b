/*
 * Stores and loads four kinds of log entry (LogModelFriend, LogModelBluetooth, LogModelAlarm,
 * LogModelExpiration) in same-named SQLite tables through Room, giving each an insert, an update,
 * a sorted list read, an observable list read and a read by id. Writes go through insertion and
 * update adapters built once in the constructor. Each adapter runs entity fields through the
 * converter classes (enums to ints, string lists to one string, Calendars to nullable longs) and
 * binds them to numbered placeholders. Reads run the same path backwards: cursor columns are found
 * by name, values pass back through the same converters, and the entity constructor receives them.
 * Every write, and every override that delegates to the abstract parent, runs in a transaction on
 * the shared RoomDatabase that commits only when its body returns normally.
 */
package com.zenraren.aps.logs.model;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.zenraren.aps.helper.expiration.ExpirationManager;
import com.zenraren.aps.logs.converter.AlarmTypeConverter;
import com.zenraren.aps.logs.converter.ArrayListStringConverter;
import com.zenraren.aps.logs.converter.ConnectionStateConverter;
import com.zenraren.aps.logs.converter.DetailConverter;
import com.zenraren.aps.logs.converter.ExpirationStateConverter;
import com.zenraren.aps.logs.converter.PositionStateConverter;
import com.zenraren.aps.logs.converter.SendStateConverter;
import com.zenraren.aps.logs.converter.SubtypeConverter;
import com.zenraren.aps.logs.helper.LogModelListCreater;
import com.zenraren.aps.settings.converter.CalendarConverter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Concrete DAO for the four log tables; the abstract parent declares the operations and supplies
 * the combined LogModel methods, which are wrapped here in transactions. The adapter fields are
 * raw types holding typed anonymous adapters, hence the unchecked suppression.
 */
@SuppressWarnings("unchecked")
public class LogModelDao_Impl extends LogModelDao {
  /**
   * Database that every statement, transaction and invalidation observer here goes through; set
   * once by the constructor and never replaced.
   */
  private final RoomDatabase __db;
  /**
   * One insertion adapter per entity type, each pairing an INSERT statement with a bind method;
   * built once and reused by the matching add method, with Room caching the compiled statement
   * between calls.
   */
  private final EntityInsertionAdapter __insertionAdapterOfLogModelFriend;
  private final EntityInsertionAdapter __insertionAdapterOfLogModelBluetooth;
  private final EntityInsertionAdapter __insertionAdapterOfLogModelAlarm;
  private final EntityInsertionAdapter __insertionAdapterOfLogModelExpiration;
  /**
   * One update adapter per entity type, each matching rows by id; used only by the four update
   * methods.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfLogModelFriend;
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfLogModelBluetooth;
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfLogModelAlarm;
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfLogModelExpiration;

  /**
   * All eight adapters are created here against the same database, so they must exist before any
   * add or update method is called.
   */
  public LogModelDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLogModelFriend = new EntityInsertionAdapter<LogModelFriend>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict, such as an id that already exists, fail this
        // statement with an exception. nullif(?, 0) stores id 0 as NULL, which for an integer
        // primary key lets SQLite pick the key. Example: id 0 gets a fresh key, while id 7 is
        // inserted as 7 and aborts if row 7 already exists.
        return "INSERT OR ABORT INTO `LogModelFriend`(`friendSuccessName`,`friendSuccessSMSName`,`friendFailName`,`positionState`,`id`,`calendar`) VALUES (?,?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogModelFriend value) {
        final String _tmp;
        // Each of the three name lists is flattened by ArrayListStringConverter into one text
        // value; a null result is bound as SQL NULL, because bindString does not accept null.
        _tmp = ArrayListStringConverter.fromArrayList(value.getFriendSuccessName());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = ArrayListStringConverter.fromArrayList(value.getFriendSuccessSMSName());
        if (_tmp_1 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = ArrayListStringConverter.fromArrayList(value.getFriendFailName());
        if (_tmp_2 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_2);
        }
        final int _tmp_3;
        // The converter returns a primitive int, so the position state never needs a NULL branch.
        _tmp_3 = PositionStateConverter.toInt(value.getPositionState());
        stmt.bindLong(4, _tmp_3);
        // The raw id is bound here; the SQL wraps this placeholder in nullif, which is where 0
        // becomes NULL.
        stmt.bindLong(5, value.getId());
        final Long _tmp_4;
        // The timestamp travels as a nullable Long, and a null result from the converter is stored
        // as NULL rather than as 0.
        _tmp_4 = CalendarConverter.toLong(value.getCalendar());
        if (_tmp_4 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_4);
        }
      }
    };
    // Same insert pattern for Bluetooth entries, with four columns instead of six.
    this.__insertionAdapterOfLogModelBluetooth = new EntityInsertionAdapter<LogModelBluetooth>(__db) {
      @Override
      public String createQuery() {
        // The id again goes through nullif, so an entry built with id 0 gets a key chosen by
        // SQLite.
        return "INSERT OR ABORT INTO `LogModelBluetooth`(`deviceName`,`connectionState`,`id`,`calendar`) VALUES (?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogModelBluetooth value) {
        // The device name is stored as given with no converter; the null check maps a missing name
        // to SQL NULL.
        if (value.getDeviceName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceName());
        }
        final int _tmp;
        // The connection state enum is persisted as the int its converter returns.
        _tmp = ConnectionStateConverter.toInt(value.getConnectionState());
        stmt.bindLong(2, _tmp);
        stmt.bindLong(3, value.getId());
        final Long _tmp_1;
        _tmp_1 = CalendarConverter.toLong(value.getCalendar());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
      }
    };
    // Insert pattern for alarm entries, whose four descriptive fields are all enums.
    this.__insertionAdapterOfLogModelAlarm = new EntityInsertionAdapter<LogModelAlarm>(__db) {
      @Override
      public String createQuery() {
        // Column order here fixes placeholders 1 to 6 used by the bind method below.
        return "INSERT OR ABORT INTO `LogModelAlarm`(`alarmType`,`subtype`,`sendState`,`detail`,`id`,`calendar`) VALUES (?,?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogModelAlarm value) {
        // Each of the four enum fields becomes an int through its own converter, so the table
        // holds only integers apart from the id and the timestamp.
        final int _tmp;
        _tmp = AlarmTypeConverter.toInt(value.getAlarmType());
        stmt.bindLong(1, _tmp);
        final int _tmp_1;
        _tmp_1 = SubtypeConverter.toInt(value.getSubtype());
        stmt.bindLong(2, _tmp_1);
        final int _tmp_2;
        _tmp_2 = SendStateConverter.toInt(value.getSendState());
        stmt.bindLong(3, _tmp_2);
        final int _tmp_3;
        // The detail value is the fourth placeholder, matching the fourth column named in
        // createQuery.
        _tmp_3 = DetailConverter.toInt(value.getDetail());
        stmt.bindLong(4, _tmp_3);
        stmt.bindLong(5, value.getId());
        final Long _tmp_4;
        _tmp_4 = CalendarConverter.toLong(value.getCalendar());
        if (_tmp_4 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_4);
        }
      }
    };
    // Insert pattern for expiration entries, which carry a second timestamp and a boolean.
    this.__insertionAdapterOfLogModelExpiration = new EntityInsertionAdapter<LogModelExpiration>(__db) {
      @Override
      public String createQuery() {
        // Two time columns exist here: expirationCalendar for the entry's own data and calendar
        // shared with the other tables for ordering.
        return "INSERT OR ABORT INTO `LogModelExpiration`(`expirationState`,`expirationCalendar`,`remember`,`id`,`calendar`) VALUES (?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogModelExpiration value) {
        final int _tmp;
        _tmp = ExpirationStateConverter.toInt(value.getExpirationState());
        stmt.bindLong(1, _tmp);
        final Long _tmp_1;
        // The expiration time is converted separately from the entry timestamp; either can be NULL
        // independently.
        _tmp_1 = CalendarConverter.toLong(value.getExpirationCalendar());
        if (_tmp_1 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp_1);
        }
        final int _tmp_2;
        // The boolean is read from the public field, not a getter, and stored as 1 or 0 because
        // SQLite has no boolean type.
        _tmp_2 = value.remember ? 1 : 0;
        stmt.bindLong(3, _tmp_2);
        stmt.bindLong(4, value.getId());
        final Long _tmp_3;
        _tmp_3 = CalendarConverter.toLong(value.getCalendar());
        if (_tmp_3 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_3);
        }
      }
    };
    // The update adapters bind every column plus the id once more for the WHERE clause.
    this.__updateAdapterOfLogModelFriend = new EntityDeletionOrUpdateAdapter<LogModelFriend>(__db) {
      @Override
      public String createQuery() {
        // Setting id to its own value and matching on that same id means the key never changes. A
        // value whose id matches no row updates nothing and raises no error; for example, an
        // unsaved entry with id 0 changes nothing unless a row with id 0 exists.
        return "UPDATE OR ABORT `LogModelFriend` SET `friendSuccessName` = ?,`friendSuccessSMSName` = ?,`friendFailName` = ?,`positionState` = ?,`id` = ?,`calendar` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogModelFriend value) {
        // Placeholders 1 to 6 are bound exactly as in the insert adapter, so a change to one bind
        // method has to be mirrored in the other.
        final String _tmp;
        _tmp = ArrayListStringConverter.fromArrayList(value.getFriendSuccessName());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = ArrayListStringConverter.fromArrayList(value.getFriendSuccessSMSName());
        if (_tmp_1 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = ArrayListStringConverter.fromArrayList(value.getFriendFailName());
        if (_tmp_2 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_2);
        }
        final int _tmp_3;
        _tmp_3 = PositionStateConverter.toInt(value.getPositionState());
        stmt.bindLong(4, _tmp_3);
        // Unlike the insert, the id here is bound directly without nullif, so 0 stays 0.
        stmt.bindLong(5, value.getId());
        final Long _tmp_4;
        _tmp_4 = CalendarConverter.toLong(value.getCalendar());
        if (_tmp_4 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_4);
        }
        // Placeholder 7 is the WHERE id; it receives the same value as placeholder 5.
        stmt.bindLong(7, value.getId());
      }
    };
    // Update for Bluetooth entries: four SET columns and the id once more as placeholder 5.
    this.__updateAdapterOfLogModelBluetooth = new EntityDeletionOrUpdateAdapter<LogModelBluetooth>(__db) {
      @Override
      public String createQuery() {
        // The row is selected by id only; deviceName, connectionState and calendar are all
        // overwritten, including with NULL where the entity has none.
        return "UPDATE OR ABORT `LogModelBluetooth` SET `deviceName` = ?,`connectionState` = ?,`id` = ?,`calendar` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogModelBluetooth value) {
        if (value.getDeviceName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceName());
        }
        final int _tmp;
        _tmp = ConnectionStateConverter.toInt(value.getConnectionState());
        stmt.bindLong(2, _tmp);
        stmt.bindLong(3, value.getId());
        final Long _tmp_1;
        _tmp_1 = CalendarConverter.toLong(value.getCalendar());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_1);
        }
        // Fifth placeholder is the WHERE id, repeated from placeholder 3 so the key stays as it
        // was.
        stmt.bindLong(5, value.getId());
      }
    };
    // Update for alarm entries, binding the four enum ints, the id, the timestamp and then the id
    // again.
    this.__updateAdapterOfLogModelAlarm = new EntityDeletionOrUpdateAdapter<LogModelAlarm>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT stops only this statement on a constraint conflict and raises an exception to
        // the caller.
        return "UPDATE OR ABORT `LogModelAlarm` SET `alarmType` = ?,`subtype` = ?,`sendState` = ?,`detail` = ?,`id` = ?,`calendar` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogModelAlarm value) {
        final int _tmp;
        _tmp = AlarmTypeConverter.toInt(value.getAlarmType());
        stmt.bindLong(1, _tmp);
        final int _tmp_1;
        _tmp_1 = SubtypeConverter.toInt(value.getSubtype());
        stmt.bindLong(2, _tmp_1);
        final int _tmp_2;
        _tmp_2 = SendStateConverter.toInt(value.getSendState());
        stmt.bindLong(3, _tmp_2);
        final int _tmp_3;
        _tmp_3 = DetailConverter.toInt(value.getDetail());
        stmt.bindLong(4, _tmp_3);
        stmt.bindLong(5, value.getId());
        final Long _tmp_4;
        _tmp_4 = CalendarConverter.toLong(value.getCalendar());
        if (_tmp_4 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_4);
        }
        // Placeholder 7 selects the row to change by the entity's id.
        stmt.bindLong(7, value.getId());
      }
    };
    // Update for expiration entries; the remember flag is written as 1 or 0, as in the insert.
    this.__updateAdapterOfLogModelExpiration = new EntityDeletionOrUpdateAdapter<LogModelExpiration>(__db) {
      @Override
      public String createQuery() {
        // Six placeholders: five SET values followed by the id in the WHERE clause.
        return "UPDATE OR ABORT `LogModelExpiration` SET `expirationState` = ?,`expirationCalendar` = ?,`remember` = ?,`id` = ?,`calendar` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogModelExpiration value) {
        final int _tmp;
        _tmp = ExpirationStateConverter.toInt(value.getExpirationState());
        stmt.bindLong(1, _tmp);
        final Long _tmp_1;
        _tmp_1 = CalendarConverter.toLong(value.getExpirationCalendar());
        if (_tmp_1 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp_1);
        }
        final int _tmp_2;
        // Same 1 or 0 encoding as the insert, so reads can test the stored value against 0.
        _tmp_2 = value.remember ? 1 : 0;
        stmt.bindLong(3, _tmp_2);
        stmt.bindLong(4, value.getId());
        final Long _tmp_3;
        _tmp_3 = CalendarConverter.toLong(value.getCalendar());
        if (_tmp_3 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_3);
        }
        // Placeholder 6 repeats the id for WHERE, keeping the row matched by its existing key.
        stmt.bindLong(6, value.getId());
      }
    };
  }

  /**
   * Returns the rowid reported by insertAndReturnId; for an entity with id 0 this is the key
   * SQLite assigned, which the caller needs if it wants to update the entry later.
   */
  @Override
  long addLogModelFriend(LogModelFriend logModel) {
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the
      // finally block rolls the transaction back before the exception propagates.
      long _result = __insertionAdapterOfLogModelFriend.insertAndReturnId(logModel);
      // Must run after the work and before endTransaction; the value is returned only after this
      // call, and the finally block still runs to commit.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Always reached, so the transaction is closed on both the success and the failure path.
      __db.endTransaction();
    }
  }

  /**
   * Same transactional insert for Bluetooth entries, returning the new row's id.
   */
  @Override
  long addLogModelBluetooth(LogModelBluetooth logModel) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfLogModelBluetooth.insertAndReturnId(logModel);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Transactional insert for alarm entries; a conflict on a given id surfaces as an exception and
   * nothing is kept.
   */
  @Override
  long addLogModelAlarm(LogModelAlarm logModel) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfLogModelAlarm.insertAndReturnId(logModel);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Transactional insert for expiration entries, returning the stored row's id.
   */
  @Override
  long addLogModelExpiration(LogModelExpiration logModel) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfLogModelExpiration.insertAndReturnId(logModel);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Updates the friend row with the entity's id inside a transaction; if the update throws,
   * nothing is committed.
   */
  @Override
  void updateLogModelFriend(LogModelFriend logModel) {
    __db.beginTransaction();
    try {
      // handle reports how many rows changed, but the count is dropped, so callers cannot tell
      // whether a row matched.
      __updateAdapterOfLogModelFriend.handle(logModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Bluetooth update in its own transaction; the affected-row count is discarded as above.
   */
  @Override
  void updateLogModelBluetooth(LogModelBluetooth logModel) {
    __db.beginTransaction();
    try {
      __updateAdapterOfLogModelBluetooth.handle(logModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Alarm update in its own transaction; a missing id leaves the table unchanged.
   */
  @Override
  void updateLogModelAlarm(LogModelAlarm logModel) {
    __db.beginTransaction();
    try {
      __updateAdapterOfLogModelAlarm.handle(logModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Expiration update in its own transaction; any exception rolls it back before it reaches the
   * caller.
   */
  @Override
  void updateLogModelExpiration(LogModelExpiration logModel) {
    __db.beginTransaction();
    try {
      __updateAdapterOfLogModelExpiration.handle(logModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Room transactions nest on one thread, so any inserts or updates the parent method makes
   * through this DAO's transactional methods join this outer transaction and commit or roll back
   * with it.
   */
  @Override
  public LiveData<LogModelListCreater> getLogModelsLiveData() {
    __db.beginTransaction();
    try {
      // Only the building of the returned LiveData happens inside the transaction; the LiveData
      // objects built below run their queries later, outside it.
      LiveData<LogModelListCreater> _result = super.getLogModelsLiveData();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Wrapping the parent's read in one transaction means any several queries it runs see a single
   * database state, unaffected by writes committed in between.
   */
  @Override
  public List<LogModel> getLogModels( ) {
    __db.beginTransaction();
    try {
      List<LogModel> _result = super.getLogModels();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The parent's lookup by id and type runs inside a transaction, and its result, including null,
   * is passed through unchanged.
   */
  @Override
  public LogModel getLogModel(final int logId, final int logType) {
    __db.beginTransaction();
    try {
      LogModel _result = super.getLogModel(logId,logType);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The parent's insert and any writes it issues commit together, and the long it returns is
   * handed back as is.
   */
  @Override
  public long addLogModel(final LogModel logModel) {
    __db.beginTransaction();
    try {
      long _result = super.addLogModel(logModel);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * If any step of the parent's update throws, every write it made in this transaction is rolled
   * back.
   */
  @Override
  public void updateLogModel(final LogModel logModel) {
    __db.beginTransaction();
    try {
      super.updateLogModel(logModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Observable list of friend entries, newest calendar first; in SQLite a descending sort puts
   * rows with a NULL calendar last.
   */
  @Override
  public LiveData<List<LogModelFriend>> getLogModelsFriendLiveData() {
    final String _sql = "select * from LogModelFriend order by calendar desc";
    // Acquired once and reused by every recompute, so this pooled query is released in finalize
    // below rather than after each read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // ComputableLiveData runs compute off the main thread when the LiveData becomes active and
    // again after each invalidate; getLiveData hands out the observable side.
    return new ComputableLiveData<List<LogModelFriend>>() {
      // The tracker keeps only a weak reference to observers, so this field is what keeps the
      // observer alive for as long as this object exists.
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<LogModelFriend> compute() {
        // The observer is registered on the first compute only; the null check stops later
        // recomputes from adding duplicates.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("LogModelFriend") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any change to the LogModelFriend table marks the data stale and schedules compute
              // again, so observers receive a freshly queried list.
              invalidate();
            }
          };
          // A weak registration lets the tracker drop the observer once this LiveData is no longer
          // referenced.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Runs without a transaction; each recompute reads whatever state is committed at that
        // moment.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are found by name once per query; a renamed or missing column makes
          // getColumnIndexOrThrow throw IllegalArgumentException.
          final int _cursorIndexOfFriendSuccessName = _cursor.getColumnIndexOrThrow("friendSuccessName");
          final int _cursorIndexOfFriendSuccessSMSName = _cursor.getColumnIndexOrThrow("friendSuccessSMSName");
          final int _cursorIndexOfFriendFailName = _cursor.getColumnIndexOrThrow("friendFailName");
          final int _cursorIndexOfPositionState = _cursor.getColumnIndexOrThrow("positionState");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfCalendar = _cursor.getColumnIndexOrThrow("calendar");
          // Sized to the row count; an empty table yields an empty list, never null.
          final List<LogModelFriend> _result = new ArrayList<LogModelFriend>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext both advances and ends the loop
          // after the last row.
          while(_cursor.moveToNext()) {
            final ArrayList<String> _tmpFriendSuccessName;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfFriendSuccessName);
            // fromString reverses the flattening done on insert; whatever it returns for a NULL
            // column becomes the entity's list.
            _tmpFriendSuccessName = ArrayListStringConverter.fromString(_tmp);
            final ArrayList<String> _tmpFriendSuccessSMSName;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfFriendSuccessSMSName);
            _tmpFriendSuccessSMSName = ArrayListStringConverter.fromString(_tmp_1);
            final ArrayList<String> _tmpFriendFailName;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfFriendFailName);
            _tmpFriendFailName = ArrayListStringConverter.fromString(_tmp_2);
            final LogModelFriend.PositionState _tmpPositionState;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfPositionState);
            // The stored int is mapped back through the same converter that wrote it, so both
            // directions must agree on the numbering.
            _tmpPositionState = PositionStateConverter.toPositionState(_tmp_3);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final Calendar _tmpCalendar;
            final Long _tmp_4;
            // The NULL check makes a missing timestamp reach the converter as null rather than
            // being read as the number 0.
            if (_cursor.isNull(_cursorIndexOfCalendar)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfCalendar);
            }
            _tmpCalendar = CalendarConverter.toCalendar(_tmp_4);
            final LogModelFriend _item;
            // The constructor takes id and calendar first, then the remaining fields, which
            // differs from the column order in the table.
            _item = new LogModelFriend(_tmpId,_tmpCalendar,_tmpFriendSuccessName,_tmpFriendSuccessSMSName,_tmpFriendFailName,_tmpPositionState);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the statement is kept for the next recompute.
          _cursor.close();
        }
      }

      // Returns the pooled query when the garbage collector reclaims this object, so the timing of
      // its release is not fixed.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Synchronous list of friend entries, newest first. Room's query call checks the thread, so
   * calling this on the main thread fails unless the database was built to allow it.
   */
  @Override
  public List<LogModelFriend> getLogModelsFriend() {
    final String _sql = "select * from LogModelFriend order by calendar desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs without a transaction; the list reflects one read of the table at the time of the call.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfFriendSuccessName = _cursor.getColumnIndexOrThrow("friendSuccessName");
      final int _cursorIndexOfFriendSuccessSMSName = _cursor.getColumnIndexOrThrow("friendSuccessSMSName");
      final int _cursorIndexOfFriendFailName = _cursor.getColumnIndexOrThrow("friendFailName");
      final int _cursorIndexOfPositionState = _cursor.getColumnIndexOrThrow("positionState");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCalendar = _cursor.getColumnIndexOrThrow("calendar");
      // One entity per row, in the descending calendar order returned by the query.
      final List<LogModelFriend> _result = new ArrayList<LogModelFriend>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ArrayList<String> _tmpFriendSuccessName;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfFriendSuccessName);
        _tmpFriendSuccessName = ArrayListStringConverter.fromString(_tmp);
        final ArrayList<String> _tmpFriendSuccessSMSName;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfFriendSuccessSMSName);
        _tmpFriendSuccessSMSName = ArrayListStringConverter.fromString(_tmp_1);
        final ArrayList<String> _tmpFriendFailName;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfFriendFailName);
        _tmpFriendFailName = ArrayListStringConverter.fromString(_tmp_2);
        final LogModelFriend.PositionState _tmpPositionState;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfPositionState);
        _tmpPositionState = PositionStateConverter.toPositionState(_tmp_3);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final Calendar _tmpCalendar;
        final Long _tmp_4;
        if (_cursor.isNull(_cursorIndexOfCalendar)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getLong(_cursorIndexOfCalendar);
        }
        _tmpCalendar = CalendarConverter.toCalendar(_tmp_4);
        final LogModelFriend _item;
        _item = new LogModelFriend(_tmpId,_tmpCalendar,_tmpFriendSuccessName,_tmpFriendSuccessSMSName,_tmpFriendFailName,_tmpPositionState);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, and both happen even if reading a
      // row throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Single friend entry by id, or null when no row has that id.
   */
  @Override
  LogModelFriend getLogModelFriend(final int id) {
    final String _sql = "select * from LogModelFriend where id = ?";
    // One argument slot; for example, id 12 is bound to placeholder 1 and the query reads rows
    // with id 12.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfFriendSuccessName = _cursor.getColumnIndexOrThrow("friendSuccessName");
      final int _cursorIndexOfFriendSuccessSMSName = _cursor.getColumnIndexOrThrow("friendSuccessSMSName");
      final int _cursorIndexOfFriendFailName = _cursor.getColumnIndexOrThrow("friendFailName");
      final int _cursorIndexOfPositionState = _cursor.getColumnIndexOrThrow("positionState");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCalendar = _cursor.getColumnIndexOrThrow("calendar");
      final LogModelFriend _result;
      // moveToFirst is false on an empty result, which leads to the null branch; if several rows
      // matched, only the first would be read.
      if(_cursor.moveToFirst()) {
        final ArrayList<String> _tmpFriendSuccessName;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfFriendSuccessName);
        _tmpFriendSuccessName = ArrayListStringConverter.fromString(_tmp);
        final ArrayList<String> _tmpFriendSuccessSMSName;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfFriendSuccessSMSName);
        _tmpFriendSuccessSMSName = ArrayListStringConverter.fromString(_tmp_1);
        final ArrayList<String> _tmpFriendFailName;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfFriendFailName);
        _tmpFriendFailName = ArrayListStringConverter.fromString(_tmp_2);
        final LogModelFriend.PositionState _tmpPositionState;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfPositionState);
        _tmpPositionState = PositionStateConverter.toPositionState(_tmp_3);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final Calendar _tmpCalendar;
        final Long _tmp_4;
        if (_cursor.isNull(_cursorIndexOfCalendar)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getLong(_cursorIndexOfCalendar);
        }
        _tmpCalendar = CalendarConverter.toCalendar(_tmp_4);
        _result = new LogModelFriend(_tmpId,_tmpCalendar,_tmpFriendSuccessName,_tmpFriendSuccessSMSName,_tmpFriendFailName,_tmpPositionState);
      } else {
        // Callers must handle null, which is what an id with no stored row produces.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Observable Bluetooth list, newest calendar first, recomputed whenever the LogModelBluetooth
   * table changes.
   */
  @Override
  public LiveData<List<LogModelBluetooth>> getLogModelsBluetoothLiveData() {
    final String _sql = "select * from LogModelBluetooth order by calendar desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<LogModelBluetooth>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<LogModelBluetooth> compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("LogModelBluetooth") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          // Weak registration; the _observer field keeps it reachable while this LiveData is
          // alive.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Four columns located by name, matching the names in the insert and update statements.
          final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("deviceName");
          final int _cursorIndexOfConnectionState = _cursor.getColumnIndexOrThrow("connectionState");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfCalendar = _cursor.getColumnIndexOrThrow("calendar");
          final List<LogModelBluetooth> _result = new ArrayList<LogModelBluetooth>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpDeviceName;
            // The device name is read straight from the cursor with no converter, so a NULL column
            // gives a null name.
            _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
            final LogModelBluetooth.ConnectionState _tmpConnectionState;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfConnectionState);
            // The int written on insert is mapped back to the connection state enum by the same
            // converter class.
            _tmpConnectionState = ConnectionStateConverter.toConnectionState(_tmp);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final Calendar _tmpCalendar;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfCalendar)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfCalendar);
            }
            _tmpCalendar = CalendarConverter.toCalendar(_tmp_1);
            final LogModelBluetooth _item;
            // Constructor order is id, calendar, name, state, not the column order.
            _item = new LogModelBluetooth(_tmpId,_tmpCalendar,_tmpDeviceName,_tmpConnectionState);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the shared query only when this object is collected, because every recompute
      // reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Synchronous Bluetooth list on the calling thread, newest first; an empty table gives an empty
   * list.
   */
  @Override
  public List<LogModelBluetooth> getLogModelsBluetooth() {
    final String _sql = "select * from LogModelBluetooth order by calendar desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("deviceName");
      final int _cursorIndexOfConnectionState = _cursor.getColumnIndexOrThrow("connectionState");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCalendar = _cursor.getColumnIndexOrThrow("calendar");
      final List<LogModelBluetooth> _result = new ArrayList<LogModelBluetooth>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpDeviceName;
        _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        final LogModelBluetooth.ConnectionState _tmpConnectionState;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfConnectionState);
        _tmpConnectionState = ConnectionStateConverter.toConnectionState(_tmp);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final Calendar _tmpCalendar;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCalendar)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCalendar);
        }
        _tmpCalendar = CalendarConverter.toCalendar(_tmp_1);
        final LogModelBluetooth _item;
        _item = new LogModelBluetooth(_tmpId,_tmpCalendar,_tmpDeviceName,_tmpConnectionState);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Both cleanup steps sit in finally so a failed read still returns the cursor and the pooled
      // statement.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Bluetooth entry by id; null when nothing matches.
   */
  @Override
  LogModelBluetooth getLogModelBluetooth(final int id) {
    final String _sql = "select * from LogModelBluetooth where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("deviceName");
      final int _cursorIndexOfConnectionState = _cursor.getColumnIndexOrThrow("connectionState");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCalendar = _cursor.getColumnIndexOrThrow("calendar");
      final LogModelBluetooth _result;
      // Only the first row is examined; no row leads to the null result below.
      if(_cursor.moveToFirst()) {
        final String _tmpDeviceName;
        _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        final LogModelBluetooth.ConnectionState _tmpConnectionState;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfConnectionState);
        _tmpConnectionState = ConnectionStateConverter.toConnectionState(_tmp);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final Calendar _tmpCalendar;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCalendar)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCalendar);
        }
        _tmpCalendar = CalendarConverter.toCalendar(_tmp_1);
        _result = new LogModelBluetooth(_tmpId,_tmpCalendar,_tmpDeviceName,_tmpConnectionState);
      } else {
        // A null result means no stored Bluetooth entry has this id.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Observable alarm list, newest first; the tracker observer reruns the query on each change to
   * LogModelAlarm.
   */
  @Override
  public LiveData<List<LogModelAlarm>> getLogModelsAlarmLiveData() {
    final String _sql = "select * from LogModelAlarm order by calendar desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<LogModelAlarm>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<LogModelAlarm> compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("LogModelAlarm") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          // Registered once per LiveData; later computes find _observer already set.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfAlarmType = _cursor.getColumnIndexOrThrow("alarmType");
          final int _cursorIndexOfSubtype = _cursor.getColumnIndexOrThrow("subtype");
          final int _cursorIndexOfSendState = _cursor.getColumnIndexOrThrow("sendState");
          final int _cursorIndexOfDetail = _cursor.getColumnIndexOrThrow("detail");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfCalendar = _cursor.getColumnIndexOrThrow("calendar");
          final List<LogModelAlarm> _result = new ArrayList<LogModelAlarm>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final LogModelAlarm.AlarmType _tmpAlarmType;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAlarmType);
            // Each stored int passes back through its own converter, the reverse of the insert's
            // four toInt calls.
            _tmpAlarmType = AlarmTypeConverter.toAlarmType(_tmp);
            final LogModelAlarm.Subtype _tmpSubtype;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSubtype);
            _tmpSubtype = SubtypeConverter.toSubtype(_tmp_1);
            final LogModelAlarm.SendState _tmpSendState;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfSendState);
            _tmpSendState = SendStateConverter.toSendState(_tmp_2);
            final LogModelAlarm.Detail _tmpDetail;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDetail);
            _tmpDetail = DetailConverter.toDetail(_tmp_3);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final Calendar _tmpCalendar;
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfCalendar)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfCalendar);
            }
            _tmpCalendar = CalendarConverter.toCalendar(_tmp_4);
            final LogModelAlarm _item;
            // Constructor order is id, calendar, then the four enums in the order they were
            // decoded.
            _item = new LogModelAlarm(_tmpId,_tmpCalendar,_tmpAlarmType,_tmpSubtype,_tmpSendState,_tmpDetail);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Pooled statement kept across recomputes and given back only when this object is reclaimed.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Synchronous alarm list, newest calendar first, read on the caller's thread.
   */
  @Override
  public List<LogModelAlarm> getLogModelsAlarm() {
    final String _sql = "select * from LogModelAlarm order by calendar desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfAlarmType = _cursor.getColumnIndexOrThrow("alarmType");
      final int _cursorIndexOfSubtype = _cursor.getColumnIndexOrThrow("subtype");
      final int _cursorIndexOfSendState = _cursor.getColumnIndexOrThrow("sendState");
      final int _cursorIndexOfDetail = _cursor.getColumnIndexOrThrow("detail");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCalendar = _cursor.getColumnIndexOrThrow("calendar");
      // The list starts with room for every row, so it is filled without resizing.
      final List<LogModelAlarm> _result = new ArrayList<LogModelAlarm>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LogModelAlarm.AlarmType _tmpAlarmType;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAlarmType);
        _tmpAlarmType = AlarmTypeConverter.toAlarmType(_tmp);
        final LogModelAlarm.Subtype _tmpSubtype;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSubtype);
        _tmpSubtype = SubtypeConverter.toSubtype(_tmp_1);
        final LogModelAlarm.SendState _tmpSendState;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSendState);
        _tmpSendState = SendStateConverter.toSendState(_tmp_2);
        final LogModelAlarm.Detail _tmpDetail;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfDetail);
        _tmpDetail = DetailConverter.toDetail(_tmp_3);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final Calendar _tmpCalendar;
        final Long _tmp_4;
        if (_cursor.isNull(_cursorIndexOfCalendar)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getLong(_cursorIndexOfCalendar);
        }
        _tmpCalendar = CalendarConverter.toCalendar(_tmp_4);
        final LogModelAlarm _item;
        _item = new LogModelAlarm(_tmpId,_tmpCalendar,_tmpAlarmType,_tmpSubtype,_tmpSendState,_tmpDetail);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Alarm entry by id, built from the first matching row, or null when none matches.
   */
  @Override
  LogModelAlarm getLogModelAlarm(final int id) {
    final String _sql = "select * from LogModelAlarm where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfAlarmType = _cursor.getColumnIndexOrThrow("alarmType");
      final int _cursorIndexOfSubtype = _cursor.getColumnIndexOrThrow("subtype");
      final int _cursorIndexOfSendState = _cursor.getColumnIndexOrThrow("sendState");
      final int _cursorIndexOfDetail = _cursor.getColumnIndexOrThrow("detail");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCalendar = _cursor.getColumnIndexOrThrow("calendar");
      final LogModelAlarm _result;
      // False when the id is unknown, which leads to the null branch.
      if(_cursor.moveToFirst()) {
        final LogModelAlarm.AlarmType _tmpAlarmType;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfAlarmType);
        _tmpAlarmType = AlarmTypeConverter.toAlarmType(_tmp);
        final LogModelAlarm.Subtype _tmpSubtype;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSubtype);
        _tmpSubtype = SubtypeConverter.toSubtype(_tmp_1);
        final LogModelAlarm.SendState _tmpSendState;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfSendState);
        _tmpSendState = SendStateConverter.toSendState(_tmp_2);
        final LogModelAlarm.Detail _tmpDetail;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfDetail);
        _tmpDetail = DetailConverter.toDetail(_tmp_3);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final Calendar _tmpCalendar;
        final Long _tmp_4;
        if (_cursor.isNull(_cursorIndexOfCalendar)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getLong(_cursorIndexOfCalendar);
        }
        _tmpCalendar = CalendarConverter.toCalendar(_tmp_4);
        _result = new LogModelAlarm(_tmpId,_tmpCalendar,_tmpAlarmType,_tmpSubtype,_tmpSendState,_tmpDetail);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Observable expiration list, newest entry calendar first; the sort uses calendar, not
   * expirationCalendar.
   */
  @Override
  public LiveData<List<LogModelExpiration>> getLogModelsExpirationLiveData() {
    final String _sql = "select * from LogModelExpiration order by calendar desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // compute below reads two timestamps and a boolean per row in addition to the state and id.
    return new ComputableLiveData<List<LogModelExpiration>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<LogModelExpiration> compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("LogModelExpiration") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfExpirationState = _cursor.getColumnIndexOrThrow("expirationState");
          // expirationCalendar and calendar are separate columns and are looked up separately.
          final int _cursorIndexOfExpirationCalendar = _cursor.getColumnIndexOrThrow("expirationCalendar");
          final int _cursorIndexOfRemember = _cursor.getColumnIndexOrThrow("remember");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfCalendar = _cursor.getColumnIndexOrThrow("calendar");
          final List<LogModelExpiration> _result = new ArrayList<LogModelExpiration>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ExpirationManager.ExpirationState _tmpExpirationState;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfExpirationState);
            _tmpExpirationState = ExpirationStateConverter.toExpirationState(_tmp);
            final Calendar _tmpExpirationCalendar;
            final Long _tmp_1;
            // The expiration time has its own NULL check, so it may be absent while calendar is
            // present, or the other way round.
            if (_cursor.isNull(_cursorIndexOfExpirationCalendar)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfExpirationCalendar);
            }
            _tmpExpirationCalendar = CalendarConverter.toCalendar(_tmp_1);
            final boolean _tmpRemember;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRemember);
            // Any non-zero value counts as true; for example, a stored 1 or 2 both give true and
            // only 0 gives false.
            _tmpRemember = _tmp_2 != 0;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final Calendar _tmpCalendar;
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCalendar)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfCalendar);
            }
            _tmpCalendar = CalendarConverter.toCalendar(_tmp_3);
            final LogModelExpiration _item;
            // Constructor order is id, calendar, state, expiration time, remember flag.
            _item = new LogModelExpiration(_tmpId,_tmpCalendar,_tmpExpirationState,_tmpExpirationCalendar,_tmpRemember);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the pooled query when this LiveData is collected, never after a single read.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Synchronous expiration list, newest calendar first; an empty table gives an empty list.
   */
  @Override
  public List<LogModelExpiration> getLogModelsExpiration() {
    final String _sql = "select * from LogModelExpiration order by calendar desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfExpirationState = _cursor.getColumnIndexOrThrow("expirationState");
      final int _cursorIndexOfExpirationCalendar = _cursor.getColumnIndexOrThrow("expirationCalendar");
      final int _cursorIndexOfRemember = _cursor.getColumnIndexOrThrow("remember");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCalendar = _cursor.getColumnIndexOrThrow("calendar");
      final List<LogModelExpiration> _result = new ArrayList<LogModelExpiration>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ExpirationManager.ExpirationState _tmpExpirationState;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfExpirationState);
        _tmpExpirationState = ExpirationStateConverter.toExpirationState(_tmp);
        final Calendar _tmpExpirationCalendar;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfExpirationCalendar)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfExpirationCalendar);
        }
        _tmpExpirationCalendar = CalendarConverter.toCalendar(_tmp_1);
        final boolean _tmpRemember;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfRemember);
        // Same decoding as the observable version: 0 is false, everything else true.
        _tmpRemember = _tmp_2 != 0;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final Calendar _tmpCalendar;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfCalendar)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfCalendar);
        }
        _tmpCalendar = CalendarConverter.toCalendar(_tmp_3);
        final LogModelExpiration _item;
        _item = new LogModelExpiration(_tmpId,_tmpCalendar,_tmpExpirationState,_tmpExpirationCalendar,_tmpRemember);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released only after the cursor is closed, so the pooled query is not reused while rows are
      // still being read.
      _statement.release();
    }
  }

  /**
   * Expiration entry by id, or null when no row has it.
   */
  @Override
  LogModelExpiration getLogModelExpiration(final int id) {
    final String _sql = "select * from LogModelExpiration where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfExpirationState = _cursor.getColumnIndexOrThrow("expirationState");
      final int _cursorIndexOfExpirationCalendar = _cursor.getColumnIndexOrThrow("expirationCalendar");
      final int _cursorIndexOfRemember = _cursor.getColumnIndexOrThrow("remember");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfCalendar = _cursor.getColumnIndexOrThrow("calendar");
      final LogModelExpiration _result;
      if(_cursor.moveToFirst()) {
        final ExpirationManager.ExpirationState _tmpExpirationState;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfExpirationState);
        _tmpExpirationState = ExpirationStateConverter.toExpirationState(_tmp);
        final Calendar _tmpExpirationCalendar;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfExpirationCalendar)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfExpirationCalendar);
        }
        _tmpExpirationCalendar = CalendarConverter.toCalendar(_tmp_1);
        final boolean _tmpRemember;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfRemember);
        // The remember flag is restored from its stored int, where 0 is false and anything else is
        // true.
        _tmpRemember = _tmp_2 != 0;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final Calendar _tmpCalendar;
        final Long _tmp_3;
        if (_cursor.isNull(_cursorIndexOfCalendar)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getLong(_cursorIndexOfCalendar);
        }
        _tmpCalendar = CalendarConverter.toCalendar(_tmp_3);
        // Both time fields arrive already converted and may be null if their columns were NULL.
        _result = new LogModelExpiration(_tmpId,_tmpCalendar,_tmpExpirationState,_tmpExpirationCalendar,_tmpRemember);
      } else {
        // Null tells the caller that no expiration entry with this id is stored.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
