/*
 * Shows one web page inside a WebView and routes every link the page tries to open through
 * UrlClient, which either lets the WebView load it or hands it to another app by intent, chosen by
 * the URL's scheme. ChromeClient answers geolocation prompts: when location permission is missing,
 * it keeps the callback and origin in fields until a dialog or onRequestPermissionsResult answers
 * them with request code 1. onCreate configures the WebView and loads either an asset page named
 * by an intent extra or the default content string, restoring saved state when there is some. Page
 * start and finish events set the loading flag and expand or collapse the refresh menu item, and
 * onPause/onResume pause and resume the WebView and cookie syncing.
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
import java.lang.reflect.Method;

/**
 * The activity owns the WebView; the flags below are fixed field values that onCreate and the two
 * client classes read to decide zoom, geolocation and how outside links are opened.
 */
public class Custompage631086 extends MivorioActivity
{
	/**
	 * Manages browser event callbacks.
	 */
	private final class ChromeClient extends WebChromeClient
	{
		/**
		 * Grants twice the estimated size and ignores the current and total usage; for example, an
		 * estimate of 5 MB yields a 10 MB quota.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// With geolocationEnabled false, which is its value here, every prompt is denied at
			// once; in each invoke call the last argument false means the answer is not remembered
			// for the origin.
			if (geolocationEnabled) {
				// Both fine and coarse location must already be granted before the page gets
				// location without asking the user.
				if ((ContextCompat.checkSelfPermission(Custompage631086.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
						&& (ContextCompat.checkSelfPermission(Custompage631086.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					// The callback and origin are kept so that the dialog listeners or
					// onRequestPermissionsResult can answer later; a second prompt arriving before
					// an answer replaces the first pair.
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;

					// A rationale dialog is shown only when the system reports that the user was
					// asked before; otherwise the permissions are requested directly.
					if ((android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Custompage631086.this, Manifest.permission.ACCESS_FINE_LOCATION)) ||
							(android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Custompage631086.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK requests both permissions with code 1, the same code
								// onRequestPermissionsResult checks; Cancel denies the page at
								// once without asking the system.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										android.support.v4.app.ActivityCompat.requestPermissions(Custompage631086.this,
												locationPermissions,
												1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog with back or by tapping outside it also denies the
						// page, so the callback is not left waiting.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Custompage631086.this).setMessage(message).
								setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).
								setOnCancelListener(cancelListener).create().show();
					} else {
						android.support.v4.app.ActivityCompat.requestPermissions(Custompage631086.this,
								locationPermissions,
								1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Callbacks for URL load events.
	 */
	private final class UrlClient extends WebViewClient 
	{
		/**
		 * Holds the most recent URL this client handled or let through; the about:blank branch of
		 * handleUrl replays it.
		 */
		String lastUrl = "";

		/**
		 * Returns true only when startActivity did not throw. A fallbackMessageId of 0 suppresses
		 * the toast. lastUrl is recorded before the attempt, so it is updated even when no app can
		 * take the intent.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageId)
		{
			lastUrl = uri.toString();

            boolean successfulLaunch = false;
			try {
				Intent launchIntent = new Intent(action, uri);
				startActivity(launchIntent);
                successfulLaunch = true;
			} 
			catch (Exception e) 
			{
				if (fallbackMessageId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
                }
			}

            return successfulLaunch;
		}


		/**
		 * Builds the intent through StoreUtils.createIntent for the given scheme and shows a
		 * generic toast on any failure.
		 */
		private boolean launchUri(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			
			try
			{
				Intent intent = StoreUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) 
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URL itself, either because another app
		 * or a toast took care of it; false lets the WebView navigate.
		 */
		private boolean handleUrl(WebView view, Uri uri) {

			boolean uriHandled = false;

            String URLScheme = uri.getScheme();
            String url = uri.toString();

            // App URIs are checked first and are always reported as handled, even when opening
            // them fails and only a toast is shown.
            if (UriUtils.isAppUri(uri))
            {
                if (!StoreUtils.openInApp(Custompage631086.this, uri))
                {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT)
                            .show();
                }
                lastUrl = uri.toString();
                uriHandled = true;
            }
            else
            {
                if ("tel".equals(URLScheme))
                {
                    // Phone links are normalized and converted, then opened with ACTION_DIAL, so
                    // the dialer is shown with the number and no call is placed.
                    launchIntentWithFallback(Intent.ACTION_DIAL, UriConverter.convert(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                    uriHandled = true;
                }
                else if (!handleExternalUrls && ("sms".equals(URLScheme) || "smsto".equals(URLScheme)))
                {
                    launchUri(UriConverter.convert(uri, 5432), URLScheme);
                    uriHandled = true;
                }
                else if ("mailto".equals(URLScheme))
                {
                    launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                    uriHandled = true;
                }
                else if ("geo".equals(URLScheme))
                {
                    launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                    uriHandled = true;
                }
                else if ("market".equals(URLScheme))
                {
                    launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                    uriHandled = true;
                }
                else if ("vnd.youtube".equals(URLScheme))
                {
                    launchIntentWithFallback(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                    uriHandled = true;
                }
                else if (handleExternalUrls)
                {
                    Uri intentUri = null;
                    String adjustedUrl = null;
                    try
                    {
                        if (UriUtils.shouldLoadInternally(uri))
                        {
                            uriHandled = false;
                            lastUrl = url;
                        }
                        else
                        {
                            intentUri = UriConverter.toHttpUri(uri);
                            adjustedUrl = intentUri.toString();
                            try
                            {
                                // A missing browser only produces a toast; the URL still counts as
                                // handled, so the WebView does not load it.
                                StoreUtils.openUrl(view.getContext(), adjustedUrl);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            lastUrl = adjustedUrl;
                            uriHandled = true;
                        }
                    }
                    catch (Exception e)
                    {
                        if (UriUtils.shouldLoadInternally(uri))
                        {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.trimForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                            uriHandled = true;
                            lastUrl = url;
                        }
                        else
                        {
                            if (intentUri != null)
                            {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                                uriHandled = true;
                                lastUrl = adjustedUrl;
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                                uriHandled = true;
                                lastUrl = url;
                            }
                        }
                    }
                }
                else
                {
                    // Let the WebView load file:///android_asset/webkit/ itself
                    if ("file:///android_asset/webkit/".equals(url))
                    {
                        uriHandled = false;
                    }
                    else if ("about:blank".equalsIgnoreCase(url))
                    {
                        // A blank page replays the last URL: if its scheme is one of those handled
                        // above, or mivorio, handleUrl runs again on it; otherwise the WebView
                        // reloads it. For example, with lastUrl "tel:123" the dialer opens again
                        // instead of the blank page loading.
                        boolean handled = false;

                        Uri lastUri = Uri.parse(lastUrl);
                        if (lastUri != null)
                        {
                            String scheme = lastUri.getScheme();
                            handled = "mivorio".equals(scheme) ||
                                    "tel".equals(scheme) ||
                                    "mailto".equals(scheme) ||
                                    "geo".equals(scheme) ||
                                    "market".equals(scheme) ||
                                    "vnd.youtube".equals(scheme) ||
                                    "sms".equals(scheme) ||
                                    "smsto".equals(scheme);
                        }

                        // Handle blank and mivorio links
                        if (handled)
                        {
                            handleUrl(view, lastUri);
                            uriHandled = true;
                        }
                        else
                        {
                            view.loadUrl(lastUrl);
                            uriHandled = true;
                        }
                    }
                    else
                    {
                        // Ordinary URLs load in the WebView and become the new lastUrl.
                        uriHandled = false;
                        lastUrl = url;
                    }
                }
            }
            return uriHandled;
        }

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Used on API 24 and later; it passes the request's URI straight to handleUrl.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Used on older platforms. A null or empty URL is swallowed, meaning it is reported as
		 * handled and never loaded.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean uriHandled = false;
			if ((url != null) && !url.equals("")) {
				uriHandled = handleUrl(view, Uri.parse(url));
			} else {
				lastUrl = url;
				uriHandled = true;
			}
			return uriHandled;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		} 

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag lets onCreateOptionsMenu expand the refresh item later if the menu is
            // created after loading has begun.
            loading = true;
            startRefreshing();
		}
		
        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
			// Cookies are flushed after each finished page so they survive while the app is not
			// running.
			CookieSyncManager.getInstance().sync();
        }
	}

	/** Invokes a WebView method by name using reflection. */
	private void invokeWebViewMethod(String name) 
	{
		// Looks up a public no-argument WebView method by name and calls it; lookup or call
		// failures are ignored, so a method the running platform lacks becomes a no-op.
		if (webView != null) 
		{
			try 
			{
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} 
			catch (NoSuchMethodException e) { } 
			catch (IllegalAccessException e) { } 
			catch (InvocationTargetException e) { }
		}
	}

	/**
	 * Both permissions are requested together under request code 1.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * -1 means not yet set; onCreate then fills it from AppLabels.
	 */
	int themeColor = -1;

	private int pendingCode = -1;

	/**
	 * When true, links that UriUtils does not mark as internal open in other apps instead of the
	 * WebView.
	 */
	private boolean handleExternalUrls = true;

    private boolean loading = false;

	/**
	 * Read both by onCreate, to enable WebView geolocation, and by ChromeClient, to decide whether
	 * to ask for permission at all.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * Drives five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;

	WebView webView;
	/**
	 * Shared by every instance of the activity because the field is static.
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;

	/**
	 * Null until onCreateOptionsMenu runs, so every use checks it first.
	 */
	MenuItem refreshItem;
    protected final void startRefreshing(){
        if (refreshItem != null){
            // Expanding the action view shows the refresh item's progress state while a page
            // loads.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Custompage631086_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Whether the parent screen can be navigated to is decided by the shared helper for the
		// "material" key.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// The theme is looked up only once; a value already set is kept.
		if (themeColor == -1) {
			themeColor = AppLabels.getThemeId(this);
		}

		setToolbarTitle(R.string.Custompage631086_activity_title);

		// Must run before any CookieSyncManager.getInstance call in onPageFinished, onPause or
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		// The chrome client is installed before the settings so geolocation prompts and quota
		// requests reach it from the first load.
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// WebSQL databases are stored in the app's private databases directory, built from the
		// package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// From Lollipop on, mixed HTTP/HTTPS content is allowed in compatibility mode and
		// third-party cookies are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Always true on any platform this code can run on, so plugins are always switched on.
		if (Build.VERSION.SDK_INT > 7){
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// The on-screen zoom buttons stay hidden even when pinch zoom is enabled.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				// A download is offered to an app registered for its MIME type. If none exists,
				// the URL is opened through StoreUtils.openUrl instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				// The intent carries both the URL and its MIME type, so only apps that accept that
				// type are offered.
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					StoreUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		// Get the targetPage intent extra
		String targetPage = "";
		// Holds the NAVIGATION_PAGE extra, which is null when the extra is absent.
		String localTargetPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			localTargetPage = intent.getStringExtra("com.mivorio.dev385961.app439973.NAVIGATION_PAGE");
		}

		String fileUrl;
		if ((localTargetPage == null) || (localTargetPage.equals(""))) {
			targetPage = getString(R.string.Custompage631086_webview_content);
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(targetPage);
			}
		} else {
			targetPage = localTargetPage;
			fileUrl = "file:///android_asset/Custompage631086" + targetPage;
			webView.loadUrl(fileUrl);
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads an ad into the layout with no placement; onDelayedAdLoad repeats the same call.
		AdManager.loadAd(this, contentAdLayout, AdSettings.Placement.NONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The page may have started loading before the menu existed, so the expanded state is
		// applied now.
		if (loading) startRefreshing();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdSettings.Placement.NONE);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	/** Goes back in the WebView history when the back key is pressed. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back moves through the WebView's history first and leaves the activity only when there
		// is no history.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.refresh:
	        	if (webView != null) {
	        		// Reload re-requests the current page; onPageStarted then expands the refresh
	        		// item again.
	        		webView.reload();
	        	}
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Pausing the WebView through reflection also stops its activity when the activity leaves
		// the screen.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Only answers a geolocation request that is still waiting; any other request code, or no
		// pending callback, goes to the superclass.
		if ((requestCode == 1) && (pendingLocationCallback != null) && (pendingLocationOrigin != null)) {
			boolean permissionsAllowed = false;

			// An empty result, as when the request is interrupted, denies access. Otherwise access
			// is allowed only if every entry is granted; for example, [GRANTED, DENIED] gives
			// false.
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						permissionsAllowed = false;
						break;
					} else {
						permissionsAllowed = true;
					}
				}
			}

			pendingLocationCallback.invoke(pendingLocationOrigin, permissionsAllowed, false);
			// Cleared so that a later result with code 1 cannot answer the same page twice.
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The WebView history is saved into the same bundle that onCreate passes to restoreState.
		webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void setContentView()
	{
		// Supplies the layout that holds webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
