/*
 * Robolectric plugin (named in META-INF/services) that runs before Robolectric creates each test's
 * application and runs its start, ahead of the test's own setUp. It makes that start a new
 * process's: the earlier test's threads are stopped (AppState.stopThreads), and its singletons and
 * static flags dropped, so the start no longer acts on the earlier test's state (a device that
 * test enrolled, say) and writes into this test's database. Robolectric makes a content provider
 * on first use, for the application of that moment; one that an earlier thread asked for after
 * the earlier test's reset would serve the earlier application's database, so they go too.
 */
package com.hp.apmagent.testing;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowContentResolver;

public final class NewProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            AppState.stopThreads(null);
            ShadowContentResolver.reset();
            AppState.dropState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
