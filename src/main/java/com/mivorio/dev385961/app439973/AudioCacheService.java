/*
 * Tracks the download and cache state of audio items in an AudioCacheMap and drives the helper
 * services that do the real work: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater records downloads that belong
 * to a cache file other than the current one. Requests arrive through onStartCommand actions or
 * the AudioCacheProvider methods, and four nested receivers take each helper's result broadcast,
 * update the map and re-broadcast it locally under AudioCache actions. currentFile names the cache
 * file the map belongs to and is stamped on each download so results can be matched later.
 * pendingDownloads and activeDownloads decide when the foreground notification is dropped and a
 * save is started, and lastChange against lastSave decides whether a save is needed at all. A
 * static map publishes cache maps by filename so a map can be handed between loading, saving and
 * merging.
 */
package com.mivorio.dev385961.app439973;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of downloaded audio files and their cache state
 */

public class AudioCacheService extends Service implements AudioCacheProvider {
  /**
   * Static, so it is shared by every instance in the process; created lazily by registerCache.
   * Because ConcurrentHashMap accepts no null keys or values, registerCache drops empty names and
   * turns a null map into a removal.
   */
  private static Map<String, AudioCacheMap> audioCaches; //published cache maps by filename
  LocalBroadcastManager broadcastManager;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Name of the file whose save is in progress, or "" when idle; startSaver uses it to drop a
   * repeated request and the saver receiver uses it to ignore results for other files.
   */
  private String savingFile;
  /**
   * Name of the file whose load is in progress, or "" when idle; loadFile refuses a second request
   * for the same name until a result handler clears it.
   */
  private String loadingFile;
  /**
   * Cache file that cacheMap belongs to; "" means none chosen yet, which setGlobalCacheFile treats
   * as a reason to merge rather than save.
   */
  private String currentFile = "";
  /**
   * Name to load once the running save ends; each saver result handler loads it and loadFile
   * clears it when it starts that name.
   */
  private String queuedFile = "";
  /**
   * URIs of downloads in flight; set to null rather than left empty whenever the last one is
   * removed, so every reader checks for null first.
   */
  private Set<String> pendingDownloads;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Count of downloads this service started; when a result brings it down to 0 it is clamped to 0,
   * a save is started if needed and the foreground notification is removed.
   */
  private int activeDownloads;
  private AudioCacheProvider.CacheStatusListener externalStatusListener;
  /**
   * Wall-clock millis of the latest item status change or load; compared with lastSave by
   * hasUnsavedChanges.
   */
  private long lastChange;
  private long lastSave;
  /**
   * Value of lastChange when the running save was started. The SAVED result copies it to lastSave.
   */
  private long savingChange;

  /**
   * Turns the map's removal callback into a DELETED broadcast on success or an ERROR broadcast
   * with a formatted message on failure.
   */
  private AudioCacheMap.CacheMapListener cacheMapListener = new AudioCacheMap.CacheMapListener() {
    @Override
    public final void cacheItemRemoved(String uri, String path, boolean removed) {
      if (removed) {
        broadcastDeleted(uri, path);
      } else {
        broadcastError(uri, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Replaced by loadCache and the loader's merge path, and set to null in onDestroy, which is why
   * the public accessors below check for null.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

  /**
   * Message-less error used when a save or load fails or the downloader gives no text; FILE is
   * empty and no ERROR_MESSAGE extra is set. The DEFAULT category means a receiver's filter must
   * list CATEGORY_DEFAULT to match, as this service's own filters do.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev385961.app439973.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev385961.app439973.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent when a download completes or when the updater confirms one, carrying the source URI and
   * the local path.
   */
  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev385961.app439973.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev385961.app439973.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev385961.app439973.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev385961.app439973.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Error for a specific item; FILE holds the URI and ERROR_MESSAGE the text shown to the user.
   */
  final void broadcastError(String file, String message) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev385961.app439973.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev385961.app439973.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.mivorio.dev385961.app439973.extra.FILE", file);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev385961.app439973.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev385961.app439973.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev385961.app439973.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev385961.app439973.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Registers a cache map as the published version for a filename
   *
   * @param filename cache filename
   * @param cacheMap cache map to publish, or null to remove the published one
   */
  public static void registerCache(String filename, AudioCacheMap cacheMap) {
    // Null or empty names are ignored, so nothing is ever published under "".
    if (filename == null || filename.length() == 0)
      return;

    if (audioCaches == null)
      audioCaches = new ConcurrentHashMap<>();

    if (audioCaches == null)
      return;

    // A null map unregisters the name instead of putting null, which the concurrent map would
    // reject.
    if (cacheMap != null)
      audioCaches.put(filename, cacheMap);
    else
      audioCaches.remove(filename);
  }

  /**
   * Retrieves a cache from the published hash map, if available
   *
   * @param filename cache filename
   * @return cache map if it exists in the hash map, otherwise null
   */
  public static AudioCacheMap getCache(String filename) {
    // Returns null for an empty name, for an unknown name and before anything has been registered.
    if (filename != null && filename.length() > 0){
      if (audioCaches != null)
        return audioCaches.get(filename);
    }
    return null;
  }

  /**
   * Saves currentFile only when something changed since the last completed save; startSaver still
   * ignores an empty currentFile and a save already running for it.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      startSaver(currentFile, cacheMap);
    }
  }

  /**
   * Records that this file had no loadable cache, so setCacheFile stops asking the loader to
   * merge it. The prefs name and the "notfound_" prefix must match the lookup in
   * setCacheFile.
   */
  private static void markNotFound(Context context, String filename) {
    // The flag is written asynchronously by apply(); nothing in this class removes the "notfound_"
    // key once set.
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder wrapping this service, so clients call the AudioCacheProvider
    // methods directly.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Set first because every broadcast and receiver registration below goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // On Android O and later a notification needs a channel; the id "audio_cache" must match the
    // one used in getNotificationBuilder. Low importance, no badge, lights or vibration keep
    // download progress quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // The field initializer already made a map; it is only replaced here when missing or when it
    // is the shared EMPTY instance, which must not receive this service's listeners.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
      cacheMap = new AudioCacheMap(cacheMapListener);

    // Attaching the listener makes every item status change stamp lastChange and send
    // STATUS_CHANGE.
    cacheMap.statusListener = statusListener;

    // Each receiver is created and registered only once; the filters list CATEGORY_DEFAULT so
    // result broadcasts carrying that category still match.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app439973.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev385961.app439973.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev385961.app439973.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev385961.app439973.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev385961.app439973.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        broadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app439973.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev385961.app439973.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev385961.app439973.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // "" is the idle value that startSaver and the saver result handlers compare against.
        savingFile = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app439973.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev385961.app439973.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mivorio.dev385961.app439973.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev385961.app439973.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app439973.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mivorio.dev385961.app439973.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev385961.app439973.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered and savingFile is reset before the final save, so startSaver does
    // not treat it as a duplicate; its SAVED result then reaches no receiver of this instance.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }

    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }

    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfChanged();

    // Listeners are detached because the map can stay published in the static map after this
    // service is gone and must not call back into it.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.listener = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // With START_NOT_STICKY the system only calls this with a real start intent, so the intent is
    // not null here.
    String intentAction = intent.getAction();

    // START and SET_ITEM only get the service running; the setup they need already happened in
    // onCreate.
    if (intentAction.equals("com.mivorio.dev385961.app439973.AudioCache.action.START")) {
      // nothing to do
    } else if (intentAction.equals("com.mivorio.dev385961.app439973.AudioCache.action.SET_ITEM")) {
      // nothing to do
    } else if (intentAction.equals("com.mivorio.dev385961.app439973.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.FILENAME");
      // An empty FILENAME falls back to currentFile; if both are empty, startSaver ignores the
      // request.
      if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
        filename = currentFile;

      // Without ONLY_IF_CHANGED the save runs even when nothing changed since the last one.
      boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev385961.app439973.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasUnsavedChanges()) {
        saveFile(filename);
      }
    } else if (intentAction.equals("com.mivorio.dev385961.app439973.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
        filename = currentFile;

      loadFile(filename);
    } else if (intentAction.equals("com.mivorio.dev385961.app439973.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.mivorio.dev385961.app439973.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY", false);
      // The PendingIntent travels with the download and is fired when the file is ready, or right
      // away if it is already cached.
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY_INTENT");
      download(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (intentAction.equals("com.mivorio.dev385961.app439973.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.FROM_URI");
      delete(fromUri);
    }

    // If the process is killed the service is not recreated until something starts it again.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes Android call onRebind instead of onBind when a client binds again.
    return true;
  }

  /**
   * Makes the published cache map for the specified filename the current one,
   * or starts loading it from file if none is published yet. If merge is set,
   * the items of the current cache map are merged into the published one.
   *
   * @param filename audio cache filename
   * @param merge    whether to merge the current cache map into the published one
   */
  private void loadCache(String filename, boolean merge) {
    // If a map is already published for the name it is adopted, optionally after merging the
    // current map's items into it. Otherwise a new empty map is published at once and the loader
    // is started; when its LOADED result arrives for this name, the loader receiver calls this
    // method again with merge set and takes the map then published.
    AudioCacheMap otherMap = getCache(filename);
    if (otherMap == null) {
      cacheMap = new AudioCacheMap(cacheMapListener);
      cacheMap.statusListener = statusListener;
      registerCache(filename, cacheMap);

      loadFile(filename);
    } else {
      // Listeners are reattached because a published map may have been detached in onDestroy or
      // created without them.
      otherMap.listener = cacheMapListener;
      otherMap.statusListener = statusListener;
      // The identity check keeps a map from being merged into itself when the current map is
      // already the published one.
      if (merge && cacheMap != null && otherMap != cacheMap)
        otherMap.replaceFrom(cacheMap);
      cacheMap = otherMap;
    }

    // Set even while a load is only starting, so the later LOADED result passes its
    // filename.equals(currentFile) check.
    currentFile = filename;
  }

  private boolean hasUnsavedChanges() {
    // Example: a change at 1000 starts a save, which copies 1000 into savingChange; a change at
    // 1200 arrives before SAVED, which sets lastSave to 1000, so 1200 > 1000 still reports unsaved
    // changes.
    return lastChange > lastSave;
  }

  private AudioCacheProvider.CacheStatusListener statusListener = new AudioCacheProvider.CacheStatusListener() {
    @Override
    public final void cacheItemStatusChanged(String uri, CacheItem.CacheState state) {
      // Any status change counts as unsaved, including statuses set when a download is queued or
      // fails.
      lastChange = System.currentTimeMillis();

      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev385961.app439973.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev385961.app439973.extra.STATUS", state.name());
      intent.putExtra("com.mivorio.dev385961.app439973.extra.FILE", uri);
      broadcastManager.sendBroadcast(intent);

      // The external listener is called after the local broadcast, with the same URI and state.
      if (externalStatusListener != null)
        externalStatusListener.cacheItemStatusChanged(uri, state);
    }
  };

  private NotificationCompat.Builder getNotificationBuilder() {
    // Built once and reused so progress updates and new downloads replace the same notification;
    // ongoing so the user cannot swipe it away while downloads run.
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void saveFile(String filename) {
    startSaver(filename, cacheMap);
  }

  private void addPending(String uri) {
    // ArraySet ignores a URI that is already present, and the set is recreated after the receivers
    // null it out.
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(uri);
  }


  final void loadFile(String filename) {
    // Ignores empty names and a repeat of the load already running; loadingFile is set before the
    // loader starts so a second call in the meantime is dropped.
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.mivorio.dev385961.app439973.extra.FILENAME", filename);

      loadingFile = filename;
      startService(intent);
      // A name that is now loading no longer needs to wait for the running save.
      if (filename.equals(queuedFile))
        queuedFile = "";
    }
  }

  private void startSaver(String filename, AudioCacheMap map) {
    // Publishes the map under the filename before starting the saver so getCache returns it for
    // that name. savingChange records which change this save covers, and the saver is started as a
    // foreground service, which on Android O and later must call startForeground promptly.
    if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCache(filename, map);
      intent.putExtra("com.mivorio.dev385961.app439973.extra.FILENAME", filename);
      savingFile = filename;
      savingChange = lastChange;
      ContextCompat.startForegroundService(this, intent);
    }
  }

  public final void setSavedPosition(String uri, int progress) {
    // The setters below do nothing once onDestroy has cleared cacheMap.
    if (cacheMap != null)
      cacheMap.setProgress(uri, progress);
  }

  public final void setState(String uri, CacheItem.CacheState state) {
    if (cacheMap != null)
      cacheMap.setStatus(uri, state);
  }

  public final void setCached(String uri, boolean sized) {
    if (cacheMap != null)
      cacheMap.setDownloaded(uri, sized);
  }

  /**
   * Example: with currentFile "" and uri "b", the current map's items are merged into the map for
   * "b". With currentFile "a", the map for "a" is published and saved, then "b" is loaded without
   * merging. With no map at all, "b" is loaded directly.
   */
  public final void setGlobalCacheFile(String uri) {
    if (uri.length() <= 0)
      return;

    if (cacheMap != null) {
      if (uri.equals(currentFile))
        return;
      if (currentFile == null || currentFile.length() <= 0) {
        loadCache(uri, true);
        return;
      }
      registerCache(currentFile, cacheMap);
      saveFile(currentFile);
    }

    loadCache(uri, false);
  }

  /**
   * Returns true when the URI is already pending, is already on disk, or a download was started;
   * false when there is no map, the URI is empty, or the network is unavailable.
   */
  public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if (isPending(uri))
      return true;

    if (cacheMap != null && uri != null && uri.length() > 0) {
      // An item marked downloaded whose file is gone from disk falls through and is downloaded
      // again.
      if (!overwrite && cacheMap.isDownloaded(uri)) {
        String toPath = cacheMap.getPath(uri);
        if (new File(toPath).exists()) {
          cacheMap.setStatus(uri, CacheItem.CacheState.READY);
          Intent intent = new Intent();
          intent.setAction("com.mivorio.dev385961.app439973.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", uri);
          intent.putExtra("com.mivorio.dev385961.app439973.extra.TO_PATH", toPath);
          broadcastManager.sendBroadcast(intent);
          // An item that is already cached fires its autoplay intent right away; a cancelled
          // PendingIntent is ignored.
          if (autoplay && autoplayIntent != null) {
            try {
              autoplayIntent.send();
            } catch (PendingIntent.CanceledException exception) {
              //ignore
            }
          }
          return true;
        }
      }

      if (NetworkState.isAvailable()) {
        // QUEUED is set before the downloader starts so cancelDownload can already cancel it.
        cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
        //make sure cache dir exists
        new File(cacheMap.getCacheDirectory()).mkdirs();
        //get a new path for the download
        String toPath = cacheMap.createPath(uri);
        cacheMap.setPath(uri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev385961.app439973.extra.TO_PATH", cacheMap.getPath(uri));
        intent.putExtra("com.mivorio.dev385961.app439973.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY", autoplay);
        // Stamping the current cache file lets the result handlers tell whether the download
        // belongs to the file now current, or should be recorded in another file through the
        // updater.
        intent.putExtra("com.mivorio.dev385961.app439973.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.mivorio.dev385961.app439973.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
          intent.putExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.mivorio.dev385961.app439973.extra.OVERWRITE", false);
        ArrayList<String> acceptables = new ArrayList<>();
        acceptables.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev385961.app439973.extra.UNACCEPTABLE_MIME_TYPES", acceptables);
        startService(intent);
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Each started download raises the count that the result handlers lower; all share one
        // notification id, so startForeground just refreshes it.
        activeDownloads += 1;

        startForeground(R.id.audio_download_notification, notification);
        addPending(uri);
        return true;
      }
    }

    return false;
  }

  /**
   * Asks the loader to load another cache file in merge-and-delete mode, unless it is the current
   * file or was marked not found. On LOADED the receiver merges the current items into that file's
   * map, adopts it under currentFile and deletes the old file.
   */
  public final void setCacheFile(String uri) {
    if (uri.length() <= 0)
      return;

    boolean skip = false;
    if (uri.length() > 0) {
      SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null)
        skip = prefs.getBoolean("notfound_" + uri, false);
    }

    if (!skip && !uri.equals(currentFile)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.mivorio.dev385961.app439973.extra.FILENAME", uri);
      intent.putExtra("com.mivorio.dev385961.app439973.extra.MERGE_AND_DELETE", true);
      startService(intent);
    }
  }

  /**
   * Null-safe, so download() can call it before validating the URI.
   */
  final boolean isPending(String uri) {
    return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
  }

  public final void cancelDownload(String uri) {
    // Only queued or running downloads are cancelled; the pending list and counter are updated
    // when the downloader's CANCELLED result comes back, not here.
    if (cacheMap == null || uri == null || uri.length() <= 0)
      return;

    CacheItem.CacheState status = cacheMap.getStatus(uri);
    if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
      Intent intent = new Intent("com.mivorio.dev385961.app439973.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
      intent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", uri);
      intent.putExtra("com.mivorio.dev385961.app439973.extra.TIMESTAMP", System.currentTimeMillis());
      intent.putExtra("com.mivorio.dev385961.app439973.extra.AUDIO_CACHE_FILENAME", currentFile);
      startService(intent);
    }
  }

  public final boolean download(String uri) {
    return download(uri, false, false, null);
  }

  public final boolean delete(String uri) {
    // Returns false without touching anything when there is no map, the URI is empty or the
    // network is unavailable; returns true for any item marked downloaded.
    if (cacheMap == null || uri == null || uri.length() == 0 || !NetworkState.isAvailable())
      return false;

    if (cacheMap.isDownloaded(uri)) {
      final String path = cacheMap.getPath(uri);
      if (path != null && path.length() > 0) {
        if (new File(path).exists()) {
          // Deletion runs asynchronously; the map is reset and DELETED or ERROR is broadcast only
          // when the callback reports the result.
          new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public final void onComplete(boolean success) {
              if (success) {
                cacheMap.setDownloaded(uri, false);
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                broadcastDeleted(uri, path);
              } else {
                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
              }
            }
          }).execute(path);
          return true;
        } else {
          //file is already gone, just reset the item
          cacheMap.setDownloaded(uri, false);
          cacheMap.setStatus(uri, CacheItem.CacheState.READY);
        }
      }
      return true;
    }

    return false;
  }

  public final CacheItem getItem(String uri) {
    // With no map, callers get CacheItem.empty() instead of null.
    return (cacheMap != null) ? cacheMap.getItem(uri) : CacheItem.empty();
  }

  public final boolean contains(String uri) {
    return (cacheMap != null && cacheMap.contains(uri));
  }

  public final boolean isDownloaded(String uri) {
    return (cacheMap != null && cacheMap.isDownloaded(uri));
  }

  public final String getCachePath(String fileName) {
    // Resolves a name inside the map's cache directory; "" when there is no map.
    return (cacheMap != null) ? new File(cacheMap.getCacheDirectory(), fileName).getPath() : "";
  }

  /**
   * Handles downloader results. A result is applied when it was stamped with the current cache
   * file or its URI is already in the current map; others are ignored here except for the updater
   * hand-off on DOWNLOADED.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      String filename = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.AUDIO_CACHE_FILENAME");
      // Example: a download started while currentFile was "a" but finishing after a switch to "b"
      // gives false, so the updater records it in "a".
      boolean isCurrentFilename = (filename != null && filename.equals(currentFile));

      if ("com.mivorio.dev385961.app439973.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // cacheMap is not null here because onDestroy unregisters this receiver before clearing
          // it.
          if (isCurrentFilename || cacheMap.contains(fromUri)) {
            String toPath = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.TO_PATH");
            cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
            // Also covers downloads the service did not start itself, so their later results clear
            // them from the pending set.
            addPending(fromUri);

            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev385961.app439973.AudioCache.broadcast.DOWNLOADING");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.mivorio.dev385961.app439973.extra.FROM_URI", fromUri);
            localIntent.putExtra("com.mivorio.dev385961.app439973.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(localIntent);
          }
        }
      }
      if ("com.mivorio.dev385961.app439973.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFilename || cacheMap.contains(fromUri)) {
            String toPath = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.TO_PATH");
            cacheMap.setDownloaded(fromUri, true);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException exception) {
                  //ignore
                }
              }
            }

            // Read before the URI is removed below, since isPending would return false afterwards.
            boolean isPending = isCurrentFilename || isPending(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            broadcastDownloaded(fromUri, toPath);

            // Only downloads counted by this service lower the counter; when the last one ends,
            // unsaved changes are saved and stopForeground(true) removes the notification.
            if (isPending) {
              activeDownloads -= 1;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // Downloads stamped with another cache file are handed to AudioCacheUpdater with all
          // original extras, including AUTOPLAY and AUTOPLAY_INTENT, so its SAVED result can fire
          // autoplay and finish the pending bookkeeping.
          if (!isCurrentFilename) {
            String toPath = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.TO_PATH");
            if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
              //let the updater service record the download in its own cache file
              Intent localIntent = new Intent("com.mivorio.dev385961.app439973.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null)
                localIntent.putExtras(intent.getExtras());
              localIntent.putExtra("com.mivorio.dev385961.app439973.extra.AUDIO_CACHE_FILENAME", filename);
              localIntent.putExtra("com.mivorio.dev385961.app439973.extra.KEY", fromUri);
              localIntent.putExtra("com.mivorio.dev385961.app439973.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, localIntent);
            }
          }
        }
      } else if ("com.mivorio.dev385961.app439973.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFilename || cacheMap.contains(fromUri)) {
            long progressBytes = intent.getLongExtra("com.mivorio.dev385961.app439973.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.mivorio.dev385961.app439973.extra.TOTAL_BYTES", 0);
            String toPath = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.TO_PATH");

            String notificationText = "";
            if (toPath != null) {
              // Shows only the file name: "/dir/song.mp3" gives "song.mp3"; a path without '/'
              // falls back to '\', and one with neither is shown whole.
              int delimiter = toPath.lastIndexOf('/');
              if (delimiter < 0)
                delimiter = toPath.lastIndexOf('\\');
              if (delimiter >= 0)
                notificationText = toPath.substring(delimiter + 1);
              else
                notificationText = toPath;
            }
            Notification notification = getNotificationBuilder().setContentText(notificationText).setProgress((int) totalBytes, (int) progressBytes, false).build();
            // Posting under the foreground notification's id updates that notification in place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.mivorio.dev385961.app439973.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFilename || cacheMap.contains(fromUri)) {
            // The pending and counter bookkeeping here matches the DOWNLOADED branch, but no local
            // broadcast is sent.
            cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
            if (isCurrentFilename || isPending(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              activeDownloads -= 1;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.mivorio.dev385961.app439973.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFilename || cacheMap.contains(fromUri)) {
            cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
            String errorMessage = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.ERROR_MESSAGE");
            // Without a message from the downloader, the message-less error with an empty FILE is
            // sent instead.
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent localIntent = new Intent();
              localIntent.setAction("com.mivorio.dev385961.app439973.AudioCache.broadcast.ERROR");
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              localIntent.putExtra("com.mivorio.dev385961.app439973.extra.ERROR_MESSAGE", errorMessage);
              localIntent.putExtra("com.mivorio.dev385961.app439973.extra.FILE", fromUri);
              broadcastManager.sendBroadcast(localIntent);
            } else {
              broadcastError();
            }
            if (isCurrentFilename || isPending(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              activeDownloads -= 1;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles saver results only for the file in savingFile; each outcome clears savingFile and then
   * starts any queued load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev385961.app439973.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          // Uses the snapshot from startSaver, not the current time, so changes made while the
          // save ran stay unsaved.
          lastSave = savingChange;

          final Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev385961.app439973.AudioCache.broadcast.SAVED");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.mivorio.dev385961.app439973.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(localIntent);

          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.mivorio.dev385961.app439973.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);
          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      } else if ("com.mivorio.dev385961.app439973.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader results. Merge-and-delete results come from setCacheFile; the rest come from
   * loadFile.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev385961.app439973.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev385961.app439973.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            boolean merged = false;
            // A merge is skipped when the loaded name is the current file or no map was published
            // for it; then no LOADED is broadcast.
            if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
              AudioCacheMap otherMap = getCache(filename);
              if (otherMap != null) {
                otherMap.listener = cacheMapListener;
                otherMap.statusListener = statusListener;
                if (otherMap != cacheMap && cacheMap != null)
                  otherMap.replaceFrom(cacheMap);
                cacheMap = otherMap;

                // The adopted map is now published under the current name; registerCache ignores
                // this when currentFile is empty.
                registerCache(currentFile, cacheMap);
                // The old cache file in the app's private files directory is deleted
                // asynchronously and its result is ignored.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                  new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onComplete(boolean success) {
                      // result is ignored
                    }
                  }).execute(path);
                }
                // The merged file is marked not found and unpublished so setCacheFile never merges
                // it again.
                markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0 && audioCaches != null)
                  audioCaches.remove(filename);
                merged = true;
              }
            }

            if (merged) {
              // Stamped so the merged items count as unsaved and the next saveIfChanged writes
              // them.
              lastChange = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else {
            // A plain load applies only when it is for the current file; a LOADED result for any
            // other name is dropped.
            if (filename.equals(currentFile)) {
              loadCache(filename, true);
              if (filename.equals(queuedFile))
                queuedFile = "";

              lastChange = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFile = "";
            }
          }
        }
      } else if ("com.mivorio.dev385961.app439973.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.FILENAME");
        if (filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      } else if ("com.mivorio.dev385961.app439973.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev385961.app439973.extra.MERGE_AND_DELETE", false);
        // In merge mode a missing file is just remembered so setCacheFile stops asking for it; in
        // plain mode it is reported as an error.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      } else if ("com.mivorio.dev385961.app439973.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev385961.app439973.extra.MERGE_AND_DELETE", false);
        // Load errors in merge mode are ignored without marking the file, so a later setCacheFile
        // tries it again.
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles updater results keyed by the download URI in KEY. SAVED fires autoplay and always
   * broadcasts DOWNLOADED, while every outcome lowers the counter only if the URI is still
   * pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev385961.app439973.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.KEY");
        if (key != null && key.length() > 0) {
          String toPath = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.PATH");

          boolean autoplay = intent.getBooleanExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev385961.app439973.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException exception) {
                //ignore
              }
            }
          }

          // The URI may already have left the pending set if the downloader's DOWNLOADED branch
          // handled it because it was in the current map; then only the broadcast is sent.
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(key, toPath);
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, toPath);
          }
        }
      } else if ("com.mivorio.dev385961.app439973.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.mivorio.dev385961.app439973.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev385961.app439973.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
}
