/*
 * Room database holding the settings, bluetooth, friend, rendezvous and log entities at schema
 * version 9, opened once per process through getDatabase. Each Migration moves the file up one
 * version, and Room chains them, so a version-1 database runs all eight migrations in order. Most
 * migrations only add columns. The 7→8 step re-encrypts two stored values under one key, and the
 * 8→9 step cuts the stored bluetooth device list down to a single name. Room implements the
 * abstract DAO accessors.
 */
package com.zenraren.aps.settings.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.database.Cursor;

import com.zenraren.aps.bluetooth.model.BluetoothDeviceModel;
import com.zenraren.aps.bluetooth.model.BluetoothDeviceModelDao;
import com.zenraren.aps.bluetooth.model.BluetoothSettingsModel;
import com.zenraren.aps.bluetooth.model.BluetoothSettingsModelDao;
import com.zenraren.aps.friends.model.FriendModel;
import com.zenraren.aps.friends.model.FriendModelDao;
import com.zenraren.aps.helper.encryption.Encryption;
import com.zenraren.aps.logs.model.LogModel;
import com.zenraren.aps.logs.model.LogModelDao;
import com.zenraren.aps.onMyWay.model.RendezVousSettingsModel;
import com.zenraren.aps.onMyWay.model.RendezVousSettingsModelDao;
import com.zenraren.aps.panic.model.PanicSettingsModel;
import com.zenraren.aps.panic.model.PanicSettingsModelDao;
import com.zenraren.aps.settings.model.EmailSettingsModel;
import com.zenraren.aps.settings.model.EmailSettingsModelDao;
import com.zenraren.aps.settings.model.GeneralSettingsModel;
import com.zenraren.aps.settings.model.GeneralSettingsModelDao;

@Database(entities = {GeneralSettingsModel.class, EmailSettingsModel.class, PanicSettingsModel.class, BluetoothSettingsModel.class, BluetoothDeviceModel.class, FriendModel.class, RendezVousSettingsModel.class, LogModel.class}, version = 9, exportSchema = false)
public abstract class SettingsDatabase extends RoomDatabase {

    // Lazily created singleton shared by every caller, and assigned only inside the synchronized
    // getDatabase.
    private static SettingsDatabase INSTANCE;
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The columns are added without defaults, so existing rows hold NULL for the three new
            // codes.
            database.execSQL("ALTER TABLE PanicSettingsModel  ADD COLUMN RoadsideCode TEXT");
            database.execSQL("ALTER TABLE PanicSettingsModel  ADD COLUMN MedicalCode TEXT");
            database.execSQL("ALTER TABLE PanicSettingsModel  ADD COLUMN FireCode TEXT");
        }
    };

    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // No default is given, so existing general settings rows hold NULL for
            // alarmCustomType.
            database.execSQL("ALTER TABLE GeneralSettingsModel  ADD COLUMN alarmCustomType INTEGER");

        }
    };

    private static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE GeneralSettingsModel  ADD COLUMN locationIQKey TEXT");

        }
    };

    private static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // A NOT NULL column needs a DEFAULT so SQLite can fill existing rows, which become
            // enabled with the value 1.
            database.execSQL("ALTER TABLE RendezVousSettingsModel  ADD COLUMN omwEnabled INTEGER NOT NULL DEFAULT 1");

        }
    };

    private static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Existing log rows get the literal '[]' so they satisfy the NOT NULL constraint.
            database.execSQL("ALTER TABLE LogModelFriend  ADD COLUMN friendSuccessSMSName TEXT NOT NULL DEFAULT '[]'");

        }
    };

    private static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Existing general settings rows get extendedMessage 1.
            database.execSQL("ALTER TABLE GeneralSettingsModel  ADD COLUMN extendedMessage INTEGER NOT NULL DEFAULT 1");

        }
    };

    private static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            // Only the row with id 1 is read, and a database with no such row skips the loop and
            // changes nothing.
            Cursor cursor = database.query("SELECT * FROM generalsettingsmodel WHERE id = 1");
            // The account is decrypted first because both old keys below include it.
            String account = "";
            while (cursor.moveToNext()) {
                String value = cursor.getString(cursor.getColumnIndexOrThrow("Account"));

                // If this fails, account stays empty and both old keys below are built without it.
                try {
                    account = Encryption.DecryptString(value, "ENCRYPTION_KEY_PLACEHOLDER");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                value = cursor.getString(cursor.getColumnIndexOrThrow("ServiceExpiration"));
                try {
                    // The old ServiceExpiration key is the account followed by the fixed key. The
                    // value is decrypted with that key and re-encrypted with the fixed key alone.
                    // If either step throws, value still holds the stored text, which is written
                    // back unchanged.
                    String decrypted = Encryption.DecryptString(value, account + "ENCRYPTION_KEY_PLACEHOLDER");
                    value = Encryption.EncryptString(decrypted, "ENCRYPTION_KEY_PLACEHOLDER");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The value is passed as a bound parameter, not concatenated into the SQL.
                database.execSQL("UPDATE generalsettingsmodel SET ServiceExpiration = ? WHERE id = 1", new Object[]{value});
            }
            cursor.close();

            Cursor emailCursor = database.query("SELECT * FROM emailsettingsmodel WHERE id = 1");

            while (emailCursor.moveToNext()) {
                String password = emailCursor.getString(emailCursor.getColumnIndexOrThrow("password"));
                try {
                    // The old password key puts the email key first and the account after it, the
                    // reverse of the order used for ServiceExpiration. If this fails, the stored
                    // password is written back as it was.
                    String decrypted = Encryption.DecryptString(password, "EMAIL_KEY_PLACEHOLDER" + account);
                    password = Encryption.EncryptString(decrypted, "ENCRYPTION_KEY_PLACEHOLDER");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                database.execSQL("UPDATE emailsettingsmodel SET password = ? WHERE id = 1;", new Object[]{password});

            }
            emailCursor.close();
        }
    };

    private static final Migration MIGRATION_8_9 = new Migration(8, 9) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {

            Cursor cursor = database.query("SELECT * FROM bluetoothsettingsmodel WHERE id = 1");

            while (cursor.moveToNext()) {
                String devices = cursor.getString(cursor.getColumnIndexOrThrow("SelectedDevices"));

                String newDevices = "";

                // Keep only the last quoted device name, terminated by ';'
                if(devices.length()==2)
                    newDevices = "";
                else {

                    // Traced for the text ["a","b"]: end is the index of the last quote, sub is
                    // ["a","b, lastIndex is just past the quote before b, and the result is "b;".
                    // A two-character value such as [] becomes the empty string.
                    int end = devices.lastIndexOf("\"");
                    String sub = devices.substring(0, end);
                    int lastIndex = sub.lastIndexOf("\"") + 1;
                    newDevices = sub.substring(lastIndex) + ";";
                }
                database.execSQL("UPDATE bluetoothsettingsmodel SET SelectedDevices = ? WHERE id = 1", new Object[]{newDevices});
            }
            cursor.close();
        }
    };

    // The method is synchronized so two threads cannot both build an instance. The application
    // context is used so the singleton keeps no activity. allowMainThreadQueries lets callers such
    // as getSettingsValue query from the UI thread.
    public static synchronized SettingsDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                    SettingsDatabase.class, "settings_db")
                    .addMigrations(MIGRATION_1_2)
                    .addMigrations(MIGRATION_2_3)
                    .addMigrations(MIGRATION_3_4)
                    .addMigrations(MIGRATION_4_5)
                    .addMigrations(MIGRATION_5_6)
                    .addMigrations(MIGRATION_6_7)
                    .addMigrations(MIGRATION_7_8)
                    .addMigrations(MIGRATION_8_9)
                    .allowMainThreadQueries().build();
        }
        return INSTANCE;
    }


    public abstract GeneralSettingsModelDao generalSettingsModelDao();

    public abstract EmailSettingsModelDao emailSettingsModelDao();

    public abstract PanicSettingsModelDao panicSettingsModelDao();

    public abstract BluetoothSettingsModelDao bluetoothSettingsModelDao();

    public abstract BluetoothDeviceModelDao bluetoothDeviceModelDao();

    public abstract FriendModelDao friendModelDao();

    public abstract RendezVousSettingsModelDao rendezVousSettingsModelDao();

    public abstract LogModelDao logModelDao();
}
