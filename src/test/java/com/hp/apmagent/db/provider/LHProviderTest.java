/*
 * The agent's data for other apps (J25): LHProvider and IDProvider as the manifest declares them,
 * reached through a ContentResolver by their authorities.
 */
package com.hp.apmagent.db.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.hp.apmagent.testing.AppState;
import com.hp.common.device.DeviceManager;
import com.hp.lhagent.data.security.SecurePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs on Robolectric, which registers the manifest's providers so the ContentResolver reaches
 * them by authority.
 */
@RunWith(RobolectricTestRunner.class)
public class LHProviderTest {

    /** Each table's path, a text column to write and read back, and the columns a row needs. */
    private static final String[][] TABLES = {
            {"jobs", "jobType", "jobId", "77"},
            {"events", "eventType"},
            {"deviceState", "deviceName"},
            {"gold_list_apps", "app_title"},
            {"software_inventory_list", "name"},
            {"mobile_battery", "health"},
            {"mobile_deviceapp", "appname", "packagename", "com.example.maps"},
            {"mobile_storage", "storage_path"},
            {"mobile_memory", "memory_level_type"}};

    private Application application;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        application = AppState.restart();
        resolver = application.getContentResolver();
    }

    private Uri table(String path) {
        return Uri.parse("content://" + ProviderRecord.AUTHORITY + "/" + path);
    }

    private String read(Uri uri, String column) {
        // try-with-resources closes the cursor; only the first row's value is returned, or null
        // when the query matches nothing.
        try (Cursor cursor = resolver.query(uri, new String[] {column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void everyTableAnswersInsertQueryUpdateAndDeleteOfOneRow() {
        for (String[] table : TABLES) {
            // Two rows go in per table, and the URI returned by the first insert addresses only
            // that row for the later reads, update and delete.
            Uri row = insert(table, 1);
            insert(table, 2);

            assertEquals(table[0], "first", read(row, table[1]));
            ContentValues change = new ContentValues();
            change.put(table[1], "second");
            // Update and delete by row URI must each report exactly one affected row.
            assertEquals(table[0], 1, resolver.update(row, change, null, null));
            assertEquals(table[0], "second", read(row, table[1]));
            assertEquals(table[0], 1, resolver.delete(row, null, null));
            assertNull(table[0], read(row, table[1]));
            // After the first row is deleted, a query on the whole table still finds the second
            // row, whose text column also holds first.
            assertEquals(table[0], "first", read(table(table[0]), table[1]));
        }
    }

    /** Inserts a row whose text column holds "first"; the n-th row's required column differs. */
    private Uri insert(String[] table, int n) {
        ContentValues values = new ContentValues();
        values.put(table[1], "first");
        if (table.length > 2) {
            // For tables with a required column, the value is the prefix plus n: for jobs, 771 and
            // then 772 for jobId, which keeps the two rows distinct.
            values.put(table[2], table[3] + n);
        }
        return resolver.insert(table(table[0]), values);
    }

    @Test
    public void unknownPathsAreRefused() {
        Uri unknown = table("settings");
        // An unknown path makes update return -1, whereas query, insert and delete throw
        // IllegalArgumentException.
        assertEquals(-1, resolver.update(unknown, new ContentValues(), null, null));
        try {
            resolver.query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Insert is refused on a row path even when the table is known.
            resolver.insert(table("events/3"), new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.delete(unknown, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void idProviderGivesTheDeviceIdOnlyOnceEnrolled() {
        Uri id = Uri.parse("content://com.hp.apmagent.idprovider");
        assertEquals("", read(id, "id"));

        // Setting is_enrolled is enough for the provider to answer with the Android ID from
        // DeviceManager.
        SecurePreferences.getInstance(application).openEditor().putBoolean("is_enrolled", true).commit();

        assertEquals(DeviceManager.getInstance(application).getAndroidId(), read(id, "id"));
    }
}
