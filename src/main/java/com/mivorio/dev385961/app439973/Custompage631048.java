/*
 * Hosts a WebView custom page and decides which links stay inside it and which go to other apps.
 * onCreate loads, in priority order, an intent extra appended to the asset path, then saved state,
 * then a string resource. CustomWebViewClient sends every navigation through handleUrl, which
 * hands special schemes to intents and records lastUrl so that an about:blank load can be turned
 * back into the last real target. The loading flag is shared between the page callbacks and
 * onCreateOptionsMenu, because either may run first. Geolocation prompts wait in the pendingGeo
 * fields until onRequestPermissionsResult answers them for request code 1.
 */
package com.mivorio.dev385961.app439973;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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
import java.lang.reflect.Method;

public class Custompage631048 extends MivorioActivity {
	/**
	 * -1 means unset, and onCreate only fills it from AppLabels.getThemeId in that case.
	 */
	int pageVariant = -1;
	
    WebView webView;
    MenuItem refreshMenuItem;
    
    private int reservedCode = -1;
    /**
     * When true, handleUrl sends links outside the fixed schemes to other apps unless
     * UriUtils.shouldLoadInternally accepts them; sms and smsto go through launchUriIntent only
     * when it is false.
     */
    private boolean openExternally = true;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built mid-load still shows the indicator.
     */
    private boolean loading = false;
    /**
     * While false, createWebView leaves geolocation off and the chrome client denies every prompt
     * at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in createWebView.
     */
    private boolean zoomEnabled = true;
    
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

	/**
	 * Holds a WebView geolocation request while runtime permission is asked;
	 * onRequestPermissionsResult answers it and then clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Both permissions are requested together with request code 1, the only code
	 * onRequestPermissionsResult handles itself.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Looks up a public no-argument WebView method by name and invokes it; a missing method or a
	 * failed call is swallowed, so on platforms without that method the call is skipped, and
	 * nothing happens while webView is null.
	 */
	private void callWebViewMethod(String name) {
		if (webView != null) {
	 		try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
	 		} catch (NoSuchMethodException e) {
	 			// no such a method we'll skip it.
	 		} catch (IllegalAccessException e) {
	 		} catch (InvocationTargetException e) {
	 		}
	 	}
	}

	/**
	 * Called from both onPageStarted and onCreateOptionsMenu, since a page can start loading
	 * before the menu exists; the null check covers that early case.
	 */
	protected final void showLoadingIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage631048_activity_title);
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
		// Delegates to the shared static helper with the key "material".
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Must run after the layout is set, because it looks up webView1; it also creates the
	 * CookieSyncManager instance that onPause, onResume and onPageFinished later fetch with
	 * getInstance.
	 */
	private void createWebView() {
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new CustomChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database directory is built from the package name, e.g. a package a.b gives
		// /data/data/a.b/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Since Android 5.0 (API 21) the WebView blocks mixed (HTTPS and HTTP) content by default,
		// so allow it in compatibility mode.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// With zoomEnabled false there is no pinch zoom, overview mode or wide viewport; the
		// on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to an ACTION_VIEW intent with the URL and MIME type; if no activity
        // accepts it, StoreUtils.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					StoreUtils.openUrl(webView.getContext(), url);
				}
            }
         });
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (pageVariant == -1) {
			pageVariant = AppLabels.getThemeId(this);
		}
		setToolbarTitle(R.string.Custompage631048_activity_title);
		
		// The WebView must be configured before any of the loads below.
		createWebView();
		boolean addressSet = false;
		Intent intent = getIntent();
		if (intent != null) {
			String url = intent.getStringExtra("com.mivorio.dev385961.app439973.NAVIGATION_PAGE");
			if (url != null && !url.equals("")) {
				url = "file:///android_asset/Custompage631048" + url;
				webView.loadUrl(url);
				addressSet = true;
			}
		}
		if (!addressSet) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
				addressSet = true;
			}
		}
		if (!addressSet) {
			// Default content, used only when neither the extra nor saved state supplied a page.
			webView.loadUrl(getString(R.string.Custompage631048_webview_content));
		}

		// onDelayedAdLoad repeats this same call into the same layout.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.NONE);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Kept so the page callbacks can expand or collapse its action view; it stays null until
		// the menu is created.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (loading) {
			showLoadingIndicator();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev385961.app439973.MivorioActivity#onDelayedAdLoad()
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
	    // Back first walks the WebView history and only leaves the activity when there is none.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	    	webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
            	webView.reload();
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie syncing; onResume reverses both
		// in the mirrored order.
		callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only a location request with a parked callback is handled here; any other code, or a
		// result with nothing pending, goes to the superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		boolean allowed = false;
		// Access counts as allowed only if at least one result arrived and every result is
		// granted, e.g. {GRANTED, DENIED} gives false and an empty array also gives false.
		if (grantResults.length > 0) {
			allowed = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allowed = false;
					break;
				}
			}
		}
		// The last argument false tells the WebView not to retain the decision, so the page will
		// prompt again later.
		pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which uses this bundle only when no page extra was
		// given.
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev385961.app439973.MivorioActivity#setContentView()
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

    /**
     * lastUrl holds the most recent target handled or loaded, so an about:blank load can be
     * redirected to it.
     */
    private final class CustomWebViewClient extends WebViewClient {
    	String lastUrl = "";

    	/**
    	 * Returns true when the URL was consumed here and false when the WebView should load it
    	 * itself; the checks run in a fixed order, so app URIs win over every scheme test and the
    	 * scheme tests win over the openExternally branch.
    	 */
    	private boolean handleUrl(WebView view, Uri uri) {
    		String scheme = uri.getScheme();
    		String strUrl = uri.toString();
     		// The URI is consumed even when opening it in the app fails; only a toast reports the
     		// failure.
     		if (UriUtils.isAppUri(uri)) {
            	if (!StoreUtils.openInApp(Custompage631048.this, uri)) {
	   				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
    			}
    			lastUrl = uri.toString();
    			return true;
     		}
     		if ("tel".equals(scheme)) {
     			// tel URIs are normalized before conversion and always open the dialer rather than
     			// placing a call.
     			startIntentActivity(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
     			return true;
     		}
     		// With openExternally true this test is skipped and sms links reach the external
     		// branch below instead.
     		if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
 				launchUriIntent(UriConverter.convert(uri, 5432), scheme);
 				return true;
     		}
     		if ("mailto".equals(scheme)) {
     			startIntentActivity(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
     			return true;
     		}
     		if ("geo".equals(scheme)) {
     			startIntentActivity(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
     			return true;
     		}
     		if ("market".equals(scheme)) {
     			startIntentActivity(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
     			return true;
     		}
     		if ("vnd.youtube".equals(scheme)) {
     			startIntentActivity(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
     			return true;
     		}
     		if (openExternally) {
     			Uri httpUri = null;
     			String httpUrl = null;
     			try {
     				// URIs that UriUtils accepts for internal loading stay in the WebView even in
     				// external mode.
     				if (UriUtils.shouldLoadInternally(uri)) {
     					lastUrl = strUrl;
     					return false;
     				}
     				// Any exception from the conversion or the open jumps to the fallback below,
     				// which reports the failure with a toast.
     				httpUri = UriConverter.toHttpUri(uri);
     				httpUrl = httpUri.toString();
    				try {
    					StoreUtils.openUrl(view.getContext(), httpUrl);
    				} catch (ActivityNotFoundException e) {
    					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    				}
   					lastUrl = httpUrl;
 					return true;
 				} catch (Exception e) {
 					// Falls through to the error message below.
				}

     			// Fallback: an internal-load URI gets a shortened display URL in its toast, a
     			// converted http URI is reported and recorded as lastUrl, and otherwise the
     			// original URI is reported.
     			if (UriUtils.shouldLoadInternally(uri)) {
     				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.trimForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
     			}
     			else {
     				if (httpUri != null) {
     					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(httpUri)), Toast.LENGTH_SHORT).show();
     					lastUrl = httpUrl;
     					return true;
     				}
     				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
     			}
      			lastUrl = strUrl;
     			return true;
     		}
    		// The webkit asset URL is always left for the WebView to load.
    		if ("file:///android_asset/webkit/".equals(strUrl)) {
    			return false;
    		}
    		// Instead of showing a blank page, replays lastUrl: if its scheme is one of the
    		// special schemes it goes back through handleUrl so the intent fires again, otherwise
    		// it is loaded into the WebView.
    		if ("about:blank".equalsIgnoreCase(strUrl)) {
    			// We'll try to re-load last known good URL.
    			Uri laskUri = Uri.parse(lastUrl);
    			if (laskUri != null) {
    				String lastScheme = laskUri.getScheme();
            		if (!("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
    	     				|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
    	     				|| "sms".equals(lastScheme) || "smsto".equals(lastScheme))) {
    					laskUri = null;
    				}
    			}
    			else {
    				laskUri = null;
    			}
    			if (laskUri == null) {
    				view.loadUrl(lastUrl);
    			}
    			else {
    				handleUrl(view, laskUri);
    			}
    			return true;
    		}
		   	// Any remaining URL loads in the WebView and becomes the new lastUrl.
		   	lastUrl = strUrl;
    		return false;
    	}

    	/**
    	 * lastUrl is recorded before trying, so a later about:blank replay can launch the same URI
    	 * again; any exception becomes a toast and a false result.
    	 */
    	private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
    		try {
				Intent intent = StoreUtils.createIntent(uri, scheme);
				startActivity(intent);
   				return true;
    		}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
    	}
    	
    	/**
    	 * Same pattern as launchUriIntent, but it builds the intent from an explicit action; an
    	 * errMsgResource of 0 suppresses the toast.
    	 */
    	private boolean startIntentActivity(String action, Uri uri, int errMsgResource) {
			lastUrl = uri.toString();
    		try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
   				return true;
    		}
			catch (Exception e) {
				if (errMsgResource != 0) {
					Toast.makeText(getApplicationContext(), errMsgResource, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
    	}
    	
        @Override
        public void onLoadResource(WebView view, String url) {
        	
        }

        @Override
        public void onPageFinished(WebView view, String url) {
			// Clears the loading state, collapses the indicator, and flushes cookies once the page
			// is complete.
			loading = false;
        	if (refreshMenuItem != null) {
        		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        	}
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
        	showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	return super.shouldInterceptRequest(view, url);
        }

        @Override
		@TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
        	return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// A null or empty URL is consumed so the WebView loads nothing, and it becomes lastUrl
        	// as it is.
        	if (url == null || url.equals("")) {
        		lastUrl = url;
        		return true;
        	}
        	Uri uri = Uri.parse(url);
        	return handleUrl(view, uri);
        }
    }

    private final class CustomChromeClient extends WebChromeClient {

        @Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        	if (!geolocationEnabled) {
        		callback.invoke(origin, false, false);
        	}
        	else {
        		// Both fine and coarse location must already be granted for the prompt to be
        		// allowed at once.
        		if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage631048.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        				&& android.support.v4.content.ContextCompat.checkSelfPermission(Custompage631048.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        			callback.invoke(origin, true, false);
        		}
        		else {
        			pendingGeoCallback = callback;
        			pendingGeoOrigin = origin;
        			// If either permission needs a rationale, a dialog comes first: OK requests
        			// the permissions, and Cancel or dismissing the dialog denies the pending
        			// request.
        			if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage631048.this, Manifest.permission.ACCESS_FINE_LOCATION)
        					|| ActivityCompat.shouldShowRequestPermissionRationale(Custompage631048.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
        				String message = getString(R.string.location_permission_request);
        		        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        		            public void onClick(DialogInterface dialog, int which) {
        		                switch (which){
        		                    case DialogInterface.BUTTON_POSITIVE:
        		                		ActivityCompat.requestPermissions(Custompage631048.this, locationPermissions, 1);
        		                        break;

        		                    case DialogInterface.BUTTON_NEGATIVE:
        		                    	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
        		                        break;
        		                }
        		            }
        		        };

        		        new android.support.v7.app.AlertDialog.Builder(Custompage631048.this)
        		                .setMessage(message)
        		                .setPositiveButton(android.R.string.ok, listener)
        		                .setNegativeButton(android.R.string.cancel, listener)
        		                .setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
		                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									}
								})
        		                .create()
        		                .show();
        			}
        			else {
                		// Without a rationale the permissions are requested directly, and the
                		// answer reaches onRequestPermissionsResult with code 1.
                		ActivityCompat.requestPermissions(Custompage631048.this, locationPermissions, 1);
        			}
        		}
        	}
        }
    }
}
