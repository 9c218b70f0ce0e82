/*
 * Builds a settings screen that reads stored agent settings into check boxes and text fields,
 * writes check-box changes straight away, and saves the text fields only when the apply button is
 * pressed. Everything happens in the view-building method `onCreateView`,
 * which inflates `debug_fragment`, fills each widget and attaches anonymous listeners. The
 * `context` and `menu` fields are filled by `onAttach` and `onCreateOptionsMenu` and read later by those
 * listeners. When `debugMode` is false, almost every control is hidden, but the apply handler
 * still reads and stores every field.
 */
package com.hp.apmagent.debug;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.hp.apmagent.R;
import com.hp.apmagent.analytics.scheduler.AlarmScheduler;
import com.hp.apmagent.pinning.PinningManager;
import com.hp.apmagent.utils.AgentPrefs;
import com.hp.apmagent.utils.AppConfig;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.util.Logger;
import com.hp.lhagent.data.security.KeyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only the fields that the anonymous listeners built in the view method need after that
 * method returns; each widget is captured as a final local instead.
 */
public class DebugFragment extends Fragment {
    /**
     * Read once per view build from the Bundle that `getArguments()` returns. It is false when `getArguments()` returns
     * null or the key is absent. It decides which controls are visible and whether the production
     * server URL may be applied.
     */
    private boolean debugMode;
    /**
     * Shared by nearly every listener as the target of the preference and scheduler calls. It is
     * set to `getActivity()`'s value in `onAttach` and set to null again in `onDetach`.
     */
    private Context context;
    private static final String TAG = DebugFragment.class.getSimpleName();
    /**
     * Stored by `onCreateOptionsMenu`. The apply handler retitles item 4 of this menu with the
     * new server URL.
     */
    private Menu menu;

    /**
     * Spinner entries pair an environment label with its URL. The item listener in the view method
     * matches only on the label text, so a label and its URL must be edited together in both
     * places.
     */
    private ArrayAdapter<String> buildServerAdapter() {
        List<String> serverList = new ArrayList<>();
        serverList.add("DEV - https://dev.server.example");
        serverList.add("PREPROD - https://preprod.server.example");
        serverList.add("QA - https://qa.server.example");
        serverList.add("PRODUCTION - https://prod.server.example");
        return new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, serverList);
    }


    /**
     * The first action is `setHasOptionsMenu(true)`. After that, each control is filled from its store before its
     * listener is attached, so filling it does not write the same value back.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        final View result = inflater.inflate(R.layout.debug_fragment, container, false);
        // Without this check, `debugMode` keeps its field value, which is false on a new instance,
        // and all debug controls are then hidden.
        if (getArguments() != null) {
            debugMode = getArguments().getBoolean("debug_mode", false);
        }


        Logger.debug(TAG, "Debug mode is " + debugMode);
        final CheckBox enablePen = result.findViewById(R.id.enablePen);
        final CheckBox sslChecking = result.findViewById(R.id.sslChecking);
        final CheckBox certPinning = result.findViewById(R.id.certPinning);
        final CheckBox server = result.findViewById(R.id.server);
        final CheckBox useRDC = result.findViewById(R.id.useRDC);
        final CheckBox optionalApps = result.findViewById(R.id.optionalAppsCheck);
        final CheckBox unEnrollOnGraceEnabled = result.findViewById(R.id.unEnrollOnGracePeriodExceededEnabled);
        final CheckBox submitCaseEnabled = result.findViewById(R.id.submitCaseEnabled);

        final CheckBox uniqueDeviceIdEnabled = result.findViewById(R.id.generateUniqueDeviceId);
        final CheckBox appUtilEnabled = result.findViewById(R.id.appUtilEnabled);

        final CheckBox deviceHierarchyEnabled = result.findViewById(R.id.deviceHierarchyLocationEnabled);

        final EditText selectedServer = result.findViewById(R.id.selectedServer);
        final EditText heartbeatInvoked = result.findViewById(R.id.heartbeatValue);
        final EditText jobPollingInvoked = result.findViewById(R.id.jobPollingValue);
        final EditText policyInvoked = result.findViewById(R.id.policyCheckValue);
        final EditText storageEventInvoked = result.findViewById(R.id.storageEventSendPeriodicValue);

        final Spinner serverSpinner = result.findViewById(R.id.serverSelectionList);

        final Button applyButton = result.findViewById(R.id.applyDebugProperties);
        final Button cancelDebugButton = result.findViewById(R.id.cancelDebug);
        final EditText unenrollmentGracePeriod = result.findViewById(R.id.unerollmentGracePeriod);
        final EditText appUtilTimePeriod = result.findViewById(R.id.appUtilTimePeriod);

        final EditText deviceHierarchyTime = result.findViewById(R.id.device_hierarchy_location_timer);
        final EditText deviceHierarchyData = result.findViewById(R.id.device_hierarchy_location_data);
        // The grace-period field gets a fixed hint built from the default. Its text is filled in
        // below only when the stored value differs from that default.
        unenrollmentGracePeriod.setHint("Unenroll Grace Period in Mins (Default " + AppConfig.defaultGracePeriodMin + " mins)");

        // The four interval hints show the value currently stored in AgentPrefs. These fields are
        // never filled with text, so the apply handler skips them when they are left empty and the
        // stored interval stays as it is.
        heartbeatInvoked.setHint(String.format(getResources().getString(R.string.debug_mode_heartbeat_field_hint), AgentPrefs.getHeartbeat(getActivity())));
        storageEventInvoked.setHint(String.format(getResources().getString(R.string.debug_mode_storage_event_field_hint), AgentPrefs.getStorageEventDelay(getActivity())));
        jobPollingInvoked.setHint(String.format(getResources().getString(R.string.debug_mode_jobpolling_field_hint), AgentPrefs.getJobPoolingEvent(getActivity())));
        policyInvoked.setHint(String.format(getResources().getString(R.string.debug_mode_policy_field_hint), AgentPrefs.getPolicyEvent(getActivity())));
        // The same literal 1440 appears here and is not stored anywhere. A changed timer value
        // shows up only after apply, and the hint never reflects it.
        deviceHierarchyTime.setHint(String.format(getResources().getString(R.string.device_hierarchy_location_timer), 1440));

        // The spinner only writes the chosen URL into `selectedServer`. Nothing is saved until
        // apply reads that field.
        serverSpinner.setAdapter(buildServerAdapter());
        // Fill the server field with the URL of the selected environment
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Labels are tested in order DEV, QA, PREPROD, and anything else falls through to
                // the production URL. For example, "PREPROD - …" holds neither "DEV" nor "QA", so
                // it matches the third test. "PRODUCTION - …" matches none of the tests and
                // reaches the else branch.
                String item = parent.getItemAtPosition(position).toString();
                String url;
                if (item.contains("DEV")) {
                    url = "https://dev.server.example";
                } else if (item.contains("QA")) {
                    url = "https://qa.server.example";
                } else if (item.contains("PREPROD")) {
                    url = "https://preprod.server.example";
                } else {
                    url = "https://prod.server.example";
                }
                if (!TextUtils.isEmpty(url)) {
                    selectedServer.setText(url);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // These four check boxes take effect at the moment they are toggled, before apply is
        // pressed, and cancel does not undo them. Three write public static fields on AppConfig;
        // the pinning one sets PinningManager's stored switch, which the pin checks read.
        sslChecking.setChecked(AppConfig.sslCheckingEnabled);
        sslChecking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppConfig.sslCheckingEnabled = isChecked;
            }
        });
        certPinning.setChecked(PinningManager.getInstance(getActivity()).isPinningEnabled());
        certPinning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PinningManager.getInstance(getActivity()).setPinningEnabled(isChecked);
            }
        });
        enablePen.setChecked(AppConfig.penEnabled);
        enablePen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppConfig.penEnabled = isChecked;
            }
        });

        useRDC.setChecked(AppConfig.useRdc);
        useRDC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppConfig.useRdc = isChecked;
            }
        });

        // This check box switches the server field between spinner-driven and typed entry. When
        // checked, the spinner is shown and the field is locked. When unchecked, the spinner is
        // hidden, the field is unlocked and cleared.
        server.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    serverSpinner.setVisibility(View.VISIBLE);
                    selectedServer.setEnabled(false);
                } else {
                    // Clearing the field means apply will store an empty server URL unless
                    // something is typed first.
                    serverSpinner.setVisibility(View.GONE);
                    selectedServer.setEnabled(true);
                    selectedServer.setText("");
                }
            }
        });

        // Like the AppConfig boxes above, these LighthouseUtils flags are saved on every toggle,
        // not on apply.
        optionalApps.setChecked(LighthouseUtils.isOptionalAppsEnabled(context));
        optionalApps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                LighthouseUtils.setOptionalAppsEnabled(context, isChecked);
            }
        });
        unEnrollOnGraceEnabled.setChecked(LighthouseUtils.isUnenrollOnGracePeriodExceededEnabled(context));
        unEnrollOnGraceEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                LighthouseUtils.setUnenrollOnGracePeriodExceededEnabled(context, isChecked);
            }
        });
        submitCaseEnabled.setChecked(LighthouseUtils.isSubmitCaseEnabled(context));
        submitCaseEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                LighthouseUtils.setSubmitCaseEnabled(context, isChecked);
            }
        });

        // Each toggle stores the flag and then calls `regenerateDeviceId` on the KeyManager instance,
        // in that order. Both run on every toggle, including turning the option off.
        uniqueDeviceIdEnabled.setChecked(LighthouseUtils.isUniqueDeviceIdEnabled(context));
        uniqueDeviceIdEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                LighthouseUtils.setUniqueDeviceIdEnabled(context, isChecked);
                KeyManager.getInstance(context).regenerateDeviceId();
            }
        });
        appUtilEnabled.setChecked(LighthouseUtils.isAppUtilizationEnabled(context));
        appUtilEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                LighthouseUtils.setAppUtilEnabled(context, isChecked);
            }
        });

        // The text is filled only for non-default values and carries a unit suffix. For example, a
        // stored 30 with a default of 60 shows "30 mins", and apply strips "mins" to parse it back
        // to 30. An untouched field therefore round-trips to the same stored value.
        int timePeriod = LighthouseUtils.getUnEnrollmentGracePeriod(context);
        if (timePeriod != AppConfig.defaultGracePeriodMin) {
            unenrollmentGracePeriod.setText(timePeriod + " mins");
        }
        // Same pattern as the grace period, with a "day" suffix. For example, a stored 7 shows "7
        // day", and apply removes "day" before parsing.
        timePeriod = LighthouseUtils.getAppUtilCollectionTimePeriod(context);
        appUtilTimePeriod.setHint(String.format(getResources().getString(R.string.debug_mode_app_util_hint), AppConfig.defaultAppUtilPeriodDays));
        if (timePeriod != AppConfig.defaultAppUtilPeriodDays) {
            appUtilTimePeriod.setText(timePeriod + " day");
        }

        //Add networkUtils, batteryInfo enable/disable checkboxes here
        final CheckBox networkUtilEnabled = result.findViewById(R.id.networkUtilEnabled);
        final EditText networkUtilTimePeriod = result.findViewById(R.id.networkUtilTimePeriod);
        // The network-util period is filled with a "min" suffix only when it differs from
        // `AppConfig.defaultNetworkUtilPeriodMin`. Apply strips "min" and falls back to that
        // default when parsing fails.
        networkUtilEnabled.setChecked(AlarmScheduler.isNetworkStatsEnabled(context));
        networkUtilTimePeriod.setHint(String.format(getResources().getString(R.string.debug_mode_network_util_hint), AppConfig.defaultNetworkUtilPeriodMin));
        Logger.info(TAG, "NetUtil:" + AlarmScheduler.getNetworkStatsPeriod(context) + "," + AppConfig.defaultNetworkUtilPeriodMin);
        if (AlarmScheduler.getNetworkStatsPeriod(context) != AppConfig.defaultNetworkUtilPeriodMin) {
            networkUtilTimePeriod.setText(AlarmScheduler.getNetworkStatsPeriod(context) + " min");
        }
        networkUtilEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                AlarmScheduler.setNetworkStatsEnabled(context, isChecked);
            }
        });

        final CheckBox batteryInfoEnabled = result.findViewById(R.id.batteryInfoEnabled);
        final EditText batteryInfoTimePeriod = result.findViewById(R.id.batteryInfoTimePeriod);
        // For battery info, the literal 10080 serves as the hint value, the "is it default" test
        // and the fallback in apply. All three uses must change together.
        batteryInfoEnabled.setChecked(AlarmScheduler.isBatteryInfoEnabled(context));
        batteryInfoTimePeriod.setHint(String.format(getResources().getString(R.string.debug_mode_battery_info_hint), 10080));
        if (AlarmScheduler.getBatteryInfoPeriod(context) != 10080) {
            batteryInfoTimePeriod.setText(AlarmScheduler.getBatteryInfoPeriod(context) + " min");
        }
        batteryInfoEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AlarmScheduler.setBatteryInfoEnabled(context, isChecked);
            }
        });

        final CheckBox storageEventEnabled = result.findViewById(R.id.storageEventEnabled);
        final EditText storageEventTimePeriod = result.findViewById(R.id.storageEventTimePeriod);
        // Storage events use 1440 in the same three roles. This period is separate from the
        // storage event interval stored in AgentPrefs and edited through `storageEventInvoked`.
        storageEventEnabled.setChecked(AlarmScheduler.isStorageInfoEnabled(context));
        storageEventTimePeriod.setHint(String.format(getResources().getString(R.string.debug_mode_storage_hint), 1440));
        if (AlarmScheduler.getStorageInfoPeriod(context) != 1440) {
            storageEventTimePeriod.setText(AlarmScheduler.getStorageInfoPeriod(context) + " min");
        }
        storageEventEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AlarmScheduler.setStorageInfoEnabled(context, isChecked);
            }
        });

        final CheckBox memoryInfoEnabled = result.findViewById(R.id.memoryInfoEnabled);
        final EditText memoryInfoTimePeriod = result.findViewById(R.id.memoryInfoTimePeriod);
        // Memory info also uses 1440 as hint, default test and apply fallback.
        memoryInfoEnabled.setChecked(AlarmScheduler.isMemoryEventEnabled(context));
        memoryInfoTimePeriod.setHint(String.format(getResources().getString(R.string.debug_mode_memory_info_hint), 1440));
        if (AlarmScheduler.getMemoryInfoPeriod(context) != 1440) {
            memoryInfoTimePeriod.setText(AlarmScheduler.getMemoryInfoPeriod(context) + " min");
        }
        memoryInfoEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AlarmScheduler.setMemoryEventEnabled(context, isChecked);
            }
        });

        final EditText locationOnDistanceTimePeriod = result.findViewById(R.id.location_distance_in_meter);
        locationOnDistanceTimePeriod.setHint(String.format(getResources().getString(R.string.debug_mode_location_distance_hint), 500));
        // Location distance uses 500 in the same three roles and carries a "meter" suffix, which
        // apply removes before parsing.
        if (AlarmScheduler.getLocationDistance(context) != 500) {
            locationOnDistanceTimePeriod.setText(AlarmScheduler.getLocationDistance(context) + " meter");
        }
        // This box shows the stored value. Because the listener is attached afterwards, this
        // call saves nothing. Only an actual toggle calls
        // `setDeviceHierarchyLocationEnabled`.
        deviceHierarchyEnabled.setChecked(AlarmScheduler.isDeviceHierarchyLocationEnabled(context));
        deviceHierarchyEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                AlarmScheduler.setDeviceHierarchyLocationEnabled(context, isChecked);
            }
        });

        // Saves in a fixed order: grace period, app-util period, the five AlarmScheduler values,
        // the server URL, then the optional AgentPrefs intervals and the device-hierarchy values.
        // Each early return stops at its own step and leaves every earlier step saved. The final
        // navigation back then does not happen.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The URL is trimmed before the production check, so surrounding spaces cannot get
                // past the exact-match comparison.
                final String serverUrl = selectedServer.getText().toString().trim();
                // Outside debug mode, an exact match on the production URL is refused. The field
                // is cleared and the handler returns before anything is saved, so no field on the
                // screen is applied.
                if (!debugMode && serverUrl.equals("https://prod.server.example")) {
                    Toast.makeText(context, "Production server not allowed", Toast.LENGTH_SHORT).show();
                    selectedServer.setText("");
                    return;
                }
                // An empty or non-numeric value throws NumberFormatException and stores the
                // default. For example, clearing the field stores
                // `AppConfig.defaultGracePeriodMin`, while "45 mins" becomes "45" and stores 45.
                String gracePeriod = unenrollmentGracePeriod.getText().toString().replace("mins", "").trim();
                int gracePeriodInMin;
                try {
                    gracePeriodInMin = Integer.parseInt(gracePeriod);
                } catch (NumberFormatException e) {
                    Logger.debug(TAG, "Un-enroll grace period is not correct. Exception = " + e.toString());
                    gracePeriodInMin = AppConfig.defaultGracePeriodMin;
                }
                Logger.debug(TAG, " new un-enrollment gracePeriod = " + gracePeriodInMin);
                LighthouseUtils.setUnenrollGracePeriod(context, gracePeriodInMin);

                // Both "mins" and "day" are stripped, so "3 day" and "3 mins" both parse to 3.
                // Empty or other text falls back to `AppConfig.defaultAppUtilPeriodDays`.
                String gracePeriodAppUtil = appUtilTimePeriod.getText().toString().replace("mins", "").replace("day", "").trim();
                int gracePeriodAppUtilInDay;
                try {
                    gracePeriodAppUtilInDay = Integer.parseInt(gracePeriodAppUtil);
                } catch (NumberFormatException e) {
                    Logger.debug(TAG, "apputil collection period is not correct. Exception = " + e.toString());
                    gracePeriodAppUtilInDay = AppConfig.defaultAppUtilPeriodDays;
                }
                Logger.debug(TAG, " new apputil collection period = " + gracePeriodAppUtilInDay);
                LighthouseUtils.setAppUtilPeriod(context, gracePeriodAppUtilInDay);

                //Setting up networkUtil, batteryInfo collection period
                try {
                    // The setter call sits inside the try, so it runs only when parsing succeeds.
                    // On failure the catch stores the default instead. Either way a value is
                    // always written.
                    String userTimePeriod = networkUtilTimePeriod.getText().toString().replace("min", "").trim();
                    int timePeriod = Integer.parseInt(userTimePeriod);
                    AlarmScheduler.setNetworkStatsPeriod(context, timePeriod);
                } catch (NumberFormatException e) {
                    Logger.debug(TAG, "network Utilization collection period is not correct. Exception = " + e.toString());
                    AlarmScheduler.setNetworkStatsPeriod(context, AppConfig.defaultNetworkUtilPeriodMin);
                }
                Logger.debug(TAG, "New NetworkUtil time period in min: " + AlarmScheduler.getNetworkStatsPeriod(context));

                try {
                    // Same parse-or-default pattern with fallback 10080. These fields are read
                    // even while hidden, and a hidden field still holds its filled-in text, so it
                    // round-trips.
                    String userTimePeriod = batteryInfoTimePeriod.getText().toString().replace("min", "").trim();
                    int timePeriod = Integer.parseInt(userTimePeriod);
                    AlarmScheduler.setBatteryInfoPeriod(context, timePeriod);
                } catch (NumberFormatException e) {
                    Logger.debug(TAG, "Battery status collection period is not correct. Exception = " + e.toString());
                    AlarmScheduler.setBatteryInfoPeriod(context, 10080);
                }
                Logger.debug(TAG, "New Battery status time period in min: " + AlarmScheduler.getBatteryInfoPeriod(context));

                try {
                    String userTimePeriod = storageEventTimePeriod.getText().toString().replace("min", "").trim();
                    int timePeriod = Integer.parseInt(userTimePeriod);
                    AlarmScheduler.setStorageInfoPeriod(context, timePeriod);
                } catch (NumberFormatException e) {
                    Logger.debug(TAG, "Storage/disk collection period is not correct. Exception = " + e.toString());
                    AlarmScheduler.setStorageInfoPeriod(context, 1440);
                }
                Logger.debug(TAG, "New Storage/disk collection time period in min: " + AlarmScheduler.getStorageInfoPeriod(context));
                try {
                    String userTimePeriod = memoryInfoTimePeriod.getText().toString().replace("min", "").trim();
                    int timePeriod = Integer.parseInt(userTimePeriod);
                    AlarmScheduler.setMemoryInfoPeriod(context, timePeriod);
                } catch (NumberFormatException e) {
                    Logger.debug(TAG, "Memory event collection period is not correct. Exception = " + e.toString());
                    AlarmScheduler.setMemoryInfoPeriod(context, 1440);
                }
                Logger.debug(TAG, "New Memory event time period in min: " + AlarmScheduler.getMemoryInfoPeriod(context));
                try {
                    // Only "meter" is stripped here. For example, "250 meter" gives 250, and an
                    // empty field stores 500.
                    String userTimePeriod = locationOnDistanceTimePeriod.getText().toString().replace("meter", "").trim();
                    int timePeriod = Integer.parseInt(userTimePeriod);
                    AlarmScheduler.setLocationDistance(context, timePeriod);
                } catch (NumberFormatException e) {
                    Logger.debug(TAG, "Location distance not correct. Exception = " + e.toString());
                    AlarmScheduler.setLocationDistance(context, 500);
                }
                Logger.debug(TAG, "New Location distance in Meter: " + AlarmScheduler.getLocationDistance(context));

                // The trimmed URL is stored even when it is empty, for instance after the server
                // check box was unchecked.
                LighthouseUtils.setServerUrl(getActivity().getApplicationContext(), serverUrl);

                // This runs only when `shouldShowServerInMenu` is true. The title of menu item 4
                // is updated first, and then `invalidateOptionsMenu` is called on `getActivity()`.
                if (LighthouseUtils.shouldShowServerInMenu(getActivity())) {
                    menu.findItem(4).setTitle(serverUrl);
                    getActivity().invalidateOptionsMenu();
                }

                // This and the following three AgentPrefs fields are skipped when empty, so
                // leaving them blank keeps the stored value instead of resetting it. A parse
                // failure only shows a toast, and the handler goes on.
                if (heartbeatInvoked != null && !TextUtils.isEmpty(heartbeatInvoked.getText().toString())) {
                    try {
                        int heartbeat = Integer.parseInt(heartbeatInvoked.getText().toString());
                        // Values under 5 stop the whole handler. For example, entering 3 shows the
                        // toast and returns, so the later intervals, the device-hierarchy values
                        // and the navigation back are skipped, while everything saved above stays
                        // saved.
                        if (heartbeat < 5) {
                            Toast.makeText(getActivity(), "Heartbeat timer wasn't set correctly. Minimum value 5", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        AgentPrefs.setHeartbeat(getActivity(), heartbeat);
                    } catch (NumberFormatException e) {
                        Logger.debug(TAG, "Heartbeat timer failed to set correctly", e);
                        Toast.makeText(getActivity(), "Heartbeat wasn't set correctly.", Toast.LENGTH_SHORT).show();
                    }
                }


                // This setter gets its context from `getContext()`, while the neighbouring setters use
                // `getActivity()`. The value is stored with no range check.
                if (jobPollingInvoked != null && !TextUtils.isEmpty(jobPollingInvoked.getText().toString())) {
                    try {
                        int pollInvoked = Integer.parseInt(jobPollingInvoked.getText().toString());
                        AgentPrefs.setJobPoolingEvent(getContext(), pollInvoked);
                    } catch (NumberFormatException e) {
                        Logger.debug(TAG, "Job Polling timer failed to set correctly", e);
                        Toast.makeText(getActivity(), "Job Polling wasn't set correctly.", Toast.LENGTH_SHORT).show();
                    }
                }

                if (policyInvoked != null && !TextUtils.isEmpty(policyInvoked.getText().toString())) {
                    try {
                        int policyInt = Integer.parseInt(policyInvoked.getText().toString());
                        AgentPrefs.setPolicyEvent(getActivity(), policyInt);
                    } catch (NumberFormatException e) {
                        Logger.debug(TAG, "Policy timer failed to set correctly", e);
                        Toast.makeText(getActivity(), "Policy timer wasn't set correctly.", Toast.LENGTH_SHORT).show();
                    }
                }

                // Unlike the fields above, this one is not null-checked. The view is found in the
                // same layout as the others.
                if (!TextUtils.isEmpty(storageEventInvoked.getText().toString())) {
                    try {
                        int storageInt = Integer.parseInt(storageEventInvoked.getText().toString());
                        // The heartbeat is read back from AgentPrefs, so it already includes a
                        // value saved a few lines above. For example, heartbeat 10 with storage 30
                        // passes both tests and is saved. Storage 25 fails the multiple test, and
                        // storage 5 fails the minimum test. Each failure shows a toast and
                        // returns, which skips the device-hierarchy values and the navigation
                        // back.
                        if (AgentPrefs.getHeartbeat(getActivity()) <= storageInt) {
                            if ((storageInt % AgentPrefs.getHeartbeat(getActivity())) == 0) {
                                AgentPrefs.setStorageEventDelay(getActivity(), storageInt);
                            } else {
                                Toast.makeText(getActivity(), "Storage interval wasn't set correctly. Storage interval value should be multiple of heartbeat interval value", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else {
                            Toast.makeText(getActivity(), "Storage interval wasn't set correctly. Storage interval value should be greater than heartbeat interval value", Toast.LENGTH_SHORT).show();
                            return;
                        }

                    } catch (NumberFormatException e) {
                        Logger.debug(TAG, "Storage event timer failed to set correctly", e);
                        Toast.makeText(getActivity(), "Storage event wasn't set correctly.", Toast.LENGTH_SHORT).show();
                    }
                }
                //Device hierarchy location timer
                if (deviceHierarchyTime != null && !TextUtils.isEmpty(deviceHierarchyTime.getText().toString())) {
                    try {
                        // This parses the raw text with no suffix stripping and stores it only
                        // when it is non-empty and numeric. A failure shows a toast and processing
                        // goes on.
                        int pollInvoked = Integer.parseInt(deviceHierarchyTime.getText().toString());

                        AlarmScheduler.setDeviceHierarchyLocationTimeout(context, pollInvoked);
                    } catch (NumberFormatException e) {
                        Logger.debug(TAG, "Device Hierarchy Location timer failed to set correctly", e);
                        Toast.makeText(getActivity(), "Device Hierarchy Location timer wasn't set correctly.", Toast.LENGTH_SHORT).show();
                    }
                }
                // The text is stored unparsed. Empty text leaves the stored value unchanged.
                if (deviceHierarchyData != null && !TextUtils.isEmpty(deviceHierarchyData.getText().toString())) {
                    String gid = deviceHierarchyData.getText().toString();
                    AlarmScheduler.setDeviceHierarchyLocation(context, gid);
                }
                // This is reached only when no validation step returned early. `onBackPressed` is
                // called on `getActivity()`, the same call the cancel button makes.
                getActivity().onBackPressed();
            }
        });

        // Cancel saves no text fields. Any check-box changes made on this screen are already
        // stored and stay in place.
        cancelDebugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Outside debug mode, only the server text field, the apply and cancel buttons, the two
        // hierarchy-unrelated layout parts and the unlisted views stay visible. The apply handler
        // still reads all hidden fields, so their prefilled values are saved back and empty ones
        // reset to their defaults.
        if (!debugMode) {
            storageEventInvoked.setVisibility(View.GONE);
            heartbeatInvoked.setVisibility(View.GONE);
            jobPollingInvoked.setVisibility(View.GONE);
            policyInvoked.setVisibility(View.GONE);
            unenrollmentGracePeriod.setVisibility(View.GONE);
            appUtilTimePeriod.setVisibility(View.GONE);
            networkUtilTimePeriod.setVisibility(View.GONE);
            batteryInfoTimePeriod.setVisibility(View.GONE);
            storageEventTimePeriod.setVisibility(View.GONE);
            memoryInfoTimePeriod.setVisibility(View.GONE);
            locationOnDistanceTimePeriod.setVisibility(View.GONE);
            enablePen.setVisibility(View.GONE);
            sslChecking.setVisibility(View.GONE);
            certPinning.setVisibility(View.GONE);
            server.setVisibility(View.GONE);
            useRDC.setVisibility(View.GONE);
            optionalApps.setVisibility(View.GONE);
            unEnrollOnGraceEnabled.setVisibility(View.GONE);
            submitCaseEnabled.setVisibility(View.GONE);
            uniqueDeviceIdEnabled.setVisibility(View.GONE);
            appUtilEnabled.setVisibility(View.GONE);

            networkUtilEnabled.setVisibility(View.GONE);
            batteryInfoEnabled.setVisibility(View.GONE);
            storageEventEnabled.setVisibility(View.GONE);
            memoryInfoEnabled.setVisibility(View.GONE);
            serverSpinner.setVisibility(View.GONE);
            deviceHierarchyEnabled.setVisibility(View.GONE);
            deviceHierarchyTime.setVisibility(View.GONE);
            deviceHierarchyData.setVisibility(View.GONE);
        }

        return result;
    }

    /**
     * Calls the superclass first, then stores the value of `getActivity()` in `context`, where the listeners
     * built in the view method read it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = getActivity();
    }

    /**
     * Keeps a reference to the menu before passing it to the superclass. The apply handler
     * retitles item 4 through this reference.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Calls the superclass, then clears `context`. Listeners that fire after this point receive
     * null.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
    }

}
