/*
 * Builds TestActivity through its full lifecycle and checks three things on that one instance: the
 * loader view is showing, its indeterminate drawable is a running ProgressDrawable, and the window
 * carries FLAG_SECURE.
 */
package com.hp.apmagent;

import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.hp.apmagent.testing.AppState;
import com.hp.apmagent.widget.HPLoader;
import com.hp.apmagent.widget.ProgressDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The loader demo screen (J28). */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the screen is built from AppState.restart's state and not from
        // one an earlier test left behind.
        AppState.restart();
    }

    @Test
    public void showsTheAnimatedLoaderInASecureWindow() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        HPLoader loader = activity.findViewById(R.id.loader);

        assertTrue(loader.isShown());
        assertTrue(((ProgressDrawable) loader.getIndeterminateDrawable()).isRunning());
        // Masks the FLAG_SECURE bit out of the window flags; any nonzero result means the flag is
        // set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }
}
