/*
 * Exercises the settings database in Robolectric: friends go through FriendViewModel, email
 * settings through EmailSettingsViewModel, and general settings straight through the DAO. For each
 * encrypted field, the test reads the raw column with plain SQL and expects it to differ from the
 * value set. It then reads the field through the model and expects the plain value back. Every
 * test gets its database from SettingsDatabase.getDatabase on the Robolectric application after
 * AppHost.reset().
 */
package com.zenraren.aps;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.database.Cursor;

import com.zenraren.aps.friends.model.FriendModel;
import com.zenraren.aps.friends.viewModel.FriendViewModel;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.settings.database.SettingsDatabase;
import com.zenraren.aps.settings.model.EmailSettingsModel;
import com.zenraren.aps.settings.model.GeneralSettingsModel;
import com.zenraren.aps.settings.viewModel.EmailSettingsViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The stored models of the settings database: friends and the encrypted settings fields. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDatabaseTest {
    private SettingsDatabase db;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        db = SettingsDatabase.getDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs SQL directly on the underlying SQLite database, bypassing the DAOs and model getters,
     * and returns the first column of the first row as stored. The query must return at least one
     * row: on an empty result moveToFirst fails and getString throws. The cursor is closed by
     * try-with-resources.
     */
    private String rawColumn(String sql) {
        SupportSQLiteDatabase sqlite = db.getOpenHelper().getReadableDatabase();
        try (Cursor cursor = sqlite.query(sql)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void friendIsAddedEditedAndDeletedThroughTheViewModel() {
        FriendViewModel friends = new FriendViewModel(RuntimeEnvironment.getApplication());
        FriendModel ann = new FriendModel();
        ann.setName("Ann");
        ann.setContact("ann@example.com");
        friends.addFriendModel(ann);
        FriendModel bob = new FriendModel();
        bob.setName("Bob");
        bob.setContactType(FriendModel.ContactType.SMS);
        bob.setContact("+15550100");
        friends.addFriendModel(bob);

        // Index 1 is taken as the second friend added, so the test relies on getFriendModels
        // returning rows in insertion order.
        List<FriendModel> stored = friends.getFriendModels();
        assertEquals(2, stored.size());
        FriendModel storedBob = stored.get(1);
        assertEquals(FriendModel.ContactType.SMS, storedBob.getContactType());

        storedBob.setContact("+15550199");
        // Adding a model that already carries its stored id is expected to replace that row, not
        // add one: the count stays at 2 and the lookup by id returns the new contact.
        friends.addFriendModel(storedBob);
        assertEquals(2, friends.getFriendModels().size());
        assertEquals("+15550199", friends.getFriendModel(storedBob.getId()).getContact());

        friends.deleteFriendModel(storedBob);
        // After deletion the lookup by id returns null, and the first friend is the only one left
        // at index 0.
        assertNull(friends.getFriendModel(storedBob.getId()));
        assertEquals("Ann", friends.getFriendModels().get(0).getName());
    }

    @Test
    public void emailPasswordIsStoredEncryptedAndReadBackPlain() {
        // A fresh GeneralSettingsModel goes into the shared static field before the view model is
        // built. With no email settings stored yet, noAccessToFeature is expected to be true; once
        // a row is added it is expected to be false.
        PanicService.generalSettingsModel = new GeneralSettingsModel();
        EmailSettingsViewModel email = new EmailSettingsViewModel(RuntimeEnvironment.getApplication());
        assertTrue(email.noAccessToFeature());
        EmailSettingsModel settings = new EmailSettingsModel();
        settings.setHost("smtp.example.com");
        settings.setUserName("aps");
        settings.setPort("25");
        settings.setAuth("true");
        settings.setFrom("aps@example.com");
        settings.setPasswordValue("s3cret");
        email.addSettings(settings);

        // The raw column must differ from the plain password, showing it is written in encrypted
        // form, while the getter on the loaded model gives the plain text back.
        assertNotEquals("s3cret", rawColumn("select password from EmailSettingsModel"));
        assertEquals("s3cret", email.getSettingsValue().getPasswordValue());
        assertFalse(email.noAccessToFeature());
    }

    @Test
    public void generalSettingsEncryptedFieldsSurviveStoreAndLoad() {
        GeneralSettingsModel settings = new GeneralSettingsModel();
        settings.setPassword1Value("pw1");
        settings.setPassword2Value("pw2");
        settings.setAccountValue("1234 Home");
        // The expiry is stored as a string of milliseconds and is read back as a long through
        // getLongServiceExpiration.
        settings.setServiceExpirationValue("1767225600000");
        db.generalSettingsModelDao().addSettings(settings);

        // Only the Account column is checked raw; the two passwords and the expiry are checked by
        // round trip alone.
        assertNotEquals("1234 Home", rawColumn("select Account from GeneralSettingsModel"));
        GeneralSettingsModel loaded = db.generalSettingsModelDao().getSettingsValue();
        assertEquals("pw1", loaded.getPassword1Value());
        assertEquals("pw2", loaded.getPassword2Value());
        assertEquals("1234 Home", loaded.getAccountValue());
        assertEquals(1767225600000L, loaded.getLongServiceExpiration());
    }
}
