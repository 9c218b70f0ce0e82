/*
 * Backup and restore of the device serial (J26). The agent is driven as the backup host drives it:
 * onBackup into a BackupDataOutput, then, on a device whose data is gone, onRestore from a
 * BackupDataInput holding what the backup wrote. The platform copies a helper's files in native
 * code, which Robolectric leaves empty; FileCopy, the host's part here, copies them in Java.
 */
package com.hp.apmagent.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.os.ParcelFileDescriptor;

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.testing.AppState;
import com.hp.common.device.DeviceManager;
import com.hp.deviceinfo.DeviceInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LighthouseBackupAgentTest.FileCopy.class)
public class LighthouseBackupAgentTest {

    /** Writes each helper file whole as one entity, and writes a restored entity back to its file. */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class FileCopy {
        @Implementation
        protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
                ParcelFileDescriptor newState, String[] files, String[] keys) throws Exception {
            for (int i = 0; i < files.length; i++) {
                byte[] bytes = Files.readAllBytes(new File(files[i]).toPath());
                data.writeEntityHeader(keys[i], bytes.length);
                data.writeEntityData(bytes, bytes.length);
            }
        }

        @Implementation
        protected boolean writeFile(File file, BackupDataInputStream in) throws Exception {
            byte[] bytes = new byte[in.size()];
            in.read(bytes);
            Files.write(file.toPath(), bytes);
            return true;
        }
    }

    private ParcelFileDescriptor newState(Application application) throws Exception {
        File file = File.createTempFile("state", null, application.getCacheDir());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Test
    public void serialBackedUpOnOneDeviceIsRestoredIntoDeviceInfo() throws Exception {
        Application application = AppState.restart();
        DeviceManager.getInstance(application).storeSerialNumber("SER-1234");
        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        Robolectric.buildBackupAgent(LighthouseBackupAgent.class).create().get()
                .onBackup(null, output, newState(application));

        // The new device, where the restore runs before anything reads the app's data: the data
        // gone, the singletons that held it dropped.
        assertTrue(application.deleteSharedPreferences("backup_preferences"));
        AppState.dropSingletons();
        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity entity : ((ShadowBackupDataOutput) Shadow.extract(output)).getEntities()) {
            input.addEntity(entity);
        }
        int changes = shadowOf(new BackupManager(application)).getDataChangedCount();
        Robolectric.buildBackupAgent(LighthouseBackupAgent.class).create().get()
                .onRestore(input.build(), 1, newState(application));

        assertEquals("SER-1234", DeviceManager.getInstance(application).getDeviceSerialNo());
        assertTrue(DeviceInfo.getInstance(application).hasStoredSerialNumber());
        assertEquals(changes + 1, shadowOf(new BackupManager(application)).getDataChangedCount());

        // The app's next start takes the restored serial as the app's serial.
        LighthouseApplication.cachedSerial = null;
        AppState.restart();
        assertEquals("SER-1234", LighthouseApplication.cachedSerial);
    }
}
