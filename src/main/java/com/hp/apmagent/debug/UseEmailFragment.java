/*
 * Collects a username and password and passes them to the hosting activity through
 * EmailSignInListener. The literal debug/debug credentials skip validation and pass the app's
 * debug-signed state as the flag. Otherwise, empty fields or a username that fails
 * CryptoUtils.isValidEmail show an error and recolour both fields. Valid input signs in with the
 * flag set to false. The password field is cleared after every attempt that reaches the listener.
 */
package com.hp.apmagent.debug;

import android.app.Activity;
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
import com.hp.util.CryptoUtils;
import com.hp.util.Logger;

/**
 * A fragment in which the user signs in with an e-mail address and password.
 */
public class UseEmailFragment extends Fragment {
	
	// our logger
	private final static String TAG = UseEmailFragment.class.getSimpleName();
	
	// our fields on the page where we will get our data from 
	private EditText usernameField;
	private EditText passwordField;
	private Button signInButton;
	//our interface to our hosting activity
	private EmailSignInListener listener;
	
	
	// inflate the layout view
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		
		//inflate the layout
    	View layout = inflater.inflate(R.layout.use_email_fragment, container, false);
    	
    	usernameField = (EditText) layout.findViewById(R.id.username);
        passwordField = (EditText) layout.findViewById(R.id.password);
        signInButton = (Button) layout.findViewById(R.id.signInWithEmail);
        
        //set the event
        signInButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                // get the entered values
                String username = usernameField.getText().toString();
                // The username check below ignores case, but the password must equal "debug"
                // exactly; "DEBUG"/"debug" passes and "debug"/"DEBUG" does not.
                String password = passwordField.getText().toString();

                //debugging field
                Logger.log(TAG,"attempting to sign in username: "+username +" password not null: " + TextUtils.isEmpty(password));
                
                //debug authentication
                if (username.equalsIgnoreCase("debug") && TextUtils.equals(password, "debug")) {

                    // fire off the authentication with the debug-signed flag
                    listener.onSignIn(username, password, LighthouseUtils.isAndroidDebugSigned(getActivity()));

                    // reset the password field
                    passwordField.setText("");

                } else {
                    
                    // Stays null only when sign-in goes ahead, which is how the check below skips
                    // showError.
                    String errorMsg = null;

                    // determine our error based on the fields that are missing
                    if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                        // add a field missing message
                        errorMsg = getString(R.string.field_missing_msg);
                    } else if (!CryptoUtils.isValidEmail(username)) {

                        // add a field invalid message
                        errorMsg = getString(R.string.field_invalid_msg);
                    } else {

                        // fire off the authentication with the debugging flag
                        // set to false
                        listener.onSignIn(username, password, false);

                        // reset the password field
                        passwordField.setText("");

                    }

                    // if we have an error message show it
                    if (errorMsg != null) {

                        // Runs only for the missing-field or invalid-address branches; no listener
                        // call happens in that case.
                        showError(errorMsg);

                    }
                }
            }
        });
        
        return layout;
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		//ensure that the activity implements the listener interface
		try {
			// A host that lacks EmailSignInListener fails here at attach time, before any click
			// can reach listener.
			listener = (EmailSignInListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnSignInOptionSelectedListener");
		}
	
	}
	
	// show the error
	private void showError(String errorMsg) {

		// set the sub header on the non-scrollable header text

		TextView header = (TextView) getActivity().findViewById(R.id.sign_in_sub);
		// The header is looked up in the activity's view tree, not this fragment's layout. The
		// host layout must contain sign_in_sub, or findViewById returns null and setText throws.
		header.setText(errorMsg);

		// Both text and hint colours change, so an empty field is marked through its hint as well.
		usernameField.setTextColor(resolveColor(R.color.error_color));
		usernameField.setHintTextColor(resolveColor(R.color.error_color));
		passwordField.setTextColor(resolveColor(R.color.error_color));
		passwordField.setHintTextColor(resolveColor(R.color.error_color));
	}
	
	// resolve a color resource through the fragment's resources
	private int resolveColor(int id) {
		// Needs an attached fragment, since getResources goes through the host.
		return this.getResources().getColor(id);
	}
	
	/**
	 * Implemented by the host activity; debug is the debug-signed state for the debug/debug
	 * credentials and false otherwise.
	 */
	public interface EmailSignInListener {

		/**
		 * what to do when recieving the user values to sign in with.
		 * @param username
		 * @param password
		 * @param debug debug flag passed along with the sign in
		 */
		public void onSignIn(String username, String password, boolean debug);
	}
}
