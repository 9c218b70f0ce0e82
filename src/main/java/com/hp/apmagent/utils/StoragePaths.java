/*
 * Holds agent-wide constants: directories under the external storage root, built once when the
 * class loads, plus two mutable static strings.
 */
package com.hp.apmagent.utils;

import android.os.Environment;

/**
 * Storage paths and constants used by the agent.
 */
public final class StoragePaths
{
    public static String senderId = "YOUR_SENDER_ID";
    public static final String lighthouseDir = Environment.getExternalStorageDirectory().toString() + "/LIGHTHOUSE/";
    /**
     * Both subdirectories end with "/" so callers can append file names directly.
     */
    public static final String contentDir = lighthouseDir + "Content/";
    public static final String appsDir = lighthouseDir + "Apps/";
    public static String osName = "Android";
}
