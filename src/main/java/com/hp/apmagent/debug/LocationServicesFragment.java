/*
 * Shows a prompt whose button opens the system location settings screen; it never checks the
 * location state itself. The instance is retained across configuration changes, and attach and
 * view creation are logged.
 */
package com.hp.apmagent.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.hp.apmagent.R;
import com.hp.util.Logger;

/**
 * Fragment asking the user to enable location services, with a button
 * that opens the location settings.
 */
public class LocationServicesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("LocationServicesFragment", "onCreateView");

        // keep this fragment instance across configuration changes
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.location_services_fragment, container, false);

        Button gotoSettingsBtn = (Button) v.findViewById(R.id.goToSettings);

        gotoSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This settings action opens the system screen where location sources are switched
                // on.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                startActivity(intent);
            }
        });


        return v;
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        // Logged after the superclass call, so the entry marks a completed attach.
        Logger.log("LocationServicesFragment", "onAttach");
    }

    @Override
    public void onDetach(){
        super.onDetach();

    }

}
