/*
 * A mutable holder filled one field at a time through its setters. The success flag, project and
 * assets can be read back, while sections can only be set here. Each field is false or null until
 * its setter runs.
 */
package com.garsatro.apdk.models;

import java.util.ArrayList;

/**
 * A project's data as ProjectDataDeserializer reads it: the project, its sections and its assets.
 */
public class ProjectDataResponse {

    private boolean mSuccess;
    private GarsaTroProject mProject;
    /**
     * Setters keep the list reference they are given, so later changes to that list show through
     * here.
     */
    private ArrayList<ProjectSection> mSections;
    private ArrayList<Asset> mAssets;

    public boolean getSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    public GarsaTroProject getProject() {
        return mProject;
    }

    public void setProject(GarsaTroProject project) {
        mProject = project;
    }

    public void setSections(ArrayList<ProjectSection> sections) {
        mSections = sections;
    }

    public ArrayList<Asset> getAssets() {
        return mAssets;
    }

    public void setAssets(ArrayList<Asset> assets) {
        mAssets = assets;
    }
}
