/*
 * Stores and loads one settings row in the GeneralSettingsModel table through a Room database.
 * addSettings writes a whole GeneralSettingsModel inside a transaction, using the insertion
 * adapter built in the constructor, which maps each property to a numbered SQL parameter. The two
 * readers run the same query for the row whose id is 1 and map its columns back with identical
 * code. getSettingsValue returns the result at once on the calling thread, while
 * getSettingsLiveData re-runs the query whenever the table is reported changed. Password1,
 * Password2, Account and ServiceExpiration pass through EncryptionConverter on write and read,
 * booleans are stored as 1 or 0, and alarmCustomType is stored as an int via
 * AlarmCustomTypeConverter.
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
import com.zenraren.aps.helper.encryption.EncryptionField;
import com.zenraren.aps.settings.converter.AlarmCustomTypeConverter;

import java.util.Set;

/**
 * Each instance holds one database and one insertion adapter, shared by all three methods. A write
 * to this table through addSettings leads any active LiveData from getSettingsLiveData to compute
 * again.
 */
public class GeneralSettingsModelDao_Impl implements GeneralSettingsModelDao {
  private final RoomDatabase db;

  /**
   * Built once in the constructor and reused for every insert, so its SQL and its bind method must
   * stay in step with the table's column order.
   */
  private final EntityInsertionAdapter insertionAdapterOfGeneralSettingsModel;

  public GeneralSettingsModelDao_Impl(RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfGeneralSettingsModel = new EntityInsertionAdapter<GeneralSettingsModel>(db) {
      @Override
      public String createQuery() {
        // With INSERT OR REPLACE, a row that clashes on a unique or primary key constraint is
        // removed and replaced by the new one instead of the insert failing. The 24 column names
        // and 24 placeholders are matched by position, so a new column needs a name, a ? and a
        // bind call at the same index.
        return "INSERT OR REPLACE INTO `GeneralSettingsModel`(`id`,`Ip1`,`Ip2`,`Port1`,`Port2`,`Password1`,`Password2`,`Receiver`,`Line`,`Account`,`Partition`,`CentralPhone`,`SMSPhone`,`PrimaryComm`,`PhoneLock`,`Language`,`ServiceExpiration`,`locationIQKey`,`username`,`downloadId`,`appValidate`,`currentlySending`,`extendedMessage`,`alarmCustomType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, final GeneralSettingsModel value) {
        // Parameter indices are 1-based and follow the column list above: index 1 is id, 2 is Ip1,
        // and so on up to 24 for alarmCustomType. A string whose getter returns null is bound as
        // SQL NULL, because bindString rejects null.
        stmt.bindLong(1, value.id);
        if (value.getIp1() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getIp1());
        }
        if (value.getIp2() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getIp2());
        }
        // Ports are ints and are bound directly, with no null check.
        stmt.bindLong(4, value.getPort1());
        stmt.bindLong(5, value.getPort2());
        // The column holds whatever EncryptionConverter.toEncrypted returns for the password
        // field, not the field itself, and a null result is written as NULL. Reading reverses this
        // with toDecrypted, so both directions must use the same converter.
        final String _encrypted1 = EncryptionConverter.toEncrypted(value.getPassword1());
        if (_encrypted1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _encrypted1);
        }
        final String _encrypted2 = EncryptionConverter.toEncrypted(value.getPassword2());
        if (_encrypted2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _encrypted2);
        }
        if (value.getReceiver() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getReceiver());
        }
        if (value.getLine() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getLine());
        }
        // Account, and ServiceExpiration below, go through the same converter as the passwords;
        // the other text columns are stored as given.
        final String _encrypted3 = EncryptionConverter.toEncrypted(value.getAccount());
        if (_encrypted3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _encrypted3);
        }
        if (value.getPartition() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPartition());
        }
        if (value.getCentralPhone() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCentralPhone());
        }
        if (value.getSMSPhone() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getSMSPhone());
        }
        if (value.getPrimaryComm() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getPrimaryComm());
        }
        if (value.getPhoneLock() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getPhoneLock());
        }
        if (value.getLanguage() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getLanguage());
        }
        final String _encrypted4 = EncryptionConverter.toEncrypted(value.getServiceExpiration());
        if (_encrypted4 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _encrypted4);
        }
        if (value.getLocationIQKey() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getLocationIQKey());
        }
        if (value.getUsername() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getUsername());
        }
        if (value.getDownloadId() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getDownloadId());
        }
        final int _tmp;
        // A boolean becomes 1 for true and 0 for false, because the column is written as a long.
        _tmp = value.isAppValidate() ? 1 : 0;
        stmt.bindLong(21, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isCurrentlySending() ? 1 : 0;
        stmt.bindLong(22, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isExtendedMessage() ? 1 : 0;
        stmt.bindLong(23, _tmp_2);
        final int _tmp_3;
        // alarmCustomType is stored as the int that AlarmCustomTypeConverter.toInt gives and is
        // read back through toAlarmCustomType, so those two must map each value to the other.
        _tmp_3 = AlarmCustomTypeConverter.toInt(value.getAlarmCustomType());
        stmt.bindLong(24, _tmp_3);
      }
    };
  }

  @Override
  public void addSettings(final GeneralSettingsModel status) {
    // The insert runs in a transaction. If insert throws, setTransactionSuccessful is skipped and
    // endTransaction in the finally block rolls the write back; if it succeeds, endTransaction
    // commits it.
    db.beginTransaction();
    try {
      insertionAdapterOfGeneralSettingsModel.insert(status);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public LiveData<GeneralSettingsModel> getSettingsLiveData() {
    // Only the row with id 1 is read, so settings saved under any other id are never returned by
    // this query.
    final String _sql = "Select * from GeneralSettingsModel where id = 1";
    // The query takes no arguments, hence 0. This statement is acquired once and reused by every
    // compute call of the LiveData below, so it is released only in finalize and not after each
    // query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<GeneralSettingsModel>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected GeneralSettingsModel compute() {
        // The table observer is created and registered on the first compute only, and later
        // computes reuse it. Any change to GeneralSettingsModel calls invalidate, which makes the
        // LiveData run compute again and post a fresh result.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("GeneralSettingsModel") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          // It is registered as a weak observer, so the tracker alone does not keep this LiveData
          // from being garbage collected.
          db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Each compute runs the query anew, and the cursor is closed in finally even when mapping
        // throws.
        final Cursor _cursor = db.query(_statement);
        try {
          // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing. A
          // table that lacks any of these 24 names therefore fails here, even if it holds no rows.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfIp1 = _cursor.getColumnIndexOrThrow("Ip1");
          final int _cursorIndexOfIp2 = _cursor.getColumnIndexOrThrow("Ip2");
          final int _cursorIndexOfPort1 = _cursor.getColumnIndexOrThrow("Port1");
          final int _cursorIndexOfPort2 = _cursor.getColumnIndexOrThrow("Port2");
          final int _cursorIndexOfPassword1 = _cursor.getColumnIndexOrThrow("Password1");
          final int _cursorIndexOfPassword2 = _cursor.getColumnIndexOrThrow("Password2");
          final int _cursorIndexOfReceiver = _cursor.getColumnIndexOrThrow("Receiver");
          final int _cursorIndexOfLine = _cursor.getColumnIndexOrThrow("Line");
          final int _cursorIndexOfAccount = _cursor.getColumnIndexOrThrow("Account");
          final int _cursorIndexOfPartition = _cursor.getColumnIndexOrThrow("Partition");
          final int _cursorIndexOfCentralPhone = _cursor.getColumnIndexOrThrow("CentralPhone");
          final int _cursorIndexOfSMSPhone = _cursor.getColumnIndexOrThrow("SMSPhone");
          final int _cursorIndexOfPrimaryComm = _cursor.getColumnIndexOrThrow("PrimaryComm");
          final int _cursorIndexOfPhoneLock = _cursor.getColumnIndexOrThrow("PhoneLock");
          final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("Language");
          final int _cursorIndexOfServiceExpiration = _cursor.getColumnIndexOrThrow("ServiceExpiration");
          final int _cursorIndexOfLocationIQKey = _cursor.getColumnIndexOrThrow("locationIQKey");
          final int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
          final int _cursorIndexOfDownloadId = _cursor.getColumnIndexOrThrow("downloadId");
          final int _cursorIndexOfAppValidate = _cursor.getColumnIndexOrThrow("appValidate");
          final int _cursorIndexOfCurrentlySending = _cursor.getColumnIndexOrThrow("currentlySending");
          final int _cursorIndexOfExtendedMessage = _cursor.getColumnIndexOrThrow("extendedMessage");
          final int _cursorIndexOfAlarmCustomType = _cursor.getColumnIndexOrThrow("alarmCustomType");
          final GeneralSettingsModel _result;
          // Only the first row is mapped. If the query finds none, the result is null, so
          // observers must handle a missing settings row.
          if(_cursor.moveToFirst()) {
            _result = new GeneralSettingsModel();
            _result.id = _cursor.getInt(_cursorIndexOfId);
            _result.setIp1(_cursor.getString(_cursorIndexOfIp1));
            _result.setIp2(_cursor.getString(_cursorIndexOfIp2));
            _result.setPort1(_cursor.getInt(_cursorIndexOfPort1));
            _result.setPort2(_cursor.getInt(_cursorIndexOfPort2));
            final EncryptionField _tmp;
            // Encrypted columns are turned back into EncryptionField values before being set. A
            // NULL column reaches toDecrypted as a null string.
            _tmp = EncryptionConverter.toDecrypted(_cursor.getString(_cursorIndexOfPassword1));
            _result.setPassword1(_tmp);
            final EncryptionField _tmp_1;
            _tmp_1 = EncryptionConverter.toDecrypted(_cursor.getString(_cursorIndexOfPassword2));
            _result.setPassword2(_tmp_1);
            _result.setReceiver(_cursor.getString(_cursorIndexOfReceiver));
            _result.setLine(_cursor.getString(_cursorIndexOfLine));
            final EncryptionField _tmp_2;
            _tmp_2 = EncryptionConverter.toDecrypted(_cursor.getString(_cursorIndexOfAccount));
            _result.setAccount(_tmp_2);
            _result.setPartition(_cursor.getString(_cursorIndexOfPartition));
            _result.setCentralPhone(_cursor.getString(_cursorIndexOfCentralPhone));
            _result.setSMSPhone(_cursor.getString(_cursorIndexOfSMSPhone));
            _result.setPrimaryComm(_cursor.getString(_cursorIndexOfPrimaryComm));
            _result.setPhoneLock(_cursor.getString(_cursorIndexOfPhoneLock));
            _result.setLanguage(_cursor.getString(_cursorIndexOfLanguage));
            final EncryptionField _tmp_3;
            _tmp_3 = EncryptionConverter.toDecrypted(_cursor.getString(_cursorIndexOfServiceExpiration));
            _result.setServiceExpiration(_tmp_3);
            _result.setLocationIQKey(_cursor.getString(_cursorIndexOfLocationIQKey));
            _result.setUsername(_cursor.getString(_cursorIndexOfUsername));
            _result.setDownloadId(_cursor.getString(_cursorIndexOfDownloadId));
            final boolean _tmp_4;
            // Any non-zero stored value reads as true: 1 gives true, 0 gives false, and a value
            // such as 2 would also read true.
            _tmp_4 = _cursor.getInt(_cursorIndexOfAppValidate) != 0;
            _result.setAppValidate(_tmp_4);
            final boolean _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfCurrentlySending) != 0;
            _result.setCurrentlySending(_tmp_5);
            final boolean _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfExtendedMessage) != 0;
            _result.setExtendedMessage(_tmp_6);
            _result.setAlarmCustomType(AlarmCustomTypeConverter.toAlarmCustomType(_cursor.getInt(_cursorIndexOfAlarmCustomType)));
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
        // Returns the shared statement to Room's pool once this LiveData is garbage collected.
        // compute may run many times and needs the statement until then.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public GeneralSettingsModel getSettingsValue() {
    // Same query and column mapping as getSettingsLiveData, but run once and synchronously on the
    // calling thread. It returns null when there is no row with id 1.
    final String _sql = "Select * from GeneralSettingsModel where id = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfIp1 = _cursor.getColumnIndexOrThrow("Ip1");
      final int _cursorIndexOfIp2 = _cursor.getColumnIndexOrThrow("Ip2");
      final int _cursorIndexOfPort1 = _cursor.getColumnIndexOrThrow("Port1");
      final int _cursorIndexOfPort2 = _cursor.getColumnIndexOrThrow("Port2");
      final int _cursorIndexOfPassword1 = _cursor.getColumnIndexOrThrow("Password1");
      final int _cursorIndexOfPassword2 = _cursor.getColumnIndexOrThrow("Password2");
      final int _cursorIndexOfReceiver = _cursor.getColumnIndexOrThrow("Receiver");
      final int _cursorIndexOfLine = _cursor.getColumnIndexOrThrow("Line");
      final int _cursorIndexOfAccount = _cursor.getColumnIndexOrThrow("Account");
      final int _cursorIndexOfPartition = _cursor.getColumnIndexOrThrow("Partition");
      final int _cursorIndexOfCentralPhone = _cursor.getColumnIndexOrThrow("CentralPhone");
      final int _cursorIndexOfSMSPhone = _cursor.getColumnIndexOrThrow("SMSPhone");
      final int _cursorIndexOfPrimaryComm = _cursor.getColumnIndexOrThrow("PrimaryComm");
      final int _cursorIndexOfPhoneLock = _cursor.getColumnIndexOrThrow("PhoneLock");
      final int _cursorIndexOfLanguage = _cursor.getColumnIndexOrThrow("Language");
      final int _cursorIndexOfServiceExpiration = _cursor.getColumnIndexOrThrow("ServiceExpiration");
      final int _cursorIndexOfLocationIQKey = _cursor.getColumnIndexOrThrow("locationIQKey");
      final int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
      final int _cursorIndexOfDownloadId = _cursor.getColumnIndexOrThrow("downloadId");
      final int _cursorIndexOfAppValidate = _cursor.getColumnIndexOrThrow("appValidate");
      final int _cursorIndexOfCurrentlySending = _cursor.getColumnIndexOrThrow("currentlySending");
      final int _cursorIndexOfExtendedMessage = _cursor.getColumnIndexOrThrow("extendedMessage");
      final int _cursorIndexOfAlarmCustomType = _cursor.getColumnIndexOrThrow("alarmCustomType");
      final GeneralSettingsModel _result;
      if(_cursor.moveToFirst()) {
        _result = new GeneralSettingsModel();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.setIp1(_cursor.getString(_cursorIndexOfIp1));
        _result.setIp2(_cursor.getString(_cursorIndexOfIp2));
        _result.setPort1(_cursor.getInt(_cursorIndexOfPort1));
        _result.setPort2(_cursor.getInt(_cursorIndexOfPort2));
        final EncryptionField _tmp;
        _tmp = EncryptionConverter.toDecrypted(_cursor.getString(_cursorIndexOfPassword1));
        _result.setPassword1(_tmp);
        final EncryptionField _tmp_1;
        _tmp_1 = EncryptionConverter.toDecrypted(_cursor.getString(_cursorIndexOfPassword2));
        _result.setPassword2(_tmp_1);
        _result.setReceiver(_cursor.getString(_cursorIndexOfReceiver));
        _result.setLine(_cursor.getString(_cursorIndexOfLine));
        final EncryptionField _tmp_2;
        _tmp_2 = EncryptionConverter.toDecrypted(_cursor.getString(_cursorIndexOfAccount));
        _result.setAccount(_tmp_2);
        _result.setPartition(_cursor.getString(_cursorIndexOfPartition));
        _result.setCentralPhone(_cursor.getString(_cursorIndexOfCentralPhone));
        _result.setSMSPhone(_cursor.getString(_cursorIndexOfSMSPhone));
        _result.setPrimaryComm(_cursor.getString(_cursorIndexOfPrimaryComm));
        _result.setPhoneLock(_cursor.getString(_cursorIndexOfPhoneLock));
        _result.setLanguage(_cursor.getString(_cursorIndexOfLanguage));
        final EncryptionField _tmp_3;
        _tmp_3 = EncryptionConverter.toDecrypted(_cursor.getString(_cursorIndexOfServiceExpiration));
        _result.setServiceExpiration(_tmp_3);
        _result.setLocationIQKey(_cursor.getString(_cursorIndexOfLocationIQKey));
        _result.setUsername(_cursor.getString(_cursorIndexOfUsername));
        _result.setDownloadId(_cursor.getString(_cursorIndexOfDownloadId));
        final boolean _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfAppValidate) != 0;
        _result.setAppValidate(_tmp_4);
        final boolean _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfCurrentlySending) != 0;
        _result.setCurrentlySending(_tmp_5);
        final boolean _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfExtendedMessage) != 0;
        _result.setExtendedMessage(_tmp_6);
        _result.setAlarmCustomType(AlarmCustomTypeConverter.toAlarmCustomType(_cursor.getInt(_cursorIndexOfAlarmCustomType)));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Here the statement serves a single query, so it is released right after the cursor is
      // closed.
      _statement.release();
    }
  }
}
