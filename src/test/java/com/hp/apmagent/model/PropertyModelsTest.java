/*
 * The rules the property-change event (J19) rests on: the device models' equals, which pairs a
 * stored part with the current one, and the stored snapshot as the version-1 reader takes it.
 */
package com.hp.apmagent.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.hp.apmagent.db.DatabaseHelper;
import com.hp.apmagent.testing.AppState;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PropertyModelsTest {

    @Test
    public void addressWithANullFieldDiffersFromOneWithIt() {
        // Both objects start with every field unset, so the address set on one side is the only
        // difference equals can see.
        NetworkAddressProperties unset = new NetworkAddressProperties();
        NetworkAddressProperties set = new NetworkAddressProperties();
        set.setAddress("10.0.0.2");
        // Only this direction is checked: the object with the null address is the receiver, so its
        // null field is the one equals has to handle.
        assertFalse(unset.equals(set));
    }

    @Test
    public void volumeWithANullNameOrUidDiffersFromOneWithIt() {
        StorageProperties unnamed = new StorageProperties();
        StorageProperties named = new StorageProperties();
        named.setName("internal");
        assertFalse(unnamed.equals(named));
        // Once the names match, the UID set on one side is the only difference left, so the second
        // assertion tests the UID comparison on its own.
        unnamed.setName("internal");
        named.setUID("0001");
        assertFalse(unnamed.equals(named));
    }

    @Test
    public void userWithANullNameDiffersFromOneWithIt() {
        UserProperties user = new UserProperties();
        user.setName("Ann");
        assertFalse(new UserProperties().equals(user));
    }

    @Test
    public void peripheralWithoutALocationDiffersFromOneWithIt() {
        PeripheralProperties located = new PeripheralProperties();
        // One object has a parameter map holding a location, one has an empty map, and the last
        // comparison uses an object whose map was never set, so both a missing key and a missing
        // map count as differing.
        located.setParameters(new HashMap<String, Object>());
        located.getParameters().put("location", "back");
        PeripheralProperties unlocated = new PeripheralProperties();
        unlocated.setParameters(new HashMap<String, Object>());
        assertFalse(unlocated.equals(located));
        assertFalse(located.equals(new PeripheralProperties()));
    }

    @Test
    public void inventoryItemDiffersFromAnotherClassAndMatchesWithoutAVersionName() {
        // Comparing with a String checks that equals returns false for another class instead of
        // throwing on the cast.
        assertFalse(new SoftwareInventoryItem().equals("com.example.notes"));
        // Neither item sets a version name, but package and store version match, so equality has
        // to hold without that field.
        SoftwareInventoryItem stored = new SoftwareInventoryItem();
        stored.package_name = "com.example.notes";
        stored.store_version = "1";
        SoftwareInventoryItem installed = new SoftwareInventoryItem();
        installed.package_name = "com.example.notes";
        installed.store_version = "1";
        assertTrue(stored.equals(installed));
    }

    @Test
    public void wlanWithAPasswordDiffersFromOneWithoutEitherWay() {
        WLANProperties open = new WLANProperties();
        open.mSSID = "office";
        WLANProperties locked = new WLANProperties();
        locked.mSSID = "office";
        locked.mPassword = "secret";
        // Both directions are asserted, so a password on either side alone is enough to make them
        // unequal.
        assertFalse(locked.equals(open));
        assertFalse(open.equals(locked));
    }

    @Test
    public void networkWithANullNameDiffersFromOneWithIt() {
        NetworkProperties named = new NetworkProperties();
        named.setName("office");
        assertFalse(new NetworkProperties().equals(named));
    }

    @Test
    public void storedRowWithoutARootedFlagReadsAsNotRooted() throws Exception {
        // Clears the singletons AppState tracks before getInstance runs, so the database helper is
        // not one held over from another test.
        AppState.dropSingletons();
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues row = new ContentValues();
        // The row sets only assetId and leaves the rooted column absent, which is the case under
        // test.
        row.put("assetId", "A-1");
        db.insert("deviceState", null, row);
        // The version-1 reader has to turn the missing value into Boolean.FALSE; a null result
        // would fail this assertEquals.
        assertEquals(Boolean.FALSE, DeviceProperties.getDevicePropertiesV1(RuntimeEnvironment.getApplication(), db).getIsRooted());
    }
}
