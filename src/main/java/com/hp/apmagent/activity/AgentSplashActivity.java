/*
 * Runs the startup splash. It paints a radial gradient and moves the logo, checks the phone-state
 * permission below Android Q, and checks a stored unauthorized-device flag and Google Play
 * services. It then runs SplashTask before opening AgentLoginActivity. Control goes from
 * checkPrerequisites to checkDeviceAuthorization, then checkPlayServices, startSplashTask,
 * SplashTask.onPostExecute, onSplashFinished and navigateToLogin, with permission results coming
 * back in through onRequestPermissionsResult. allowRegistration and dialogCancelled carry the
 * Back-key choice from the Play services dialog into the task and the dismiss listener.
 * securePreferences is set in checkDeviceAuthorization and cleared in onDestroy, and it gates
 * navigation.
 */
package com.hp.apmagent.activity;

import android.Manifest;
import android.animation.Animator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.R;
import com.hp.apmagent.device.DeviceManager2;
import com.hp.apmagent.network.ApiClient;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.PhoneStatePermission;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.util.Logger;

public class AgentSplashActivity extends BaseActivity {
	private static final String TAG = AgentSplashActivity.class.getSimpleName();

	private SecurePreferences securePreferences = null;
	private SplashTask splashTask = null;
	private boolean allowRegistration = true;
	private boolean dialogCancelled = false;

	FrameLayout splashLayout;
	ImageView logoView;

	/**
	 * Runs off the UI thread. When enrollment or a cached push registration id is missing and the
	 * network is up, it fetches a registration id unless registration was turned off; otherwise it
	 * holds the splash for 3.5 seconds.
	 */
	public class SplashTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(final Void... params) {
			final boolean isEnrolled = LighthouseUtils
					.isEnrolledOrAntiTheftModeOn(AgentSplashActivity.this);
			final boolean registrationIdPresent = !TextUtils.isEmpty(LighthouseUtils
					.getCachedRegistrationId(AgentSplashActivity.this));

			// If enrolled, ensure registration id is present
			if ((!isEnrolled || !registrationIdPresent)
					&& ApiClient.isNetworkAvailable(AgentSplashActivity.this)) {
				try {
					// allowRegistration is false after the user backs out of the Play services
					// dialog, so registration is skipped and the task only pauses. After a
					// successful fetch, job polling is stopped and there is no pause.
					if (!registrationIdPresent && allowRegistration) {
						final String registrationId = LighthouseUtils.getPushRegistrationId(AgentSplashActivity.this);

						Logger.info(TAG, "RegistrationId = " + registrationId);

						DeviceManager2.getInstance(AgentSplashActivity.this).stopJobPolling();
					} else {
						pauseSplash();
					}
				}catch (Exception e) {
					// Any failure, including one from the registration call, is logged and the
					// task still completes, so onPostExecute still leads to the login screen.
					Logger.error(TAG, "Push registration failed", e);
				}
			}else {
				pauseSplash();
			}
			return null;
		}

		void pauseSplash() {
			try {
				// Sleeps on the background thread; cancel(true) from onDestroy interrupts it, and
				// the interruption is only printed.
				Thread.sleep(3500);
			} catch (InterruptedException interruptedException) {
				interruptedException.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after doInBackground; once cancel has been called from
			// onDestroy, AsyncTask calls onCancelled instead, so no navigation follows.
			onSplashFinished();
		}
	}

	/**
	 * Only SUCCESS and user-recoverable errors are handled. Success starts the task at once, and a
	 * recoverable error shows the Play services dialog with request code 9000.
	 */
	private void checkPlayServices() {
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		if (ConnectionResult.SUCCESS == resultCode) {
			startSplashTask();
		} else if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

			final Dialog dialog;
			dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Logger.debug(TAG, "Dialog has been canceld");
				}
			});

			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			// The key listener consumes every key, but only Back acts. It dismisses the dialog,
			// turns off push registration and marks the dismissal as a cancel so the dismiss
			// listener below does not finish the activity, then continues with the splash task.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						allowRegistration = false;
						dialogCancelled = true;
						startSplashTask();
					}

					return true;
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Any dismissal other than the Back-key path closes the splash, including a
					// touch outside the dialog.
					if (!dialogCancelled) {
						finish();
					}
				}
			});

			dialog.show();
		}
	}

	/**
	 * check for the phone state permission before continuing
	 */
	private void checkPrerequisites() {
		// Without the phone-state permission, the permission is requested and the flow resumes in
		// onRequestPermissionsResult. With it, application services are started if not yet
		// initialized, before the authorization check.
		if (!PhoneStatePermission.hasPermission(this)) {
			PhoneStatePermission.requestPermission(this);
		} else {
			if (getApplicationContext() instanceof LighthouseApplication) {
				if (!((LighthouseApplication) getApplicationContext()).isInitialized()) {
					((LighthouseApplication) getApplicationContext()).initializeServices();
				}
			}
			checkDeviceAuthorization();
		}
	}

	private void navigateToLogin() {
		final Intent intent = new Intent(getBaseContext(), AgentLoginActivity.class);

		// The logo is looked up here on demand if onWindowFocusChanged has not yet found it.
		if (logoView == null) {
			logoView = (ImageView) findViewById(R.id.hptpm_logo);
		}

		// Slides the logo to the bottom edge (y = layout height minus logo height) over 700 ms.
		// startActivity and finish follow at once without waiting for the animation, and an
		// animation failure does not stop navigation.
		try {
			logoView.animate()
					.alpha(1)
					.y(splashLayout.getHeight() - logoView.getHeight())
					.setDuration(700)
					.setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
							Logger.debug(TAG, "Animation to move logo down started");
						}

						@Override
						public void onAnimationEnd(Animator animation) {

						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}
					})
					.start();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		this.startActivity(intent);

		finish();
	}

	private void checkDeviceAuthorization() {
		final DeviceManager2 deviceManager = DeviceManager2.getInstance(getApplicationContext());
		// The inventory cache is loaded before the flag check, on both paths.
		deviceManager.loadInventoryCache();

		securePreferences = SecurePreferences.getInstance(getApplicationContext());

		// A stored deviceUnauthorized flag sends control to the unauthorized handling and closes
		// the splash; otherwise Play services are checked next. The securePreferences assignment
		// above is what later lets onSplashFinished go on.
		if (securePreferences.getBoolean("deviceUnauthorized", false)) {
			LighthouseUtils.handleDeviceUnauthorized(AgentSplashActivity.this);
			finish();
		} else {
			checkPlayServices();
		}
	}

	private void onSplashFinished() {
		// securePreferences is null if onDestroy ran or checkDeviceAuthorization never did, and
		// then nothing navigates. The two flags are only logged; login opens whatever their
		// values.
		if (securePreferences != null) {
			final boolean isEnrolled = securePreferences.getBoolean("is_enrolled", false);
			final boolean isEula = securePreferences.getBoolean("isEulaAccepted", false);

			Logger.info(TAG, "isEnrolled: " + isEnrolled + " isEula: " + isEula);

			navigateToLogin();
		}
	}

	void startSplashTask() {
		splashTask = new SplashTask();
		splashTask.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 100, RESULT_CANCELED closes the splash, and RESULT_OK records
		// isEulaAccepted when preferences are loaded and then goes to login. Other result codes do
		// nothing.
		if (requestCode == 100) {
			if (resultCode == RESULT_CANCELED) {
				finish();
			} else if (resultCode == RESULT_OK) {
				if (securePreferences != null) {
					final SecurePreferences.SecureEditor editor = securePreferences.openEditor();
					editor.putBoolean("isEulaAccepted", true).commit();
				}

				navigateToLogin();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug(TAG, "Into onCreate()");
		super.onCreate(savedInstanceState);

		LighthouseUtils.setActivityOrientation(this);

		setContentView(R.layout.splash_dialog);

		Logger.debug(TAG, "Is location services enabled: " + LighthouseUtils.isLocationEnabled(this));

		getWindow().setFormat(PixelFormat.RGBA_8888);
		splashLayout = (FrameLayout)findViewById(R.id.splash_layout);

		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
				new int[] {
						getResources().getColor(R.color.gradient_center),
						getResources().getColor(R.color.primaryColor)
				});
		gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);

		Point point = new Point();
		getWindowManager().getDefaultDisplay().getSize(point);

		// The radius equals the display width in pixels, centred horizontally at 30% of the
		// height; for example, a 1080-pixel-wide screen gives a 1080-pixel radius.
		gradientDrawable.setGradientRadius(point.x);
		gradientDrawable.setGradientCenter(0.5f, 0.3f);

		splashLayout.setBackgroundDrawable(gradientDrawable);

		// Android Q and later skip the phone-state permission check and go straight to the
		// authorization check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			checkDeviceAuthorization();
		} else {
			checkPrerequisites();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		securePreferences = null;

		if (splashTask != null) {
			splashTask.cancel(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An interrupted request delivers empty result arrays
		if (requestCode == 1001 && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Unlike checkPrerequisites, this path initializes services without first checking
				// isInitialized.
				if (getApplicationContext() instanceof LighthouseApplication) {
					((LighthouseApplication) getApplicationContext()).initializeServices();
				}

				checkDeviceAuthorization();
			} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// shouldShowRequestPermissionRationale returns false after a permanent denial,
					// so the user is sent to PermissionMissingActivity. Otherwise the task is
					// closed and removed from recents.
					if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
						//never ask again clicked
						startActivity(new Intent(this, PermissionMissingActivity.class));
						finish();
					} else {
						finishAndRemoveTask();
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Animate the logo out of the way
		Logger.debug(TAG, "layout height: " + splashLayout.getHeight() + " width: " + splashLayout.getWidth());

		logoView = (ImageView) findViewById(R.id.hptpm_logo);

		Rect rect = new Rect();

		logoView.getGlobalVisibleRect(rect);

		Logger.debug(TAG, "logo height: " + logoView.getHeight());

		// The integer division happens before the cast, so an odd height loses the half pixel;
		// these centre values are only logged.
		float layoutCenter = (float) (splashLayout.getHeight() / 2);
		float logoCenter = (float) (logoView.getHeight() / 2);

		Logger.debug(TAG, "center of layout: " + layoutCenter + " center of logo: " + logoCenter + " top_center: " + ( layoutCenter - logoCenter ));

		float layoutThird = (float) (splashLayout.getHeight() / 3);
		float logoHalfHeight = (float) (logoView.getHeight() / 2);

		Logger.debug(TAG, "top third of screen: " + splashLayout.getHeight() / 3);

		// Runs on every focus change, gained or lost, and the ViewPropertyAnimator starts by
		// itself without start(). Example: a layout 1800 px high and a logo 300 px high give y =
		// 600 - 150 - 100 = 350, which puts the logo's top 100 px above where it would sit if
		// centred on the upper third.
		logoView.animate()
				.alpha(1)
				.y(layoutThird - logoHalfHeight - 100)
				.setDuration(700);
	}
}
