/*
 * Describes one page as both an ORMLite row and a Gson-mapped object. It carries navigation ids,
 * safe zone flags, background colours and a raw layout JSON string. The layout string is parsed
 * into portrait and landscape layer lists and action maps. That happens eagerly in setLayoutJson,
 * or lazily on the first call to a layer getter. Scaling depends on the linked project, so
 * getProject must be set before either scale getter is called. Two pages are equal when their
 * server page ids match.
 */
package com.garsatro.apdk.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@DatabaseTable
public class ProjectPage implements Serializable {

    private static final String TAG = ProjectPage.class.getSimpleName();
    /**
     * Holds the Java field name of mPageId, which ORMLite also uses as the column name by default,
     * so queries can refer to that column by this constant.
     */
    public static final String PAGE_ID_FIELD_NAME = "mPageId";
    public static final String PROJECT_ID_FIELD_NAME = "project_id";
    public static final String COLUMN_PROJECT_ID = "projectId";
    public static final String SECTION_ID_FIELD_NAME = "section_id";

    /**
     * Local key generated by the database. It is separate from mPageId, the id that comes from the
     * JSON and is used by equals.
     */
    @DatabaseField(generatedId = true)
    private int mId;

    @Expose
    @DatabaseField
    @SerializedName("_id")
    private String mPageId;

    @Expose
    @DatabaseField
    @SerializedName("pageNumber")
    private int mPageNumber;

    /**
     * canBeNull = false makes ORMLite refuse to store a page without a section. foreignAutoRefresh
     * loads the section row when the page is read.
     */
    @Expose
    @DatabaseField(columnName = SECTION_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true,
                   canBeNull = false)
    @SerializedName("section")
    private ProjectSection mSection;

    @Expose
    @DatabaseField
    @SerializedName("nextPageId")
    private String mNextPageId;

    @Expose
    @DatabaseField
    @SerializedName("lastPageId")
    private String mLastPageId;

    @Expose
    @DatabaseField
    @SerializedName("name")
    private String mName;

    /**
     * Same rules as the section link: storing requires a project, and reading refreshes it
     * automatically.
     */
    @Expose
    @DatabaseField(columnName = PROJECT_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true,
                   canBeNull = false)
    @SerializedName("project")
    private GarsaTroProject mProject;

    @Expose
    @DatabaseField
    @SerializedName("layoutJson")
    private String mLayoutJson;

    @Expose
    @DatabaseField
    @SerializedName("landscapeSafeZoneMode")
    private boolean mLandscapeSafeZoneMode;

    @Expose
    @DatabaseField
    @SerializedName("portraitSafeZoneMode")
    private boolean mPortraitSafeZoneMode;

    @Expose
    @DatabaseField
    @SerializedName("landscapeBackgroundColor")
    private int mLandscapeBackgroundColor;

    @Expose
    @DatabaseField
    @SerializedName("protraitBackgroundColor")
    private int mPortraitBackgroundColor;

    private ArrayList<LayerDataSource> mLandscapeLayers;
    private ArrayList<LayerDataSource> mPortraitLayers;
    private HashMap<ActionDataSource.ActionTrigger, ActionDataSource> mPortraitActions;
    private HashMap<ActionDataSource.ActionTrigger, ActionDataSource> mLandscapeActions;

    /**
     * Constructs layer data sources and page actions for both orientations
     * from the layout JSON blob.
     */
    public void populateLayerDataSources() {

        if (mLayoutJson != null) {
            String jsonString = getLayoutJson();

            JsonParser parser = new JsonParser();
            // A malformed string or a missing "p", "l" or layer array throws here, out of the
            // caller.
            JsonObject object = parser.parse(jsonString).getAsJsonObject();
            JsonObject portrait = object.get("p").getAsJsonObject();
            JsonObject landscape = object.get("l").getAsJsonObject();

            JsonArray portraitLayerData = portrait.get("l").getAsJsonArray();
            ArrayList<LayerDataSource> portraitPageLayers = new ArrayList<>();
            Iterator<JsonElement> iterator = portraitLayerData.iterator();
            while (iterator.hasNext()) {
                // Each array element is cast directly to a JsonObject and passed to its own
                // LayerDataSource.
                JsonObject layerObject = (JsonObject) iterator.next();
                portraitPageLayers.add(new LayerDataSource(layerObject));
            }
            mPortraitLayers = portraitPageLayers;

            // If an orientation has no "a" array, its action map is not assigned here. On a fresh
            // page it stays null.
            if (portrait.has("a")) {
                JsonArray actionsArray = portrait.get("a").getAsJsonArray();
                mPortraitActions = ActionDataSource.parseActions(actionsArray);
            }

            JsonArray landscapeLayerData = landscape.get("l").getAsJsonArray();
            ArrayList<LayerDataSource> landscapePageLayers = new ArrayList<>();
            iterator = landscapeLayerData.iterator();
            while (iterator.hasNext()) {
                JsonObject layerObject = (JsonObject) iterator.next();
                landscapePageLayers.add(new LayerDataSource(layerObject));
            }
            mLandscapeLayers = landscapePageLayers;

            if (landscape.has("a")) {
                JsonArray actionsArray = landscape.get("a").getAsJsonArray();
                mLandscapeActions = ActionDataSource.parseActions(actionsArray);
            }
        }
    }

    /**
     * Gets the portrait scaling factor for the page, using the portrait
     * safe zone mode setting.
     * @return Float scaling factor for portrait orientation page layers
     */
    public float getPortraitScale() {
        GarsaTroProject project = getProject();
        // getProject() must not be null here. getScale works out the device type first if no
        // device is known yet.
        // Each orientation has its own safe zone flag, and that flag selects which scale the
        // project returns.
        return project.getScale(mPortraitSafeZoneMode);
    }

    /**
     * Gets the landscape scaling factor for the page, using the landscape
     * safe zone mode setting.
     * @return Float scaling factor for landscape orientation page layers
     */
    public float getLandscapeScale() {
        GarsaTroProject project = getProject();
        return project.getScale(mLandscapeSafeZoneMode);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getPageId() {
        return mPageId;
    }

    public void setPageId(String id) {
        mPageId = id;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public void setPageNumber(int number) {
        mPageNumber = number;
    }

    public ProjectSection getSection() {
        return mSection;
    }

    public void setSection(final ProjectSection _section) {
        mSection = _section;
    }

    public String getNextPageId() {
        return mNextPageId;
    }

    public void setNextPageId(final String id) {
        mNextPageId = id;
    }

    public String getLastPageId() {
        return mLastPageId;
    }

    public void setLastPageId(final String id) {
        mLastPageId = id;
    }

    public String getName() {
        return mName;
    }

    /**
     * Joins project, section and page names with slashes. For example, project "Guide", section
     * "Intro" and page "Cover" give "Guide/Intro/Cover". Returns null when the project or section
     * is not set.
     */
    public String getAnalyticsPath() {
        final GarsaTroProject _project = getProject();
        final ProjectSection _section = getSection();
        String path = null;

        if ((_project != null) && (_section != null)) {
            path = _project.getProjectName() + "/" + _section.getName() + "/" + getName();
        }

        return path;
    }

    public void setName(String name) {
        mName = name;
    }

    public ArrayList<LayerDataSource> getPortraitLayers() {
        // Parses lazily on first access. The result stays null if there is no layout JSON.
        if (mPortraitLayers == null) {
            populateLayerDataSources();
        }

        return mPortraitLayers;
    }

    public void setPortraitLayers(ArrayList<LayerDataSource> mPortraitLayers) {
        this.mPortraitLayers = mPortraitLayers;
    }

    public ArrayList<LayerDataSource> getLandscapeLayers() {
        if (mLandscapeLayers == null) {
            populateLayerDataSources();
        }
        return mLandscapeLayers;
    }

    public void setLandscapeLayers(ArrayList<LayerDataSource> mLandscapeLayers) {
        this.mLandscapeLayers = mLandscapeLayers;
    }

    public int getPortraitBackgroundColor() {
        return mPortraitBackgroundColor;
    }

    public void setPortraitBackgroundColor(int mPortraitBackgroundColor) {
        this.mPortraitBackgroundColor = mPortraitBackgroundColor;
    }

    public int getLandscapeBackgroundColor() {
        return mLandscapeBackgroundColor;
    }

    public void setLandscapeBackgroundColor(int mLandscapeBackgroundColor) {
        this.mLandscapeBackgroundColor = mLandscapeBackgroundColor;
    }

    public void setPortraitSafeZoneMode(boolean mPortraitSafeZoneMode) {
        this.mPortraitSafeZoneMode = mPortraitSafeZoneMode;
    }

    public void setLandscapeSafeZoneMode(boolean mLandscapeSafeZoneMode) {
        this.mLandscapeSafeZoneMode = mLandscapeSafeZoneMode;
    }

    public HashMap<ActionDataSource.ActionTrigger, ActionDataSource> getPortraitActions() {
        return mPortraitActions;
    }

    public HashMap<ActionDataSource.ActionTrigger, ActionDataSource> getLandscapeActions() {
        return mLandscapeActions;
    }

    public GarsaTroProject getProject() {
        return mProject;
    }

    public void setProject(GarsaTroProject _project) {
        mProject = _project;
    }

    public String getLayoutJson() {
        return mLayoutJson;
    }

    /**
     * The string is parsed as soon as it is set. Layout errors therefore surface here, and both
     * layer lists are replaced.
     */
    public void setLayoutJson(String layoutJson) {
        mLayoutJson = layoutJson;
        populateLayerDataSources();
    }

    /**
     * Equality depends only on mPageId, so two rows with different local ids but the same page id
     * are equal.
     */
    @Override
    public boolean equals(final Object other) {

        boolean equal = false;

        if (other != null) {
            if (other.getClass() == this.getClass()) {
                final ProjectPage otherPage = (ProjectPage) other;
                equal = (this.getPageId().equals(otherPage.getPageId()));
            }
        }

        return equal;
    }
}
