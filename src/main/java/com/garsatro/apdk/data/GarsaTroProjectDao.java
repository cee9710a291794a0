/*
 * Stores, finds and deletes GarsaTroProject rows through an ORMLite DAO bound once, when the class
 * loads, to the shared database. A project is identified by its remote project ID together with
 * the released flag, so a released copy and a preview copy of the same project are separate rows.
 * saveProject upserts on that pair through getProjectByRemoteId, and deleteAllPreviewProjects
 * walks getPreviewerProjects and deletes each one. Errors go to Bugsnag or the log and come back
 * as false, null or an empty list.
 */
package com.garsatro.apdk.data;

import android.util.Log;

import com.garsatro.apdk.models.GarsaTroProject;
import com.bugsnag.android.Bugsnag;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GarsaTroProjectDao {

    private static final String TAG = GarsaTroProjectDao.class.getSimpleName();

    private static final DatabaseAdapter db = DatabaseHelper.getDatabase();

    private static final Dao<GarsaTroProject, Integer> mProjectDao = db.getProjectDao();

    /**
     * Returns every unreleased project; the list is never null and is empty when the query fails.
     */
    public static ArrayList<GarsaTroProject> getPreviewerProjects() {
        ArrayList<GarsaTroProject> previewers = new ArrayList<GarsaTroProject>();
        try {
            List<GarsaTroProject> response = mProjectDao.query(mProjectDao.queryBuilder().where().eq(GarsaTroProject.COLUMN_IS_RELEASED, false).prepare());
            if (response != null) previewers.addAll(response);
        } catch (SQLException e) {
            Log.e(TAG, "Database exception", e);
        }
        return previewers;
    }

    public static boolean saveProject(GarsaTroProject project) {

        boolean isSaved = false;

        if (project == null) {
            isSaved = false;
        } else {
            GarsaTroProject persistedProject = null;
            try {
                // If the lookup throws, the error is reported and the project is created as a new
                // row.
                persistedProject = getProjectByRemoteId(project.getProjectId(), project.getReleased());
            } catch (Exception e) {
                Bugsnag.notify(e);
            }

            try {
                if (persistedProject == null) {
                    mProjectDao.create(project);
                } else {
                    // The found row's database ID is copied onto project, so the update reaches
                    // that row.
                    project.setId(persistedProject.getId());
                    mProjectDao.update(project);
                }
                isSaved = true;
            } catch (SQLException e) {
                Bugsnag.notify(e);
            }
        }

        return isSaved;
    }

    /**
     * A null project gives false without touching the database.
     */
    public static boolean deleteProject(GarsaTroProject project) {

        boolean isDeleted = false;

        if (project == null) {
            isDeleted = false;
        } else {
            try {
                mProjectDao.delete(project);
                isDeleted = true;
            } catch (SQLException e) {
                Bugsnag.notify(e);
            }
        }

        return isDeleted;
    }

    /**
     * Stops at the first failed delete and returns false; with no preview projects at all it
     * returns true.
     */
    public static boolean deleteAllPreviewProjects() {

        boolean deleted = true;
        ArrayList<GarsaTroProject> localProjects = getPreviewerProjects();

        for (GarsaTroProject project : localProjects) {
            if (!deleteProject(project)) {
                deleted = false;
                break;
            }
            deleted = true;
        }

        return deleted;
    }


    /**
     * Returns the first row matching both the remote ID and the released flag, or null when none
     * match or the query fails.
     */
    public static GarsaTroProject getProjectByRemoteId(String projectId, boolean isReleased) {
        GarsaTroProject project = null;

        try {
            List<GarsaTroProject> response = mProjectDao.query(
                    mProjectDao.queryBuilder().where().eq(GarsaTroProject.COLUMN_PROJECT_ID, projectId).and().eq(GarsaTroProject.COLUMN_IS_RELEASED, isReleased).prepare());
            if (response.size() > 0) {
                project = response.get(0);
            }
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }
        return project;
    }
}
