/*
 * Takes a PIN and hands it, with the app's debug-signed state, to the host through
 * PinSignInListener. An empty entry shows an error in the activity's sign_in_sub header and
 * recolours the field. A non-empty entry marks a fresh enrollment in DeviceInfo, clears the field,
 * then calls onPinSignIn. The host must implement PinSignInListener, or onAttach throws
 * ClassCastException.
 */
package com.hp.apmagent.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.hp.apmagent.R;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.deviceinfo.DeviceInfo;
import com.hp.util.Logger;

/**
 * A fragment to display the PIN option in the login dialogs
 */
public class UsePinFragment extends Fragment {

    //our fields that we will use as buttons for functionality
    private EditText pinField;
    private Button signInButton;
    //reference to our pin callbacks for hook in our activity
    private PinSignInListener listener;
    private String pin = null;

    // inflate the layout view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 

        // inflate the layout
        View layout = inflater.inflate(R.layout.use_pin_fragment, container, false);
        
        //grab our components for functionality
        pinField = (EditText) layout.findViewById(R.id.usePin);
        // Both views are kept in fields because the click handler and showError read them after
        // onCreateView returns.
        signInButton = (Button) layout.findViewById(R.id.signInWithPin);

        signInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // grab the pin entered
                String enteredPin = pinField.getText().toString();

                // Only emptiness is checked here, so any non-empty text, such as a single space,
                // goes on to the listener.
                if (TextUtils.isEmpty(enteredPin)) {

                    // The message comes from resources and shows in the activity header, not under
                    // the field.
                    String errorMessage = getString(R.string.login_missing_pin);

                    // if there was an error then show the error
                    showError(errorMessage);

                } else {

                    // since we are signing in, get the DeviceInfo
                    // instance
                    DeviceInfo deviceInfo = DeviceInfo.getInstance(getActivity());

                    // store our fresh enrollment
                    deviceInfo.storeFreshEnrollment(true);

                    // reset the pin
                    pinField.setText("");

                    // fire the listener callback
                    listener.onPinSignIn(enteredPin, LighthouseUtils.isAndroidDebugSigned(getActivity()));

                }
            }
        });

        return layout;
    }
    
    /**
     * Logs the button's toString value, which is null before onCreateView has run.
     */
    public void logButtonClick() {
        Logger.log("UMC", "Performing click on button:" + signInButton);
    }
    
    /**
     * Only forwards to the superclass; no request codes are handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    // overriden for our listener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // ensure that the activity implements the listener interface
        try {

            // Casting at attach time makes a host without PinSignInListener fail immediately
            // instead of on the first sign-in click.
            listener = (PinSignInListener) activity;

        } catch (ClassCastException e) {

            throw new ClassCastException(activity.toString() + " must implement OnSignInOptionSelectedListener");

        }
    }
    
    // nothing to do once the view has been created
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }
    
    //method for showing the error
    private void showError(String errorMessage) {

        // set the sub header on the non-scrollable header text
        TextView header = (TextView) getActivity().findViewById(R.id.sign_in_sub);
        // sign_in_sub is found in the activity's views, so the host layout must provide it or
        // setText throws.
        header.setText(errorMessage);

        // set the indicator on the pin field itself
        pinField.setTextColor(resolveColor(R.color.error_color));
        // The hint colour changes too, so an empty field shows the error through its hint.
        pinField.setHintTextColor(resolveColor(R.color.error_color));
    }

    // resolve a color resource through the fragment's resources
    private int resolveColor(int id) {
        // Goes through the fragment's resources, so the fragment must still be attached.
        return getResources().getColor(id);
    }


    /**
     * Implemented by the host; enteredPin is never empty, and debug comes from
     * LighthouseUtils.isAndroidDebugSigned.
     */
    public interface PinSignInListener {
        public void onPinSignIn(String enteredPin, boolean debug);
    }
	
}
