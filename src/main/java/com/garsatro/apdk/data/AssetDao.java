/*
 * Persists and looks up Asset rows through an ORMLite DAO taken once, when the class loads, from
 * the shared database helper. Saving is an upsert keyed on the asset's remote ID: a found row
 * lends its database ID to the incoming object so that update overwrites it, and otherwise a new
 * row is created. Database errors are reported to Bugsnag and turned into false or null results
 * instead of being thrown.
 */
package com.garsatro.apdk.data;

import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.Asset;
import com.bugsnag.android.Bugsnag;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AssetDao {

    private static final String TAG = AssetDao.class.getSimpleName();
    private static DatabaseAdapter db = DatabaseHelper.getDatabase();

    private static Dao<Asset, Integer> mAssetDao = db.getAssetDao();

    /**
     * Saves each asset in order but returns only the last save's result, so it returns false for
     * null or an empty list.
     */
    public static boolean saveResources(ArrayList<Asset> resources) {

        boolean saved;

        if (resources == null) {
            saved = false;
        } else {
            saved = false;
            for (Asset resource : resources) {
                saved = saveResource(resource);
            }
        }

        return saved;
    }

    public static boolean saveResource(Asset resource) {

        boolean isSaved = false;

        if (resource == null) {
            isSaved = false;
        } else {
            Asset persistedAsset = null;
            try {
                // A failed lookup is reported and treated as not found, so the asset is then
                // created as a new row.
                persistedAsset = getAssetByRemoteId(resource.getAssetId());
            } catch (Exception e) {
                Bugsnag.notify(e);
            }

            try {
                if (persistedAsset == null) {
                    mAssetDao.create(resource);
                } else {
                    resource.setId(persistedAsset.getId());
                    mAssetDao.update(resource);
                }
                isSaved = true;
            } catch (SQLException e) {
                Bugsnag.notify(e);
            }
        }

        return isSaved;
    }

    public static Asset getAssetByRemoteId(String assetId) {
        Asset resource = null;

        try {
            List<Asset> response = mAssetDao.query(mAssetDao.queryBuilder().where().eq(Asset.COLUMN_REMOTE_RESOURCE_ID, assetId).prepare());
            if (response.size() > 0) {
                resource = response.get(0);
            }
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }

        return resource;
    }

    /**
     * Matches on the path and on the project's released flag, and returns the first hit with its
     * project set, or null.
     */
    public static Asset getAsset(String path, GarsaTroProject project) {

        Asset asset = null;

        try {
            asset = mAssetDao.queryForFirst(mAssetDao.queryBuilder().where().eq(Asset.COLUMN_PATH, path).and().eq(Asset.COLUMN_RELEASED, project.getReleased()).prepare());
            if (asset != null) {
                asset.setProject(project);
            }
        } catch (SQLException e) {
            Bugsnag.notify(e);
        }

        return asset;

    }
}
