/*
 * A FileKeystore whose file lives in a fixed directory under /persist; it loads and saves only on
 * devices where LighthouseUtils reports anti-theft mode as supported.
 */
package com.hp.lhagent.data.security;

import android.content.Context;

import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.util.Logger;

/**
 * Purpose: Handles Anti Theft (/persist/ keystore) related activities
 */
public class PersistKeystore extends FileKeystore {

    private String TAG = PersistKeystore.class.getSimpleName();

    public PersistKeystore(Context context) {
        super(context);
        // Set after super() because FileKeystore reads keystoreDir only when loading, saving or
        // clearing.
        keystoreDir = "/persist/a4b/";
    }

    public PersistKeystore(Context context, HPKeystore keystore) {
        super(context, keystore);
        keystoreDir = "/persist/a4b/";
    }

    @Override
	public void save() {
        // On unsupported devices no file is written and the modified flag stays up.
        if (LighthouseUtils.isAntiTheftModeSupported(context))
            super.save();
        else
            Logger.debug(TAG, "Save() Anti theft is not supported on this device");
    }

    @Override
    public void initKeystore() {
        if (LighthouseUtils.isAntiTheftModeSupported(context)) {
            super.initKeystore();
        } else {
            Logger.debug(TAG, "initKeystore # Anti theft is not supported on this device");
        }
    }
}
