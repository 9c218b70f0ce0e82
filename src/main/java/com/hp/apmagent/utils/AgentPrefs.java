/*
 * Stores and reads the agent's timing settings through SecurePreferences, one key per setting. It
 * also has a string helper that capitalises each space-separated word. Each setter opens an
 * editor, puts a single value and applies it. Each getter reads the same key back, passing a
 * built-in fallback for when nothing has been stored, so a getter can be called before any setter
 * has run.
 */
package com.hp.apmagent.utils;

import android.content.Context;
import android.text.TextUtils;

import com.hp.util.Logger;
import com.hp.lhagent.data.security.SecurePreferences;

public class AgentPrefs {

    private static final String LOG_TAG = AgentPrefs.class.getSimpleName();

    private static final String DEVICE_EVENT = "device_event";
    private static final String HEART_BEAT = "heartbeat";
    private static final String STORAGE_EVENT_DELAY = "storage_event_delay";
    private static final String POLICY_EVENT = "policy_event";
    /**
     * Saved values are found by this exact key string, so changing the text would leave previously
     * stored values unread.
     */
    private static final String JOB_POLLING_EVENT = "job_pooling_event";

    /**
     * Trims and lower-cases the input, then upper-cases the first character of each word; null or
     * empty input comes back unchanged. Runs of inner spaces survive because a space is appended
     * after every split piece, empty pieces included, until the builder reaches the trimmed
     * length. For example, "hello  world" splits into "hello", "", "world" and returns "Hello
     * World". The length test works because each character is replaced one for one.
     */
    public static String toTitleCase(String str) {
        Logger.log(LOG_TAG, "CamelCase method called " + str);
        if (str == null || TextUtils.isEmpty(str)) {
            return str;
        }

        str = str.trim().toLowerCase();

        // Create a buffer to hold the result
        StringBuilder sb = new StringBuilder(str.length());

        String[] words = str.split(" ");

        for (String word : words) {
            if (!word.isEmpty()) {
                // Uppercase the first character
                sb.append(Character.toUpperCase(word.charAt(0)));
                // Copy the remaining characters.
                sb.append(word.substring(1));
            }

            // Append a space if we're not at the end.
            if (sb.length() != str.length()) {
                sb.append(" ");
            }

        }
        return sb.toString();
    }

    public static void setDeviceEvent(Context context, long interval) {
        SecurePreferences.getInstance(context).openEditor().putLong(DEVICE_EVENT, interval).apply();
    }

    public static long getDeviceEvent(Context context) {
        // The fallback is 0 here; the heartbeat, policy and job polling getters fall back to 60,
        // and the storage delay getter falls back to 1440, each in whatever unit its setter
        // stored.
        return SecurePreferences.getInstance(context).getLong(DEVICE_EVENT, 0);
    }

    public static void setHeartbeat(Context context, int heartbeat) {
        SecurePreferences.getInstance(context).openEditor().putInt(HEART_BEAT, heartbeat).apply();
    }

    public static int getHeartbeat(Context context) {
        return SecurePreferences.getInstance(context).getInt(HEART_BEAT, 60);
    }

    public static void setStorageEventDelay(Context context, int minutes) {
        SecurePreferences.getInstance(context).openEditor().putInt(STORAGE_EVENT_DELAY, minutes).apply();
    }

    public static int getStorageEventDelay(Context context) {
        return SecurePreferences.getInstance(context).getInt(STORAGE_EVENT_DELAY, 1440);
    }

    public static void setPolicyEvent(Context context, int seconds) {
        SecurePreferences.getInstance(context).openEditor().putInt(POLICY_EVENT, seconds).apply();
    }

    public static int getPolicyEvent(Context context) {
        return SecurePreferences.getInstance(context).getInt(POLICY_EVENT, 60);
    }

    public static void setJobPoolingEvent(Context context, int seconds) {
        SecurePreferences.getInstance(context).openEditor().putInt(JOB_POLLING_EVENT, seconds).apply();
    }

    public static int getJobPoolingEvent(Context context) {
        return SecurePreferences.getInstance(context).getInt(JOB_POLLING_EVENT, 60);
    }
}
