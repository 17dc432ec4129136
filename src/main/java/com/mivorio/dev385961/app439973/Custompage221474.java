/*
 * Hosts one WebView that loads either a bundled asset page named by an intent extra or a default
 * page from resources, and sends many links to outside apps. PageViewClient's handleUrlOverride
 * checks each URL's scheme in a fixed order. It either lets the WebView load the URL or hands it
 * to a dialer, mail, map, store, video or generic view intent, and it records the last URL it
 * handled. ChromeClient answers geolocation prompts by storing the pending callback and origin in
 * the activity. The rationale dialog listeners or onRequestPermissionsResult later settle that
 * prompt. Lifecycle methods pause and resume the WebView and cookie syncing, and save or restore
 * its history.
 */
package com.mivorio.dev385961.app439973;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage221474 extends MivorioActivity {

    /**
     * Handles the buttons of the location rationale dialog that ChromeClient shows.
     */
    class RationaleClickListener implements DialogInterface.OnClickListener {
        RationaleClickListener() {
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE. Cancel denies the
            // pending geolocation request at once, while OK asks the system for both location
            // permissions with request code 1, so the answer arrives in
            // onRequestPermissionsResult.
            switch (which) {
                case -2:
                    Custompage221474.this.pendingGeoCallback.invoke(Custompage221474.this.pendingGeoOrigin, false, false);
                    return;
                case -1:
                    ActivityCompat.requestPermissions(Custompage221474.this, Custompage221474.locationPermissions, 1);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Dismissing the rationale dialog without pressing a button, as with the back key, denies the
     * pending request the same way the cancel button does.
     */
    class RationaleCancelListener implements DialogInterface.OnCancelListener {
        RationaleCancelListener() {
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            Custompage221474.this.pendingGeoCallback.invoke(Custompage221474.this.pendingGeoOrigin, false, false);
        }
    }

    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        ChromeClient(byte b) {
            this();
        }

        /**
         * With geolocationEnabled off, every prompt is denied. If both permissions are already
         * granted (0 is PERMISSION_GRANTED), the prompt is allowed at once. Otherwise the callback
         * and origin are parked and permissions are requested, after a rationale dialog when the
         * system says one is due. The final false argument means the decision is not retained.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Custompage221474.this.geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Custompage221474.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(Custompage221474.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // These must be stored before either branch below, because the dialog listeners
                // and onRequestPermissionsResult both read them later.
                Custompage221474.this.pendingGeoCallback = callback;
                Custompage221474.this.pendingGeoOrigin = origin;
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage221474.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage221474.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    ActivityCompat.requestPermissions(Custompage221474.this, Custompage221474.locationPermissions, 1);
                } else {
                    String msg = Custompage221474.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new RationaleClickListener();
                    new android.support.v7.app.AlertDialog.Builder(Custompage221474.this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new RationaleCancelListener()).create().show();
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        /**
         * Grants a new quota of twice the estimated size the database needs, so an estimate of
         * 3,000,000 bytes yields 6,000,000. The current and total quota arguments are not used.
         */
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }
    }

    /**
     * lastUrl holds the most recent URL this client let load or handed off, so a later about:blank
     * navigation can be replayed.
     */
    private final class PageViewClient extends WebViewClient {
        String lastUrl;

        private PageViewClient() {
            this.lastUrl = "";
        }

        PageViewClient(byte b) {
            this();
        }

        /**
         * Returns true when the WebView must not load the URI itself. The checks run in order and
         * the first match wins: app URIs, tel, sms/smsto (only with handleUrlsInternally false),
         * mailto, geo, market, vnd.youtube, then the internal-handling branch. The asset and
         * about:blank checks are reached only when handleUrlsInternally is false.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // A failed open only shows a toast. The URI is still consumed and remembered.
            if (UriUtils.isAppUri(uri)) {
                if (!StoreUtils.openInApp(Custompage221474.this, uri)) {
                    Toast.makeText(Custompage221474.this.getApplicationContext(), Custompage221474.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayUrl(uri)}), 0).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Phone links are normalised and converted, then opened in the dialer rather than
                // called directly. launchIntentWithFallback records the converted URI as lastUrl.
                launchIntentWithFallback("android.intent.action.DIAL", UriConverter.convert(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!Custompage221474.this.handleUrlsInternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(UriConverter.convert(uri, 5432), scheme);
                return true;
            } else {
                if ("mailto".equals(scheme)) {
                    launchIntentWithFallback("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    launchIntentWithFallback("android.intent.action.VIEW", UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    launchIntentWithFallback("android.intent.action.VIEW", UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    launchIntentWithFallback("android.intent.action.VIEW", UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                } else if (Custompage221474.this.handleUrlsInternally) {
                    Uri resolvedUri = null;
                    String resolvedUrl = null;
                    try {
                        // Only URIs the helper accepts stay in the WebView. Everything else is
                        // converted to an http form and opened by an outside app.
                        if (UriUtils.shouldLoadInternally(uri)) {
                            this.lastUrl = url;
                            return false;
                        }
                        resolvedUri = UriConverter.toHttpUri(uri);
                        resolvedUrl = resolvedUri.toString();
                        try {
                            StoreUtils.openUrl(view.getContext(), resolvedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Custompage221474.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                        }
                        this.lastUrl = resolvedUrl;
                        return true;
                    } catch (Exception e) {
                        // failures fall through to the error toast below
                    }
                    // Reached only after a step in the try block threw an exception other than the
                    // caught ActivityNotFoundException. The toast text depends on how far the
                    // steps got. A converted URI is shown and becomes lastUrl, and every path
                    // returns true so the failed URI is never loaded.
                    if (UriUtils.shouldLoadInternally(uri)) {
                        Toast.makeText(Custompage221474.this.getApplicationContext(), Custompage221474.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.trimForDisplay(UriUtils.getDisplayUrl(uri))}), 0).show();
                    } else if (resolvedUri != null) {
                        Toast.makeText(Custompage221474.this.getApplicationContext(), Custompage221474.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayUrl(resolvedUri)}), 0).show();
                        this.lastUrl = resolvedUrl;
                        return true;
                    } else {
                        Context applicationContext = Custompage221474.this.getApplicationContext();
                        Custompage221474 custompage221474 = Custompage221474.this;
                        Object[] objArr = new Object[]{UriUtils.getDisplayUrl(uri)};
                        Toast.makeText(applicationContext, custompage221474.getString(R.string.failed_to_open_url, objArr), 0).show();
                    }
                    this.lastUrl = url;
                    return true;
                } else if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else {
                    // about:blank replays lastUrl. If its scheme is in the listed set, the handoff
                    // runs again through a recursive call; otherwise lastUrl is reloaded in the
                    // WebView. For example, a lastUrl of "geo:0,0" reopens the map intent instead
                    // of showing a blank page.
                    if ("about:blank".equalsIgnoreCase(url)) {
                        Uri lastUri = Uri.parse(this.lastUrl);
                        if (lastUri != null) {
                            String ls = lastUri.getScheme();
                            if ("mivorio".equals(ls) || "tel".equals(ls) || "mailto".equals(ls) || "geo".equals(ls) || "market".equals(ls) || "vnd.youtube".equals(ls) || "sms".equals(ls) || "smsto".equals(ls)) {
                                handleUrlOverride(view, lastUri);
                                return true;
                            }
                        }
                        view.loadUrl(this.lastUrl);
                        return true;
                    }
                    this.lastUrl = url;
                    return false;
                }
            }
        }

        /**
         * The URI is recorded as lastUrl before the attempt, so it is kept even when no activity
         * handles the intent. On failure, fallbackMessage appears as a short toast unless it is 0,
         * and the method returns false. Callers still consume the URL.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessage) {
            this.lastUrl = uri.toString();
            try {
                Custompage221474.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (fallbackMessage == 0) {
                    return false;
                }
                Toast.makeText(Custompage221474.this.getApplicationContext(), fallbackMessage, 0).show();
                return false;
            }
        }

        /**
         * Follows the same pattern for sms links, but StoreUtils.createIntent builds the intent
         * and a failure always shows the generic no-app toast.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Custompage221474.this.startActivity(StoreUtils.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage221474.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                return false;
            }
        }

        /**
         * The WebResourceRequest overload is called on API 24 and later, and older releases call
         * the String overload below. Both end in handleUrlOverride.
         */
        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked from loading and stored unchanged as lastUrl.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // pageLoading lets onCreateOptionsMenu start the animation when the menu is built
            // after loading has begun.
            Custompage221474.this.pageLoading = true;
            Custompage221474.this.startRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Custompage221474.this.pageLoading = false;
            if (Custompage221474.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Custompage221474.this.refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onReceivedError(WebView view, int i, String s, String s3) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String s) {
        }
    }

    /**
     * Requested together under request code 1. onRequestPermissionsResult treats the request as
     * granted only if every entry is granted.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static ParentChecker themeHelper = new ParentChecker();
    /**
     * ChromeClient sets these while a permission answer is outstanding. The dialog listeners and
     * onRequestPermissionsResult read them, and only the latter clears them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    /**
     * When true, the constructor default, the WebView keeps only URIs the helper accepts and hands
     * out the rest. When false, ordinary links load in the WebView.
     */
    private boolean handleUrlsInternally;
    private boolean pageLoading;
    /**
     * Null until the options menu is created, so every use checks it first.
     */
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved. onCreate fills it from AppLabels only in that case.
     */
    int themeId;
    /**
     * Off by default. While it is false, every geolocation prompt is denied and the WebView's
     * geolocation setting is left off.
     */
    private boolean geolocationEnabled;
    WebView webView;
    /**
     * Drives the four zoom and viewport settings in onCreate. The on-screen zoom buttons stay
     * hidden even when pinch zoom is on.
     */
    private boolean zoomEnabled;
    private int unusedState;

    public Custompage221474() {
        this.themeId = -1;
        this.unusedState = -1;
        this.handleUrlsInternally = true;
        this.pageLoading = false;
        this.geolocationEnabled = false;
        this.zoomEnabled = true;
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection, and does nothing when
     * the WebView does not exist yet. A missing method or a failure inside the call is ignored. It
     * is used for the WebView's own onPause and onResume.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }
    }

    /**
     * The expanded action view serves as the loading indicator until onPageFinished collapses it.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage221474_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters here. The clients and settings are applied before any load, and
     * CookieSyncManager.createInstance must run before the getInstance calls in onPageFinished,
     * onPause and onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.themeId == -1) {
            this.themeId = AppLabels.getThemeId(this);
        }
        setToolbarTitle(R.string.Custompage221474_activity_title);
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory, so package a.b gives
        // /data/data/a.b/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(2);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is handed to an app that can view the URL with its MIME type. If no such app
        // exists, StoreUtils.openUrl is tried with the bare URL.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Custompage221474.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    StoreUtils.openUrl(Custompage221474.this.webView.getContext(), url);
                }
            }
        });
        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.mivorio.dev385961.app439973.NAVIGATION_PAGE");
        }
        if (url == null || url.equals("")) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Custompage221474_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Custompage221474" + url);
        }
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.NONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // onPageStarted may have run before refreshItem existed, so a load already in progress
        // starts the animation here.
        if (this.pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the ad again into the same layout that onCreate used when the superclass signals a
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.NONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KEYCODE_BACK. Back first walks the WebView's history and leaves the
        // activity only when there is no earlier page.
        if (keyCode != 4 || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item reloads the current page and is consumed even when the WebView is null.
        if (item.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                this.webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses WebView work and cookie syncing while the activity is in the background. onResume
     * undoes both.
     */
    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Completes the geolocation prompt parked by ChromeClient. Permission counts as granted only
     * if the result array is non-empty and every entry is 0; an empty array, as from a cancelled
     * request, counts as denied, and [0, -1] gives false. Other request codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean granted = false;
            if (grantResults.length > 0) {
                granted = true;
                for (int res : grantResults) {
                    if (res != 0) {
                        granted = false;
                        break;
                    }
                }
            }
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            // Clearing both fields stops a later result from reusing an already answered callback.
            this.pendingGeoOrigin = null;
            this.pendingGeoCallback = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Saves the WebView's back/forward list so onCreate can restore it when the activity is
     * recreated without a navigation extra.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
}
