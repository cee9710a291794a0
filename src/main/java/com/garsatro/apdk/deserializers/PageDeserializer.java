/*
 * Builds a ProjectPage from one page JSON object: id, name, an optional page number, and a layout.
 * The layout's "p" block is applied to the portrait setters and its "l" block to the landscape
 * setters. Each block gives an optional background colour, an optional safe-zone flag and a
 * required layer array, with each layer wrapped in a LayerDataSource. The raw layout is also
 * stored on the page as a JSON string.
 */
package com.garsatro.apdk.deserializers;

import android.graphics.Color;

import com.garsatro.apdk.models.LayerDataSource;
import com.garsatro.apdk.models.ProjectPage;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class PageDeserializer implements JsonDeserializer<ProjectPage> {
  private static final String TAG = PageDeserializer.class.getSimpleName();

  @Override
  public ProjectPage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    // The element must be a JSON object, or the cast throws ClassCastException. If a required key
    // (_id, name, layout, p, l, or a block's l) is absent, get returns null and the call that
    // follows throws NullPointerException.
    JsonObject jo = (JsonObject)json;
    String id = jo.get("_id").getAsString();

    ProjectPage page = new ProjectPage();

    String name = jo.get("name").getAsString();
    int pn = 0;

    if (jo.has("pageNumber")) {
      // Without a pageNumber key the page number stays 0.
      pn = jo.get("pageNumber").getAsInt();
    }

    // The layout text is saved before its blocks are parsed, so the page keeps the unprocessed
    // layout alongside the extracted values.
    String layoutJson = jo.get("layout").getAsJsonObject().toString();
    page.setLayoutJson(layoutJson);

    JsonObject layoutObject = jo.get("layout").getAsJsonObject();

    JsonObject ppage = layoutObject.get("p").getAsJsonObject();
    JsonObject lpage = layoutObject.get("l").getAsJsonObject();

    // portrait stuff.
    int pbgcolor = Color.BLACK;

    boolean has_pb = ppage.has("b");
    if (has_pb) {
      JsonObject bgcolor = ppage.get("b").getAsJsonObject();
      int red = bgcolor.get("r").getAsInt();
      int grn = bgcolor.get("g").getAsInt();
      int blu = bgcolor.get("b").getAsInt();
      // Color.rgb packs the channels with full alpha, so r 255, g 128, b 0 gives 0xFFFF8000.
      // Without a b key the colour stays opaque black.
      pbgcolor = Color.rgb(red, grn, blu);
    }
    boolean has_pm = ppage.has("s");
    boolean pp_sz = false;

    if (has_pm) {
      // A missing s key leaves safe-zone mode off.
      pp_sz = ppage.get("s").getAsBoolean();
    }

    ArrayList<LayerDataSource> portraitLayerSources = new ArrayList<>();

    JsonArray portraitLayerArray = ppage.get("l").getAsJsonArray();
    for (JsonElement layerElement : portraitLayerArray) {
      JsonObject layerObject = (JsonObject) layerElement;

      portraitLayerSources.add(new LayerDataSource(layerObject));

    }

    // land stuff.
    int lbgcolor = Color.BLACK;

    boolean has_lb = lpage.has("b");
    if (has_lb) {
      JsonObject bgcolor = lpage.get("b").getAsJsonObject();
      int red = bgcolor.get("r").getAsInt();
      int grn = bgcolor.get("g").getAsInt();
      int blu = bgcolor.get("b").getAsInt();
      lbgcolor = Color.rgb(red, grn, blu);
    }
    boolean has_lm = lpage.has("s");
    boolean lp_sz = false;

    if (has_lm) {
      lp_sz = lpage.get("s").getAsBoolean();
    }

    ArrayList<LayerDataSource> landscapeLayerSources = new ArrayList<>();

    JsonArray landscapeLayerArray = lpage.get("l").getAsJsonArray();
    for (JsonElement layerElement : landscapeLayerArray) {
      JsonObject layerObject = (JsonObject) layerElement;

      landscapeLayerSources.add(new LayerDataSource(layerObject));

    }

    page.setPageId(id);
    page.setName(name);
    page.setPageNumber(pn);
    page.setPortraitBackgroundColor(pbgcolor);
    page.setPortraitSafeZoneMode(pp_sz);
    page.setPortraitLayers(portraitLayerSources);
    page.setLandscapeBackgroundColor(lbgcolor);
    page.setLandscapeSafeZoneMode(lp_sz);
    page.setLandscapeLayers(landscapeLayerSources);

    return page;
  }
}
