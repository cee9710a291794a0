/*
 * Turns one layer entry from a page layout JSON into typed fields that a renderer can read. The
 * constructor reads the one-letter type code first, then the geometry, name and actions that every
 * layer has, and then the keys for that layer type. Getters that take a scale multiply the stored
 * layout units by the caller's factor. A project must be attached with setProject before
 * getDownloadPath can look up the layer's asset; until then it returns null.
 */
package com.garsatro.apdk.models;

import android.graphics.Color;
import android.util.Log;

import com.garsatro.apdk.data.AssetDao;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;

public class LayerDataSource {

    private static final String TAG = LayerDataSource.class.getSimpleName();

    public enum LayerType {
        HOTSPOT, TEXT, RECTANGLE, IMAGE, VIDEO, AUDIO, EMBED
    }

    public enum ScrollDirection {
        VERTICAL, HORIZONTAL
    }

    //Shared attributes
    private LayerType type;
    private int x, y, width, height;
    private String name;
    /**
     * Holds at most one action per trigger. It stays null when the layer has no "a" array, unless
     * a hotspot builds one from its "d" value.
     */
    private HashMap<ActionDataSource.ActionTrigger, ActionDataSource> mActions;

    private GarsaTroProject mProject; // Make accessable to provide asset collection

    private JsonObject link;

    //Image
    private String path; //Required
    /**
     * Shared by image layers, which read it from "c" with a default of false, and by text-like
     * layers, which read it from "s" with a default of true.
     */
    private boolean scrollable;
    private ScrollDirection scrollDirection; //Required if scrollable is true
    private int scrollerX; //Required if scrollable is true
    private int scrollerY; //Required if scrollable is true
    private int scrollerWidth; //Required if scrollable is true
    private int scrollerHeight; //Required if scrollable is true

    //Rectangle
    private int backgroundColor, borderColor;
    private int borderWidth, cornerRadius;

    //Text, video, audio and embed
    private String text; //Required
    private boolean pinchToZoom;
    private boolean openInBrowser;
    private String baseUrl;

    /**
     * Only Gson's JsonParseException is caught and printed. Any fields assigned before the failure
     * keep their values, and the rest keep Java defaults.
     */
    public LayerDataSource(JsonObject layer) {
        try {
            //Parse shared attributes
            String typeString = layer.get("t").getAsString();

            // Maps the one-letter "t" code to a type. For example, "r" becomes RECTANGLE. Any
            // other code leaves type null.
            if (typeString.equals("h")) {
                type = LayerType.HOTSPOT;
            } else if (typeString.equals("t")) {
                type = LayerType.TEXT;
            } else if (typeString.equals("r")) {
                type = LayerType.RECTANGLE;
            } else if (typeString.equals("i")) {
                type = LayerType.IMAGE;
            } else if (typeString.equals("v")) {
                type = LayerType.VIDEO;
            } else if (typeString.equals("a")) {
                type = LayerType.AUDIO;
            } else if (typeString.equals("e")) {
                type = LayerType.EMBED;
            }

            // With an unknown type, the object keeps only its default values. getType() then
            // returns null, and callers must handle that.
            if (type == null) {
                Log.e(TAG, "Unknown layer type: " + typeString);
                return;
            }

            x = layer.get("x").getAsInt();
            y = layer.get("y").getAsInt();
            width = layer.get("w").getAsInt();
            height = layer.get("h").getAsInt();
            name = layer.get("n").getAsString();
            if (layer.has("a")) {
                JsonArray actionsArray = layer.get("a").getAsJsonArray();
                mActions = new HashMap<>();
                for (JsonElement actionElement : actionsArray) {
                    JsonObject actionObject = actionElement.getAsJsonObject();
                    ActionDataSource action = new ActionDataSource(actionObject);
                    // Actions with a NONE trigger or no handler are dropped. If two actions share
                    // a trigger, the later one replaces the earlier one in the map.
                    if (action.getTrigger() != ActionDataSource.ActionTrigger.NONE && action.getHandler() != null) {
                        mActions.put(action.getTrigger(), action);
                    }
                }
            }

            //Parse specific layer type attributes
            switch (type) {
                case HOTSPOT:
                    // A hotspot with a "d" value and no "a" array gets a single action built from
                    // trigger "st" and handler "d". If an "a" array is present, even an empty one,
                    // mActions is already non-null, so "d" is ignored.
                    if (layer.has("d") && mActions == null) {
                        mActions = new HashMap<>();
                        JsonObject actionObject = new JsonObject();
                        actionObject.add("tr", new JsonPrimitive("st"));
                        actionObject.add("h", layer.get("d"));
                        ActionDataSource action = new ActionDataSource(actionObject);
                        mActions.put(action.getTrigger(), action);
                    }
                    break;
                case IMAGE:
                    path = layer.get("d").getAsString();
                    scrollable = layer.has("c") && layer.get("c").getAsBoolean();
                    if (scrollable) {
                        // The scroll direction is horizontal only when "cd" is exactly "x". A
                        // missing "cd" or any other value gives vertical scrolling.
                        if (layer.has("cd") && layer.get("cd")
                            .getAsString().equals("x")) {
                            // Horizontal scrolling pins the layer to y = 0. The scroller takes the
                            // layer's height, and "ch" is not read.
                            y = 0;
                            scrollDirection = ScrollDirection.HORIZONTAL;
                            scrollerX = layer.get("cx").getAsInt();
                            scrollerY = layer.get("cy").getAsInt();
                            scrollerWidth = layer.get("cw").getAsInt();
                            scrollerHeight = height;
                        } else {
                            // Vertical scrolling pins the layer to x = 0. The scroller takes the
                            // layer's width, and "cw" is not read.
                            x = 0;
                            scrollDirection = ScrollDirection.VERTICAL;
                            scrollerX = layer.get("cx").getAsInt();
                            scrollerY = layer.get("cy").getAsInt();
                            scrollerWidth = width;
                            scrollerHeight = layer.get("ch")
                                .getAsInt();
                        }
                    }
                    break;
                case RECTANGLE:
                    // Rectangle styling sits in a nested "d" object. A missing colour falls back
                    // to black, and a missing border size or radius falls back to 0.
                    JsonObject layerAttributes = layer.get("d").getAsJsonObject();
                    backgroundColor = getColorFromJsonObject(layerAttributes, "bg");
                    borderColor = getColorFromJsonObject(layerAttributes, "bc");
                    borderWidth = layerAttributes.has("bs") ?
                        layerAttributes.get("bs").getAsInt() : 0;
                    cornerRadius = layerAttributes.has("r") ?
                        layerAttributes.get("r").getAsInt() : 0;
                    break;
                case TEXT:
                case VIDEO:
                case AUDIO:
                case EMBED:
                    text = layer.get("d").getAsString();
                    pinchToZoom = layer.has("f") && layer.get("f").getAsBoolean();
                    // Text, video, audio and embed layers scroll unless "s" is present and false.
                    // Pinch zoom and open-in-browser are off unless their keys are present and
                    // true.
                    scrollable = !layer.has("s") || layer.get("s").getAsBoolean();
                    openInBrowser = layer.has("ob") && layer.get("ob").getAsBoolean();

                    // Without a "bu" key, the base URL falls back to a fixed default.
                    if (layer.has("bu")) {
                        baseUrl = layer.get("bu").getAsString();
                    } else {
                        baseUrl = "http://base-url.example";
                    }
                    break;
                default:
                    break;
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
    }

    public void setProject(GarsaTroProject project) {
        mProject = project;
    }

    public GarsaTroProject getProject() {
        return mProject;
    }

    public LayerType getType() {
        return type;
    }

    /**
     * The (int) cast truncates toward zero. For example, x = 101 at scale 1.5 gives 151.5, which
     * becomes 151. All the scaled getters below round the same way.
     */
    public int getX(float scale) {
        return (int) (x * scale);
    }

    public int getY(float scale) {
        return (int) (y * scale);
    }

    public int getWidth(float scale) {
        return (int) (width * scale);
    }

    public int getHeight(float scale) {
        return (int) (height * scale);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getText() {
        return text;
    }

    public JsonObject getLink() {
        return link;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth(float scale) {
        return (int) (borderWidth * scale);
    }

    public int getCornerRadius(float scale) {
        return (int) (cornerRadius * scale);
    }

    public boolean getScrollable() {
        return scrollable;
    }

    public ScrollDirection getScrollDirection() {
        return scrollDirection;
    }

    public int getScrollerX(float scale) {
        return (int) (scrollerX * scale);
    }

    public int getScrollerY(float scale) {
        return (int) (scrollerY * scale);
    }

    public int getScrollerWidth(float scale) {
        return (int) (scrollerWidth * scale);
    }

    public int getScrollerHeight(float scale) {
        return (int) (scrollerHeight * scale);
    }

    public boolean getPinchToZoom() {
        return pinchToZoom;
    }

    public boolean shouldOpenInBrowser() {
        return openInBrowser;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public HashMap<ActionDataSource.ActionTrigger, ActionDataSource> getActions() {
        return mActions;
    }

    // Returns the download path of the layer's asset, or null if there is none.
    // Does not check if the path is valid.
    public String getDownloadPath(float scale) {

        String path = null;

        // getPath() is only filled for image layers. For other layer types the asset lookup gets a
        // null path.
        if (mProject != null) {
            Asset asset = AssetDao.getAsset(getPath(), mProject);
            if (asset != null) {
                path = asset.getDownloadPath(scale);
            }
        }

        return path;
    }

    /**
     * Builds a packed colour from a nested {r,g,b[,a]} object stored under the given name. Black
     * is returned if the object is missing or any of r, g or b is absent.
     */
    private int getColorFromJsonObject(JsonObject jsonObject, String name) {

        int color = Color.BLACK;

        if (jsonObject != null) {
            if (jsonObject.has(name)) {
                JsonObject colorJsonObject = jsonObject.get(name).getAsJsonObject();

                if (colorJsonObject != null) {
                    if (colorJsonObject.has("r") && colorJsonObject.has("g") &&
                        colorJsonObject.has("b")) {
                        int r = colorJsonObject.get("r").getAsInt();
                        int g = colorJsonObject.get("g").getAsInt();
                        int b = colorJsonObject.get("b").getAsInt();

                        if (colorJsonObject.has("a")) {
                            // Alpha arrives as a fraction and is scaled to 0–255 with truncation.
                            // For example, 0.5 × 255 = 127.5, which becomes 127.
                            int a = (int) (colorJsonObject.get("a").getAsFloat() * 255);
                            color = Color.argb(a, r, g, b);

                        } else {
                            color = Color.rgb(r, g, b);
                        }
                    }
                }
            }
        }

        return color;
    }
}
