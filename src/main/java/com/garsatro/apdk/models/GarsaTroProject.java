/*
 * Models a project both as a Gson-mapped object and as an ORMLite table row that also keeps the
 * project's raw JSON, and sizes layouts for the current screen. loadFromCache fetches the stored
 * row through GarsaTroProjectDao and rebuilds a full project from its JSON with the page and
 * project-data deserializers. A single static context and a single static device type are shared
 * by every instance. setContext must run before getScale, getWidth, getHeight or getDeviceType,
 * and DeviceType computes the device type on first use. Pages, sections, assets and tracking IDs
 * are held in fields only and have no table columns.
 */
package com.garsatro.apdk.models;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import com.garsatro.apdk.R;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.deserializers.PageDeserializer;
import com.garsatro.apdk.deserializers.ProjectDataDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@DatabaseTable
public class GarsaTroProject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Local row key generated by the database, separate from the remote project ID in mProjectId.
     */
    @DatabaseField(generatedId = true)
    private int mId;

    /**
     * Raw project JSON; isLoaded is true only once it is set, and loadFromCache parses it back
     * into a project.
     */
    @DatabaseField
    private String mJson;

    /**
     * Static, so one device type is shared by every project; it is not stored in the table, and
     * calculateDeviceType fills it the first time a size or scale getter finds it null.
     */
    @Expose(serialize = false)
    @DatabaseField(persisted = false) // Determine at run time
    private static String mDevice;

    /**
     * Not a database column; Asset.getDownloadPath passes it when building URLs for released
     * assets.
     */
    @Expose
    private String mSnapshotId;

    @Expose
    @SerializedName("_id")
    @DatabaseField(columnName = COLUMN_PROJECT_ID)
    private String mProjectId;

    @Expose
    @SerializedName("account")
    @DatabaseField
    private String mAccountId;

    @Expose
    @SerializedName("lastMod")
    @DatabaseField
    private Date mLastModified;

    @SerializedName("launchPage")
    private String mLaunchPageId;

    @Expose
    @SerializedName("name")
    @DatabaseField
    private String mProjectName;

    @Expose
    @SerializedName("platform")
    @DatabaseField
    private String mPlatform;

    @Expose
    @SerializedName("orientation")
    @DatabaseField
    private String mOrientation;

    @Expose
    @SerializedName("available")
    @DatabaseField
    private boolean mAvailable;

    /**
     * Release vs Debug refers to which version of the app to show.
     */
    @Expose
    @DatabaseField(columnName = COLUMN_IS_RELEASED)
    private boolean mReleased;

    @Expose
    @SerializedName("icon")
    @DatabaseField
    private String mIconName;

    @Expose
    @SerializedName("iconVersion")
    @DatabaseField
    private int mIconVersion;

    /**
     * Column names used by the mProjectId and mReleased annotations, declared as constants so they
     * can be referenced by name.
     */
    public static final String COLUMN_PROJECT_ID = "projectId";
    public static final String COLUMN_IS_RELEASED = "isReleased";

    /**
     * Sections, tracking IDs, assets and the page map carry no DatabaseField, so they are not
     * stored in the project table.
     */
    private ArrayList<ProjectSection> mSections;
    public static final String SECTIONS_FIELD_NAME = "mSections";

    @SerializedName("trackingIds")
    private ArrayList<String> mTrackingIds;

    private ArrayList<Asset> mAssets;

    private HashMap<String, ProjectPage> mPagesById;

    /**
     * Shared by every instance and by the static helpers; getScale needs it to be an Activity,
     * while the other size methods only need its resources.
     */
    private static Context sContext = null;

    /**
     * ORMLite builds rows with a no-argument constructor, and Gson calls it too when present, so
     * setDefaultValues runs before fields are filled. A JSON without trackingIds therefore leaves
     * an empty list rather than null.
     */
    public GarsaTroProject() {
        this.setDefaultValues();
    }

    /**
     * Starts as a released project; setDefaultValues runs first, so this true overrides its false.
     */
    public GarsaTroProject(String _accountId, String _projectId) {
        this.setDefaultValues();

        mProjectId = _projectId;
        mAccountId = _accountId;
        mReleased = true;
    }

    /**
     * @return The SVUID for classes implementing the java.io.Serializable interface.
     */
    public static long getSerialVersionId() {
        return serialVersionUID;
    }

    /**
     * @param pageId Desired ProjectPage object ID.
     * @return The ProjectPage object for the desired pageId.
     */
    public ProjectPage getPageById(String pageId) {
        // Null both when no page map has been set and when the ID is absent from it.
        return (mPagesById == null) ? null : mPagesById.get(pageId);
    }

    /**
     * Measures to the right and bottom edges of the visible frame, so any offset above or left of
     * it counts as screen. For example, a frame with top 48 and height 1872 gives a window height
     * of 1920.
     * sContext must be an Activity here. Computes the shared device type first if it is still
     * null.
     */
    public float getScale(boolean safeZone) {
        Rect bounds = new Rect();
        Activity activity = (Activity) GarsaTroProject.sContext;
        View content = activity.findViewById(android.R.id.content);
        content.getWindowVisibleDisplayFrame(bounds);

        int winWidth = bounds.width() + bounds.left;
        int winHeight = bounds.height() + bounds.top;

        // getDeviceType fills the shared device type first if needed, and DeviceType.getScale then
        // fits the layout size for that type into winWidth by winHeight.
        return DeviceType.getScale(sContext, getDeviceType(), winWidth, winHeight, safeZone);
    }

    /**
     * Layout dimensions are stored as landscape width and height, so portrait returns the *_height
     * value as the width and any other orientation returns *_width. For example, an ap1 device in
     * portrait gets ap1_height. getDimensionPixelOffset truncates to whole pixels, and 0 is
     * returned only if the device type is none of the three known values.
     */
    public int getWidth() {
        int width = 0;
        if (mDevice == null)
            calculateDeviceType();

        Resources res = GarsaTroProject.sContext.getResources();
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mDevice.equals("ap1"))
                width = res.getDimensionPixelOffset(R.dimen.ap1_height);
            else if (mDevice.equals("ap2"))
                width = res.getDimensionPixelOffset(R.dimen.ap2_height);
            else if (mDevice.equals("at"))
                width = res.getDimensionPixelOffset(R.dimen.at_height);
        } else {
            if (mDevice.equals("ap1"))
                width = res.getDimensionPixelOffset(R.dimen.ap1_width);
            else if (mDevice.equals("ap2"))
                width = res.getDimensionPixelOffset(R.dimen.ap2_width);
            else if (mDevice.equals("at"))
                width = res.getDimensionPixelOffset(R.dimen.at_width);
        }

        return width;
    }

    /**
     * Mirrors getWidth: landscape reads the *_height dimension and other orientations the *_width
     * one, so an at device in portrait gets at_width as its height.
     */
    public int getHeight() {
        int height = 0;
        if (mDevice == null)
            calculateDeviceType();

        Resources res = GarsaTroProject.sContext.getResources();
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mDevice.equals("ap1"))
                height = res.getDimensionPixelOffset(R.dimen.ap1_height);
            else if (mDevice.equals("ap2"))
                height = res.getDimensionPixelOffset(R.dimen.ap2_height);
            else if (mDevice.equals("at"))
                height = res.getDimensionPixelOffset(R.dimen.at_height);
        } else {
            if (mDevice.equals("ap1"))
                height = res.getDimensionPixelOffset(R.dimen.ap1_width);
            else if (mDevice.equals("ap2"))
                height = res.getDimensionPixelOffset(R.dimen.ap2_width);
            else if (mDevice.equals("at"))
                height = res.getDimensionPixelOffset(R.dimen.at_width);
        }

        return height;
    }

    /*
    Determine the device type from context.  Useful for determining what scale factor to apply
    content.
     */
    public static void calculateDeviceType() {
        DeviceType deviceTypeObj = new DeviceType(GarsaTroProject.sContext);
        mDevice = deviceTypeObj.getDeviceType();
    }

    /**
     * Creates and sets any common default values necessary upon object instantiation.
     */
    private void setDefaultValues() {
        mReleased = false;
        mTrackingIds = new ArrayList<String>();
    }

    /**
     * Compares only the project IDs of the exact same class, so the released and unreleased copies
     * of one project are equal.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null
                && obj.getClass() == this.getClass()
                && this.getProjectId().equals(((GarsaTroProject) obj).getProjectId());
    }

    /**
     * Load the desired project from cache
     * @param projectId The project ID of the desired cached project
     * @param release Whether to load the released version of the project
     * @return The project parsed from the cached JSON
     */
    public static GarsaTroProject loadFromCache(String projectId, boolean release) {
        // Expects a row for this remote ID and release flag to exist, since its JSON is read
        // straight away.
        final GarsaTroProject cachedProject =
                GarsaTroProjectDao.getProjectByRemoteId(projectId, release);
        ProjectDataResponse cachedResponse;

        String projectJSON = cachedProject.getJson();
        // The two custom adapters take over parsing of every ProjectPage and ProjectDataResponse
        // in the cached JSON; other types use Gson's default mapping.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(ProjectPage.class, new PageDeserializer())
                .registerTypeAdapter(ProjectDataResponse.class, new ProjectDataDeserializer())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();
        // Parsing goes through the New Relic Gson instrumentation wrapper rather than calling gson
        // directly.
        cachedResponse = GsonInstrumentation.fromJson(gson, projectJSON, ProjectDataResponse.class);

        // Returns the project built from the JSON, a different object from the row fetched above.
        return cachedResponse.getProject();
    }

    /**
     * @return The local SQLite ID of this object.
     */
    public int getId() {
        return mId;
    }

    /**
     * @param _id The desired local SQLite ID of this object.
     */
    public void setId(int _id) {
        this.mId = _id;
    }

    public String getJson() {
        return mJson;
    }

    public void setJson(String json) {
        this.mJson = json;
    }

    /**
     * @return The project ID assigned to this object upon creation.
     */
    public String getProjectId() {
        return mProjectId;
    }

    /**
     * @param _projectId The desired project ID of this object.
     */
    public void setProjectId(String _projectId) {
        this.mProjectId = _projectId;
    }

    /**
     * @return The account ID assigned to this object upon creation.
     */
    public String getAccountId() {
        return mAccountId;
    }

    /**
     * @param _accountId The desired account ID of this object.
     */
    public void setAccountId(String _accountId) {
        this.mAccountId = _accountId;
    }

    public String getIconName() {
        return mIconName;
    }

    public void setIconName(String iconName) {
        this.mIconName = iconName;
    }

    public int getIconVersion() {
        return mIconVersion;
    }

    public void setIconVersion(int iconVersion) {
        this.mIconVersion = iconVersion;
    }

    public Date getLastModified() {
        return mLastModified;
    }

    public void setLastModified(Date lastModified) {
        this.mLastModified = lastModified;
    }

    public String getLaunchPageId() {
        return mLaunchPageId;
    }

    public void setLaunchPageId(String launchPageId) {
        this.mLaunchPageId = launchPageId;
    }

    public String getName() {
        return mProjectName;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public void setPlatform(String platform) {
        this.mPlatform = platform;
    }

    /**
     * Returns the shared device type as it stands, without computing it; it stays null until a
     * size, scale or device-type call or calculateDeviceType has run.
     */
    public String getDevice() {
        return mDevice;
    }

    public String getOrientation() {
        return mOrientation;
    }

    public void setOrientation(String orientation) {
        this.mOrientation = orientation;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public boolean isReleased() {
        return mReleased;
    }

    public boolean isLoaded() {
        return (mJson != null);
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Replacing the context does not reset the shared device type; call calculateDeviceType
     * afterwards if it should follow the new screen.
     */
    public static void setContext(Context context) {
        GarsaTroProject.sContext = context;
    }

    public String getDeviceType() {
        if (mDevice == null)
            calculateDeviceType();
        return mDevice;
    }

    /**
     * Reads the same field as isReleased.
     */
    public boolean getReleased() {
        return mReleased;
    }

    public void setReleased(boolean _released) {
        this.mReleased = _released;
    }


    /**
     * Returns the stored map itself, the same one getPageById reads.
     */
    public HashMap<String, ProjectPage> getPagesById() {
        return mPagesById;
    }

    public void setPagesById(HashMap<String, ProjectPage> _pagesById) {
        this.mPagesById = _pagesById;
    }

    public String getSnapshotId() {
        return mSnapshotId;
    }

    public void setSnapshotId(String snapshotId) {
        this.mSnapshotId = snapshotId;
    }

    /**
     * Reads the same field as getName.
     */
    public String getProjectName() {
        return mProjectName;
    }

    public void setProjectName(String projectName) {
        this.mProjectName = projectName;
    }

    public boolean getAvailable() {
        return mAvailable;
    }

    public void setAvailable(boolean available) {
        this.mAvailable = available;
    }

    /**
     * The list getters return the stored lists themselves, so changes made through them change
     * this project.
     */
    public ArrayList<ProjectSection> getSections() {
        return mSections;
    }

    public void setSections(ArrayList<ProjectSection> sections) {
        this.mSections = sections;
    }

    public ArrayList<String> getTrackingIds() {
        return mTrackingIds;
    }

    public void setTrackingIds(ArrayList<String> trackingIds) {
        this.mTrackingIds = trackingIds;
    }

    public ArrayList<Asset> getAssets() {
        return mAssets;
    }

    public void setAssets(ArrayList<Asset> assets) {
        this.mAssets = assets;
    }
}
