/*
 * Robolectric tests of opening share links with a fresh local API server for each test. Links come
 * in as VIEW intents. The helpers wait for the answer dialog, click its buttons and drain the main
 * looper. Neutral opens the released project, positive installs a shortcut and opens the draft,
 * and negative cancels. The last test covers ProjectFileLaunchActivity, which reads a link from a
 * file.
 */
package com.garsatro.apdk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.ApiServer;
import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ShareLinkLaunchActivityTest {
    private ApiServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = AppHost.startServer();
        AppHost.useServer(mServer.getHost());
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ActivityController<ShareLinkLaunchActivity> build(String link) {
        // setClass pins the component, so the intent starts this activity whatever the link's host
        // is.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app(), ShareLinkLaunchActivity.class);
        return Robolectric.buildActivity(ShareLinkLaunchActivity.class, intent);
    }

    private static ShareLinkLaunchActivity open(String link) {
        return build(link).setup().get();
    }

    private static AlertDialog dialog() {
        // The spinner shown while the link loads is a ProgressDialog, which is also an
        // AlertDialog, so it is skipped to reach the answer dialog.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // A click posts its work to the main looper. Idling the looper runs that work before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertProjectOpened(Intent intent, boolean released) {
        assertEquals(ProjectActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("demo-account", intent.getStringExtra("account"));
        assertEquals("demo-app", intent.getStringExtra("projectId"));
        // The default value is the opposite of the expected one, so a missing extra fails the test
        // instead of passing by default.
        assertEquals(released, intent.getBooleanExtra("isReleased", !released));
    }

    @Test
    public void openOffersTheProjectAndOpensItReleased() {
        ShareLinkLaunchActivity activity = open("https://share.service.example/demo-live");
        AlertDialog dialog = dialog();
        assertEquals("Demo Project", shadowOf(dialog).getTitle().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Neutral opens the project as released and sets the application's app-only flag.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertProjectOpened(shadowOf(activity).getNextStartedActivity(), true);
        assertTrue(((com.garsatro.apdk.Application) app()).getIsAppOnly());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createShortcutInstallsItWithTheIconAndOpensTheDraft() {
        ShareLinkLaunchActivity activity = open("https://share.service.example/demo-draft");
        // Positive fetches the icon before it finishes, so the test waits for the activity to
        // finish.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(activity::isFinishing);

        // The first broadcast is the launcher's install-shortcut action, named after the draft
        // project.
        Intent shortcut = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Demo Project (draft)", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // The icon bitmap is scaled to the system app icon size.
        int size = app().getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        assertEquals(size, ((Bitmap) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)).getWidth());
        // For the draft link, both the shortcut's intent and the started intent open the draft,
        // with isReleased false.
        assertProjectOpened((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT), false);
        assertProjectOpened(shadowOf(activity).getNextStartedActivity(), false);
    }

    @Test
    public void aProjectWithoutALayoutForThisDeviceIsNotAvailable() {
        ShareLinkLaunchActivity activity = open("https://share.service.example/tablet-only");
        AlertDialog dialog = dialog();
        // The default test screen counts as a 3:2 phone, and the tablet-only project has no layout
        // for it.
        assertEquals("This project is not available for Phone (3:2).", shadowOf(dialog).getMessage().toString());
        // Without a layout, the shortcut button is hidden and only Cancel is useful.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp")
    public void aLandscapeLayoutAloneMakesTheProjectAvailable() {
        open("https://share.service.example/tablet-only");
        assertEquals(View.VISIBLE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void linksThatCannotBeLoadedToastAndFinish() {
        // An unknown link and a path with two segments both fail to load.
        for (String link : new String[]{"https://share.service.example/unknown", "https://share.service.example/a/b"}) {
            ShareLinkLaunchActivity activity = open(link);
            AppHost.waitFor(activity::isFinishing);
            assertEquals("Error loading project", ShadowToast.getTextOfLatestToast());
        }

        ShareLinkLaunchActivity cancelled = open("https://share.service.example/demo-live");
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());

        // Cancelling the spinner ends the activity, and the answer that comes after finds it gone.
        ActivityController<ShareLinkLaunchActivity> spinning = build("https://share.service.example/demo-live").create();
        AlertDialog spinner = ShadowAlertDialog.getLatestAlertDialog();
        spinner.cancel();
        spinning.destroy();
        // After the activity is destroyed, the answer that arrives opens no dialog, so the spinner
        // remains the latest one.
        AppHost.runFor(1000);
        assertSame(spinner, ShadowAlertDialog.getLatestAlertDialog());

        // The icon can't be fetched: no shortcut, nothing opened.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        ShareLinkLaunchActivity activity = open("https://share.service.example/demo-live");
        AlertDialog dialog = dialog();
        // The server stops after the dialog is shown, so fetching the icon for the shortcut fails.
        mServer.stop();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(activity::isFinishing);
        assertEquals("Error loading project", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aProjectFileHandsItsFirstLineToTheShareLinkActivity() throws Exception {
        File file = new File(app().getCacheDir(), "project.txt");
        // The first line holds the link, and the second line is ignored.
        Files.write(file.toPath(), "https://share.service.example/demo-live\nignored\n".getBytes());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(app(), ProjectFileLaunchActivity.class);
        ProjectFileLaunchActivity activity = Robolectric.buildActivity(ProjectFileLaunchActivity.class, intent).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareLinkLaunchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://share.service.example/demo-live", started.getDataString());
        assertTrue(activity.isFinishing());

        File empty = new File(app().getCacheDir(), "empty.txt");
        Files.write(empty.toPath(), new byte[0]);
        // A missing file and an empty file each cause a toast, open nothing and finish the
        // activity.
        for (File unreadable : new File[]{new File(app().getCacheDir(), "missing.txt"), empty}) {
            ShadowToast.reset();
            intent.setData(Uri.fromFile(unreadable));
            ProjectFileLaunchActivity missing = Robolectric.buildActivity(ProjectFileLaunchActivity.class, intent).setup().get();
            assertEquals("Error loading project", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(missing).getNextStartedActivity());
            assertTrue(missing.isFinishing());
        }
    }
}
