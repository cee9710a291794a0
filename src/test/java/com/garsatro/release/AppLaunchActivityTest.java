/*
 * Checks under Robolectric that the app runs as this package's Application, and that setting up
 * AppLaunchActivity starts ProjectActivity for the demo account and project, released and with
 * analytics on, then finishes the launcher.
 */
package com.garsatro.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.release.activities.AppLaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchActivityTest {

    @Test
    public void launcherOpensTheCompiledProjectReleased() {
        // Application is not imported, so it names com.garsatro.release.Application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);

        AppLaunchActivity activity = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();

        // Takes the first intent the activity started during setup(); null if none, which fails
        // the next line with an exception rather than an assertion.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("demo-account", started.getStringExtra("account"));
        assertEquals("demo-app", started.getStringExtra("projectId"));
        // With default false, each check passes only when the extra is present and true.
        assertTrue(started.getBooleanExtra("isReleased", false));
        assertTrue(started.getBooleanExtra("enableAnalytics", false));
        assertTrue(activity.isFinishing());
    }
}
