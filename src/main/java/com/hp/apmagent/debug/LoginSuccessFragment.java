/*
 * Runs after a successful sign-in. Attaching stops the DeviceManager, and creation checks location
 * permission and may request it. The view shows the app version when optional apps are enabled.
 * The permission request is guarded by the host AgentLoginActivity's login-cancelled flag, which
 * this fragment sets after requesting, so the prompt appears at most once while that flag stays
 * set.
 */
package com.hp.apmagent.debug;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.hp.apmagent.R;
import com.hp.apmagent.activity.AgentLoginActivity;
import com.hp.apmagent.jobs.DeviceManager;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.util.Logger;

public class LoginSuccessFragment extends Fragment {

	private final static String TAG = LoginSuccessFragment.class.getSimpleName();

	/**
	 * Set in onAttach and cleared in onDetach; onCreateView reads it between those two calls.
	 */
	private Context context;
	private TextView versionText;

	/**
	 * Checks the location permissions (background location from Android Q on,
	 * fine location below) and requests them once if they are missing.
	 *
	 * @return true if the needed permission is granted
	 */
	private boolean checkLocationPermission() {


		boolean isAccessNeeded =  ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			// From Q onward this replaces the fine-location result, so only background location
			// decides. For example, fine granted but background denied still gives true.
			isAccessNeeded = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED;

		}

		if (isAccessNeeded) {

			// Skips the request when the host's flag is already set, so a second creation does not
			// show the system prompt again.
			if (!((AgentLoginActivity)getActivity()).isLoginCancelled()) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

					// From Q onward both permissions go in one request; 99 is the request code the
					// activity gets back in its permission result callback.
					ActivityCompat.requestPermissions(getActivity(),
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
									Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 99);

				} else {

					ActivityCompat.requestPermissions(getActivity(),
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
				}

				//change to cancelled so this is dialog won't quickly show again
				((AgentLoginActivity)getActivity()).setLoginCancelled(true);
			}
			// False even after a request, because the user's answer arrives later through the
			// activity; onCreate ignores this value.
			return false;
		} else {
			return true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.log(TAG, "onCreateView()");

		View layout = inflater.inflate(R.layout.login_success_fragment, container, false);
		versionText = (TextView) layout.findViewById(R.id.versionCodeText);

		// Without optional apps, versionText keeps whatever text the layout gives it.
		if (true == LighthouseUtils.isOptionalAppsEnabled(context)) {
			String version = LighthouseUtils.getPackageVersionName(context, context.getPackageName());
			version = String.format(this.getResources().getString(R.string.app_version), version);
			versionText.setText(version);
		}

		return layout;
	}

	@Override
	public void onAttach(Activity activity) {
		Logger.log(TAG, "onAttach()");
		super.onAttach(activity);
		this.context = this.getActivity();

		//stop Device Manager
		DeviceManager dm = DeviceManager.getInstance(activity.getApplicationContext());
		// Runs on every attach, before onCreate triggers the permission check.
		dm.getJobs();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkLocationPermission();
	}

	@Override
	public void onDetach() {
		Logger.log(TAG, "onDetach()");
		super.onDetach();
		this.context = null;
	}
}
