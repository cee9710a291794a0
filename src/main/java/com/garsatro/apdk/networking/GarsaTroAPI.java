/*
 * Builds REST URLs from a configurable API base and queues Volley requests for login, project
 * lists, project and snapshot data, share links, icons and push registration, and also prefetches
 * a project's assets through the image loader while counting progress. init creates the single
 * instance and must run after GarsaTroSession is set up, because the constructor reads the
 * session's API host. Each public fetch builds its URL with a private path helper from mApiBase,
 * wraps it in a GsonRequest, StringRequest or ImageRequest, and adds it to RequestManager's queue.
 * Results arrive later on the listeners. Project and snapshot data are saved through the DAOs
 * before the caller's listener runs.
 */
package com.garsatro.apdk.networking;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.garsatro.apdk.APDK;
import com.garsatro.apdk.data.GarsaTroProjectDao;
import com.garsatro.apdk.data.AssetDao;
import com.garsatro.apdk.listeners.IProgressListener;
import com.garsatro.apdk.models.GarsaTroProject;
import com.garsatro.apdk.models.Asset;
import com.garsatro.apdk.models.AuthenticationResponse;
import com.garsatro.apdk.models.DeviceType;
import com.garsatro.apdk.models.GCMRegistrationResponse;
import com.garsatro.apdk.models.ProjectDataResponse;
import com.garsatro.apdk.models.ProjectListResponse;
import com.garsatro.apdk.models.ShareLinkDataResponse;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GarsaTroAPI {

    // region Private Constants
    private final String TAG = getClass().getSimpleName();

    /**
     * Default base, used until setApiHost runs or when parsing the given host throws; setApiHost
     * appends the same /api/2/ suffix, so both forms end in a slash.
     */
    private static final String STANDARD_API_BASE = "https://api.service.example/api/2/";
    private static final String ANDROID_PATH = "android";

    /**
     * Sent as the version query parameter, and only on the login URL.
     */
    private static final String VERSION_TWO = "2";
    private static final String PROJECTS_PATH = "apps";
    private static final String LOGIN_PATH = "login";
    private static final String PUSH_PATH = "push";
    private static final String SUBSCRIBE_PATH = "subscribe";

    private static final String PARAM_VERSION = "version";
    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_PASSWORD = "pass";

    // endregion

    // region Static Properties

    private static GarsaTroAPI sInstance;

    // endregion

    // region Instance Properties

    private String mApiBase = STANDARD_API_BASE;

    /**
     * Supplies the device-type path segment for the project list, project data and snapshot data
     * URLs.
     */
    @NotNull
    private final DeviceType mDeviceType;

    // endregion

    // region Initializers

    public GarsaTroAPI(Context context) {
        // Reads the host from the session, so GarsaTroSession must already be initialized or this
        // throws IllegalStateException.
        mDeviceType = new DeviceType(context);
        setApiHost(GarsaTroSession.getInstance().getApiHost());
    }

    // endregion

    // region Static Methods

    public static void init(Context context) {
        // Replaces any earlier instance, so a second init builds the device type again and rereads
        // the session host.
        sInstance = new GarsaTroAPI(context);
        // Every fetch method adds to RequestManager's queue, so it is initialized here together
        // with the instance.
        RequestManager.init(context);
    }

    public static GarsaTroAPI getInstance() {
        // Throws until init has run, because an instance cannot be built here without a Context.
        if (sInstance == null) {
            throw new IllegalStateException("GarsaTroAPI not properly initialized");
        }
        return sInstance;
    }

    // endregion

    // region Instance Methods

    public void setApiHost(String apiHost) {
        // Appends the fixed API path, so a host value H becomes H/api/2/ and every path helper
        // builds on that.
        String host = apiHost + "/api/2/";
        try {
            Uri.parse(host);
            this.mApiBase = host;
        } catch (Exception e) {
            // If parsing throws, the default base replaces the given host.
            this.mApiBase = STANDARD_API_BASE;
        }
    }

    /**
     * Authenticate With GarsaTro Servers
     *
     * @param email         user email
     * @param password      user password
     * @param listener      callback for successful authentication
     * @param errorListener callback for unsuccessful authentication
     */
    public void authenticate(String email, String password, final Response.Listener<AuthenticationResponse> listener, Response.ErrorListener errorListener) {
        // Email and password travel as query parameters of a GET, along with version=2.
        String uri = authenticateUrl(email, password);
        // The full url carries the password, so only the path is logged
        Log.v(TAG, "GET " + mApiBase + LOGIN_PATH);

        // GsonRequest parses the body into AuthenticationResponse and hands it to listener on
        // success.
        GsonRequest<AuthenticationResponse> request = new GsonRequest<>(
                Request.Method.GET,
                uri,
                AuthenticationResponse.class,
                listener,
                errorListener);

        RequestManager.getRequestQueue().add(request);
    }

    /**
     * Retrieve Account and Project List Information
     *
     * @param listener      callback for successful data retrieval
     * @param errorListener callback for unsuccessful project list retrieval
     */
    public void getAccountAndProjectList(final Response.Listener<ProjectListResponse> listener, final Response.ErrorListener errorListener) {
        final GarsaTroSession garsaTroSession = GarsaTroSession.getInstance();
        // Chains two requests: it logs in with the session's stored email and password, then
        // requests the project list, whose URL needs the account id that login returns. A login
        // failure goes straight to errorListener, and the list is not requested.
        authenticate(garsaTroSession.getEmail(), garsaTroSession.getPass(), new Response.Listener<AuthenticationResponse>() {
            @Override
            public void onResponse(AuthenticationResponse response) {
                // Must come before getProjectsList, which reads the account id back from the
                // session to build its URL.
                garsaTroSession.setAccountId(response.getAccountId());
                getProjectsList(listener, errorListener);
            }
        }, errorListener);

    }

    /**
     * Get Project List Information For Logged in User
     *
     * @param listener      callback for successful retrieval of loaded project list
     * @param errorListener callback for unsuccessful retrieval of loaded project list
     */
    public void getProjectsList(Response.Listener<ProjectListResponse> listener, Response.ErrorListener errorListener){
        // Make sure we're logged in
        assert GarsaTroSession.getInstance().getAccountId() != null;

        // Create the request
        String uri = projectListUrl(GarsaTroSession.getInstance().getAccountId(), mDeviceType.getDeviceType());
        Log.v(TAG, "GET " + uri);

        // URL has the form <base><accountId>/apps/<deviceType>; GsonRequest registers a custom
        // deserializer for ProjectListResponse.
        GsonRequest<ProjectListResponse> request = new GsonRequest<ProjectListResponse>(
                Request.Method.GET,
                uri,
                ProjectListResponse.class,
                listener,
                errorListener);

        RequestManager.getRequestQueue().add(request);
    }

    /**
     * Fetch the snapshot id for a given project
     */
    public void getSnapshotId(@NotNull String projectName, Response.Listener<String> listener, Response.ErrorListener errorListener) {

        // Create request
        String uri = snapshotUrlForProject(projectName);
        Log.v(TAG, "GET" + uri);

        // Delivers the raw body as a string, with no JSON parsing; the URL is
        // <base>app/<accountId>/<projectName>, with the account id taken from APDK rather than the
        // session.
        StringRequest request = new StringRequest(Request.Method.GET, uri, listener, errorListener);
        RequestManager.getRequestQueue().add(request);

    }

    /**
     * Fetch and store the project data for a given project snapshot
     */
    public void getSnapshotData(@NotNull String projectName, @NotNull String snapshotId, final Response.Listener<ProjectDataResponse> listener, Response.ErrorListener errorListener) {

        // Create request
        String uri = dataUrlForSnapshotId(projectName, snapshotId);
        Log.v(TAG, "GET" + uri);

        // URL is <base>app/<account>/<project>/<snapshotId>/<deviceType>. GsonRequest turns a
        // response whose success flag is false into an error, so this listener only receives
        // successful data.
        GsonRequest<ProjectDataResponse> request = new GsonRequest<ProjectDataResponse>(Request.Method.GET,
                uri, ProjectDataResponse.class, new Response.Listener<ProjectDataResponse>() {
            @Override
            public void onResponse(ProjectDataResponse response) {
                // The project is stamped with APDK's account id and the snapshot id it came from,
                // then saved before its assets. The caller's listener runs only after both saves.
                GarsaTroProject project = response.getProject();
                project.setAccountId(APDK.getInstance().getAccountId());
                project.setSnapshotId(snapshotId);
                GarsaTroProjectDao.saveProject(project);
                AssetDao.saveResources(response.getAssets());
                listener.onResponse(response);
            }
        }, errorListener);
        RequestManager.getRequestQueue().add(request);
    }

    public void getShareLinkData(@NotNull Uri link, Response.Listener<ShareLinkDataResponse> listener, Response.ErrorListener errorListener) {
        // Only links with exactly one path segment are accepted, and that segment is the share
        // key: a link with path /k1 requests <base>shareLink/k1.
        List<String> paths = link.getPathSegments();
        if(paths == null){
            // Errors for unusable links are delivered at once on the calling thread, without a
            // network request.
            errorListener.onErrorResponse(new VolleyError("Unable to parse url"));
            return;
        }

        switch (paths.size()){
            case 1:
                String shareKey = paths.get(0);
                String uri = shareLinkDataUrlForLinkId(shareKey);
                Log.v(TAG, "GET" + uri);

                GsonRequest<ShareLinkDataResponse> request = new GsonRequest<ShareLinkDataResponse>(
                        Request.Method.GET,
                        uri, ShareLinkDataResponse.class,
                        listener, errorListener);
                RequestManager.getRequestQueue().add(request);
                break;

            default:
                errorListener.onErrorResponse(new VolleyError("Unknown url format"));
                break;
        }
    }

    /**
     * Fetch The Icon File For A Given Project
     *
     * @param accountId     accountId for user
     * @param projectName   the identifier of the project
     * @param listener      callback to receive file on successful retrieval
     * @param errorListener callback to notify of unsuccessful icon retrieval
     */
    public void getProjectIcon(@NotNull String accountId, @NotNull String projectName, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        String uri = getProjectIconUrl(accountId, projectName);
        Log.v(TAG, "GET" + uri);
        // Zero max width and height make Volley's ImageRequest decode the bitmap without scaling
        // it down.
        ImageRequest request = new ImageRequest(uri, listener, 0, 0, null, errorListener);
        RequestManager.getRequestQueue().add(request);
    }

    /**
     * Fetch and store the project data and its assets for a given project
     *
     * @param projectName   the identifier of the project
     * @param listener      callback for successful project data retrieval
     * @param errorListener callback for unsuccessful project data retrieval
     */
    public void getProjectData(@NotNull String projectName, final Response.Listener<ProjectDataResponse> listener, Response.ErrorListener errorListener) {
        String uri = projectDataUrlForProject(projectName);
        Log.v(TAG, "GET " + uri);

        // URL is <base><account>/<project>/wd/<deviceType>. Unlike getSnapshotData, no snapshot id
        // is set on the saved project.
        GsonRequest<ProjectDataResponse> request = new GsonRequest<ProjectDataResponse>(
                Request.Method.GET,
                uri,
                ProjectDataResponse.class,
                new Response.Listener<ProjectDataResponse>() {
                    @Override
                    public void onResponse(final ProjectDataResponse response) {
                        // The project is stamped with APDK's current account id, then the project
                        // and its assets are saved before the caller is notified.
                        GarsaTroProject project = response.getProject();
                        project.setAccountId(APDK.getInstance().getAccountId());
                        GarsaTroProjectDao.saveProject(project);
                        AssetDao.saveResources(response.getAssets());
                        listener.onResponse(response);

                    }
                },
                errorListener);

        RequestManager.getRequestQueue().add(request);
    }

    public void registerGCMIdWithServer(String packageName, @NotNull GarsaTroProject project, String gcmRegistrationId,
                                        int releaseMode,
                                        int sandboxMode,
                                        Response.Listener<GCMRegistrationResponse> successListener, Response.ErrorListener errorListener) {
        // Every value is a path segment of a GET:
        // push/subscribe/<account>/<projectId>/android/<package>/<registrationId>/<releaseMode>/<sandboxMode>/0.
        // For example, releaseMode 1 and sandboxMode 0 end the path in /1/0/0.
        String url = registerGCMIdUrl(APDK.getInstance().getAccountId(), project.getProjectId(), packageName, gcmRegistrationId,
                releaseMode, sandboxMode);
        Log.v(TAG, "GET " + url);
        GsonRequest<GCMRegistrationResponse> request = new GsonRequest<GCMRegistrationResponse>(
                Request.Method.GET,
                url, GCMRegistrationResponse.class,
                successListener, errorListener);
        RequestManager.getRequestQueue().add(request);
    }


    // region Path Methods

    @Nullable
    private String authenticateUrl(String email, String password) {
        // Uri.Builder percent-encodes each query value, so characters such as @ or & in the email
        // or password do not split the query.
        Uri.Builder builder = Uri.parse(mApiBase).buildUpon()
                .appendPath(LOGIN_PATH)
                .appendQueryParameter(PARAM_EMAIL, email)
                .appendQueryParameter(PARAM_PASSWORD, password)
                .appendQueryParameter(PARAM_VERSION, VERSION_TWO);
        Uri uri = builder.build();
        return uri == null ? null : uri.toString();
    }

    @Nullable
    private String projectListUrl(@NotNull String accountId, @NotNull String deviceType) {
        // appendPath encodes each segment, so an account id containing a slash stays a single
        // segment.
        Uri.Builder builder = Uri.parse(mApiBase).buildUpon()
                .appendPath(accountId)
                .appendPath(PROJECTS_PATH)
                .appendPath(deviceType);
        Uri uri = builder.build();
        return uri == null ? null : uri.toString();
    }

    @Nullable
    private String snapshotUrlForProject(@NotNull String projectName) {
        // Snapshot URLs start with an extra app segment and take the account from APDK.
        Uri.Builder builder = Uri.parse(mApiBase).buildUpon()
                .appendPath("app")
                .appendPath(APDK.getInstance().getAccountId())
                .appendPath(projectName);
        Uri uri = builder.build();
        return uri == null ? null : uri.toString();
    }

    @Nullable
    private String projectDataUrlForProject(@NotNull String projectName) {
        // The literal wd segment sits between the project name and the device type.
        Uri.Builder builder = Uri.parse(mApiBase).buildUpon()
                .appendPath(APDK.getInstance().getAccountId())
                .appendPath(projectName)
                .appendPath("wd")
                .appendPath(mDeviceType.getDeviceType());
        Uri uri = builder.build();
        return uri == null ? null : uri.toString();
    }

    @Nullable
    private String dataUrlForSnapshotId(@NotNull String projectName, @NotNull String snapshotId) {
        Uri.Builder builder = Uri.parse(mApiBase).buildUpon()
                .appendPath("app")
                .appendPath(APDK.getInstance().getAccountId())
                .appendPath(projectName)
                .appendPath(snapshotId)
                .appendPath(mDeviceType.getDeviceType());
        Uri uri = builder.build();
        return uri == null ? null : uri.toString();
    }

    @Nullable
    private String shareLinkDataUrlForLinkId(@NotNull String linkContentId) {
        // The share key becomes the last path segment after shareLink.
        Uri.Builder builder = Uri.parse(mApiBase).buildUpon()
                .appendPath("shareLink")
                .appendPath(linkContentId);
        Uri uri = builder.build();
        return uri == null ? null : uri.toString();
    }

    @Nullable
    public String getProjectIconUrl(@NotNull String account, @NotNull String projectName) {
        // Takes the account as a parameter, while the snapshot and project data helpers read it
        // from APDK.
        Uri.Builder builder = Uri.parse(mApiBase).buildUpon()
                .appendPath(account)
                .appendPath(projectName)
                .appendPath("icon");
        Uri uri = builder.build();
        return uri == null ? null : uri.toString();
    }

    @Nullable
    public String getAssetUrl(@NotNull String account, @NotNull String projectName, float screenRatio, @NotNull String filename, int modifiedTime) {
        // Delegates with a null snapshot id, which selects the non-snapshot asset path.
        return getAssetUrl(account, projectName,  null, screenRatio, filename, modifiedTime);
    }

    @Nullable
    public String getAssetUrl(@NotNull String account, @NotNull String projectName, @Nullable String snapshotId, float screenRatio, @NotNull String filename, int modifiedTime)
    {
        // Any ratio above 1.0 picks the 2x set, so 1.5 and 3.0 both give 2x, while 1.0 or less
        // gives 1x.
        String scale = "1x";
        if (screenRatio > 1.0F) {
            scale = "2x";
        }

        Uri.Builder builder = Uri.parse(mApiBase).buildUpon();

        if (snapshotId == null) {
            builder.appendPath(account)
                    .appendPath(projectName)
                    .appendPath("asset")
                    .appendPath(scale)
                    .appendPath(filename)
                    .appendQueryParameter("v", Integer.toString(modifiedTime));
        } else {
            builder.appendPath("app")
                    .appendPath(account)
                    .appendPath(projectName)
                    .appendPath(snapshotId)
                    .appendPath(scale)
                    .appendPath(filename)
                    .appendQueryParameter("v", Integer.toString(modifiedTime));
        }

        Uri uri = builder.build();
        return uri == null ? null : uri.toString();
    }

    @Nullable
    private String registerGCMIdUrl(String accountId, String projectName, String packageName, String gcmRegistrationId,
                                    int releaseMode,
                                    int sandboxMode) {
        // The final segment is the constant 0, whatever the arguments are.
        Uri.Builder builder = Uri.parse(mApiBase).buildUpon()
                .appendPath(PUSH_PATH)
                .appendPath(SUBSCRIBE_PATH)
                .appendPath(accountId)
                .appendPath(projectName)
                .appendPath(ANDROID_PATH)
                .appendPath(packageName)
                .appendPath(gcmRegistrationId)
                .appendPath(Integer.toString(releaseMode))
                .appendPath(Integer.toString(sandboxMode))
                .appendPath(Integer.toString(0));
        Uri uri = builder.build();
        return uri == null ? null : uri.toString();
    }

    // endregion


    // region Async Support

    private int mQueuedDownloads;
    /**
     * These counters belong to the instance. Each prefetchAssets call resets them, but listeners
     * from an earlier call still increment mCompletedDownloads.
     */
    private int mCompletedDownloads;

    private IProgressListener mProgressListener;

    public IProgressListener getProgressListener() {
        return mProgressListener;
    }

    /**
     * Reports the current counts right away, so a listener attached partway through a prefetch
     * starts from, say, (3, 10) instead of waiting for the next download.
     */
    public void setProgressListener(IProgressListener progressListener) {
        this.mProgressListener = progressListener;
        if (this.mProgressListener != null) {
            this.mProgressListener.onProgress(mCompletedDownloads, mQueuedDownloads);
        }
    }

    /**
     * Prefetches the project's assets, reporting progress as each download completes.
     */
    public void prefetchAssets(final @NotNull GarsaTroProject project) {
        // The scale is computed once and picks every asset's download path.
        final float scale = project.getScale(true);
        // Both counters are set before any load starts, so the first callback reports 1 of n. An
        // empty asset list sets n to 0 and triggers no callbacks.
        mCompletedDownloads = 0;
        ArrayList<Asset> assets = project.getAssets();
        this.mQueuedDownloads = assets.size();
        ImageLoader imageLoader = APDK.getInstance().getImageLoader();
        for (Asset asset : assets) {
            imageLoader.loadImage(asset.getDownloadPath(scale), new SimpleImageLoadingListener() {

                boolean cacheFound = false;

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // Set for each asset, since each load gets its own listener: true if any
                    // memory-cache key matches the URI, otherwise true only if the disk cache
                    // returns a file that exists.
                    List<String> possibleKeys = MemoryCacheUtils.findCacheKeysForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
                    cacheFound = !possibleKeys.isEmpty();
                    if (!cacheFound) {
                        File cachedImage = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
                        if (cachedImage != null) {
                            cacheFound = cachedImage.exists();
                        }
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Counts before calling super, so progress is reported as soon as the bitmap
                    // is loaded.
                    countDownload();
                    Log.v(TAG, "Loaded image at URI" + imageUri);
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }

                // A failed or cancelled download is done too, so the count still reaches the total.
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    countDownload();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    countDownload();
                }

                // Shared by the three outcome callbacks. It reads mProgressListener at call time,
                // so a listener set partway through receives the later updates.
                private void countDownload() {
                    mCompletedDownloads++;
                    if (mProgressListener != null) {
                        mProgressListener.onProgress(mCompletedDownloads, mQueuedDownloads);
                    }
                }

            });
        }
    }

    // endregion

}
