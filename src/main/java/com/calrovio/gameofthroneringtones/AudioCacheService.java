/*
 * Keeps an in-memory map of audio cache items for the current cache file, and coordinates separate
 * services that download audio, load and save maps, and update other cache files. Requests arrive
 * as onStartCommand intents or as direct calls from bound clients. Each result comes back as a
 * local broadcast, handled by one of four inner receivers that onCreate registers and onDestroy
 * unregisters. Those receivers update cacheMap, the pending download set and the active download
 * count, then re-broadcast the outcome to the app. Status changes stamp lastChangeTime, and a save
 * starts when the last active download ends or the service is destroyed, if changes are newer than
 * the last completed save. The static cacheMaps registry holds maps by filename: it is filled
 * before the saver starts and is read when a load result arrives.
 */
package com.calrovio.gameofthroneringtones;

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
 * AudioCache영역을 관리하는 한 Service이다.
 */

public class AudioCacheService extends Service implements AudioCache {

    /**
     * Receivers stay null until onCreate registers them and are set back to null in onDestroy, so
     * each is registered at most once per service instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Local broadcast channel for receiving the helper services' results and for reporting cache
     * events. It is set in onCreate, so no broadcast helper or listener may run before that.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started by download() that have not yet reported finish, cancel or error.
     * The service stays in the foreground while this is above zero, and the count is clamped to
     * zero rather than going negative.
     */
    private int activeDownloads;
    /**
     * Source URIs of downloads in flight, used to absorb duplicate download requests. It is
     * created lazily and reset to null once emptied, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the cache file whose map is in cacheMap; empty until setCurrentFile runs. SAVE_CACHE
     * and LOAD_CACHE intents that omit a filename fall back to it.
     */
    String currentFilename = "";
    /**
     * Set by startSaving and cleared by a matching SAVED, CANCELLED or ERROR result from the
     * saver.
     */
    private String savingFilename; // blank if idle, may not match currentFilename
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the most recent save, copied into lastSaveTime on SAVED. Using the start time
     * rather than the finish time keeps edits made during the save counted as unsaved.
     */
    private long saveStartTime;
    private String loadingFilename; // blank if idle
    /**
     * A name queued to load once the save in progress ends; the saver receiver loads it after
     * SAVED, CANCELLED or ERROR.
     */
    private String pendingFilename = ""; // blank if none

    /**
     * Static, so maps outlive a single service instance and are reachable by filename through
     * getCache and putCache. It is created lazily as a ConcurrentHashMap, which rejects null keys
     * and values. That is why putCache screens out empty names and turns a null map into a
     * removal.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    private AudioCache.StatusListener listener;

    /**
     * Given to every map this service adopts, so a deletion finished inside a map is reported
     * through this service. Success becomes a DELETED broadcast with the key and path; failure
     * becomes an ERROR broadcast with the formatted message.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(key, filePath);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The map for currentFilename. It is replaced by setCurrentFile and by merge-and-delete loads,
     * and set to null in onDestroy, which is why the item accessors check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Attached to the current map. Every item status change counts as an unsaved change, is
     * re-broadcast as STATUS_CHANGE with the status enum name and the key, and is passed on to
     * listener when one is set.
     */
    private AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Stamping the time here is what makes hasUnsavedChanges true, so any status update
            // triggers a save at the next save point, even one that leaves nothing different.
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.exampledev.gameofthroneringtones.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.exampledev.gameofthroneringtones.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.exampledev.gameofthroneringtones.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /*컨텐츠 서비스의 로컬 바인딩을 위한 오버라이드 함수이다.*/
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, through which clients call
        // the public methods on it directly.
        return new ServiceBinder<>(this);
    }
    /*오디오 캐시 서비스 생성 시 호출되는 오버라이드 함수이다.*/
    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered and before any broadcast helper
        // can run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Passes this service to NetworkUtils before download() asks it whether a network is
        // available.
        NetworkUtils.setContext(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This low-importance, silent channel,
        // hidden on the lock screen, is created under the same id getNotificationBuilder uses, so
        // download progress does not alert the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                        "audio_cache",
                        getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        /*현재의 캐시맵이 없으면 새로 만들고 상태 리스너를 연결한다.*/
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // The listener must be attached here, because the field initializer gives the map only the
        // delete callback.
        cacheMap.statusListener = statusListener;
        /*AudioCacheService에서 파일 다운로더를 관리하는 FileDownloaderReceiver 생성한다.*/
        if (fileDownloaderReceiver == null) {
            // These actions must match the ones FileDownloaderReceiver tests for; an action it
            // handles but that is missing here never arrives. The same pairing holds for the three
            // filters below.
            IntentFilter intentFilter = new IntentFilter("com.exampledev.gameofthroneringtones.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.exampledev.gameofthroneringtones.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.exampledev.gameofthroneringtones.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.exampledev.gameofthroneringtones.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.exampledev.gameofthroneringtones.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        /*AudioCacheService를 통해 Saver를 관리하는 SaverReceiver를 생성한다.*/
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.exampledev.gameofthroneringtones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.exampledev.gameofthroneringtones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.exampledev.gameofthroneringtones.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFilename starts empty, so the first startSaving is not mistaken for a
                // duplicate and the receiver has a clean value to match against.
                savingFilename = "";
            }
        }
        /*AudioCacheService를 통해 Loader를 관리하는 LoaderReceiver를 생성한다.*/
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.exampledev.gameofthroneringtones.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.exampledev.gameofthroneringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.exampledev.gameofthroneringtones.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.exampledev.gameofthroneringtones.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // loadingFilename starts empty for the same reason, so loadCache's duplicate check
                // lets the first load through.
                loadingFilename = "";
            }
        }
        /*AudioCacheService를 통해 AudioCache를 업데이트하는 Update를 관리하는 UpdaterReceiver를 생성한다.*/
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.exampledev.gameofthroneringtones.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.exampledev.gameofthroneringtones.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.exampledev.gameofthroneringtones.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }
    /*서비스 종료 시 처리될 내용들을 정의해 놓은 오버라이드 함수이다.*/
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save. Results from that save, and from any
        // download or load still running, are therefore no longer handled by this instance.
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // 현재 캐시맵에 변경 사항이 있을 시 다시 서비스를 실행해 Saver를 관리하게 만든다.
        saveIfChanged();

        // The save just started reads its map from cacheMaps, so clearing cacheMap here does not
        // affect it. Detaching the listeners stops that registered map from calling back into this
        // destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }
    /*디바이스가 메모리 부족 경고가 왔을 때 호출되는 오버라이드 함수이다.*/
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /*전달된 action에 따라 캐시 저장, 로드, 다운로드, 삭제를 처리한다.*/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are dereferenced directly, so callers must always set an
        // action. Actions not listed below fall through and do nothing.
        String action = intent.getAction();
        if (action.equals("com.exampledev.gameofthroneringtones.AudioCache.action.START")) {
            // No processing needed right now.
        }
        else if (action.equals("com.exampledev.gameofthroneringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FILENAME");
            // A missing or empty filename falls back to currentFilename. If both are empty, the
            // empty name reaches startSaving, which ignores it.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.exampledev.gameofthroneringtones.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change is newer than
            // the last completed save. Without it the save always proceeds, subject to
            // startSaving's checks.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.exampledev.gameofthroneringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FILENAME");
            // Same fallback as SAVE_CACHE. loadCache then ignores an empty name and a name that is
            // already loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        }
        else if (action.equals("com.exampledev.gameofthroneringtones.AudioCache.action.SET_ITEM")) {
            // No processing needed right now.
        }
        else if (action.equals("com.exampledev.gameofthroneringtones.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FROM_URI");
            // The extras map one-to-one onto download()'s parameters. A missing FROM_URI reaches
            // download as null, which returns false without starting anything.
            boolean overwrite = intent.getBooleanExtra("com.exampledev.gameofthroneringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.exampledev.gameofthroneringtones.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.exampledev.gameofthroneringtones.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.exampledev.gameofthroneringtones.AudioCache.action.DELETE")) {
            // DELETE reads its key from the FROM_URI extra, because items in the map are keyed by
            // their source URI, as download() shows.
            String key = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FROM_URI");
            deleteItem(key);
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted until another
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Called when a client unbinds from service.  Returning true means
        // onRebind() will be called when new clients connect.
        return true;
    }
    /*파일 이름별 캐시맵을 등록하거나, 캐시맵이 null이면 제거한다.*/
    public static void putCache(String filename, AudioCacheMap cache) {
        // Empty or null names are ignored. Example: putCache("a", m) stores m under "a", and a
        // later putCache("a", null) removes that entry instead of storing null.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /*변경 사항이 있으면 현재 캐시맵의 정보를 AudioCacheSaver로 보내 캐시맵의 내용을 저장하는 함수이다.*/
    private void saveIfChanged() {
        // Saves under currentFilename. If that name is empty, or a save of it is already running,
        // startSaving does nothing and the change stays unsaved.
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }
    /*AudioCacheSaver클래스를 인스턴스화 하고 어떤 파일의 캐시정보를 저장할지와 그 캐시맵이 어떤 것인지 알려준다.*/
    private void startSaving(String filename, AudioCacheMap cache) {
        // A save already in progress for the same filename suppresses this call, so changes made
        // in the meantime are written only by a later save.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the filename before the saver starts, because the intent
            // carries only the filename.
            putCache(filename, cache);
            intent.putExtra("com.exampledev.gameofthroneringtones.extra.FILENAME", filename);
            // Both values are set before the saver starts, so a SAVED result for this name can be
            // matched and then dated with the save's start time.
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, so it can be launched while the app is in the
            // background on API 26 and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /*오디오 캐시 서비스에서 정의된 캐시맵을 반환한다.*/
    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty or null name, before any map has been registered, or when no
        // map is stored under the name.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }
    /*해당 캐시 파일이 찾을 수 없음으로 기록되었는지 SharedPreferences에서 확인하는 함수이다.*/
    static boolean isNotFound(Context context, String filename) {
        // Reads the private preferences file named after this class, under "notfound_" plus the
        // filename, defaulting to false. The filename must be non-null; an empty name returns
        // false without reading preferences.
        boolean result = false;

        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }
    /*SharedPreferences를 통해 해당 캐시 파일을 찾을 수 없음으로 기록한다.*/
    private static void markNotFound(Context context, String filename) {
        // apply() writes asynchronously: isNotFound sees the flag at once through the same
        // preferences, but it reaches disk later.
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /*lastChangeTime과 lastSaveTime의 시간을 비교해 캐시내용이 저장 후 수정되었는지 확인하는 함수다*/
    private boolean hasUnsavedChanges() {
        // Changes are tracked by time, not by a flag. Example: a status change at 1000 ms and a
        // save started at 1500 ms that reports SAVED give false; another change at 1600 ms, even
        // while that save runs, gives true again. lastSaveTime moves only when the saver reports
        // SAVED for savingFilename, to the time that save started.
        return lastChangeTime > lastSaveTime;
    }
    /*다운로드 알림에 사용할 NotificationCompat.Builder를 만들어 반환한다.*/
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so every progress update changes the same builder. Ongoing keeps
        // the notification from being swiped away, and setOnlyAlertOnce stops repeated updates
        // from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder = notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }
    /*Set에 있는 pendingDownloads를 생성하고 key를 매개변수로 받아 pendingDownloads에 set한다*/
    private void addPending(String key) {
        // ArraySet ignores duplicates, so a URI added by both download() and the DOWNLOADING
        // broadcast is stored once and cleared by a single remove.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    /*캐시 에러를 브로드캐스트로 알리는 함수이다.*/
    final void broadcastError() {
        // Sends the FILE extra empty and no ERROR_MESSAGE, so receivers get a generic error with
        // nothing to show.
        Intent intent = new Intent();
        intent.setAction("com.exampledev.gameofthroneringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.gameofthroneringtones.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /*설정된 filename을 이용해 현재 cacheMap을 startSaving 함수에 적용시킨다.*/
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Like the other item accessors, this does nothing when cacheMap is null, as it is after
     * onDestroy.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }
    /*key에 해당하는 항목의 Status를 바꾸어주는 역할을 한다*/
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
    /*'파일이 다운로드 되었다'를 알릴수 있게 해주는 역할을 한다*/
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Sent both for downloads into the current map and for results the updater reports for
        // other cache files.
        Intent intent = new Intent();
        intent.setAction("com.exampledev.gameofthroneringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.gameofthroneringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.exampledev.gameofthroneringtones.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /*오디오캐시를 타겟팅하는 파일의 이름을 설정하고, 캐시맵이 없으면 로드를 시작한다.*/
    final void setCurrentFile(String filename, boolean merge) {
        // When no map is registered for the name, a fresh empty map becomes current at once, is
        // registered, and a load is started. A later LOADED result for the current file calls back
        // here with merge true.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            putCache(filename, cacheMap);
            loadCache(filename);
        }
        else {
            // An existing map is adopted and given this service's listeners. Example: with map A
            // current and B registered under the name, merge true calls B.merge(A) and then makes
            // B current; merge false simply switches to B.
            cache.deleteListener = deleteCallback;
            cache.statusListener = statusListener;
            if (merge && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        // currentFilename is set only after the map is in place. It is set even when a load has
        // only just started.
        currentFilename = filename;
    }

    /**
     * Returns true when the URI is already pending, is cached with its file still present, or has
     * just been started. Returns false for a null or empty URI, when there is no current map, or
     * when there is no network.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for a URI still in flight is accepted without starting a second
        // download.
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // The downloaded flag alone is not trusted; the file must still exist. If it was
            // removed, the code falls through and downloads the item again.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String cachedPath = cacheMap.getFilePath(fromUri);
                if (new File(cachedPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.exampledev.gameofthroneringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.exampledev.gameofthroneringtones.extra.FROM_URI", fromUri);
                    intent.putExtra("com.exampledev.gameofthroneringtones.extra.TO_PATH", cachedPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Without a network nothing is queued and false is returned, leaving the item's status
            // unchanged.
            if (NetworkUtils.isNetworkAvailable()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The counter is raised here and lowered by the receivers on finish, cancel or
                // error. The first download brings the service into the foreground with empty
                // progress text.
                activeDownloads += 1;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                File cacheDir = new File(cacheMap.getDirectory());
                // mkdirs creates the cache directory with any missing parents and has no effect
                // when it already exists.
                cacheDir.mkdirs();

                // The destination path is created and stored in the map before the download
                // starts, so the TO_PATH extra below is read back from the map.
                String toPath = cacheMap.createFilePath(fromUri);
                cacheMap.setFilePath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.exampledev.gameofthroneringtones.extra.FROM_URI", fromUri);
                intent.putExtra("com.exampledev.gameofthroneringtones.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                // Asks for audio content and lists text/html as unacceptable, leaving the
                // content-type check to FileDownloader.
                intent.putExtra("com.exampledev.gameofthroneringtones.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.exampledev.gameofthroneringtones.extra.AUTOPLAY", autoplay);
                // The cache filename in force now travels with the download.
                // FileDownloaderReceiver uses it to tell whether the result belongs to the map
                // that is current when it arrives.
                intent.putExtra("com.exampledev.gameofthroneringtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.exampledev.gameofthroneringtones.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.exampledev.gameofthroneringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.exampledev.gameofthroneringtones.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.exampledev.gameofthroneringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                // The URI is marked pending after startService. The DOWNLOADING broadcast adds it
                // again, and the set absorbs the duplicate.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }
    /*AudioCacheLoader 서비스를 실행시켜 캐시 파일을 로드시킨다.*/
    final void loadCache(String filename) {
        // A load already running for the same name is not restarted; calling loadCache("x") twice
        // in a row starts one load. loadingFilename is cleared by a plain LOADED for the current
        // file, by CANCELLED, and by FILE_NOT_FOUND or ERROR without merge-and-delete.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.exampledev.gameofthroneringtones.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            // Starting a load of the queued name satisfies the queue, so the queue is cleared.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }
    /*'파일이 삭제되었다'를 알릴수 있게 해주는 역할을 한다*/
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.gameofthroneringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.gameofthroneringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.exampledev.gameofthroneringtones.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /*key에 해당하는 cacheMap내 CacheItem의 다운로드 Flag값을 바꿔준다.*/
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }
    /*'오디오캐시로부터 오류 메시지가 왔다'를 알릴수 있게 해주는 역할을 한다*/
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.gameofthroneringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.gameofthroneringtones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.exampledev.gameofthroneringtones.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /*pendingDownloads에 매개변수로 받은 key데이터가 있는지 확인하는 함수이다.*/
    final boolean isPending(String key) {
        // Returns false for a null key or when no download is pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
    /*받은 매개변수 fromUri를 download함수에 적용시키는 역할을 한다.*/
    public final boolean startDownload(String fromUri) {
        // Short form with no overwrite and no autoplay, so an item already on disk is only
        // reported as ALREADY_IN_CACHE.
        return download(fromUri, false, false, null);
    }
    /*매개변수 key의 데이터가 cacheMap위치 경로에 있다면 삭제하고 삭제 결과에 따라 브로드캐스팅한다.*/
    public final boolean deleteItem(final String key) {
        // True is returned before the deletion finishes; its outcome arrives later as a DELETED or
        // ERROR broadcast.
        if (cacheMap != null && key != null && key.length() > 0) {
            // Deletion needs a downloaded item. Otherwise nothing changes and false is returned.
            if (cacheMap.isDownloaded(key)) {
                final String filePath = cacheMap.getFilePath(key);
                // An item flagged as downloaded but with no stored path still returns true, with
                // nothing changed.
                if (filePath != null && filePath.length() > 0) {
                    boolean fileExists = new File(filePath).exists();
                    if (fileExists) {
                        // FileDeleteTask does the deletion. Its callback updates the map checked
                        // here, which stays set even if the service is destroyed before it fires.
                        final AudioCacheMap map = cacheMap;
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean result) {
                                if (result) {
                                    map.setDownloaded(key, false);
                                    map.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, filePath);
                                }
                                else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                        return true;
                    }
                    else {
                        // The file is already gone, so only the map is reset: the flag is cleared
                        // and the status set to READY, matching a successful deletion. No DELETED
                        // broadcast is sent in this case.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /*매개변수 key에 해당하는 CacheItem을 반환한다.*/
    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() rather than null when there is no current map.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }
    /*매개변수 key의 데이터를 cacheMap에 존재하는지 확인해 boolean형태로 반환한다.*/
    public final boolean isCached(String key) {
        // True when the map has an entry for the key, whether or not its file was downloaded;
        // hasFile checks the downloaded flag instead.
        if (cacheMap != null) {
            return cacheMap.containsKey(key);
        }
        return false;
    }
    /*매개변수 key의 데이터를 cacheMap 위치 경로에 있는지 확인한다.*/
    public final boolean hasFile(String key) {
        // Reads only the map's downloaded flag. Unlike download(), it does not check that the file
        // still exists.
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }
    /*매개변수 key에 해당하는 캐시 파일 경로를 반환한다.*/
    public final String getFilePath(String key) {
        // Falls back to an empty string, not null, when there is no current map.
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }
    /*'파일이 로드되었다'를 알릴수 있게 해주는 역할을 한다*/
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.exampledev.gameofthroneringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.gameofthroneringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /*'작업이 취소되었다'를 알릴수 있게 해주는 역할을 한다*/
    final void broadcastCancelled(String filename) {
        // Used for both cancelled saves and cancelled loads, so the FILENAME extra alone does not
        // say which one was cancelled.
        Intent intent = new Intent();
        intent.setAction("com.exampledev.gameofthroneringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev.gameofthroneringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /*파일 저장에 따른 다른 오디오 캐시 서비스의 동작을 제어하기 위해 사용되는 브로드캐스트 리시버이다.*/
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
    /*수신한 브로드캐스트의 action에 따라 처리하는 함수이다.*/
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each result is matched against savingFilename; one for any other name is ignored and
            // changes no state.
            String action = intent.getAction();
        /* filename으로 파일을 '세이브'했을 경우 작업이다.*/
            if ("com.exampledev.gameofthroneringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a matching SAVED moves lastSaveTime, to the save's start time, and is
                    // re-broadcast as this service's own SAVED.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.exampledev.gameofthroneringtones.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.exampledev.gameofthroneringtones.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // Once the saver is idle, a load queued in pendingFilename is started.
                    // CANCELLED and ERROR below do the same, so a failed save does not leave the
                    // queued load stuck.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
        /* filename으로 파일저장을 '취소'했을 경우 작업이다.*/
            }
            else if ("com.exampledev.gameofthroneringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime as it was, so the changes still count
                    // as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
        /* filename으로 파일저장을 시도하다 '에러'가 났을 경우 작업이다.*/
            }
            else if ("com.exampledev.gameofthroneringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Clearing savingFilename lets the next save of this name go through instead
                    // of being taken for a duplicate.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /*캐시 파일 로드 결과에 따라 현재 캐시맵을 갱신하기 위해 사용되는 브로드캐스트 리시버이다.*/
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    /*수신한 브로드캐스트의 action에 따라 처리하는 함수이다.*/
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampledev.gameofthroneringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FILENAME");
                // With MERGE_AND_DELETE, the map loaded for another file becomes the current map
                // under currentFilename, with the previous current map merged into it. That other
                // file is then deleted and marked as not found.
                boolean mergeAndDelete = intent.getBooleanExtra("com.exampledev.gameofthroneringtones.extra.MERGE_AND_DELETE", false);
        /* 캐시 파일을 '로드'한 뒤 현재 캐시에 병합하고 파일을 삭제하는 경우 작업이다.*/
                if (mergeAndDelete) {
                    boolean result = false;
                    if (filename != null && filename.length() > 0) {
                        // A merge-and-delete that names the current file does nothing; so does one
                        // with no map registered under the name. In both cases result stays false
                        // and nothing is broadcast.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteCallback;
                                    cache.statusListener = statusListener;
                                    if (cache != cacheMap && cacheMap != null) {
                                        cache.merge(cacheMap);
                                    }
                                    cacheMap = cache;
                                    // The merged map is registered under currentFilename, so a
                                    // later save writes it there.
                                    putCache(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The deletion's result is not used.
                                File currentFile = getFileStreamPath(filename);
                                String filePath = currentFile.getAbsolutePath();
                                boolean fileExists = currentFile.exists();
                                if (fileExists) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean result) {
                                        }
                                    }).execute(filePath);
                                }
                                // The removal is recorded in preferences, and the name's registry
                                // entry is dropped because its map now lives under
                                // currentFilename.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                result = true;
                            }
                        }
                        if (result) {
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // combined map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
        /* 현재 파일의 캐시를 '로드'했을 경우, 로드된 캐시맵으로 교체하고 기존 내용을 병합한다.*/
                else if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
                    // A plain LOADED is acted on only for the current file; results for other
                    // names are dropped. setCurrentFile with merge true adopts the map registered
                    // under the name, merging in the map that was current when the two differ.
                    setCurrentFile(filename, true);
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    // Stamping a change here means the loaded and merged state is written at the
                    // next save point.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
        /* 캐시 파일의 '로드'를 취소했을 경우 작업이다.*/
            }
            else if ("com.exampledev.gameofthroneringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FILENAME");
                // Only a cancel for the load being tracked is reported and clears loadingFilename.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
        /* 캐시 파일을 '로드'함에 있어서 파일을 찾을수 없을 때 작업이다.*/
            }
            else if ("com.exampledev.gameofthroneringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.exampledev.gameofthroneringtones.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete, a missing file is only recorded as not found; no error is
                // broadcast and loadingFilename is left alone.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
        /* 캐시 파일을 '로드'함에 있어서 error가 발생한 경우이다.*/
            }
            else if ("com.exampledev.gameofthroneringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.exampledev.gameofthroneringtones.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors produce nothing. Only the tracked load reports an error
                // and frees loadingFilename.
                if (mergeAndDelete) {
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    /* AudioCacheUpdater의 결과를 처리하기 위해 사용되는 브로드캐스트 리시버이다.*/
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    /*수신한 브로드캐스트의 action에 따라 처리하는 함수이다.*/
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles results from AudioCacheUpdater, which this service starts for downloads that
            // finished under a cache file other than the current one.
            String action = intent.getAction();
            boolean autoplay;
            String key;
            PendingIntent autoplayIntent;
            String filePath;
        /* 파일을 '저장'했을 경우 작업이다.*/
            if ("com.exampledev.gameofthroneringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.KEY");
                if (key != null && key.length() > 0) {
                    filePath = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.PATH");
                    autoplay = intent.getBooleanExtra("com.exampledev.gameofthroneringtones.extra.AUTOPLAY", false);
                    // A cancelled autoplay PendingIntent is caught and ignored, so playback does
                    // not start but the result is still processed.
                    if (autoplay) {
                        autoplayIntent = intent.getParcelableExtra("com.exampledev.gameofthroneringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Nothing to do
                            }
                        }
                    }
                    // A key that is not pending gets only the DOWNLOADED broadcast. A pending key
                    // is also removed from the set and counted off activeDownloads; the last one
                    // to finish saves any changes and leaves the foreground.
                    if (!isPending(key)) {
                        broadcastDownloaded(key, filePath);
                    }
                    else {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        activeDownloads -= 1;
                        // Example: with two active downloads, the first result leaves 1 and
                        // nothing else happens. The second reaches 0, runs saveIfChanged and
                        // removes the notification. The clamp stops an extra result from driving
                        // the count below zero.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
        /* 업데이트가 '취소'된 경우 */
            } else if ("com.exampledev.gameofthroneringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.KEY");
                // Cancel and error results for keys that are not pending are ignored, with no
                // broadcast and no change to the count.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
        /* '에러'가 발생한 경우이다.*/
            } else if ("com.exampledev.gameofthroneringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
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
    /* 파일을 다운로드 할 때 이벤트에 따른 업데이트를 위해 사용되는 브로드캐스트 리시버이다.*/
    public class FileDownloaderReceiver extends BroadcastReceiver {
    /*수신한 브로드캐스트의 action에 따라 처리하는 함수다.*/
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isCurrentFile holds when the event names the current cache file. Such events are
            // handled even when the current map lacks the URI, and they always lower
            // activeDownloads on finish, cancel or error.
            String cacheFilename = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = cacheFilename != null && cacheFilename.equals(currentFilename);
            String filePath;
        /*파일을 다운로드 '시도'하고 있는 경우, 상태를 바꾸고 원본 주소와 저장 경로를 브로드캐스팅한다.*/
            if ("com.exampledev.gameofthroneringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // cacheMap is dereferenced in this check, so downloader events are expected
                    // only while a current map exists.
                    if (isCurrentFile || cacheMap.containsKey(fromUri)) {
                        String toPath = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.TO_PATH");

                        // Marks the item DOWNLOADING and pending, so a repeat download() call for
                        // it is absorbed by isPending.
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        addPending(fromUri);

                        Intent intent2 = new Intent();
                        intent2.setAction("com.exampledev.gameofthroneringtones.AudioCache.broadcast.DOWNLOADING");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.exampledev.gameofthroneringtones.extra.FROM_URI", fromUri);
                        intent2.putExtra("com.exampledev.gameofthroneringtones.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            }
        /* 파일을 다운로드에 '성공'했을 경우, 업데이트 및 파일 다운로드를 위한 브로드캐스팅을 시도한다.*/
            if ("com.exampledev.gameofthroneringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.containsKey(fromUri)) {
                        String toPath = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.TO_PATH");

                        // Both the flag and the status are updated on the current map. The flag is
                        // what hasFile and download() consult afterward.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.exampledev.gameofthroneringtones.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.exampledev.gameofthroneringtones.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Nothing to do
                                }
                            }
                        }

                        // Whether to count this download off is decided before the URI leaves the
                        // pending set, since isPending would be false afterward. Example: a URI
                        // present in the current map but started under another file and no longer
                        // pending does not lower activeDownloads.
                        boolean countDownload = isCurrentFile || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (countDownload) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file, or for none, is not for
                    // the current file. Its result is handed to AudioCacheUpdater under the
                    // filename it was started with, so that file's map gets updated. This also
                    // runs when the branch above has already updated the current map for the same
                    // key.
                    if (!isCurrentFile) {
                        filePath = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && filePath != null && !filePath.isEmpty()) {
                            // All of the downloader's extras are copied, then the cache filename,
                            // key and path are set. KEY and PATH are the names
                            // AudioCacheUpdaterReceiver reads from the updater's results.
                            Intent intent2 = new Intent("com.exampledev.gameofthroneringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                intent2.putExtras(intent.getExtras());
                            }
                            intent2.putExtra("com.exampledev.gameofthroneringtones.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            intent2.putExtra("com.exampledev.gameofthroneringtones.extra.KEY", fromUri);
                            intent2.putExtra("com.exampledev.gameofthroneringtones.extra.PATH", filePath);
                            // Started as a foreground service, like the saver, so it can run while
                            // the app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                        }
                    }
                }
        /* 다운로드 '진행' 상황을 알림에 표시한다.*/
            }
            else if ("com.exampledev.gameofthroneringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.containsKey(fromUri)) {
                        // Byte counts default to 0 when absent, and the progress is shown as
                        // progressBytes out of totalBytes on the shared notification.
                        long progressBytes = intent.getLongExtra("com.exampledev.gameofthroneringtones.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.exampledev.gameofthroneringtones.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.TO_PATH");
                        int startIndex;
                        // Only the last path segment is shown: "/a/b/song.mp3" gives "song.mp3". A
                        // backslash is tried when there is no slash, and a name with neither is
                        // shown whole.
                        String filename = toPath != null ? toPath : "";
                        if (toPath != null) {
                            startIndex = filename.lastIndexOf('/');
                            if (startIndex < 0) {
                                startIndex = filename.lastIndexOf('\\');
                            }
                            if (startIndex >= 0) {
                                filename = filename.substring(startIndex + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Reusing the id passed to startForeground updates that same notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
        /* 다운로드가 '취소'된 경우 */
            } else if ("com.exampledev.gameofthroneringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.containsKey(fromUri)) {
                        // Any tracked item is marked CANCELLED, but the counter drops only for the
                        // current file or a pending URI, as with DOWNLOADED.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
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
        /* 파일 다운로드 이벤트에 대한 처리가 정상적으로 수행되지 않았을 경우*/
            } else if ("com.exampledev.gameofthroneringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.containsKey(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.exampledev.gameofthroneringtones.extra.ERROR_MESSAGE");
                        // The downloader's message is forwarded when present, without a FILE
                        // extra; otherwise broadcastError sends a generic error.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.exampledev.gameofthroneringtones.AudioCache.broadcast.ERROR");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.exampledev.gameofthroneringtones.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        else {
                            broadcastError();
                        }
                        // As with cancel, only a download for the current file or a pending URI
                        // lowers the counter, and the last one triggers the save and leaves the
                        // foreground.
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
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
}
