/*
 * Implements EmailSettingsModelDao on a RoomDatabase. An insertion adapter binds each
 * EmailSettingsModel to an INSERT OR REPLACE statement, and both read methods run the same id-1
 * query and map its single row back to an object. Only the password column passes through
 * EncryptionConverter, with toEncrypted on write and toDecrypted on read; every other column is
 * copied unchanged. getSettingsValue queries once on the calling thread, whereas
 * getSettingsLiveData recomputes whenever the emailsettingsmodel table is invalidated.
 */
package com.zenraren.aps.settings.model;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.zenraren.aps.helper.encryption.EncryptionConverter;

import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public class EmailSettingsModelDao_Impl implements EmailSettingsModelDao {
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every addSettings call; it pairs the INSERT text
  // with the binding logic below.
  private final EntityInsertionAdapter __insertionAdapterOfEmailSettingsModel;

  public EmailSettingsModelDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEmailSettingsModel = new EntityInsertionAdapter<EmailSettingsModel>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the 1-based placeholder indices used in bind. The backticks
        // let the column named from, an SQL keyword, be used as an identifier.
        return "INSERT OR REPLACE INTO `EmailSettingsModel`(`id`,`userName`,`password`,`host`,`port`,`auth`,`from`,`ssl`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EmailSettingsModel value) {
        // The id is always bound, so a model whose id is 1 replaces the row that both queries read
        // instead of adding a new one.
        stmt.bindLong(1, value.id);
        if (value.getUserName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserName());
        }
        // The password is converted before the null check. A null result from EncryptionConverter
        // is stored as SQL NULL; otherwise the converted text is stored in place of the value held
        // by the model.
        final String tmp = EncryptionConverter.toEncrypted(value.getPassword());
        if (tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, tmp);
        }
        if (value.getHost() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getHost());
        }
        if (value.getPort() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPort());
        }
        if (value.getAuth() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAuth());
        }
        if (value.getFrom() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getFrom());
        }
        if (value.getSsl() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSsl());
        }
      }
    };
  }

  @Override
  public void addSettings(EmailSettingsModel emailSettingsData) {
    // The insert runs in its own transaction. If insert throws, setTransactionSuccessful is
    // skipped and endTransaction in finally rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEmailSettingsModel.insert(emailSettingsData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public EmailSettingsModel getSettingsValue() {
    final String _sql = "select * from emailsettingsmodel where id = 1";
    // Takes a pooled query object with zero bind arguments, since the id is fixed in the SQL text;
    // finally returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so a schema
      // mismatch surfaces here before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUserName = _cursor.getColumnIndexOrThrow("userName");
      final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
      final int _cursorIndexOfHost = _cursor.getColumnIndexOrThrow("host");
      final int _cursorIndexOfPort = _cursor.getColumnIndexOrThrow("port");
      final int _cursorIndexOfAuth = _cursor.getColumnIndexOrThrow("auth");
      final int _cursorIndexOfFrom = _cursor.getColumnIndexOrThrow("from");
      final int _cursorIndexOfSsl = _cursor.getColumnIndexOrThrow("ssl");
      final EmailSettingsModel _result;
      // Only the first row is used; when no row has id 1, the method returns null rather than a
      // default object.
      if(_cursor.moveToFirst()) {
        _result = new EmailSettingsModel();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        _result.setUserName(_tmpUserName);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfPassword);
        // The stored text goes through EncryptionConverter.toDecrypted before it reaches the
        // model; a NULL column reaches the converter as null.
        _result.setPassword(EncryptionConverter.toDecrypted(_tmp));
        final String _tmpHost;
        _tmpHost = _cursor.getString(_cursorIndexOfHost);
        _result.setHost(_tmpHost);
        final String _tmpPort;
        _tmpPort = _cursor.getString(_cursorIndexOfPort);
        _result.setPort(_tmpPort);
        final String _tmpAuth;
        _tmpAuth = _cursor.getString(_cursorIndexOfAuth);
        _result.setAuth(_tmpAuth);
        final String _tmpFrom;
        _tmpFrom = _cursor.getString(_cursorIndexOfFrom);
        _result.setFrom(_tmpFrom);
        final String _tmpSsl;
        _tmpSsl = _cursor.getString(_cursorIndexOfSsl);
        _result.setSsl(_tmpSsl);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Both resources are freed even when mapping a column throws partway through.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<EmailSettingsModel> getSettingsLiveData() {
    final String _sql = "select * from emailsettingsmodel where id = 1";
    // Acquired once and shared by every compute call of the LiveData below, so it is released in
    // finalize rather than after each query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<EmailSettingsModel>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected EmailSettingsModel compute() {
        // Registered on the first compute only. addWeakObserver holds it weakly, so this field
        // keeps it reachable for as long as the LiveData object lives.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("emailsettingsmodel") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any write to emailsettingsmodel marks the value stale, which makes
              // ComputableLiveData run compute again and publish the new row, or null if it is
              // gone.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfUserName = _cursor.getColumnIndexOrThrow("userName");
          final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
          final int _cursorIndexOfHost = _cursor.getColumnIndexOrThrow("host");
          final int _cursorIndexOfPort = _cursor.getColumnIndexOrThrow("port");
          final int _cursorIndexOfAuth = _cursor.getColumnIndexOrThrow("auth");
          final int _cursorIndexOfFrom = _cursor.getColumnIndexOrThrow("from");
          final int _cursorIndexOfSsl = _cursor.getColumnIndexOrThrow("ssl");
          final EmailSettingsModel _result;
          if(_cursor.moveToFirst()) {
            _result = new EmailSettingsModel();
            _result.id = _cursor.getInt(_cursorIndexOfId);
            final String _tmpUserName;
            _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
            _result.setUserName(_tmpUserName);
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfPassword);
            _result.setPassword(EncryptionConverter.toDecrypted(_tmp));
            final String _tmpHost;
            _tmpHost = _cursor.getString(_cursorIndexOfHost);
            _result.setHost(_tmpHost);
            final String _tmpPort;
            _tmpPort = _cursor.getString(_cursorIndexOfPort);
            _result.setPort(_tmpPort);
            final String _tmpAuth;
            _tmpAuth = _cursor.getString(_cursorIndexOfAuth);
            _result.setAuth(_tmpAuth);
            final String _tmpFrom;
            _tmpFrom = _cursor.getString(_cursorIndexOfFrom);
            _result.setFrom(_tmpFrom);
            final String _tmpSsl;
            _tmpSsl = _cursor.getString(_cursorIndexOfSsl);
            _result.setSsl(_tmpSsl);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed here, because the statement must survive for the next
          // recomputation.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }
}
