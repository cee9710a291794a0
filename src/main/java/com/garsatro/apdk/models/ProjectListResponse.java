package com.garsatro.apdk.models;

import java.util.ArrayList;

/**
 * The account's projects for one device type, as ProjectListDeserializer reads them.
 */
public class ProjectListResponse {

    private final ArrayList<GarsaTroProject> mProjects;

    public ProjectListResponse(ArrayList<GarsaTroProject> projects) {
        mProjects = projects;
    }

    public ArrayList<GarsaTroProject> getProjects() {
        return mProjects;
    }
}
