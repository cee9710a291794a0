/*
 * Holds one project asset both as a Gson-mapped object and as an ORMLite table row, and turns it
 * into a download URL. getDownloadPath reads the account, project and snapshot IDs from the
 * attached GarsaTroProject. It passes them, with this asset's path and version, to the shared
 * GarsaTroAPI instance, and the released flag picks which getAssetUrl overload is used. Equality
 * and hashing rest on the remote asset ID only.
 */
package com.garsatro.apdk.models;

import android.util.Log;

import com.garsatro.apdk.networking.GarsaTroAPI;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Asset {

    private final static String TAG = Asset.class.getSimpleName();

    /**
     * Local row key generated by the database; unrelated to the remote asset ID in mAssetId.
     */
    @DatabaseField(generatedId = true)
    private int mId;

    // The ID of the parent project
    @DatabaseField(columnName = PROJECT_ID_FIELD_NAME)
    private String mProjectId;

    // The asset ID
    @SerializedName("_id")
    @DatabaseField(columnName = COLUMN_REMOTE_RESOURCE_ID)
    private String mAssetId;

    // The remote path of this asset
    @SerializedName("path")
    @DatabaseField(columnName = COLUMN_PATH)

    private String mPath;
    // Asset type (image, video, etc.)
    @SerializedName("type")
    @DatabaseField
    private String mType;

    // The revision (version) of this asset
    @SerializedName("version")
    @DatabaseField
    private int mVersion;

    // Is this asset released? (true or false)
    @DatabaseField(columnName = COLUMN_RELEASED)
    private boolean mReleased;

    // The asset's parent project
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = PROJECT_FIELD_NAME)
    @Expose
    @SerializedName("project")
    private GarsaTroProject mProject;
    /**
     * Column names referenced by the field annotations above; changing one renames the database
     * column.
     */
    public static final String PROJECT_FIELD_NAME = "project";
    public static final String PROJECT_ID_FIELD_NAME = "project_id";

    public static final String COLUMN_RELEASED = "released";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_REMOTE_RESOURCE_ID = "mAssetId";

    /**
     * Returns null when no project is attached. The scale goes to the API unchanged and densityStr
     * only feeds the log, so a scale of 1.5 logs 2x while getAssetUrl receives 1.5.
     */
    public String getDownloadPath(float scale) {
        if (mProject == null) {
            return null;
        }

        String densityStr = "1x";
        if (scale > 1.0f) {
            densityStr = "2x";
        }
        Log.v(TAG, "Download scale " + densityStr);

        String assetUrl = null;
        // Released assets add the project's snapshot ID to the URL call, and unreleased ones use
        // the overload without it. The choice uses this asset's own flag, not the project's.
        if (mReleased) {
            assetUrl = GarsaTroAPI.getInstance().getAssetUrl(
                    mProject.getAccountId(),
                    mProject.getProjectId(),
                    mProject.getSnapshotId(),
                    scale,
                    getPath(),
                    mVersion);
        } else {
            assetUrl = GarsaTroAPI.getInstance().getAssetUrl(
                    mProject.getAccountId(),
                    mProject.getProjectId(),
                    scale,
                    getPath(),
                    mVersion);
        }

        return assetUrl;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getAssetId() {
        return mAssetId;
    }

    public void setAssetId(String assetId) {
        mAssetId = assetId;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    public boolean getReleased() {
        return mReleased;
    }

    public void setReleased(boolean released) {
        mReleased = released;
    }

    public GarsaTroProject getProject() {
        return mProject;
    }

    public void setProject(GarsaTroProject _project) {
        mProject = _project;
    }

    /**
     * Only the exact same class counts, and only the asset IDs are compared, so two instances with
     * the same ID but different versions or paths are equal.
     */
    @Override
    public boolean equals(Object object) {
        return (object != null
                && object.getClass() == this.getClass()
                && this.getAssetId().equals(((Asset) object).getAssetId()));
    }

    @Override
    public int hashCode() {
        // Follows equals: the asset ID alone.
        return mAssetId == null ? 0 : mAssetId.hashCode();
    }
}
