/*
 * Keeps the audio download cache in step with several helper services: it holds the current
 * AudioCacheMap, starts AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDownloader
 * with intents, and listens for their local broadcasts to update the map and re-announce results
 * as AudioCache.broadcast actions. Maps are kept in a static registry keyed by cache file name, so
 * code anywhere in the process can look a map up by name, and a loaded map can replace the
 * placeholder made when its file was selected. Every status change stamps lastChangeTime. A save
 * records its start time and, once SAVED arrives, makes that the last save time, so saveIfChanged
 * starts a save only when something changed after the last completed save began. While downloads
 * started here run, the service stays in the foreground with a progress notification; when their
 * count falls to zero it saves and leaves the foreground.
 */
package com.solvovel.weymouthNT;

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
 * Serves PlaylistSource through getStatus and getProgress, which read the current map and fall
 * back to NONE and -1 when there is none.
 */
public class AudioCacheService extends Service implements PlaylistSource
{
  /**
   * Each receiver is created and registered once in onCreate, and unregistered and nulled in
   * onDestroy; the null checks in onCreate prevent a second registration.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * AudioCacheMap reports the outcome of deleting an entry's file through this callback: success
   * re-announces it as DELETED, failure as an error message naming the file.
   */
  private AudioCacheMap.DeleteCallback deleteCallback = (removedKey, fileName, success) -> {
    if (success)
      broadcastDeleted(removedKey, fileName);
    else
      broadcastErrorMessage(removedKey, getString(R.string.unable_to_delete_file, fileName));
  };
  /**
   * Created with the instance, so cacheMap is not null before onCreate; onCreate replaces it only
   * when it is null or AudioCacheMap.EMPTY, and onDestroy sets it to null, after which the
   * delegating getters return their defaults.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
  /**
   * Optional extra listener that cacheStatusListener forwards each status change to after
   * broadcasting it.
   */
  private PlaylistSource.StatusListener statusListener;
  /**
   * Name of the cache file a save is running for, or empty; startSaver refuses a second save of
   * the same name, and each AudioCacheSaver outcome for that name clears it.
   */
  private String savingFileName = "";
  /**
   * Name of the file being loaded by a plain load, or empty; it keeps startLoader from starting
   * the same load twice and limits loader CANCELLED, FILE_NOT_FOUND and ERROR reports to the load
   * in progress.
   */
  private String loadingFileName = "";
  /**
   * File whose load waits for a save; when a saver outcome arrives while this is non-empty, that
   * load is started and the value cleared.
   */
  private String queuedFileName = "";
  /**
   * Name of the file the current cacheMap belongs to; downloads are tagged with it, and downloader
   * broadcasts carrying the same name count as this cache's own.
   */
  private String currentFileName = "";
  /**
   * lastSaveTime is the start time of the last save that completed and lastChangeTime the time of
   * the last change; hasUnsavedChanges compares the two.
   */
  private long lastSaveTime;
  private long lastChangeTime;
  /**
   * Set when a save starts and copied to lastSaveTime when it completes, so a change made while
   * the save runs still counts as unsaved.
   */
  private long saveStartTime;
  LocalBroadcastManager localBroadcastManager;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * URLs of downloads started here or reported DOWNLOADING for the current file; null rather than
   * empty when there are none, so each removal resets it to null once it empties.
   */
  private Set<String> pendingDownloads;
  /**
   * Number of downloads the foreground notification is held for; each terminal broadcast for a
   * foreground download takes one off, the value is clamped at zero, and at zero the service saves
   * and leaves the foreground.
   */
  private int activeDownloadCount;

  /**
   * Passed as the first constructor argument to every AudioCacheMap made here.
   */
  static int getDefaultCacheSize()
  {
    return 1024;
  }

  /**
   * The count rises once per call, while startForeground with the same notification id keeps a
   * single notification, so concurrent downloads share it.
   */
  private void showForegroundNotification(Notification notification)
  {
    activeDownloadCount++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * With a live instance the check and the save happen at once; otherwise the service is started
   * with a save request that asks to save only if changed and names no file, so onStartCommand
   * falls back to currentFileName.
   */
  static void requestSaveCache(Context context, AudioCacheService service)
  {
    if (service != null)
      service.saveIfChanged();
    else {
      Intent i = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context.getApplicationContext(),
              AudioCacheService.class);
      i.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
      context.startService(i);
    }
  }

  /**
   * Static registry of maps by cache file name, created on first registration; a ConcurrentHashMap
   * allows access from several threads, and the registry lives as long as the process, beyond any
   * one service instance.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Null or empty names are ignored; a null map removes the name's entry, and any other map
   * replaces it.
   */
  public static void registerCacheMap(String fileName, AudioCacheMap map)
  {
    if ((fileName != null) && (fileName.length() > 0)) {
      if (cacheMaps == null)
        cacheMaps = new ConcurrentHashMap<>();
      if (cacheMaps != null) {
        if (map != null)
          cacheMaps.put(fileName,  map);
        else
          cacheMaps.remove(fileName);
      }
    }
  }

  /**
   * The flag is read back by loadAndMerge. A cache file reported missing is then never asked for
   * again.
   */
  private static void markFileNotFound(Context context, String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0)) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          // Stored per file as "notfound_" plus the file name, e.g. "notfound_old.cache"; apply
          // writes it asynchronously.
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * The map is registered under the name before AudioCacheSaver is started, because the intent
   * carries only the file name. A request for the file already being saved is dropped; changes
   * made meanwhile still show as unsaved, since lastSaveTime will become that save's start time.
   */
  private void startSaver(String fileName, AudioCacheMap map)
  {
    if ((fileName != null) && (fileName.length() > 0) && (map != null) && !fileName.equals(savingFileName)) {
      Intent i = new Intent(this, AudioCacheSaver.class);
      registerCacheMap(fileName, map);
      i.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
      savingFileName = fileName;
      // Example: a save starts at 1000 and a status change stamps 1200 before SAVED arrives;
      // lastSaveTime becomes 1000, which is below 1200, so the next saveIfChanged saves again.
      saveStartTime = System.currentTimeMillis();
      // ContextCompat uses startForegroundService on Android O and later and startService before
      // that.
      ContextCompat.startForegroundService(this, i);
    }
  }

  /**
   * If no map is registered for the name, a fresh map is made current at once (holding the replaced
   * map's entries when load is true) and a load is started. The loader's LOADED broadcast later swaps
   * in the loaded map. When load is true, an
   * existing registered map absorbs the entries of the map being replaced.
   */
  private void selectCache(String fileName, boolean load)
  {
    // A registered map means the file was loaded or selected earlier; with none, a placeholder
    // stands in until the loader reports LOADED.
    AudioCacheMap newMap = getCacheMap(fileName);
    if (newMap == null) {
      AudioCacheMap oldMap = cacheMap;
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
      // Merging keeps the entries of the map in use, such as ones recorded before any file was
      // chosen.
      if (load && (oldMap != null))
        cacheMap.mergeFrom(oldMap);
      // The listener stamps lastChangeTime on each status change, so changes to this map get
      // saved.
      cacheMap.statusListener = cacheStatusListener;
      registerCacheMap(fileName, cacheMap);
      // startLoader drops the call when this file is already loading.
      startLoader(fileName);
    } else {
      // The callbacks are set again because onDestroy clears them on the map it held, and
      // registered maps outlive that instance.
      newMap.deleteCallback = deleteCallback;
      newMap.statusListener = cacheStatusListener;
      // The identity check keeps a map from merging into itself.
      if (load && (cacheMap != null) && (newMap != cacheMap)) {
        newMap.mergeFrom(cacheMap);
      }
      cacheMap = newMap;
    }
    // From here on, downloads and cancels are tagged with this name and saveIfChanged saves under
    // it.
    currentFileName = fileName;
  }

  /**
   * Returns null for a null or empty name, before any registration, and for a name never
   * registered.
   */
  public static AudioCacheMap getCacheMap(String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null))
      return cacheMaps.get(fileName);
    else
      return  null;
  }

  /**
   * Saves the current map under currentFileName; startSaver ignores an empty name, so nothing is
   * saved before a file is selected.
   */
  private void saveIfChanged()
  {
    if (hasUnsavedChanges()) {
      System.currentTimeMillis();
      startSaver(currentFileName, cacheMap);
    }
  }

  /**
   * Handles AudioCacheLoader outcomes. A LOADED broadcast with EXTRA_MERGE_AND_DELETE answers
   * loadAndMerge; one without it completes a plain load of the current file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.solvovel.weymouthNT.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if ((fileName != null) && (fileName.length() > 0)) {
          // Merge-and-delete loads are requested only by loadAndMerge, which never asks for the
          // current file.
          boolean mergeAndDelete =
                  intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                  false);
          if (mergeAndDelete) {
            if ((fileName != null) && (fileName.length() > 0)) {
              //. don't merge the already-current cache
              if (!fileName.equals(currentFileName)) {
                // The loaded map is looked up by name in the static registry; if none is
                // registered, nothing is merged, deleted or broadcast.
                AudioCacheMap otherMap = getCacheMap(fileName);
                if (otherMap != null) {
                  //. attach the other map to the existing one
                  if (otherMap != null) {
                    otherMap.deleteCallback = deleteCallback;
                    otherMap.statusListener = cacheStatusListener;
                    // The loaded map takes in the current entries and then becomes the current
                    // map, registered under the current file name, so the merged result is saved
                    // as the current file.
                    if ((otherMap != cacheMap) && (cacheMap != null))
                      otherMap.mergeFrom(cacheMap);
                    cacheMap = otherMap;
                    registerCacheMap(currentFileName, cacheMap);
                  }
                  //. delete the file
                  File file = getFileStreamPath(fileName);
                  String path = file.getAbsolutePath();
                  if (file.exists()) {
                    new FileDeleteTask(success -> {
                      //. result ignored
                    }).execute(path);
                  }
                  //. remove any remaining references to the map
                  markFileNotFound(AudioCacheService.this, fileName);
                  if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null))
                    cacheMaps.remove(fileName);
                  lastChangeTime = System.currentTimeMillis(); //. so that it gets saved
                  //. fire a loaded event
                  broadcastLoaded(fileName);
                }
              }
            }
          } else if (fileName.equals(currentFileName)) {
            //. switch to this map
            selectCache(fileName, true);
            // The loaded map is now current: if the loader registered it under the name,
            // selectCache found it and, with load true, merged the placeholder's entries into it.
            // A queued request for the same file is then no longer needed.
            if (fileName.equals(queuedFileName))
              queuedFileName = "";
            //. mark as changed
            lastChangeTime = System.currentTimeMillis();
            //. fire a loaded event
            broadcastLoaded(fileName);
            //. done
            loadingFileName = "";
          }
        }
      } else if ("com.solvovel.weymouthNT.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Only the load in progress is reported; outcomes for other names are dropped.
        if ((fileName != null) && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          //.. and done
          loadingFileName = "";
        }
      } else if ("com.solvovel.weymouthNT.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing file in a merge load is only flagged, with no error shown.
        if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
          //. if the file is missing, don't keep trying to load it
          markFileNotFound(AudioCacheService.this, fileName);
        } else {
          //. report an error for the current load
          if ((fileName != null) && fileName.equals(loadingFileName)) {
            broadcastError();
            //.. done
            loadingFileName = "";
          }
        }
      } else if ("com.solvovel.weymouthNT.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        //. ignore errors of merge and delete loadings
        if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
          if ((fileName != null) && fileName.equals(loadingFileName)) {
            broadcastError();
            //.. done
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles outcomes from AudioCacheUpdater, which records downloads in cache files other than the
   * current one; the url arrives in EXTRA_KEY rather than EXTRA_FROM_URI.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.solvovel.weymouthNT.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String url = intent.getStringExtra(EXTRA_KEY);
        if ((url != null) && (url.length() > 0)) {
          String path = intent.getStringExtra(EXTRA_PATH);
          boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
          // Fires the autoplay PendingIntent when the broadcast asks for it; a cancelled one is
          // ignored.
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException pice) {
                //. ignore
              }
            }
          }
          // Only downloads counted in activeDownloadCount take the count down; others are just
          // re-announced.
          if (isPendingDownload(url)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(url);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(url, path);
            activeDownloadCount--;
            // At zero the cache is saved if it changed, and the notification is removed along with
            // the foreground state.
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(url, path);
          }
        }
      } else if ("com.solvovel.weymouthNT.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String url = intent.getStringExtra(EXTRA_KEY);
        if ((url != null) && (url.length() > 0)) {
          // Cancelled and failed updates are not re-announced; they only release a counted
          // download.
          if (isPendingDownload(url)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(url);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.solvovel.weymouthNT.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String url = intent.getStringExtra(EXTRA_KEY);
        if ((url != null) && (url.length() > 0)) {
          if (isPendingDownload(url)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(url);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Mirrors FileDownloader progress into the current map and re-announces it. Broadcasts tagged
   * with currentFileName are this cache's own; others are still applied when the current map
   * already holds the url.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
      // Example: with currentFileName "a.cache", a broadcast tagged "b.cache" gives false, and its
      // url is acted on only if the current map holds it.
      boolean ourCurrentFile = ((fileName != null) && fileName.equals(currentFileName));
      if ("com.solvovel.weymouthNT.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        if ((url != null) && (url.length() > 0) && (ourCurrentFile || cacheMap.hasItem(url))) {
          String path = intent.getStringExtra(EXTRA_TO_PATH);
          cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
          // The set holds each url once, so a download started by downloadFileWithAutoplay is not
          // added twice.
          if (ourCurrentFile)
            addPendingDownload(url);
          broadcastDownloading(url, path);
        }
      }
      if ("com.solvovel.weymouthNT.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        if ((url != null) && (url.length() > 0)) {
          if (ourCurrentFile || cacheMap.hasItem(url)) {
            String path = intent.getStringExtra(EXTRA_TO_PATH);
            cacheMap.setDownloaded(url,true);
            cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException pice) {
                  //. ignore
                }
              }
            }
            // Read before the url leaves pendingDownloads below, since that removal would make
            // isPendingDownload false.
            boolean foreground = ourCurrentFile || isPendingDownload(url); //. was it triggered via the service
            if (pendingDownloads != null) {
              pendingDownloads.remove(url);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(url, path);
            // Only downloads counted for the foreground release it.
            if (foreground) {
              activeDownloadCount--;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          //... let the updater record the download in the other cache
          if (!ourCurrentFile) {
            // The whole downloader intent is copied, then the cache name, key and path are set
            // under the extra names the updater reads.
            String path = intent.getStringExtra(EXTRA_TO_PATH);
            if ((fileName != null) && !fileName.isEmpty() && (url != null) && !url.isEmpty() &&
                    (path != null) && !path.isEmpty()) {
              Intent i = new Intent("com.solvovel.weymouthNT.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                      getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null)
                i.putExtras(intent.getExtras());
              i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
              i.putExtra(EXTRA_KEY, url);
              i.putExtra(EXTRA_PATH, path);
              ContextCompat.startForegroundService(AudioCacheService.this, i);
            }
          }
        }
      } else if ("com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        if ((url != null) && (url.length() > 0) && (ourCurrentFile || cacheMap.hasItem(url))) {
          // Missing byte counts default to zero.
          long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
          long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
          String toPath = intent.getStringExtra(EXTRA_TO_PATH);
          String displayName = "";
          // Example: "/data/files/audio/track.mp3" is shown as "track.mp3"; a path without any
          // separator is shown whole.
          if (toPath != null) {
            displayName = toPath;
            int separatorIndex = displayName.lastIndexOf('/');
            if (separatorIndex < 0)
              separatorIndex = displayName.lastIndexOf('\\');
            if (separatorIndex >= 0)
              displayName = displayName.substring(separatorIndex + 1);
          }
          // The shared builder keeps the title and flags, and only the text and progress change;
          // the byte counts are cast to int for setProgress.
          Notification notification = getNotificationBuilder()
                  .setContentText(displayName)
                  .setProgress((int)total, (int)progress, false)
                  .build();
          // Posting under the foreground notification's id updates that same notification instead
          // of adding another.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.solvovel.weymouthNT.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        if ((url != null) && (url.length() > 0) && (ourCurrentFile || cacheMap.hasItem(url))) {
          //. mark the item as cancelled
          boolean foreground = ourCurrentFile || isPendingDownload(url);
          cacheMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);
          broadcastCancelled(url);
          if (foreground) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(url);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.solvovel.weymouthNT.FileDownloader.broadcast.ERROR".equals(action)) {
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        if ((url != null) && (url.length() > 0) && (ourCurrentFile || cacheMap.hasItem(url))) {
          cacheMap.setStatus(url, CacheItem.CacheStatus.ERROR);
          String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
          // An empty or missing message falls back to the generic error broadcast.
          if ((error != null) && (error.length() > 0)) {
            // Like broadcastErrorMessage: the url in EXTRA_FROM_URI, the text in EXTRA_ERROR_MESSAGE.
            Intent i = new Intent();
            i.setAction(BROADCAST_ERROR);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FROM_URI, url);
            i.putExtra(EXTRA_ERROR_MESSAGE, error);
            localBroadcastManager.sendBroadcast(i);
          } else
            broadcastError();
          boolean foreground = ourCurrentFile || isPendingDownload(url);
          if (foreground) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(url);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Attached to each map made current; its change stamp is what saveIfChanged later compares
   * against lastSaveTime.
   */
  private PlaylistSource.StatusListener cacheStatusListener = (cacheKey, status) -> {

    lastChangeTime = System.currentTimeMillis();
    //. broadcast the status change

    Intent i = new Intent();
    i.setAction(BROADCAST_STATUS_CHANGE);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    i.putExtra(EXTRA_FILE, cacheKey);
    localBroadcastManager.sendBroadcast(i);
    //.. chain to any other required listener
    if (statusListener != null)
      statusListener.onStatusChanged(cacheKey, status);
  };

  /**
   * Built once and reused, so progress updates and foreground starts share one notification on
   * channel "audio_cache", which onCreate creates on Android O and later; setOnlyAlertOnce stops
   * repeated progress updates from alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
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

  /**
   * Always saves the current map, under the given name; startSaver drops a null or empty name.
   */
  private void saveCache(String fileName)
  {
    startSaver(fileName, cacheMap);
  }

  private void addPendingDownload(String url)
  {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(url);
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind gets a new ServiceBinder wrapping this instance.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true asks Android to call onRebind when clients bind again.
    return true;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Must be set before any receiver or broadcast helper runs, since all of them send or register
    // through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    //. setup the audio cache notification channel, ensure its low priority
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      // Hidden from the lock screen, with no badge, lights or vibration.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Swaps AudioCacheMap.EMPTY, or a cleared map, for a real one so status changes have somewhere
    // to go.
    if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    cacheMap.statusListener = cacheStatusListener;

    if (downloaderReceiver == null) {
      IntentFilter f = new IntentFilter("com.solvovel.weymouthNT.FileDownloader.broadcast.DOWNLOADED");
      f.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.DOWNLOADING");
      f.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.PROGRESS");
      f.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.CANCELLED");
      f.addAction("com.solvovel.weymouthNT.FileDownloader.broadcast.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        localBroadcastManager.registerReceiver(downloaderReceiver, f);
    }

    if (saverReceiver == null) {
      IntentFilter f = new IntentFilter("com.solvovel.weymouthNT.AudioCacheSaver.broadcast.SAVED");
      f.addAction("com.solvovel.weymouthNT.AudioCacheSaver.broadcast.CANCELLED");
      f.addAction("com.solvovel.weymouthNT.AudioCacheSaver.broadcast.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, f);
        // Each name is cleared when its receiver is registered, and again in onDestroy, so a name
        // is held only while a receiver exists to clear it.
        savingFileName = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter f = new IntentFilter("com.solvovel.weymouthNT.AudioCacheLoader.broadcast.LOADED");
      f.addAction("com.solvovel.weymouthNT.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      f.addAction("com.solvovel.weymouthNT.AudioCacheLoader.broadcast.CANCELLED");
      f.addAction("com.solvovel.weymouthNT.AudioCacheLoader.broadcast.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, f);
        loadingFileName = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter f = new IntentFilter("com.solvovel.weymouthNT.AudioCacheUpdater.broadcast.SAVED");
      f.addAction("com.solvovel.weymouthNT.AudioCacheUpdater.broadcast.CANCELLED");
      f.addAction("com.solvovel.weymouthNT.AudioCacheUpdater.broadcast.ERROR");
      f.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        localBroadcastManager.registerReceiver(updaterReceiver, f);
    }
  }

  @Override
  public void onDestroy()
  {
    // Receivers are removed first so no broadcast arrives while the instance is taken apart.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // startSaver registers the current map in the static registry, which keeps it reachable by
    // name after this instance is gone.
    saveIfChanged();
    // Registered maps outlive the service, so their callbacks into it are cut; selectCache and the
    // merge path set them again on a later instance.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteCallback = null;
    }
    // From here on, the delegating methods return their defaults.
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }


  //-----------------------

  //. broadcast when a download starts
  public final static String BROADCAST_DOWNLOADING = "com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADING";
  //. broadcast when a download completes
  public final static String BROADCAST_DOWNLOADED = "com.solvovel.weymouthNT.AudioCache.broadcast.DOWNLOADED";
  //. broadcast when a cache file has been loaded
  public final static String BROADCAST_LOADED = "com.solvovel.weymouthNT.AudioCache.broadcast.LOADED";
  //. broadcast when a save completes
  public final static String BROADCAST_SAVED = "com.solvovel.weymouthNT.AudioCache.broadcast.SAVED";
  //. broadcast when a file is deleted
  public final static String BROADCAST_DELETED = "com.solvovel.weymouthNT.AudioCache.broadcast.DELETED";
  //. broadcast when a file is already in the cache, and doesn't need to be downloaded
  public final static String BROADCAST_ALREADY_IN_CACHE = "com.solvovel.weymouthNT.AudioCache.broadcast.ALREADY_IN_CACHE";
  //. broadcast when the status of an item changes
  public final static String BROADCAST_STATUS_CHANGE = "com.solvovel.weymouthNT.AudioCache.broadcast.STATUS_CHANGE";
  //. broadcast errors
  public final static String BROADCAST_ERROR = "com.solvovel.weymouthNT.AudioCache.broadcast.ERROR";
  //. broadcast cancelled loads and saves
  public final static String BROADCAST_CANCELLED = "com.solvovel.weymouthNT.AudioCache.broadcast.CANCELLED";

  //. pass the original url of the file
  final static String EXTRA_FROM_URI = "com.solvovel.weymouthNT.extra.FROM_URI";
  //. pass the file path
  final static String EXTRA_TO_PATH = "com.solvovel.weymouthNT.extra.TO_PATH";
  //. true to automatically start the autoplay activity after downloading
  final static String EXTRA_AUTOPLAY = "com.solvovel.weymouthNT.extra.AUTOPLAY";
  //. pendingintent to start the autoplay activity after downloading
  final static String EXTRA_AUTOPLAY_INTENT = "com.solvovel.weymouthNT.extra.AUTOPLAY_INTENT";
  //. pass a filename in an intent to specify which cache to save, otherwise current cache will be saved
  final static String EXTRA_FILENAME = "com.solvovel.weymouthNT.extra.FILENAME";
  //. pass a status string with an event
  final static String EXTRA_STATUS = "com.solvovel.weymouthNT.extra.STATUS";
  //. error message
  final static String EXTRA_ERROR_MESSAGE = "com.solvovel.weymouthNT.extra.ERROR_MESSAGE";
  //. the item or file an event refers to
  final static String EXTRA_FILE = "com.solvovel.weymouthNT.extra.FILE";
  //. key and path of an item passed to and from the updater
  final static String EXTRA_KEY = "com.solvovel.weymouthNT.extra.KEY";
  final static String EXTRA_PATH = "com.solvovel.weymouthNT.extra.PATH";
  //. the cache file a download belongs to
  final static String EXTRA_AUDIO_CACHE_FILENAME = "com.solvovel.weymouthNT.extra.AUDIO_CACHE_FILENAME";
  //. download progress
  final static String EXTRA_PROGRESS_BYTES = "com.solvovel.weymouthNT.extra.PROGRESS_BYTES";
  final static String EXTRA_TOTAL_BYTES = "com.solvovel.weymouthNT.extra.TOTAL_BYTES";
  //. time the request was made
  final static String EXTRA_TIMESTAMP = "com.solvovel.weymouthNT.extra.TIMESTAMP";
  //. download request options
  final static String EXTRA_ACCEPT_HEADER = "com.solvovel.weymouthNT.extra.ACCEPT_HEADER";
  final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.solvovel.weymouthNT.extra.UNACCEPTABLE_MIME_TYPES";
  //. load a cache and merge it into the current one, then delete its file
  final static String EXTRA_MERGE_AND_DELETE = "com.solvovel.weymouthNT.extra.MERGE_AND_DELETE";
  //.. request to save a specific cache
  private final static String ACTION_SAVE_CACHE = "com.solvovel.weymouthNT.AudioCache.action.SAVE_CACHE";
  //. if this flag is set, only save if there are pending changes
  private final static String EXTRA_ONLY_IF_CHANGED = "com.solvovel.weymouthNT.extra.ONLY_IF_CHANGED";

  //. set item request (ignored)
  private final static String ACTION_SET_ITEM = "com.solvovel.weymouthNT.AudioCache.action.SET_ITEM";

  //... request a download
  public final static String ACTION_DOWNLOAD = "com.solvovel.weymouthNT.AudioCache.action.DOWNLOAD";
  /**
   * Read by onStartCommand for ACTION_DOWNLOAD; true skips the already-downloaded check in
   * downloadFileWithAutoplay.
   */
  final static String EXTRA_OVERWRITE = "com.solvovel.weymouthNT.extra.OVERWRITE";
  //... request to explicitly start a new cache loading
  private final static String ACTION_LOAD_CACHE = "com.solvovel.weymouthNT.AudioCache.action.LOAD_CACHE";
  //... request to start the service
  final static String ACTION_START = "com.solvovel.weymouthNT.AudioCache.action.START";
  //... request to delete a cached file
  final static String ACTION_DELETE = "com.solvovel.weymouthNT.AudioCache.action.DELETE";

  public final String getCacheFolder()
  {
    if (cacheMap != null)
      return cacheMap.getCacheFolder();
    else
      return "";
  }

  @Override
  public final CacheItem.CacheStatus getStatus(String key)
  {
    if (cacheMap != null)
      return cacheMap.getStatus(key);
    else
      return CacheItem.CacheStatus.NONE;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    if (action.equals(ACTION_START)) {
      // ... nothing to do, its running
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      // EXTRA_FILENAME names the cache to save; when it is missing, the current file is used.
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      if ((fileName == null) || (fileName.length() == 0)) {
        if ((currentFileName != null) && (currentFileName.length() > 0))
          fileName = currentFileName;
      }
      // With EXTRA_ONLY_IF_CHANGED an unchanged cache is skipped; otherwise saveCache writes the
      // current map under fileName, even when that is not the current file's name.
      if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) && !hasUnsavedChanges()) {
        //. skip the save if no changes
      } else {
        saveCache(fileName);
      }
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      if ((fileName == null) || (fileName.length() == 0))  {
        if ((currentFileName != null) && (currentFileName.length() > 0))
          fileName = currentFileName;
      }
      // startLoader drops an empty name and a repeat request for a load already in progress.
      startLoader(fileName);
    } else if (action.equals(ACTION_SET_ITEM)) {
      //. nothing to do
    } else if (action.equals(ACTION_DOWNLOAD)) {
      String url = intent.getStringExtra(EXTRA_FROM_URI);
      boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
      PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
      // The optional PendingIntent travels with the download and is fired by the receivers when it
      // completes.
      downloadFileWithAutoplay(url, overwrite, autoplay, autoplayIntent);
    } else if (action.equals(ACTION_DELETE) ){
      String url = intent.getStringExtra(EXTRA_FROM_URI);
      deleteCachedFile(url);
    }
    // START_NOT_STICKY: if the process is killed, Android does not restart the service until it is
    // started again.
    return START_NOT_STICKY;
  }

  @Override
  public final int getProgress(String key)
  {
    if (cacheMap != null)
      return cacheMap.getProgress(key);
    else
      return -1;
  }

  //. true if the cache changed since it was last saved
  private boolean hasUnsavedChanges()
  {
    // Both start at zero, so a fresh instance counts as unchanged until a status change stamps
    // lastChangeTime.
    return lastChangeTime > lastSaveTime;
  }

  //. -------------------------------------------------------------------
  //. equivalent api calls to the AudioCacheMap class

  public final void setStatus(String key, CacheItem.CacheStatus status) {
    if (cacheMap != null)
      cacheMap.setStatus(key, status);
  }

  public final void setProgressWithStatus(String key, int progress, CacheItem.CacheStatus status) {
    if (cacheMap != null)
      cacheMap.setProgressAndStatus(key, progress, status);
  }

  public final void setProgress(String key, int progress) {
    if (cacheMap != null)
      cacheMap.setProgress(key, progress);
  }

  public final void setDownloaded(String key, boolean downloaded) {
    if (cacheMap != null)
      cacheMap.setDownloaded(key, downloaded);
  }

  /**
   * With no map, these getters return CacheItem.empty(), false or an empty string.
   */
  public final CacheItem getCacheItem(String key) { return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty(); }

  public final boolean hasEntry(String key) { return (cacheMap != null) && cacheMap.hasItem(key); }

  public final boolean isFileAvailable(String key) { return (cacheMap != null) && cacheMap.isDownloaded(key); }

  public final String getPath(String key) { return (cacheMap != null) ? cacheMap.getPath(key) : ""; }

  public final String getFileName(String key) { return (cacheMap != null) ? cacheMap.getFileName(key) : ""; }

  /**
   * The full path of a cache file from its bare name (CacheItem.fileName).
   */
  public final String getFilePath(String fileName) { return new File(getCacheFolder(), fileName).getAbsolutePath(); }

  //. --------------------------------------------------------------------

  private void broadcastAlreadyInCache(String fromUri, String toPath)
  {
    // Sent instead of a download when the file is already on disk, with the same extras as
    // DOWNLOADED.
    Intent i = new Intent();
    i.setAction(BROADCAST_ALREADY_IN_CACHE);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FROM_URI, fromUri);
    i.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(i);
  }

  final void broadcastDownloaded(String fromUri, String toPath)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Used for both download urls and cache file names; either way the value goes in EXTRA_FROM_URI.
   */
  final void broadcastCancelled(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Carries the file name in EXTRA_FILENAME; after a merge load this is the merged file, not the
   * current one.
   */
  final void broadcastLoaded(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Generic error with an empty EXTRA_FILE and no message.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE, "");
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String fromUri, String error)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, error);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String path)
  {
    Intent i = new Intent();
    i.setAction(BROADCAST_DELETED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FROM_URI, fromUri);
    i.putExtra(EXTRA_TO_PATH, path);
    localBroadcastManager.sendBroadcast(i);
  }

  /**
   * loadingFileName is set before starting, so a repeat call for the same file is dropped until a
   * loader outcome clears it; unlike saves, loads go through startService.
   */
  final void startLoader(String fileName)
  {
    if ((fileName != null) && (fileName.length() > 0) &&
            !fileName.equals(loadingFileName)) {
      Intent i = new Intent(this, AudioCacheLoader.class);
      i.putExtra(EXTRA_FILENAME, fileName);
      loadingFileName = fileName;
      startService(i);
      //. no longer queued
      if (fileName.equals(queuedFileName))
        queuedFileName = "";
    }
  }

  private void broadcastDownloading(String fromUri, String toPath)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADING);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Only an outcome for savingFileName counts; any of the three frees the saver slot and starts a
   * queued load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.solvovel.weymouthNT.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if ((fileName != null) && fileName.equals(savingFileName)) {
          //. show that we served the save request
          lastSaveTime = saveStartTime;
          //. send our version of the broadcast
          Intent i = new Intent();
          i.setAction(BROADCAST_SAVED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra(EXTRA_FILENAME, fileName);
          localBroadcastManager.sendBroadcast(i);
          //. done
          savingFileName = "";
          //. any queued load?
          if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if ("com.solvovel.weymouthNT.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // On cancel or error lastSaveTime stays as it was, so the changes still count as unsaved
        // and the next saveIfChanged tries again.
        if ((fileName != null) && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          //.. and done
          savingFileName = "";
          //. any queued load?
          if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }
      } else if ("com.solvovel.weymouthNT.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if ((fileName != null) && fileName.equals(savingFileName)) {
          broadcastError();
          //.. and done
          savingFileName = "";
          //. any queued load?
          if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }
      }
    }
  }
 
  /**
   * A call for the current file does nothing. When no file was current yet, the new file takes in
   * the entries recorded so far. Otherwise the old map is saved under its own name first and the
   * new one is selected without merging, so the two caches stay apart.
   */
  public final void loadCache(String fileName)
  {
    if (fileName.length() > 0) {
      if (cacheMap != null) {
        if (fileName.equals(currentFileName))
          return;
        if ((currentFileName == null) || (currentFileName.length() <= 0)) {
          selectCache(fileName, true);
          return;
        }
        //. save the old cache first
        registerCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName);
      }
      // Also reached when cacheMap is null after onDestroy; selectCache then uses the registered
      // map or makes a new one, with nothing to merge.
      selectCache(fileName, false);
    }
  }

  /**
   * False for a null url and when nothing is pending.
   */
  final boolean isPendingDownload(String url)
  {
    return (pendingDownloads != null) && (url != null) && pendingDownloads.contains(url);
  }

  /**
   * Asks AudioCacheLoader for the file with EXTRA_MERGE_AND_DELETE; the loader receiver then
   * merges it into the current map and deletes the file. Names flagged by markFileNotFound, and
   * the current file, are not requested; without preferences the request goes ahead.
   */
  public final void loadAndMerge(String fileName)
  {
    boolean enabled = false;
    if (fileName.length() > 0) {
      if (fileName.length() > 0) {
        SharedPreferences sharedPref =
                getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPref != null)
          enabled = !sharedPref.getBoolean("notfound_" + fileName, false);
        else
          enabled = true;
      }
      if ((enabled) && !fileName.equals(currentFileName)) {
        //. load the cache and merge it into the current one
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(i);
      }
    }
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled; the request carries currentFileName, the same
   * tag downloadFileWithAutoplay puts on downloads.
   */
  public final void cancelDownload(String source) {
    if ((cacheMap != null) && (source != null) && (source.length() > 0)) {
      CacheItem.CacheStatus status = cacheMap.getStatus(source);
      if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
        Intent i = new Intent("com.solvovel.weymouthNT.FileDownloader.action.CANCEL", null, getApplicationContext(),
                FileDownloader.class);
        i.putExtra(EXTRA_FROM_URI, source);
        i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName); //. identify the cache to receiver
        startService(i);
      }
    }
  }

  /**
   * Returns false with no map, an empty source, when NetworkPolicy.isAllowed() is false, or when
   * the item is not downloaded. Returns true when it is downloaded, even if the path is empty or
   * the delete is still pending.
   */
  public final boolean deleteCachedFile(String source)
  {
    if ((cacheMap != null) && (source != null) && (source.length() > 0)) {
      if (NetworkPolicy.isAllowed()) {
        if (cacheMap.isDownloaded(source)) {
          String path = cacheMap.getPath(source);
          if ((path != null) && (path.length() > 0)) {
            File f = new File(path);
            if (f.exists()) {
              new FileDeleteTask(success -> {
                // The outcome is handled in this callback, not through the method's return value.
                if (success) {
                  cacheMap.setDownloaded(source, false);
                  cacheMap.setStatus(source, CacheItem.CacheStatus.READY);
                  broadcastDeleted(source, path);
                } else {
                  broadcastErrorMessage(source, getString(R.string.unable_to_delete_file, path));
                }
              }).execute(path);
            } else {
              //. file already gone
              cacheMap.setDownloaded(source, false);
              cacheMap.setStatus(source, CacheItem.CacheStatus.READY);
            }
          }
          return true;
        }
      } else {
        return false;
      }
    }
    return false;
  }

  /**
   * Never overwrites and passes no PendingIntent.
   */
  public final boolean downloadFile(String url, boolean autoplay)
  {
    return downloadFileWithAutoplay(url, false, autoplay, null);
  }

  /**
   * Returns true when the url is already pending, when it is recorded as downloaded and its file
   * exists, or when a download was started; returns false with no map, an empty url, or when
   * NetworkPolicy.isAllowed() is false.
   */
  public final boolean downloadFileWithAutoplay(String source, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    boolean started = false;
    //. already being downloaded
    if (isPendingDownload(source))
      return true;
    if (cacheMap != null) {
      if ((source != null) && (source.length() > 0)) {
        // A download that is recorded but missing from disk falls through and is downloaded again.
        if (!overwrite && cacheMap.isDownloaded(source)) {
          //. check the file is there
          String path = cacheMap.getPath(source);
          File f = new File(path);
          if (f.exists()) {
            //. already downloaded
            cacheMap.setStatus(source, CacheItem.CacheStatus.READY);
            //.. done
            started = true;
            broadcastAlreadyInCache(source, path);
          }
        }
        if (!started) {
          if (NetworkPolicy.isAllowed()) {
            //. add to queue
            cacheMap.setStatus(source, CacheItem.CacheStatus.QUEUED);
            //. make sure the download folder exists
            (new File(cacheMap.getCacheFolder())).mkdirs();
            //. queue the download
            String localPath = cacheMap.makeLocalPath(source);
            cacheMap.setLocalPath(source, localPath);
            Intent i = new Intent(this, FileDownloader.class);
            i.putExtra(EXTRA_FROM_URI, source);
            i.putExtra(EXTRA_TO_PATH, cacheMap.getPath(source));
            i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName); //. context when firing updates
            i.putExtra(EXTRA_AUTOPLAY, autoplay);
            i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null)
              i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            i.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
            // A download is counted, and the service goes foreground, only when the downloader is
            // started: its DOWNLOADED, CANCELLED or ERROR takes the count down again. Downloads
            // that are already pending returned above, so they do not add a second count.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            showForegroundNotification(notification);
            startService(i);
            // Marked pending after the count goes up, so its terminal broadcast finds it and takes
            // the count down.
            addPendingDownload(source);
            started = true;
          }
        }
      }
    }
    return started;
  }
}
