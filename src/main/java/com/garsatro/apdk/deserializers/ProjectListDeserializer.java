/*
 * Turns a project list JSON object into a ProjectListResponse by passing each entry of its "apps"
 * array back to Gson's context as a GarsaTroProject, so that class's own field mapping applies. A
 * body without "apps" gives an empty list, not null.
 */
package com.garsatro.apdk.deserializers;

import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.ProjectListResponse;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Reads the "apps" array of a project list answer, each entry with GarsaTroProject's own names.
 */
public class ProjectListDeserializer implements JsonDeserializer<ProjectListResponse> {

  @Override
  public ProjectListResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    // The cast throws ClassCastException when the top-level element is not an object, for example
    // an array or a JSON null.
    JsonObject jobj = (JsonObject) json;
    ArrayList<GarsaTroProject> projects = new ArrayList<>();
    if (jobj.has("apps")) {
      for (JsonElement app : jobj.get("apps").getAsJsonArray()) {
        projects.add(context.deserialize(app, GarsaTroProject.class));
      }
    }
    return new ProjectListResponse(projects);
  }
}
