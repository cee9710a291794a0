/*
 * Robolectric tests of the SDK's login, its stored projects and logout. The first test runs
 * against a local API server that AppHost points the SDK at. It waits on AtomicReferences that the
 * API callbacks fill. The other two tests work directly on GarsaTroProjectDao, the image loader,
 * the Volley cache and the APDK singleton.
 */
package com.garsatro.apdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.android.volley.Cache;
import com.android.volley.VolleyError;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.ProjectListResponse;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.apdk.networking.RequestManager;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import stubs.ApiServer;
import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {

    @Test
    public void previewerLogsInAndListsTheAccountsProjectsForThisDevice() throws Exception {
        ApiServer server = AppHost.startServer();
        try {
            AppHost.useServer(server.getHost());
            GarsaTroSession session = GarsaTroSession.getInstance();
            session.storeCredentials("previewer@studio.example", "preview-pass", null, false, null);
            AtomicReference<ProjectListResponse> list = new AtomicReference<>();
            // The error listener ignores failures here. The refused case is checked by the second
            // call below.
            GarsaTroAPI.getInstance().getAccountAndProjectList(list::set, error -> { });
            AppHost.waitFor(() -> list.get() != null);

            // Listing the projects also stores the account id from the login answer in the
            // session.
            assertEquals("demo-account", session.getAccountId());
            // The tablet-only project has no layout for this phone.
            assertEquals(1, list.get().getProjects().size());
            GarsaTroProject project = list.get().getProjects().get(0);
            assertEquals("demo-app", project.getProjectId());
            // The project list carries the draft name, unlike the share-link name seen elsewhere.
            assertEquals("Demo Project (draft)", project.getName());
            assertEquals("d1", project.getLaunchPageId());

            // Same email with a wrong password. The server refuses it, and the error listener
            // receives a VolleyError whose network response holds HTTP 401.
            session.storeCredentials("previewer@studio.example", "wrong", null, false, null);
            AtomicReference<VolleyError> refused = new AtomicReference<>();
            GarsaTroAPI.getInstance().getAccountAndProjectList(response -> { }, refused::set);
            AppHost.waitFor(() -> refused.get() != null);
            assertEquals(401, refused.get().networkResponse.statusCode);

            // A remembered login keeps the email and the account, never the password.
            session.storeCredentials("previewer@studio.example", "preview-pass", "demo-account", true, null);
            // A new session built from the application only sees what storeCredentials wrote to
            // storage, which shows what survives a restart.
            GarsaTroSession restarted = new GarsaTroSession(RuntimeEnvironment.getApplication());
            assertEquals("previewer@studio.example", restarted.getEmail());
            assertEquals("demo-account", restarted.getAccountId());
            assertNull(restarted.getPass());
            // Looks in the "prefs" preferences file itself, so a password saved under "pass" and
            // only hidden by getPass would still fail the test.
            assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).contains("pass"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void previewProjectsAreTheDraftsAndDeletingThemLeavesReleasedOnes() {
        // Both saves use account "acct" and remote id "one". The first is marked as a draft and
        // the second keeps the default released state, and the assertions below show that both are
        // kept as separate entries.
        GarsaTroProject draft = new GarsaTroProject("acct", "one");
        draft.setReleased(false);
        GarsaTroProjectDao.saveProject(draft);
        GarsaTroProjectDao.saveProject(new GarsaTroProject("acct", "one"));

        // Only the draft counts as a previewer project.
        assertEquals(1, GarsaTroProjectDao.getPreviewerProjects().size());
        assertEquals("one", GarsaTroProjectDao.getPreviewerProjects().get(0).getProjectId());
        // deleteAllPreviewProjects reports true. The draft is gone afterwards, but the released
        // copy with the same id is still found by the released lookup.
        assertTrue(GarsaTroProjectDao.deleteAllPreviewProjects());
        assertTrue(GarsaTroProjectDao.getPreviewerProjects().isEmpty());
        assertNotNull(GarsaTroProjectDao.getProjectByRemoteId("one", true));
    }

    @Test
    public void logoutRemovesTheCredentialsAndClearsEveryCache() throws Exception {
        APDK apdk = APDK.getInstance();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        apdk.getImageLoader().getMemoryCache().put("image", bitmap);
        // cancelDownloads replaces the image loader, so the bitmap put into the old memory cache
        // is missing from the new one.
        apdk.cancelDownloads();
        // A new loader with empty caches, ready to use.
        assertNull(ImageLoader.getInstance().getMemoryCache().get("image"));
        assertTrue(ImageLoader.getInstance().isInited());
        // A quarter of the heap holds images in memory.
        Field maxSize = LruMemoryCache.class.getDeclaredField("maxSize");
        maxSize.setAccessible(true);
        assertEquals(Runtime.getRuntime().maxMemory() / 4, maxSize.getInt(ImageLoader.getInstance().getMemoryCache()));

        apdk.getImageLoader().getMemoryCache().put("image", bitmap);
        Cache cache = RequestManager.getRequestQueue().getCache();
        Cache.Entry entry = new Cache.Entry();
        entry.data = new byte[]{1};
        // A one-byte Volley cache entry under a URL key, used to show that logout empties the
        // request cache as well.
        cache.put("http://api.test/answer", entry);
        GarsaTroProjectDao.saveProject(new GarsaTroProject("acct", "kept"));

        // Logout must clear the session account, the image memory cache (leaving a loader that is
        // still initialised), the Volley cache and the stored projects.
        apdk.logout();
        assertNull(GarsaTroSession.getInstance().getAccountId());
        assertNull(ImageLoader.getInstance().getMemoryCache().get("image"));
        assertTrue(apdk.getImageLoader().isInited());
        assertNull(cache.get("http://api.test/answer"));
        assertNull(GarsaTroProjectDao.getProjectByRemoteId("kept", true));
    }
}
