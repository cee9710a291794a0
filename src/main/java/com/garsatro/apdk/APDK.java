/*
 * Holds process-wide SDK state as a singleton: the selected account, project, released flag and
 * snapshot id, plus the current ProjectActivity and a shared image loader. getInstance(Context)
 * must run before the no-argument getInstance, which throws otherwise, and Application.init calls
 * it first. getCurrentProjectData checks the local project store, asks GarsaTroAPI for fresh data,
 * then saves and delivers it, falling back to the cached copy on error. cancelDownloads,
 * clearCache and logout tear down and rebuild the image loader; the last two also empty the
 * network request cache and recreate the database tables.
 */
package com.garsatro.apdk;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.android.volley.Response;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.data.DatabaseHelper;
import com.garsatro.apdk.interfaces.NetworkErrorProcessingCompleteListener;
import com.garsatro.apdk.listeners.NetworkErrorListener;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.ProjectDataResponse;
import com.garsatro.apdk.networking.GarsaTroAPI;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.garsatro.apdk.networking.ReachabilityManager;
import com.garsatro.apdk.networking.RequestManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.sql.SQLException;

/**
 * The Main SDK class
 */
public class APDK {
    private static final String TAG = APDK.class.getSimpleName();
    private static APDK instance = null;
    private String mCompiledAccountId;
    private String mCompiledProjectId;
    private boolean mCompiledAsPreviewer;
    /**
     * Starts as the session's stored account id and is then overwritten by setAccountId, which
     * ProjectActivity calls with the account extra from its Intent.
     */
    private String mAccountId;
    private String mProjectId;
    /**
     * Set here only when a released project's snapshot id arrives in getCurrentProjectData; for
     * drafts it stays as last set.
     */
    private String mSnapshotId;
    private boolean mIsReleased;
    private Context mContext;
    /**
     * ProjectActivity registers itself here in onCreate and clears it in onDestroy only if it is
     * still the registered activity.
     */
    private ProjectActivity mProjectActivity;
    /**
     * Null until getImageLoader builds it; cancelDownloads drops it and immediately rebuilds it.
     */
    private ImageLoader mImageLoader;

    /**
     * The first context passed in is kept for the singleton's lifetime and is used for the image
     * caches and network error handling.
     */
    protected APDK(Context context) {
        mContext = context;
        GarsaTroSession session = GarsaTroSession.getInstance(context);
        mAccountId = session.getAccountId();
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore their context
     * argument.
     */
    public static APDK getInstance(Context context) {
        if (null == instance) {
            instance = new APDK(context);
        }
        return instance;
    }

    /**
     * For callers after startup; throws IllegalStateException if getInstance(Context) has not run
     * yet.
     */
    public static APDK getInstance() {
        if (null == instance) {
            throw new IllegalStateException("APDK not properly initialized");
        }
        return instance;
    }

    public String getCompiledAccountId() {
        return mCompiledAccountId;
    }

    public void setCompiledAccountId(String compiledAccountId) {
        mCompiledAccountId = compiledAccountId;
    }

    public String getCompiledProjectId() {
        return mCompiledProjectId;
    }

    public void setCompiledProjectId(String compiledProjectId) {
        mCompiledProjectId = compiledProjectId;
    }

    public boolean isCompiledAsPreviewer() {
        return mCompiledAsPreviewer;
    }

    public void setCompiledAsPreviewer(boolean compiledAsPreviewer) {
        mCompiledAsPreviewer = compiledAsPreviewer;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    public String getSnapshotId() {
        return mSnapshotId;
    }

    public void setSnapshotId(String snapshotId) {
        mSnapshotId = snapshotId;
    }

    public boolean isReleased() {
        return mIsReleased;
    }

    public void setReleased(boolean released) {
        mIsReleased = released;
    }

    public ProjectActivity getProjectActivity() {
        return mProjectActivity;
    }

    public void setProjectActivity(ProjectActivity projectActivity) {
        mProjectActivity = projectActivity;
    }

    /**
     * Load the metadata for the currently configured project from the network. If the request fails
     * and the project was loaded before, the cached project is delivered as well.
     *
     * @param listener      Receives the project metadata
     * @param errorListener Receives error notifications
     */
    public void getCurrentProjectData(Response.Listener<GarsaTroProject> listener,
                                      NetworkErrorProcessingCompleteListener<String> errorListener) {

        ReachabilityManager.isConnectionAvailable(mContext);
        // The lookup keys on both project id and released flag, so a draft and a released copy of
        // the same project are separate stored entries.
        GarsaTroProject project = GarsaTroProjectDao.getProjectByRemoteId(mProjectId, mIsReleased);

        // On first use a record holding only the ids is saved, so the error fallback below always
        // has an object to test with isLoaded.
        if (null == project) {
            project = new GarsaTroProject();
            project.setAccountId(mAccountId);
            project.setProjectId(mProjectId);
            project.setReleased(mIsReleased);

            // Persist this object to the local project list
            GarsaTroProjectDao.saveProject(project);
        }

        // Effectively-final copy so the anonymous error listener can capture it.
        final GarsaTroProject storedProject = project;

        final Response.Listener<ProjectDataResponse> projectDataListener = new Response.Listener<ProjectDataResponse>() {
            @Override
            public void onResponse(ProjectDataResponse response) {
                // The fetched project is saved before the caller sees it, and asset prefetching
                // starts only after the caller's listener returns.
                GarsaTroProject project = response.getProject();
                GarsaTroProjectDao.saveProject(project);
                listener.onResponse(project);

                // Start prefetching assets
                GarsaTroAPI.getInstance().prefetchAssets(project);
            }
        };

        // If there's an error, notify so we can take appropriate action (load project from cache)
        final NetworkErrorListener cacheFallbackListener = new NetworkErrorListener(mContext,
                new NetworkErrorProcessingCompleteListener<String>() {
                    @Override
                    public void onProcessingComplete(String error) {
                        // The caller's error listener always runs first; if the project was loaded
                        // before, the success listener then also runs with the cached copy, so one
                        // request can produce both callbacks.
                        errorListener.onProcessingComplete(error);

                        // If the project was previously loaded, load it from cache
                        if (storedProject.isLoaded()) {
                            GarsaTroProject actualProject = GarsaTroProject.loadFromCache(storedProject.getProjectId(), storedProject.isReleased());
                            listener.onResponse(actualProject);
                        }
                    }
                });

        // Drafts fetch project data directly. Released projects first resolve the current snapshot
        // id, then fetch that snapshot. Both steps share cacheFallbackListener, so a failure at
        // either step takes the cached path.
        if (!project.isReleased()) {
            GarsaTroAPI.getInstance().getProjectData(mProjectId, projectDataListener, cacheFallbackListener);
        } else {
            GarsaTroAPI.getInstance().getSnapshotId(mProjectId,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Stored before the snapshot fetch so getSnapshotId reports the
                            // snapshot being loaded.
                            mSnapshotId = response;
                            GarsaTroAPI.getInstance().getSnapshotData(mProjectId, mSnapshotId, projectDataListener, cacheFallbackListener);
                        }
                    },
                    cacheFallbackListener);
        }
    }

    /**
     * Destroying the loader stops its queued work; getImageLoader then builds and initialises a
     * fresh one, so callers of getImageLoader never get null afterwards.
     */
    public void cancelDownloads() {
        if (null != mImageLoader) {
            mImageLoader.destroy();
            mImageLoader = null;
        }
        getImageLoader();
    }

    /**
     * Lazily configures the library's singleton ImageLoader once: fade-in display with memory and
     * disk caching, a disk cache in external storage when mounted and internal storage otherwise,
     * hashed file names, and a size-limited memory cache.
     */
    public ImageLoader getImageLoader() {
        if (null == mImageLoader) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new FadeInBitmapDisplayer(400))
                    .build();

            ImageLoaderConfiguration.Builder config =
                    new ImageLoaderConfiguration.Builder(mContext.getApplicationContext());
            config.defaultDisplayImageOptions(options);

            File cacheDir;
            // Even when storage reports mounted, getExternalCacheDir can return null, which the
            // check below handles.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                cacheDir = mContext.getExternalCacheDir();
            } else {
                cacheDir = mContext.getCacheDir();
            }

            // With no directory, no disk cache is set here and the configuration continues without
            // one.
            if (null != cacheDir) {
                Log.i(TAG, "Cache Dir: " + cacheDir.getAbsolutePath());
                config.diskCache(new UnlimitedDiscCache(cacheDir));
            } else {
                Log.i(TAG, "No cache directory available");
            }

            config.diskCacheFileNameGenerator(new HashCodeFileNameGenerator());
            // 500 * 1024 * 1024 = 524288000 bytes, which still fits in an int.
            config.diskCacheSize(500 * 1024 * 1024); // 500 MB
            int memoryCacheSizeFactor = 4;
            // A quarter of the heap, in bytes. Example: 268435456 / 4 = 67108864.
            config.memoryCacheSize((int) (Runtime.getRuntime().maxMemory() / memoryCacheSizeFactor));
            // The most recently queued image tasks run before older ones.
            config.tasksProcessingOrder(QueueProcessingType.LIFO);

            mImageLoader = ImageLoader.getInstance();
            mImageLoader.init(config.build());
        }
        return mImageLoader;
    }

    /**
     * Credentials are removed before the caches are wiped, so the next start has neither a
     * signed-in session nor stored project data.
     */
    public void logout() {
        GarsaTroSession session = GarsaTroSession.getInstance();
        session.removeCredentials();
        clearCache();
    }

    /**
     * Rebuilds the loader first so its caches can be cleared, then empties Volley's request cache
     * and drops and recreates the tables, leaving an empty schema.
     */
    public void clearCache() {
        GarsaTroAPI.getInstance();
        cancelDownloads();
        ImageLoader imageLoader = getImageLoader();
        imageLoader.clearDiskCache();
        imageLoader.clearMemoryCache();
        RequestManager.getRequestQueue().getCache().clear();
        try {
            DatabaseHelper.getDatabase().dropTables();
            DatabaseHelper.getDatabase().createTables();
        } catch (SQLException e) {
        }
    }
}
