/*
 * The app's host here is Robolectric: this starts the stub ApiServer on the data in stubs/data,
 * points the app at it through the app's own setting (dev mode and the session's apiHost), launches
 * it from AppLaunchActivity as the launcher would, and runs the main looper until a condition holds.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.apdk.views.ProjectPageLayout;
import com.garsatro.release.activities.AppLaunchActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class AppHost {
    private static final long TIMEOUT_MILLIS = 20000;

    private AppHost() {
    }

    public static ApiServer startServer() throws IOException {
        return new ApiServer(new File("stubs/data"), 0);
    }

    public static void useServer(String apiHost) {
        GarsaTroSession session = GarsaTroSession.getInstance();
        session.setDevMode(true);
        session.setApiHost(apiHost);
        GarsaTroAPI.getInstance().setApiHost(session.getApiHost());
    }

    /** Starts the launcher and builds the ProjectActivity it starts, resumed and visible. */
    public static ActivityController<ProjectActivity> launch() {
        AppLaunchActivity launcher = Robolectric.buildActivity(AppLaunchActivity.class).setup().get();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(ProjectActivity.class, intent).setup();
    }

    /** Runs the main looper, with its clock, until the condition holds; fails after 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The laid-out view of the activity's current page, or null while there is none. */
    public static ProjectPageLayout currentPage(ProjectActivity activity) {
        return findPage(activity.getWindow().getDecorView(), activity.getCurrentPageId());
    }

    private static ProjectPageLayout findPage(View view, String pageId) {
        if (view instanceof ProjectPageLayout && view.isShown() && view.getWidth() > 0
                && ((ProjectPageLayout) view).getPage().getPageId().equals(pageId)) {
            return (ProjectPageLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ProjectPageLayout page = findPage(((ViewGroup) view).getChildAt(i), pageId);
                if (page != null) {
                    return page;
                }
            }
        }
        return null;
    }
}
