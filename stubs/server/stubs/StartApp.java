/*
 * The README's start command: starts the app under Robolectric against the stub ApiServer, from
 * AppLaunchActivity, and prints what the first page shows. It is not one of the tests.
 */
package stubs;

import android.content.res.Configuration;

import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.ProjectPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = AppHost.startServer();
        try {
            AppHost.useServer(server.getHost());
            ProjectActivity activity = AppHost.launch().get();
            AppHost.waitFor(() -> AppHost.currentPage(activity) != null);

            ProjectPage page = AppHost.currentPage(activity).getPage();
            boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            List<LayerDataSource> layers = portrait ? page.getPortraitLayers() : page.getLandscapeLayers();
            System.out.println(page.getProject().getName() + ", page \"" + page.getName() + "\" ("
                    + (portrait ? "portrait" : "landscape") + "), " + layers.size() + " layers:");
            for (LayerDataSource layer : layers) {
                System.out.println("  " + layer.getType() + " " + layer.getName());
            }
        } finally {
            server.stop();
        }
    }
}
