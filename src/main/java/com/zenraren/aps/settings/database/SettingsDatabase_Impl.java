/*
 * Defines the concrete Room database behind the app's settings, logs, friends and Bluetooth data.
 * Room opens the file through createOpenHelper, whose RoomOpenHelper delegate creates the eleven
 * tables on first open, checks each table's layout after a migration, and sets up the invalidation
 * tracker on every open. The same eleven table names appear in the create, drop, validate, tracker
 * and clear steps, so all five lists must change together when a table is added, renamed or
 * removed. clearAllTables empties every table in one transaction. Eight DAO getters each build one
 * implementation lazily, cache it and bind it to this database instance.
 */
package com.zenraren.aps.settings.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.zenraren.aps.bluetooth.model.BluetoothDeviceModelDao;
import com.zenraren.aps.bluetooth.model.BluetoothDeviceModelDao_Impl;
import com.zenraren.aps.bluetooth.model.BluetoothSettingsModelDao;
import com.zenraren.aps.bluetooth.model.BluetoothSettingsModelDao_Impl;
import com.zenraren.aps.friends.model.FriendModelDao;
import com.zenraren.aps.friends.model.FriendModelDao_Impl;
import com.zenraren.aps.logs.model.LogModelDao;
import com.zenraren.aps.logs.model.LogModelDao_Impl;
import com.zenraren.aps.onMyWay.model.RendezVousSettingsModelDao;
import com.zenraren.aps.onMyWay.model.RendezVousSettingsModelDao_Impl;
import com.zenraren.aps.panic.model.PanicSettingsModelDao;
import com.zenraren.aps.panic.model.PanicSettingsModelDao_Impl;
import com.zenraren.aps.settings.model.EmailSettingsModelDao;
import com.zenraren.aps.settings.model.EmailSettingsModelDao_Impl;
import com.zenraren.aps.settings.model.GeneralSettingsModelDao;
import com.zenraren.aps.settings.model.GeneralSettingsModelDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Extends SettingsDatabase and supplies what Room needs from it: the open helper, the invalidation
 * tracker, the clearing routine and one accessor for each DAO type that the supertype declares.
 */
public class SettingsDatabase_Impl extends SettingsDatabase {
  /**
   * Each DAO field starts null and is filled at most once, by its getter under the lock; volatile
   * makes a reference written inside the lock visible to threads that read it on the unlocked fast
   * path.
   */
  private volatile GeneralSettingsModelDao _generalSettingsModelDao;

  private volatile PanicSettingsModelDao _panicSettingsModelDao;

  private volatile RendezVousSettingsModelDao _rendezVousSettingsModelDao;

  private volatile BluetoothSettingsModelDao _bluetoothSettingsModelDao;

  private volatile BluetoothDeviceModelDao _bluetoothDeviceModelDao;

  private volatile LogModelDao _logModelDao;

  private volatile FriendModelDao _friendModelDao;

  private volatile EmailSettingsModelDao _emailSettingsModelDao;

  /**
   * Room calls this once when the database is initialised. It wraps the table lifecycle delegate
   * in a RoomOpenHelper callback and asks the configured factory for the helper that opens the
   * named file.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's argument 9 is the schema version; Room compares it with the version stored in
    // the file to decide whether to create, migrate or just open. The two hash strings passed
    // after the delegate let RoomOpenHelper check that the file's recorded schema identity matches
    // this code. The first one is the value written into room_master_table below.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(9) {
      // Runs when the database is first created, and again after dropAllTables when Room falls
      // back to a destructive migration. IF NOT EXISTS leaves any table that is already present
      // untouched.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // id is a plain primary key without AUTOINCREMENT, so each row's key is whatever value the
        // caller stores. The NOT NULL columns here are exactly those that validateMigration flags
        // as notNull. If this statement and that check drift apart, every migrated database fails
        // the check.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `GeneralSettingsModel` (`id` INTEGER NOT NULL, `Ip1` TEXT, `Ip2` TEXT, `Port1` INTEGER NOT NULL, `Port2` INTEGER NOT NULL, `Password1` TEXT, `Password2` TEXT, `Receiver` TEXT, `Line` TEXT, `Account` TEXT, `Partition` TEXT, `CentralPhone` TEXT, `SMSPhone` TEXT, `PrimaryComm` TEXT, `PhoneLock` TEXT, `Language` TEXT, `ServiceExpiration` TEXT, `locationIQKey` TEXT, `username` TEXT, `downloadId` TEXT, `appValidate` INTEGER NOT NULL, `currentlySending` INTEGER NOT NULL, `extendedMessage` INTEGER NOT NULL, `alarmCustomType` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PanicSettingsModel` (`id` INTEGER NOT NULL, `PanicCode` TEXT, `CancelCode` TEXT, `AutotestCode` TEXT, `TestCode` TEXT, `RoadsideCode` TEXT, `MedicalCode` TEXT, `FireCode` TEXT, `AutotestDelay` INTEGER NOT NULL, `PanicDelay` INTEGER NOT NULL, `StartDelay` INTEGER NOT NULL, `PlaySound` INTEGER NOT NULL, `PowerButtonClicks` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RendezVousSettingsModel` (`id` INTEGER NOT NULL, `omwRadius` INTEGER NOT NULL, `omwLatitude` REAL NOT NULL, `omwLongitude` REAL NOT NULL, `omwCalendar` INTEGER, `omwCheckInDelay` INTEGER NOT NULL, `omwActive` INTEGER NOT NULL, `omwCreationCode` TEXT, `omwCancellationCode` TEXT, `omwFollowMeCode` TEXT, `omwCheckInCode` TEXT, `omwFollowMeDelay` INTEGER NOT NULL, `omwEnabled` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BluetoothSettingsModel` (`id` INTEGER NOT NULL, `Active` INTEGER, `SelectedDevices` TEXT, PRIMARY KEY(`id`))");
        // Keyed by the Address text rather than a number, so two devices with the same address map
        // to a single row; Address is the only NOT NULL column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BluetoothDeviceModel` (`Address` TEXT NOT NULL, `Name` TEXT, PRIMARY KEY(`Address`))");
        // The four log tables each end with an AUTOINCREMENT id and a nullable calendar column;
        // AUTOINCREMENT stops SQLite from reusing an id even after the highest row is deleted. In
        // this table friendSuccessSMSName is NOT NULL, while the other two name columns may be
        // null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LogModelFriend` (`friendSuccessName` TEXT, `friendSuccessSMSName` TEXT NOT NULL, `friendFailName` TEXT, `positionState` INTEGER, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `calendar` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LogModelBluetooth` (`deviceName` TEXT, `connectionState` INTEGER, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `calendar` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LogModelAlarm` (`alarmType` INTEGER, `subtype` INTEGER, `sendState` INTEGER, `detail` INTEGER, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `calendar` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LogModelExpiration` (`expirationState` INTEGER, `expirationCalendar` INTEGER, `remember` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `calendar` INTEGER)");
        // The friend table also uses an AUTOINCREMENT id, so new rows get their key from SQLite
        // rather than from the caller.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FriendModel` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contactType` INTEGER, `name` TEXT, `contact` TEXT)");
        // The backticks around every name are what let the SQL keyword from serve as a column name
        // here.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `EmailSettingsModel` (`id` INTEGER NOT NULL, `userName` TEXT, `password` TEXT, `host` TEXT, `port` TEXT, `auth` TEXT, `from` TEXT, `ssl` TEXT, PRIMARY KEY(`id`))");
        // room_master_table holds the schema identity hash, which RoomOpenHelper reads on later
        // opens to detect a schema change made without a version bump.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed key 42 keeps exactly one identity row even if this runs
        // more than once. The quoted hash must equal the first hash string passed to
        // RoomOpenHelper.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"db66e44fbf147ec0dd02169c5cda2b3f\")");
      }

      // Drops the eleven entity tables but not room_master_table. During a destructive fallback,
      // RoomOpenHelper runs this before createAllTables, and the INSERT OR REPLACE there
      // overwrites the old identity row.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `GeneralSettingsModel`");
        _db.execSQL("DROP TABLE IF EXISTS `PanicSettingsModel`");
        _db.execSQL("DROP TABLE IF EXISTS `RendezVousSettingsModel`");
        _db.execSQL("DROP TABLE IF EXISTS `BluetoothSettingsModel`");
        _db.execSQL("DROP TABLE IF EXISTS `BluetoothDeviceModel`");
        _db.execSQL("DROP TABLE IF EXISTS `LogModelFriend`");
        _db.execSQL("DROP TABLE IF EXISTS `LogModelBluetooth`");
        _db.execSQL("DROP TABLE IF EXISTS `LogModelAlarm`");
        _db.execSQL("DROP TABLE IF EXISTS `LogModelExpiration`");
        _db.execSQL("DROP TABLE IF EXISTS `FriendModel`");
        _db.execSQL("DROP TABLE IF EXISTS `EmailSettingsModel`");
      }

      // Passes first-time creation on to each callback registered on the database builder, once
      // the tables exist; a null mCallbacks means none were registered, and the loop is skipped.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after any create or migration step has finished.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is stored before the tracker setup and the callbacks, so that any code they
        // run through this database already sees the open connection.
        mDatabase = _db;
        // Sets up the invalidation tracker on this connection, so that changes to the tracked
        // tables can be reported to observers.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // RoomOpenHelper calls this after migrations have run. For each table it builds the layout
      // this code expects, reads the actual layout from the file with TableInfo.read, and throws
      // IllegalStateException on the first mismatch. Tables are checked in the same order as in
      // createAllTables, so one failure hides any mismatch in a later table.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The capacity 24 equals the number of columns put below. A column missing from the file,
        // an extra column, or a changed type, nullability or key position all make the equals
        // check fail.
        final HashMap<String, TableInfo.Column> _columnsGeneralSettingsModel = new HashMap<String, TableInfo.Column>(24);
        // The Column arguments are name, declared type, notNull and primary key position. Here 1
        // marks id as the first and only key column; 0 means a column is not part of the key.
        _columnsGeneralSettingsModel.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsGeneralSettingsModel.put("Ip1", new TableInfo.Column("Ip1", "TEXT", false, 0));
        _columnsGeneralSettingsModel.put("Ip2", new TableInfo.Column("Ip2", "TEXT", false, 0));
        _columnsGeneralSettingsModel.put("Port1", new TableInfo.Column("Port1", "INTEGER", true, 0));
        _columnsGeneralSettingsModel.put("Port2", new TableInfo.Column("Port2", "INTEGER", true, 0));
        _columnsGeneralSettingsModel.put("Password1", new TableInfo.Column("Password1", "TEXT", false, 0));
        _columnsGeneralSettingsModel.put("Password2", new TableInfo.Column("Password2", "TEXT", false, 0));
        _columnsGeneralSettingsModel.put("Receiver", new TableInfo.Column("Receiver", "TEXT", false, 0));
        _columnsGeneralSettingsModel.put("Line", new TableInfo.Column("Line", "TEXT", false, 0));
        _columnsGeneralSettingsModel.put("Account", new TableInfo.Column("Account", "TEXT", false, 0));
        _columnsGeneralSettingsModel.put("Partition", new TableInfo.Column("Partition", "TEXT", false, 0));
        _columnsGeneralSettingsModel.put("CentralPhone", new TableInfo.Column("CentralPhone", "TEXT", false, 0));
        _columnsGeneralSettingsModel.put("SMSPhone", new TableInfo.Column("SMSPhone", "TEXT", false, 0));
        _columnsGeneralSettingsModel.put("PrimaryComm", new TableInfo.Column("PrimaryComm", "TEXT", false, 0));
        _columnsGeneralSettingsModel.put("PhoneLock", new TableInfo.Column("PhoneLock", "TEXT", false, 0));
        _columnsGeneralSettingsModel.put("Language", new TableInfo.Column("Language", "TEXT", false, 0));
        _columnsGeneralSettingsModel.put("ServiceExpiration", new TableInfo.Column("ServiceExpiration", "TEXT", false, 0));
        _columnsGeneralSettingsModel.put("locationIQKey", new TableInfo.Column("locationIQKey", "TEXT", false, 0));
        _columnsGeneralSettingsModel.put("username", new TableInfo.Column("username", "TEXT", false, 0));
        _columnsGeneralSettingsModel.put("downloadId", new TableInfo.Column("downloadId", "TEXT", false, 0));
        _columnsGeneralSettingsModel.put("appValidate", new TableInfo.Column("appValidate", "INTEGER", true, 0));
        _columnsGeneralSettingsModel.put("currentlySending", new TableInfo.Column("currentlySending", "INTEGER", true, 0));
        _columnsGeneralSettingsModel.put("extendedMessage", new TableInfo.Column("extendedMessage", "INTEGER", true, 0));
        // alarmCustomType is the only nullable integer in this table, matching its CREATE
        // statement, which has no NOT NULL for it. Changing only one side breaks validation.
        _columnsGeneralSettingsModel.put("alarmCustomType", new TableInfo.Column("alarmCustomType", "INTEGER", false, 0));
        // This table expects no foreign keys and no indices, so both sets are empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysGeneralSettingsModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGeneralSettingsModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGeneralSettingsModel = new TableInfo("GeneralSettingsModel", _columnsGeneralSettingsModel, _foreignKeysGeneralSettingsModel, _indicesGeneralSettingsModel);
        // TableInfo.read queries the open database for the table's current layout under the same
        // name.
        final TableInfo _existingGeneralSettingsModel = TableInfo.read(_db, "GeneralSettingsModel");
        // A table absent from the file reads back with no columns, so it also fails this
        // comparison, just like a table whose columns differ.
        if (! _infoGeneralSettingsModel.equals(_existingGeneralSettingsModel)) {
          // The message names the table and its entity class and prints both layouts, so the
          // difference can be read straight from the crash.
          throw new IllegalStateException("Migration didn't properly handle GeneralSettingsModel(com.zenraren.aps.settings.model.GeneralSettingsModel).\n"
                  + " Expected:\n" + _infoGeneralSettingsModel + "\n"
                  + " Found:\n" + _existingGeneralSettingsModel);
        }
        // PanicSettingsModel has 13 columns: id as the key, seven nullable TEXT code columns, and
        // five NOT NULL integers for the delays, the sound flag and the click count.
        final HashMap<String, TableInfo.Column> _columnsPanicSettingsModel = new HashMap<String, TableInfo.Column>(13);
        _columnsPanicSettingsModel.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPanicSettingsModel.put("PanicCode", new TableInfo.Column("PanicCode", "TEXT", false, 0));
        _columnsPanicSettingsModel.put("CancelCode", new TableInfo.Column("CancelCode", "TEXT", false, 0));
        _columnsPanicSettingsModel.put("AutotestCode", new TableInfo.Column("AutotestCode", "TEXT", false, 0));
        _columnsPanicSettingsModel.put("TestCode", new TableInfo.Column("TestCode", "TEXT", false, 0));
        _columnsPanicSettingsModel.put("RoadsideCode", new TableInfo.Column("RoadsideCode", "TEXT", false, 0));
        _columnsPanicSettingsModel.put("MedicalCode", new TableInfo.Column("MedicalCode", "TEXT", false, 0));
        _columnsPanicSettingsModel.put("FireCode", new TableInfo.Column("FireCode", "TEXT", false, 0));
        _columnsPanicSettingsModel.put("AutotestDelay", new TableInfo.Column("AutotestDelay", "INTEGER", true, 0));
        _columnsPanicSettingsModel.put("PanicDelay", new TableInfo.Column("PanicDelay", "INTEGER", true, 0));
        _columnsPanicSettingsModel.put("StartDelay", new TableInfo.Column("StartDelay", "INTEGER", true, 0));
        _columnsPanicSettingsModel.put("PlaySound", new TableInfo.Column("PlaySound", "INTEGER", true, 0));
        _columnsPanicSettingsModel.put("PowerButtonClicks", new TableInfo.Column("PowerButtonClicks", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPanicSettingsModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPanicSettingsModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPanicSettingsModel = new TableInfo("PanicSettingsModel", _columnsPanicSettingsModel, _foreignKeysPanicSettingsModel, _indicesPanicSettingsModel);
        final TableInfo _existingPanicSettingsModel = TableInfo.read(_db, "PanicSettingsModel");
        if (! _infoPanicSettingsModel.equals(_existingPanicSettingsModel)) {
          throw new IllegalStateException("Migration didn't properly handle PanicSettingsModel(com.zenraren.aps.panic.model.PanicSettingsModel).\n"
                  + " Expected:\n" + _infoPanicSettingsModel + "\n"
                  + " Found:\n" + _existingPanicSettingsModel);
        }
        // RendezVousSettingsModel also has 13 columns. The latitude and longitude columns are the
        // only REAL columns in the whole schema and are both NOT NULL, while omwCalendar is the
        // table's one nullable integer.
        final HashMap<String, TableInfo.Column> _columnsRendezVousSettingsModel = new HashMap<String, TableInfo.Column>(13);
        _columnsRendezVousSettingsModel.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsRendezVousSettingsModel.put("omwRadius", new TableInfo.Column("omwRadius", "INTEGER", true, 0));
        _columnsRendezVousSettingsModel.put("omwLatitude", new TableInfo.Column("omwLatitude", "REAL", true, 0));
        _columnsRendezVousSettingsModel.put("omwLongitude", new TableInfo.Column("omwLongitude", "REAL", true, 0));
        _columnsRendezVousSettingsModel.put("omwCalendar", new TableInfo.Column("omwCalendar", "INTEGER", false, 0));
        _columnsRendezVousSettingsModel.put("omwCheckInDelay", new TableInfo.Column("omwCheckInDelay", "INTEGER", true, 0));
        _columnsRendezVousSettingsModel.put("omwActive", new TableInfo.Column("omwActive", "INTEGER", true, 0));
        _columnsRendezVousSettingsModel.put("omwCreationCode", new TableInfo.Column("omwCreationCode", "TEXT", false, 0));
        _columnsRendezVousSettingsModel.put("omwCancellationCode", new TableInfo.Column("omwCancellationCode", "TEXT", false, 0));
        _columnsRendezVousSettingsModel.put("omwFollowMeCode", new TableInfo.Column("omwFollowMeCode", "TEXT", false, 0));
        _columnsRendezVousSettingsModel.put("omwCheckInCode", new TableInfo.Column("omwCheckInCode", "TEXT", false, 0));
        _columnsRendezVousSettingsModel.put("omwFollowMeDelay", new TableInfo.Column("omwFollowMeDelay", "INTEGER", true, 0));
        _columnsRendezVousSettingsModel.put("omwEnabled", new TableInfo.Column("omwEnabled", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRendezVousSettingsModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRendezVousSettingsModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRendezVousSettingsModel = new TableInfo("RendezVousSettingsModel", _columnsRendezVousSettingsModel, _foreignKeysRendezVousSettingsModel, _indicesRendezVousSettingsModel);
        final TableInfo _existingRendezVousSettingsModel = TableInfo.read(_db, "RendezVousSettingsModel");
        if (! _infoRendezVousSettingsModel.equals(_existingRendezVousSettingsModel)) {
          throw new IllegalStateException("Migration didn't properly handle RendezVousSettingsModel(com.zenraren.aps.onMyWay.model.RendezVousSettingsModel).\n"
                  + " Expected:\n" + _infoRendezVousSettingsModel + "\n"
                  + " Found:\n" + _existingRendezVousSettingsModel);
        }
        // BluetoothSettingsModel is checked with three columns. Active is a nullable integer, so a
        // file that declares it NOT NULL fails here.
        final HashMap<String, TableInfo.Column> _columnsBluetoothSettingsModel = new HashMap<String, TableInfo.Column>(3);
        _columnsBluetoothSettingsModel.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsBluetoothSettingsModel.put("Active", new TableInfo.Column("Active", "INTEGER", false, 0));
        _columnsBluetoothSettingsModel.put("SelectedDevices", new TableInfo.Column("SelectedDevices", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBluetoothSettingsModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBluetoothSettingsModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBluetoothSettingsModel = new TableInfo("BluetoothSettingsModel", _columnsBluetoothSettingsModel, _foreignKeysBluetoothSettingsModel, _indicesBluetoothSettingsModel);
        final TableInfo _existingBluetoothSettingsModel = TableInfo.read(_db, "BluetoothSettingsModel");
        if (! _infoBluetoothSettingsModel.equals(_existingBluetoothSettingsModel)) {
          throw new IllegalStateException("Migration didn't properly handle BluetoothSettingsModel(com.zenraren.aps.bluetooth.model.BluetoothSettingsModel).\n"
                  + " Expected:\n" + _infoBluetoothSettingsModel + "\n"
                  + " Found:\n" + _existingBluetoothSettingsModel);
        }
        // The text key Address has key position 1 and notNull true, so the file must declare it
        // TEXT NOT NULL with PRIMARY KEY(Address) to pass.
        final HashMap<String, TableInfo.Column> _columnsBluetoothDeviceModel = new HashMap<String, TableInfo.Column>(2);
        _columnsBluetoothDeviceModel.put("Address", new TableInfo.Column("Address", "TEXT", true, 1));
        _columnsBluetoothDeviceModel.put("Name", new TableInfo.Column("Name", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBluetoothDeviceModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBluetoothDeviceModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBluetoothDeviceModel = new TableInfo("BluetoothDeviceModel", _columnsBluetoothDeviceModel, _foreignKeysBluetoothDeviceModel, _indicesBluetoothDeviceModel);
        final TableInfo _existingBluetoothDeviceModel = TableInfo.read(_db, "BluetoothDeviceModel");
        if (! _infoBluetoothDeviceModel.equals(_existingBluetoothDeviceModel)) {
          throw new IllegalStateException("Migration didn't properly handle BluetoothDeviceModel(com.zenraren.aps.bluetooth.model.BluetoothDeviceModel).\n"
                  + " Expected:\n" + _infoBluetoothDeviceModel + "\n"
                  + " Found:\n" + _existingBluetoothDeviceModel);
        }
        // In the log tables id is listed after the payload columns, yet it still gets key position
        // 1. That position counts within the primary key, not among all columns, and the HashMap's
        // order plays no part in the comparison.
        final HashMap<String, TableInfo.Column> _columnsLogModelFriend = new HashMap<String, TableInfo.Column>(6);
        _columnsLogModelFriend.put("friendSuccessName", new TableInfo.Column("friendSuccessName", "TEXT", false, 0));
        // friendSuccessSMSName is the only notNull TEXT column in the four log tables, so a file
        // where it is nullable fails validation.
        _columnsLogModelFriend.put("friendSuccessSMSName", new TableInfo.Column("friendSuccessSMSName", "TEXT", true, 0));
        _columnsLogModelFriend.put("friendFailName", new TableInfo.Column("friendFailName", "TEXT", false, 0));
        _columnsLogModelFriend.put("positionState", new TableInfo.Column("positionState", "INTEGER", false, 0));
        _columnsLogModelFriend.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsLogModelFriend.put("calendar", new TableInfo.Column("calendar", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLogModelFriend = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLogModelFriend = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLogModelFriend = new TableInfo("LogModelFriend", _columnsLogModelFriend, _foreignKeysLogModelFriend, _indicesLogModelFriend);
        final TableInfo _existingLogModelFriend = TableInfo.read(_db, "LogModelFriend");
        if (! _infoLogModelFriend.equals(_existingLogModelFriend)) {
          throw new IllegalStateException("Migration didn't properly handle LogModelFriend(com.zenraren.aps.logs.model.LogModelFriend).\n"
                  + " Expected:\n" + _infoLogModelFriend + "\n"
                  + " Found:\n" + _existingLogModelFriend);
        }
        // LogModelBluetooth has four columns, and only the key id is notNull.
        final HashMap<String, TableInfo.Column> _columnsLogModelBluetooth = new HashMap<String, TableInfo.Column>(4);
        _columnsLogModelBluetooth.put("deviceName", new TableInfo.Column("deviceName", "TEXT", false, 0));
        _columnsLogModelBluetooth.put("connectionState", new TableInfo.Column("connectionState", "INTEGER", false, 0));
        _columnsLogModelBluetooth.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsLogModelBluetooth.put("calendar", new TableInfo.Column("calendar", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLogModelBluetooth = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLogModelBluetooth = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLogModelBluetooth = new TableInfo("LogModelBluetooth", _columnsLogModelBluetooth, _foreignKeysLogModelBluetooth, _indicesLogModelBluetooth);
        final TableInfo _existingLogModelBluetooth = TableInfo.read(_db, "LogModelBluetooth");
        if (! _infoLogModelBluetooth.equals(_existingLogModelBluetooth)) {
          throw new IllegalStateException("Migration didn't properly handle LogModelBluetooth(com.zenraren.aps.logs.model.LogModelBluetooth).\n"
                  + " Expected:\n" + _infoLogModelBluetooth + "\n"
                  + " Found:\n" + _existingLogModelBluetooth);
        }
        // LogModelAlarm has six columns; all are nullable except the key id.
        final HashMap<String, TableInfo.Column> _columnsLogModelAlarm = new HashMap<String, TableInfo.Column>(6);
        _columnsLogModelAlarm.put("alarmType", new TableInfo.Column("alarmType", "INTEGER", false, 0));
        _columnsLogModelAlarm.put("subtype", new TableInfo.Column("subtype", "INTEGER", false, 0));
        _columnsLogModelAlarm.put("sendState", new TableInfo.Column("sendState", "INTEGER", false, 0));
        _columnsLogModelAlarm.put("detail", new TableInfo.Column("detail", "INTEGER", false, 0));
        _columnsLogModelAlarm.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsLogModelAlarm.put("calendar", new TableInfo.Column("calendar", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLogModelAlarm = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLogModelAlarm = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLogModelAlarm = new TableInfo("LogModelAlarm", _columnsLogModelAlarm, _foreignKeysLogModelAlarm, _indicesLogModelAlarm);
        final TableInfo _existingLogModelAlarm = TableInfo.read(_db, "LogModelAlarm");
        if (! _infoLogModelAlarm.equals(_existingLogModelAlarm)) {
          throw new IllegalStateException("Migration didn't properly handle LogModelAlarm(com.zenraren.aps.logs.model.LogModelAlarm).\n"
                  + " Expected:\n" + _infoLogModelAlarm + "\n"
                  + " Found:\n" + _existingLogModelAlarm);
        }
        final HashMap<String, TableInfo.Column> _columnsLogModelExpiration = new HashMap<String, TableInfo.Column>(5);
        _columnsLogModelExpiration.put("expirationState", new TableInfo.Column("expirationState", "INTEGER", false, 0));
        _columnsLogModelExpiration.put("expirationCalendar", new TableInfo.Column("expirationCalendar", "INTEGER", false, 0));
        // remember is the only notNull non-key column in any of the four log tables;
        // positionState, connectionState and the alarm fields are all nullable.
        _columnsLogModelExpiration.put("remember", new TableInfo.Column("remember", "INTEGER", true, 0));
        _columnsLogModelExpiration.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsLogModelExpiration.put("calendar", new TableInfo.Column("calendar", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLogModelExpiration = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLogModelExpiration = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLogModelExpiration = new TableInfo("LogModelExpiration", _columnsLogModelExpiration, _foreignKeysLogModelExpiration, _indicesLogModelExpiration);
        final TableInfo _existingLogModelExpiration = TableInfo.read(_db, "LogModelExpiration");
        if (! _infoLogModelExpiration.equals(_existingLogModelExpiration)) {
          throw new IllegalStateException("Migration didn't properly handle LogModelExpiration(com.zenraren.aps.logs.model.LogModelExpiration).\n"
                  + " Expected:\n" + _infoLogModelExpiration + "\n"
                  + " Found:\n" + _existingLogModelExpiration);
        }
        // FriendModel has four columns, and id is the only notNull one.
        final HashMap<String, TableInfo.Column> _columnsFriendModel = new HashMap<String, TableInfo.Column>(4);
        _columnsFriendModel.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsFriendModel.put("contactType", new TableInfo.Column("contactType", "INTEGER", false, 0));
        _columnsFriendModel.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsFriendModel.put("contact", new TableInfo.Column("contact", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFriendModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFriendModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFriendModel = new TableInfo("FriendModel", _columnsFriendModel, _foreignKeysFriendModel, _indicesFriendModel);
        final TableInfo _existingFriendModel = TableInfo.read(_db, "FriendModel");
        if (! _infoFriendModel.equals(_existingFriendModel)) {
          throw new IllegalStateException("Migration didn't properly handle FriendModel(com.zenraren.aps.friends.model.FriendModel).\n"
                  + " Expected:\n" + _infoFriendModel + "\n"
                  + " Found:\n" + _existingFriendModel);
        }
        // EmailSettingsModel stores every field, including port and ssl, as nullable TEXT; only id
        // is notNull.
        final HashMap<String, TableInfo.Column> _columnsEmailSettingsModel = new HashMap<String, TableInfo.Column>(8);
        _columnsEmailSettingsModel.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsEmailSettingsModel.put("userName", new TableInfo.Column("userName", "TEXT", false, 0));
        _columnsEmailSettingsModel.put("password", new TableInfo.Column("password", "TEXT", false, 0));
        _columnsEmailSettingsModel.put("host", new TableInfo.Column("host", "TEXT", false, 0));
        _columnsEmailSettingsModel.put("port", new TableInfo.Column("port", "TEXT", false, 0));
        _columnsEmailSettingsModel.put("auth", new TableInfo.Column("auth", "TEXT", false, 0));
        _columnsEmailSettingsModel.put("from", new TableInfo.Column("from", "TEXT", false, 0));
        _columnsEmailSettingsModel.put("ssl", new TableInfo.Column("ssl", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmailSettingsModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEmailSettingsModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEmailSettingsModel = new TableInfo("EmailSettingsModel", _columnsEmailSettingsModel, _foreignKeysEmailSettingsModel, _indicesEmailSettingsModel);
        final TableInfo _existingEmailSettingsModel = TableInfo.read(_db, "EmailSettingsModel");
        if (! _infoEmailSettingsModel.equals(_existingEmailSettingsModel)) {
          throw new IllegalStateException("Migration didn't properly handle EmailSettingsModel(com.zenraren.aps.settings.model.EmailSettingsModel).\n"
                  + " Expected:\n" + _infoEmailSettingsModel + "\n"
                  + " Found:\n" + _existingEmailSettingsModel);
        }
      }
    }, "db66e44fbf147ec0dd02169c5cda2b3f", "5b0a90d85b05bce4731845bfab19dc72");
    // The configuration carries the context, the database name taken from the Room configuration,
    // and the RoomOpenHelper callback that drives create, upgrade and open. A null name gives an
    // in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the Room configuration, so the helper type is chosen by whoever built
    // the database. Room keeps the returned helper and hands it back through getOpenHelper, as
    // clearAllTables uses below.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * The tracker watches exactly these eleven table names. A table left out here would never notify
   * observers when it changes.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "GeneralSettingsModel","PanicSettingsModel","RendezVousSettingsModel","BluetoothSettingsModel","BluetoothDeviceModel","LogModelFriend","LogModelBluetooth","LogModelAlarm","LogModelExpiration","FriendModel","EmailSettingsModel");
  }

  /**
   * Deletes every row from all eleven tables but keeps the tables and room_master_table, so the
   * schema and stored version are untouched.
   */
  @Override
  public void clearAllTables() {
    // Room throws here when this is called on the main thread, unless main-thread queries were
    // allowed on the builder.
    super.assertNotMainThread();
    // The deletes and VACUUM need a writable connection; this opens the file if it is not open
    // yet.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The deletes share one transaction: if any statement throws, setTransactionSuccessful is
      // never reached and endTransaction rolls all of them back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `GeneralSettingsModel`");
      _db.execSQL("DELETE FROM `PanicSettingsModel`");
      _db.execSQL("DELETE FROM `RendezVousSettingsModel`");
      _db.execSQL("DELETE FROM `BluetoothSettingsModel`");
      _db.execSQL("DELETE FROM `BluetoothDeviceModel`");
      _db.execSQL("DELETE FROM `LogModelFriend`");
      _db.execSQL("DELETE FROM `LogModelBluetooth`");
      _db.execSQL("DELETE FROM `LogModelAlarm`");
      _db.execSQL("DELETE FROM `LogModelExpiration`");
      _db.execSQL("DELETE FROM `FriendModel`");
      _db.execSQL("DELETE FROM `EmailSettingsModel`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs on both paths. After a failure the exception still propagates, but
      // only once the checkpoint and VACUUM below have run.
      super.endTransaction();
      // A FULL write-ahead-log checkpoint copies committed pages back into the main file. The
      // cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so VACUUM is skipped when the caller still
      // holds an outer transaction on this connection. For example, a caller that wraps
      // clearAllTables in its own transaction gets the deletes but no VACUUM. Otherwise VACUUM
      // rebuilds the file and releases the space the deletes freed.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Uses double-checked lazy initialisation. Once the DAO exists, the unlocked read returns it
   * without locking; on first use, the lock on this database lets only one thread construct it.
   */
  @Override
  public GeneralSettingsModelDao generalSettingsModelDao() {
    if (_generalSettingsModelDao != null) {
      return _generalSettingsModelDao;
    } else {
      synchronized(this) {
        // A second check is needed because another thread may have built the DAO while this one
        // waited for the lock. Without it, two instances could be created, and the later one would
        // overwrite the first.
        if(_generalSettingsModelDao == null) {
          // The DAO is constructed against this database instance, so every caller shares the one
          // object cached in the field.
          _generalSettingsModelDao = new GeneralSettingsModelDao_Impl(this);
        }
        // The return sits inside the lock, so it hands back the reference this block just
        // confirmed or set.
        return _generalSettingsModelDao;
      }
    }
  }

  /**
   * Follows the same lazy, locked pattern as generalSettingsModelDao and caches one
   * PanicSettingsModelDao_Impl.
   */
  @Override
  public PanicSettingsModelDao panicSettingsModelDao() {
    if (_panicSettingsModelDao != null) {
      return _panicSettingsModelDao;
    } else {
      // All eight getters lock on the same object, so first-time creation of one DAO briefly
      // blocks first-time creation of any other. Calls after creation take the unlocked path.
      synchronized(this) {
        if(_panicSettingsModelDao == null) {
          _panicSettingsModelDao = new PanicSettingsModelDao_Impl(this);
        }
        return _panicSettingsModelDao;
      }
    }
  }

  /**
   * Builds and caches one RendezVousSettingsModelDao_Impl on first call and returns that same
   * instance afterwards.
   */
  @Override
  public RendezVousSettingsModelDao rendezVousSettingsModelDao() {
    if (_rendezVousSettingsModelDao != null) {
      return _rendezVousSettingsModelDao;
    } else {
      synchronized(this) {
        if(_rendezVousSettingsModelDao == null) {
          _rendezVousSettingsModelDao = new RendezVousSettingsModelDao_Impl(this);
        }
        return _rendezVousSettingsModelDao;
      }
    }
  }

  /**
   * Builds and caches one BluetoothSettingsModelDao_Impl on first call and returns that same
   * instance afterwards.
   */
  @Override
  public BluetoothSettingsModelDao bluetoothSettingsModelDao() {
    if (_bluetoothSettingsModelDao != null) {
      return _bluetoothSettingsModelDao;
    } else {
      synchronized(this) {
        if(_bluetoothSettingsModelDao == null) {
          _bluetoothSettingsModelDao = new BluetoothSettingsModelDao_Impl(this);
        }
        return _bluetoothSettingsModelDao;
      }
    }
  }

  /**
   * Builds and caches one BluetoothDeviceModelDao_Impl on first call and returns that same
   * instance afterwards.
   */
  @Override
  public BluetoothDeviceModelDao bluetoothDeviceModelDao() {
    if (_bluetoothDeviceModelDao != null) {
      return _bluetoothDeviceModelDao;
    } else {
      synchronized(this) {
        if(_bluetoothDeviceModelDao == null) {
          _bluetoothDeviceModelDao = new BluetoothDeviceModelDao_Impl(this);
        }
        return _bluetoothDeviceModelDao;
      }
    }
  }

  /**
   * Builds and caches one LogModelDao_Impl on first call; later calls, from any thread, see the
   * same instance through the volatile field.
   */
  @Override
  public LogModelDao logModelDao() {
    if (_logModelDao != null) {
      return _logModelDao;
    } else {
      synchronized(this) {
        if(_logModelDao == null) {
          _logModelDao = new LogModelDao_Impl(this);
        }
        return _logModelDao;
      }
    }
  }

  /**
   * Builds and caches one FriendModelDao_Impl on first call and returns that same instance
   * afterwards.
   */
  @Override
  public FriendModelDao friendModelDao() {
    if (_friendModelDao != null) {
      return _friendModelDao;
    } else {
      synchronized(this) {
        if(_friendModelDao == null) {
          _friendModelDao = new FriendModelDao_Impl(this);
        }
        return _friendModelDao;
      }
    }
  }

  /**
   * The last of the eight getters: it builds and caches one EmailSettingsModelDao_Impl, using the
   * same double check under the shared lock.
   */
  @Override
  public EmailSettingsModelDao emailSettingsModelDao() {
    if (_emailSettingsModelDao != null) {
      return _emailSettingsModelDao;
    } else {
      synchronized(this) {
        if(_emailSettingsModelDao == null) {
          _emailSettingsModelDao = new EmailSettingsModelDao_Impl(this);
        }
        return _emailSettingsModelDao;
      }
    }
  }
}
