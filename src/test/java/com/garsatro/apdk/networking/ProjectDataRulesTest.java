/*
 * Tests how project data is parsed and stored. The parse helper wraps raw JSON in a Volley
 * NetworkResponse and calls GsonRequest.parseNetworkResponse directly, skipping the request queue;
 * data reads the stub files for demo-app. As asserted, parsing a project also stores it through
 * GarsaTroProjectDao, so later lookups and a second parse see the same row. Project rows are keyed
 * by remote id plus released flag, assets by remote id alone. The last test checks how asset
 * download URLs are built for released and draft assets.
 */
package com.garsatro.apdk.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.data.DatabaseHelper;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.ProjectDataResponse;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.models.ProjectSection;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ProjectDataRulesTest {

    private static Response<ProjectDataResponse> parse(String json) {
        GsonRequest<ProjectDataResponse> request =
                new GsonRequest<>(Request.Method.GET, "http://localhost/", ProjectDataResponse.class, null, null);
        return request.parseNetworkResponse(new NetworkResponse(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static String data(String file) throws Exception {
        // The path is relative, so it resolves against the working directory, which must hold the
        // stubs folder.
        return new String(Files.readAllBytes(Paths.get("stubs/data/demo-account/demo-app", file)), StandardCharsets.UTF_8);
    }

    @Test
    public void releasedDataParsesIntoLinkedSectionsPagesAndAssets() throws Exception {
        // result is set only on success; a failed parse would throw NullPointerException here
        // rather than fail an assertion.
        GarsaTroProject project = parse(data("s1.json")).result.getProject();

        // No "success" key: a released project, saved as parsed.
        assertTrue(project.isReleased());
        assertTrue(project.isLoaded());
        assertEquals("p1", project.getLaunchPageId());
        assertEquals("UA-11111111-1", project.getTrackingIds().get(0));
        // Parsing stored the project: the row found by remote id with released true has the parsed
        // project's id.
        assertEquals(project.getId(), GarsaTroProjectDao.getProjectByRemoteId("demo-app", true).getId());

        assertEquals(3, project.getSections().size());
        // Sections keep file order: index 1 curls and index 2 has page turning disabled.
        assertEquals(ProjectSection.PageTurnStyle.PAGE_TURN_STYLE_CURL, project.getSections().get(1).getPageTurnStyle());
        assertEquals(ProjectSection.PageTurnStyle.PAGE_TURN_STYLE_DISABLED, project.getSections().get(2).getPageTurnStyle());
        ProjectPage media = project.getPageById("p4");
        assertEquals("Demo Project/More/Media", media.getAnalyticsPath());
        assertEquals(1, media.getLandscapeLayers().size());

        ProjectPage cover = project.getPageById("p1");
        assertEquals(Color.rgb(20, 40, 80), cover.getPortraitBackgroundColor());
        // p2's portrait background resolves to black.
        assertEquals(Color.BLACK, project.getPageById("p2").getPortraitBackgroundColor());

        Asset asset = project.getAssets().get(0);
        assertTrue(asset.getReleased());
        assertEquals("demo-app", asset.getProjectId());
        // Parsed assets take the project's remote id and released flag along with their version.
        assertEquals(3, asset.getVersion());

        // Parsed again, the stored row is reused rather than duplicated.
        assertEquals(project.getId(), parse(data("s1.json")).result.getProject().getId());

        // A page is stored with its section, and read back with it.
        ConnectionSource source = DatabaseHelper.getDatabase().getConnectionSource();
        TableUtils.createTable(source, ProjectSection.class);
        TableUtils.createTable(source, ProjectPage.class);
        Dao<ProjectSection, String> sections = DaoManager.createDao(source, ProjectSection.class);
        Dao<ProjectPage, Integer> pages = DaoManager.createDao(source, ProjectPage.class);
        sections.create(media.getSection());
        pages.create(media);
        ProjectSection stored = pages.queryForId(media.getId()).getSection();
        assertEquals("more", stored.getSectionId());
        assertEquals(ProjectSection.PageTurnStyle.PAGE_TURN_STYLE_CURL, stored.getPageTurnStyle());
    }

    @Test
    public void draftDataIsNotReleasedAndAFailedAnswerIsAnError() throws Exception {
        assertFalse(parse(data("wd.json")).result.getProject().isReleased());

        // Turning success to false makes the response an error, and so does truncated JSON;
        // neither throws.
        Response<ProjectDataResponse> failed = parse(data("wd.json").replace("\"success\": true", "\"success\": false"));
        assertFalse(failed.isSuccess());
        assertFalse(parse("{\"success\": true, \"app\": ").isSuccess());
    }

    @Test
    public void rowsAreKeyedByRemoteIdAndReleasedFlag() {
        GarsaTroProject released = new GarsaTroProject("acct", "keyed");
        GarsaTroProject draft = new GarsaTroProject("acct", "keyed");
        // Objects built with an account and remote id start out released, so only the draft is
        // switched; the shared remote id still gives two rows.
        draft.setReleased(false);
        draft.setProjectName("Draft");
        assertTrue(GarsaTroProjectDao.saveProject(released));
        assertTrue(GarsaTroProjectDao.saveProject(draft));
        assertNotEquals(released.getId(), draft.getId());

        // Saving the same object again updates its row; each flag then finds its own row, and an
        // unknown remote id gives null.
        draft.setProjectName("Draft 2");
        GarsaTroProjectDao.saveProject(draft);
        assertEquals("Draft 2", GarsaTroProjectDao.getProjectByRemoteId("keyed", false).getProjectName());
        assertEquals(released.getId(), GarsaTroProjectDao.getProjectByRemoteId("keyed", true).getId());
        assertNull(GarsaTroProjectDao.getProjectByRemoteId("other", true));

        // A fresh object with a stored key updates that row.
        GarsaTroProject fresh = new GarsaTroProject("acct", "keyed");
        fresh.setReleased(false);
        fresh.setProjectName("Draft 3");
        assertTrue(GarsaTroProjectDao.saveProject(fresh));
        assertEquals("Draft 3", GarsaTroProjectDao.getProjectByRemoteId("keyed", false).getProjectName());

        // Assets are keyed by their remote id, and one asset counts once in a set.
        Asset first = new Asset();
        first.setAssetId("f-keyed");
        first.setProject(released);
        first.setVersion(1);
        Asset second = new Asset();
        second.setAssetId("f-keyed");
        second.setProject(released);
        second.setVersion(2);
        assertTrue(AssetDao.saveResource(first));
        // The second save with the same asset id overwrites the first, so version 2 is read back.
        // The set of size 1 shows equals and hashCode ignore the differing versions.
        assertTrue(AssetDao.saveResource(second));
        assertEquals(2, AssetDao.getAssetByRemoteId("f-keyed").getVersion());
        assertEquals(1, new HashSet<>(Arrays.asList(first, second)).size());
    }

    @Test
    public void assetUrlsTakeTheSnapshotForReleasedAssetsAndTheScale() {
        // The API singleton's host is the prefix of every download URL below.
        GarsaTroAPI.getInstance().setApiHost("http://api.test");
        GarsaTroProject project = new GarsaTroProject("acct", "app");
        project.setSnapshotId("s9");
        Asset asset = new Asset();
        asset.setPath("photo.png");
        asset.setVersion(5);
        // With no project set there is nothing to build a path from, and the result is null.
        assertNull(asset.getDownloadPath(1.0f));

        asset.setProject(project);
        asset.setReleased(true);
        // A released asset's URL uses account, app, snapshot s9 and the scale, so 2.0 gives 2x; a
        // draft uses account, app and asset with no snapshot. Both end with ?v= and the version.
        assertEquals("http://api.test/api/2/app/acct/app/s9/2x/photo.png?v=5", asset.getDownloadPath(2.0f));
        asset.setReleased(false);
        assertEquals("http://api.test/api/2/acct/app/asset/1x/photo.png?v=5", asset.getDownloadPath(1.0f));
    }
}
