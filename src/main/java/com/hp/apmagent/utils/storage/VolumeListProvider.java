/*
 * Lists private storage volume names by handing each call to a new StorageVolumeLister.
 */
package com.hp.apmagent.utils.storage;

import java.util.ArrayList;

public final class VolumeListProvider {

    public final ArrayList<String> listVolumes() {
        return new StorageVolumeLister().listPrivateVolumes();
    }

}
