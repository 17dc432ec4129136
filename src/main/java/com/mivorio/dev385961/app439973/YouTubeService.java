/*
 * Refreshes one feed per incoming intent on the IntentService worker thread. It reads a channel id
 * and URL from the extras, broadcasts a starting action and stores a per-channel refresh timestamp
 * in private preferences. It then checks connectivity, picks a YouTubeFeedFetcher method by the
 * URL's last path segment, and writes results through the ContentResolver. Failures show as toasts
 * posted to a Handler made in onCreate, because onHandleIntent does not run on the main thread.
 * After a successful fetch it can prune stale video rows, and a static counter decides when the
 * processed broadcast goes out.
 */
package com.mivorio.dev385961.app439973;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class YouTubeService extends IntentService {
    public YouTubeService() {
        super("YouTubeService");
    }

    // --------------------
    // Static members
    // --------------------

    private static final class ToastRunnable implements Runnable {
        private final String message;
        private final Context context;

        public ToastRunnable(String msg, Context ctx) {
            message = msg;
            // Holds the application context, which outlives the service, rather than the service
            // itself.
            context = ctx.getApplicationContext();
        }

        @Override
        public final void run() {
            if (context != null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }
    }


    // --------------------
    // Instance members
    // --------------------

    private long channelId = -1;
    private String url = "";


    /**
     * Does nothing if the handler has not been set by onCreate; otherwise the toast is queued to
     * the handler's thread.
     */
    private void showToast(final String message) {
        if (handler != null) {
            handler.post(new ToastRunnable(message, getApplicationContext()));
        }
    }

    private Handler handler = null;
    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs on the main thread, so toasts posted here are shown from
        // the main looper.
        handler = new Handler();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Static, so it counts across service instances; each handled intent raises it by one before
     * fetching and lowers it afterwards.
     */
    private static int runningCount = 0;

    @Override
    protected void onHandleIntent(final Intent intent) {
        // An intent without extras is skipped entirely: no broadcasts, no preference write and no
        // fetch.
        final Bundle extras = intent.getExtras();
        url = "";
        if (extras != null) {
            // Bundle.getLong gives 0 when CHANNEL_ID is absent, and getString gives null when URL
            // is absent, which the URL null check below covers.
            channelId = extras.getLong("CHANNEL_ID");
            url = extras.getString("URL");
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.mivorio.dev385961.app439973.intent.action.FEED_STARTING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("URL", url);
                broadcastIntent.putExtra("STARTING", true);
                sendBroadcast(broadcastIntent);
            }
            ++runningCount;
            // Taken before the fetch, so it marks the start of this run; the same string is stored
            // in preferences and used as the cutoff in the stale-row delete.
            final String timestamp = TimestampUtils.getCurrentTimestamp();
            final String channelIdString = String.valueOf(channelId);
            {
                // Remember when this channel was last refreshed.
                final SharedPreferences sharedPreferences = getSharedPreferences(
                        "com.mivorio.dev385961.app439973.YouTubeRefreshDates", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    if (editor != null) {
                        editor.putString(channelIdString, timestamp);
                        // commit writes synchronously, which is acceptable here because this runs
                        // on the worker thread.
                        editor.commit();
                    }
                }
            }
            final ContentResolver outputProvider = getContentResolver();
            boolean networkOkay = false;
            boolean success = false;
            // Test general reachability first, then fall back to the device's network state
            if (NetworkChecker.isReachable("http://www.youtube.com/")) {
                networkOkay = true;
            } else {
                // The permission result is cached in static NetworkChecker fields; once
                // permissionChecked is true, later runs reuse it. A result of 0 is
                // PackageManager.PERMISSION_GRANTED.
                if (!NetworkChecker.permissionChecked) {
                    NetworkChecker.hasNetworkStatePermission = getApplicationContext()
                            .checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == 0;
                    NetworkChecker.permissionChecked = true;
                }
                if (NetworkChecker.hasNetworkStatePermission && NetworkChecker.isNetworkAvailable(this))
                    networkOkay = true;
            }
            if (networkOkay) {
                final YouTubeFeedFetcher ytRssFetcher = new YouTubeFeedFetcher(YouTubeService.this);
                // A null or empty URL, or a fetcher without an API key, leaves success false,
                // which still leads to the fetcher's error toast.
                if (url != null && !url.equals("") && ytRssFetcher.apiKey != null) {
                    final Uri uri = Uri.parse(url);
                    if (uri != null) {
                        // The last path segment tells which kind of feed the URL requests
                        final String lastPathSegment = uri.getLastPathSegment();
                        final String feedType = lastPathSegment != null ? lastPathSegment : "";
                        // getLastPathSegment ignores the query, so a URL whose path ends in
                        // /playlistItems and carries parameters still selects fetchPlaylistItems.
                        if (feedType.equals("channels")) {
                            success = ytRssFetcher.fetchChannels(uri, channelId, outputProvider);
                        } else if (feedType.equals("playlistItems")) {
                            success = ytRssFetcher.fetchPlaylistItems(uri, channelId, outputProvider);
                        } else if (feedType.equals("search")) {
                            success = ytRssFetcher.fetchSearch(uri, channelId, outputProvider);
                        } else {
                            // Any other last segment, including a URL with no path, is recorded as
                            // an error on the fetcher.
                            ytRssFetcher.setError(51);
                            success = false;
                        }
                    }
                }
                if (!success) {
                    showToast(ytRssFetcher.errorMessage);
                }
            }
            else {
                showToast(getString(R.string.no_data_connection));
            }
            // Lowered whether or not the fetch worked, so the counter returns to the value it had
            // before this intent.
            --runningCount;
            // Runs only after a fetch that succeeded. It removes this channel's rows whose
            // last_update is earlier than the timestamp taken at the start of this run.
            if (success && extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                final Uri deleteUri = YouTubeContract.VideoItemsTable.CONTENT_URI;
                final String finalWhereClause = "channel_id= ? AND last_update < ?";
                final String[] finalWhereArray = {channelIdString, timestamp};
                outputProvider.delete(deleteUri, finalWhereClause, finalWhereArray);
            }
            // FEED_PROCESSED carries the URL of the intent that brought the counter back to zero,
            // with STARTING false to tell it apart from the starting broadcast.
            if (runningCount == 0) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.mivorio.dev385961.app439973.intent.action.FEED_PROCESSED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("URL", url);
                broadcastIntent.putExtra("STARTING", false);
                sendBroadcast(broadcastIntent);
            }
        }
    }
}
