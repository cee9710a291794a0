/*
 * Turns a full project response into a ProjectDataResponse and, as a side effect, reads from and
 * writes to the local database. The app object becomes the GarsaTroProject. Its sections and their
 * pages are deserialized, linked back to the project and section, and indexed by page id. The
 * files become Assets tied to the project. Stored rows found by remote id lend their local ids to
 * the new objects before the project is saved.
 */
package com.garsatro.apdk.deserializers;

import android.util.Log;

import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.ProjectDataResponse;
import com.garsatro.apdk.models.ProjectPage;
import com.garsatro.apdk.models.ProjectSection;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ProjectDataDeserializer implements JsonDeserializer<ProjectDataResponse> {
  private static final String TAG = ProjectDataDeserializer.class.getSimpleName();

  @Override
  public ProjectDataResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    Date now = new Date();

    ProjectDataResponse pdResp = new ProjectDataResponse();
    JsonObject jobj = (JsonObject) json;

    JsonElement appObject = jobj.get("app");

    boolean success = true;
    boolean isReleased = false;

    // A payload with a success key is treated as unreleased and its value is used. One without it
    // is taken as a released project and marked successful.
    if (jobj.has("success")) {
      success = jobj.get("success").getAsBoolean();
      pdResp.setSuccess(success);
    } else {
      isReleased = true;
      pdResp.setSuccess(true);
    }

    GarsaTroProject project = context.deserialize(appObject, GarsaTroProject.class);
    assert(project != null);

    // With no project, the response carries success false and no project, sections or assets, and
    // nothing is saved.
    if (project == null) {
      pdResp.setSuccess(false);
    } else {
      String projectId = project.getProjectId();
      project.setReleased(isReleased);
      project.setJson(jobj.toString());

      // if we loaded this from the DB before or saved, we can get it back and preserve the id.
      GarsaTroProject storedProject = GarsaTroProjectDao.getProjectByRemoteId(projectId, isReleased);
      if (storedProject != null) {
        project.setId(storedProject.getId());
        project.setAvailable(storedProject.getAvailable());
        project.setLastModified(storedProject.getLastModified());
      }

      // pages
      JsonArray s = null;
      if (jobj.has("sections")) {
        s = jobj.get("sections").getAsJsonArray();
      }

      if (s == null) {
        s = new JsonArray();
      }

      ArrayList<ProjectSection> sections = new ArrayList<>();
      // The list and map are attached before being filled, so the project holds every section and
      // page added below.
      project.setSections(sections);

      HashMap<String, ProjectPage> pagesById = new HashMap<>();
      project.setPagesById(pagesById);

      for (JsonElement section : s) {
        ProjectSection newSection = context.deserialize(section, ProjectSection.class);
        newSection.setProject(project);
        sections.add(newSection);

        ArrayList<ProjectPage> pages = new ArrayList<>();
        newSection.setPages(pages);

        JsonArray pp = null;
        if (section.getAsJsonObject().has("pages")) {
          pp = section.getAsJsonObject().get("pages").getAsJsonArray();
        }
        if (pp == null) {
          pp = new JsonArray();
        }
        for (JsonElement pageElement : pp) {
          ProjectPage newPage = context.deserialize(pageElement, ProjectPage.class);
          newPage.setProject(project);
          newPage.setSection(newSection);
          pages.add(newPage);
          // Pages with a duplicate id stay in their section lists, but the map keeps only the last
          // one.
          pagesById.put(newPage.getPageId(), newPage);
        }
      }
      Log.v(TAG, "Finished parsing pages");

      // files/resources
      JsonArray resources = null;
      if (jobj.has("files")) {
        resources = jobj.get("files").getAsJsonArray();
      }

      if (resources == null) {
        resources = new JsonArray();
      }
      ArrayList<Asset> assets = new ArrayList<>();
      project.setAssets(assets);
      for (JsonElement resource : resources) {
        Asset a = context.deserialize(resource, Asset.class);
        // Assets are matched by remote asset id alone, unlike the project lookup, which also
        // checks the released flag.
        Asset remoteAsset = AssetDao.getAssetByRemoteId(a.getAssetId());
        if (remoteAsset != null) {
          a.setId(remoteAsset.getId());
        }
        a.setProjectId(projectId);
        a.setProject(project);
        a.setReleased(isReleased);
        assets.add(a);
      }

      // shove them into our DataResponse object
      pdResp.setSuccess(success);
      pdResp.setProject(project);
      pdResp.setSections(sections);
      pdResp.setAssets(assets);

      // finally, save the project.
      GarsaTroProjectDao.saveProject(project);
      Date finished = new Date();
      // Date.getTime is in milliseconds, so this logs the time spent parsing and saving in ms.
      Log.v(TAG, "Finished in " + (finished.getTime() - now.getTime()));
    }
    return pdResp;
  }
}
