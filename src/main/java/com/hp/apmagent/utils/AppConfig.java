/*
 * Build-wide switches and defaults of the agent, with the release values. The non-final fields are
 * changed at run time: encryptAppData by SecurePreferences.decideEncryptionSupport, gcmRetryDelay
 * by DeviceManager.scheduleRegisterGcm, and the debug switches by DebugFragment. testMode must hold
 * its value before HPKeystore is loaded; it starts from the JVM system property
 * "apmagent.testMode", which only a test host sets.
 */
package com.hp.apmagent.utils;

public class AppConfig {

    // Skips the native keystore library and uses a fixed master key (HPKeystore).
    public static boolean testMode = Boolean.getBoolean("apmagent.testMode");

    // Encrypts secure preference keys and values; may be turned off when the platform lacks RSA.
    public static boolean encryptAppData = true;

    // Selects ApiClient's development host list.
    public static boolean useDevEndpoints = false;

    // Opens the SQLite database in memory instead of lighthouse.db.
    public static boolean inMemoryDatabase = false;

    // Global switch for certificate pin checks (PinningManager).
    public static final boolean SERVER_PIN_CHECK = true;

    // Lets PinningManager build the trusted chain with the platform's trust extensions.
    public static final boolean TRUST_EXTENSIONS_ENABLED = true;

    // Unenrolment grace period after repeated 401 replies, in minutes (one week).
    public static final int UN_ENROLLMENT_GRACE_PERIOD = 7 * 24 * 60;

    // Network statistics collection period in minutes (one day).
    public static final int DEFAULT_NETWORK_STATS_PERIOD = 24 * 60;

    // Defaults shown and restored by the debug screen.
    public static final int defaultGracePeriodMin = UN_ENROLLMENT_GRACE_PERIOD;
    public static final int defaultAppUtilPeriodDays = 1;
    public static final int defaultNetworkUtilPeriodMin = DEFAULT_NETWORK_STATS_PERIOD;

    // First delay of a GCM key revalidation in ms; grows by 30 s on each scheduled retry.
    public static long gcmRetryDelay = 30000L;

    // Debug switches toggled from DebugFragment.
    public static boolean sslCheckingEnabled = true;
    public static boolean penEnabled = false;
    public static boolean useRdc = false;
}
