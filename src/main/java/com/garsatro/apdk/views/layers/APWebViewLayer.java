/*
 * Shows the layer's text as web content: a WebView centered in a FrameLayout, with a progress
 * spinner visible from page start to page finish. Text starting with "http" is loaded as a URL;
 * otherwise it is loaded as HTML against the data source's base URL. Video and audio layers skip
 * loading at construction. For them mShouldUnload is set, so load() and unload() swap the content
 * in and out, while other layers load once and ignore both calls. Link clicks go to an external
 * activity or load inline, depending on shouldOpenInBrowser. When the text is null, neither a view
 * nor the WebView is created.
 */
package com.garsatro.apdk.views.layers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.garsatro.apdk.models.LayerDataSource;

import java.io.File;

public class APWebViewLayer extends APLayer {
    private WebView mWebView;
    /**
     * True only for video and audio layers; it gates both load() and unload().
     */
    private boolean mShouldUnload;
    /**
     * Read once in the constructor; later changes to the data source do not affect link handling.
     */
    private boolean mOpenInBrowser;

    public APWebViewLayer(final Context context, final LayerDataSource layerDataSource, final String pageId, float density, float scale) {
        super(context, layerDataSource, pageId, density);

        if (layerDataSource.getText() != null) {
            final FrameLayout frameLayout = new FrameLayout(context);
            setView(frameLayout);

            final ProgressBar progressBar = new ProgressBar(context);
            progressBar.setVisibility(View.INVISIBLE);
            // The spinner sits on top of the WebView, so it also gets the action listener.
            addListenersToView(progressBar);

            // The WebView is never given the action helper's listener. When it is not scrollable
            // it gets only the drag-blocking listener below.
            mWebView = new WebView(context);

            if (!layerDataSource.getScrollable()) {
                mWebView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Returning true for moves consumes drags so the page cannot scroll, while
                        // down and up events still reach the WebView for taps and links.
                        return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
                    }
                });
            }

            // Set the WebView DB file location
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // Before KitKat the database path is set explicitly, under the external cache when
                // storage is mounted and the internal cache otherwise, in a subfolder created if
                // missing.
                File root;
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    root = context.getExternalCacheDir();
                } else {
                    root = context.getCacheDir();
                }
                File databaseDir = new File(root.getAbsolutePath() + File.separator + "ap-webview-database");
                if (!databaseDir.exists()) {
                    databaseDir.mkdirs();
                }
                mWebView.getSettings().setDatabasePath(databaseDir.getAbsolutePath());
            }
            // DOM storage, JavaScript and file access are enabled for every web layer, not only
            // for the pinch-to-zoom case.
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setAllowFileAccess(true);

            final WebChromeClient chromeClient = new WebChromeClient();
            mWebView.setWebChromeClient(chromeClient);

            // Allow pinch to zoom if set
            if (layerDataSource.getPinchToZoom()) {
                // Overview mode with a wide viewport fits wide pages to the layer, and the
                // built-in controls let the user zoom from there.
                mWebView.getSettings().setSupportZoom(true);
                mWebView.getSettings().setLoadWithOverviewMode(true);
                mWebView.getSettings().setUseWideViewPort(true);
                mWebView.getSettings().setBuiltInZoomControls(true);
            }

            // Scrollbar customizing
            mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            mWebView.setScrollbarFadingEnabled(true);

            // Make the background transparent
            mWebView.setBackgroundColor(Color.TRANSPARENT);

            // Disable HW acceleration on Android 3.0-4.0
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                // On those releases the WebView is drawn in software rather than with hardware
                // acceleration.
                mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, new Paint());
            }

            // Set a WebViewClient so we can override URL loading
            mOpenInBrowser = layerDataSource.shouldOpenInBrowser();
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                    // Every branch handles the URL itself: a browser activity takes it, or the page
                    // loads inline, so the WebView does not load it a second time.
                    if(mOpenInBrowser) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            webView.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                              // If no web browser is installed to handle that URL, just load inline anyway
                            webView.loadUrl(url);
                        }

                    // Otherwise just load inline
                    } else {
                        webView.loadUrl(url);
                    }

                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The spinner is shown for the user's link navigations as well as the initial
                    // load, and hidden again when each page finishes.
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });

            // Load the HTML or HTTP string
            if(layerDataSource.getType() == LayerDataSource.LayerType.VIDEO || layerDataSource.getType() == LayerDataSource.LayerType.AUDIO) {
                // We do not preload web views for HTML5 video/audio; they are loaded via load().
                mShouldUnload = true;
            } else {
                // Every non-media layer loads here exactly once, and its load() and unload() do
                // nothing.
                loadContent();
            }

            // The WebView box is the density size times the page scale, rounded: a width of 300 at
            // scale 0.5 gives 150. It is centered in the frame, whose own size comes from the
            // layout.
            FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(
                    Math.round(layerDataSource.getWidth(density) * scale),
                    Math.round(layerDataSource.getHeight(density) * scale),
                    Gravity.CENTER
            );
            frameLayout.addView(mWebView, webViewParams);

            FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            // Centered with wrap-content size, the spinner overlays the middle of the WebView.
            progressParams.gravity = Gravity.CENTER;
            frameLayout.addView(progressBar, progressParams);
        }
    }

    public boolean shouldUnload() {
        return mShouldUnload;
    }

    /**
     * This runs only when the text is non-null, because both callers sit behind the constructor's
     * null check. A text starting with "https" also takes the URL branch.
     */
    private void loadContent() {
        LayerDataSource layerDataSource = getLayerDataSource();
        String text = layerDataSource.getText();

        if (text.startsWith("http")) {
            mWebView.loadUrl(text);
        } else {
            mWebView.loadDataWithBaseURL(layerDataSource.getBaseUrl(), text, "text/html", "utf-8", null);
        }
    }

    public void load() {
        if (mShouldUnload) {
            loadContent();
        }
    }

    public void unload() {
        if (mShouldUnload) {
            // Replacing the page with a blank one discards the media page until load() runs
            // loadContent again.
            mWebView.loadUrl("about:blank");
        }
    }
}
