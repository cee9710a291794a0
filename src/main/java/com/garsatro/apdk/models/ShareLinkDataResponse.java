package com.garsatro.apdk.models;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * What a share link points at: the account and project, the project's name, the link type ("live"
 * for a released project) and the project's layouts keyed by device type and orientation.
 */
public class ShareLinkDataResponse {

    @SerializedName("account")
    private String mAccountId;

    @SerializedName("app")
    private String mProjectId;

    @SerializedName("name")
    private String mProjectName;

    @SerializedName("type")
    private String mType;

    @SerializedName("layoutTypes")
    private HashMap<String, ProjectLayoutInfo> mLayoutTypes;

    public String getAccountId() {
        return mAccountId;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public String getProjectName() {
        return mProjectName;
    }

    public String getType() {
        return mType;
    }

    public HashMap<String, ProjectLayoutInfo> getLayoutTypes() {
        return mLayoutTypes;
    }
}
