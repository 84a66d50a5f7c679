/*
 * Keeps one audio cache map in use, records downloads and deletions in it, and hands loading,
 * saving, downloading and deleting to separate services that answer through local broadcasts. A
 * static table holds maps by cache file name; it is how the loader hands a loaded map over and how
 * the saver finds the map to write. Selecting a name either adopts a map already in that table or
 * registers an empty one and starts a loader, whose LOADED broadcast makes the loaded map current.
 * download() increments a counter of active downloads and starts the foreground notification; each
 * DOWNLOADED, ERROR or CANCELLED result decrements it. When the counter reaches zero, the map is
 * saved if lastChangeTime is newer than lastSaveTime, and the notification is removed.
 */
package com.brirenex.lagutherain;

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
 * Bound through a ServiceBinder and also started with action intents in onStartCommand; every
 * state change on the current map passes through statusListener, which both broadcasts it and
 * marks the cache as changed.
 */
public class AudioCacheService extends Service implements PlaylistLoader {

    // Caches registradas en memoria, por nombre de archivo
    private static Map<String, AudioCacheMap> caches;

    // Local broadcasts
    LocalBroadcastManager localBroadcastManager;

    // Interfaz con cliente
    private PlaylistLoader.StatusListener listener;

    // Archivo de cache que se está guardando
    private String savingFilename;
    /**
     * Receives the saver's SAVED, CANCELLED and ERROR results and accepts only those whose file
     * name equals savingFilename. A non-null value also means it is already registered, which
     * keeps onCreate from registering it twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    // Archivo de cache que se está cargando
    private String loadingFilename;
    /**
     * Receives loader results; LOADED is accepted for the current file name or for a merge
     * request, the other results only when they match loadingFilename or carry the merge flag.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Receives AudioCacheUpdater results for downloads that finished while tagged with another
     * cache's file name, and balances the download counter for those this service still had
     * pending.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Follows each FileDownloader broadcast and applies it to the current map, the progress
     * notification and the pending-download set.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Used to replace the foreground notification under the same id as startForeground, so
     * progress updates change the visible notification in place.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Conteo descargas en curso
    private int activeDownloads;

    // Última modificación y último guardado de la cache
    private long lastChangeTime;
    /**
     * Set from saveStartTime when SAVED arrives, not from the arrival time, so a change made while
     * a save is running stays newer and is saved again later.
     */
    private long lastSaveTime;
    // Momento en que empezó el guardado en curso
    private long saveStartTime;

    // Descargas iniciadas por este servicio que aún no terminan
    private Set<String> pendingDownloads;

    // Cache actualmente en uso
    private String currentFilename = "";
    // Cache próxima a cargar, si ya se está guardando la actual
    private String pendingFilename = "";

    /**
     * Attached to every map that becomes current; success sends DELETED with the path, failure
     * sends ERROR with the localized unable_to_delete_file text naming that path.
     */
    private AudioCacheMap.DeletionListener mapListener = new AudioCacheMap.DeletionListener() {
        @Override
        public final void onDeleted(String fromUri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, filePath);
                return;
            }
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    // Contenido de la cache en uso
    private AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapListener);

    /**
     * Each item state change stamps lastChangeTime, which is what makes hasUnsavedChanges() true,
     * then sends STATUS_CHANGE with the state's enum name and the item uri, and passes the event
     * on to the client listener when one is set.
     */
    private PlaylistLoader.StatusListener statusListener = new PlaylistLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState cacheState) {
            lastChangeTime = System.currentTimeMillis();

            // Broadcast
            Intent notifyIntent = new Intent();
            notifyIntent.setAction("com.brirenex.lagutherain.AudioCache.broadcast.STATUS_CHANGE");
            notifyIntent.addCategory("android.intent.category.DEFAULT");
            notifyIntent.putExtra("com.brirenex.lagutherain.extra.STATUS", cacheState.name());
            notifyIntent.putExtra("com.brirenex.lagutherain.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(notifyIntent);

            if (listener != null) {
                listener.onStatusChanged(fromUri, cacheState);
            }
        }
    };

    /**
     * Initial capacity for every AudioCacheMap created in this class: the field initializer,
     * onCreate and switchCache all use 1024.
     */
    static int defaultCacheSize() { // Tamaño inicial de la caché
        return 1024;
    }

    /**
     * Each call adds one to activeDownloads, and finishDownload removes one. Calling
     * startForeground again with the same notification id replaces the notification rather than
     * adding a second one, so several concurrent downloads share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        // Foreground, con notificación de descarga de audio
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Forwards a finished download that belongs to another cache file to AudioCacheUpdater, which
     * updates that cache on disk. Nothing is sent if the cache name, uri or path is null or empty.
     * The updater answers with SAVED, CANCELLED or ERROR, which AudioCacheUpdaterReceiver handles.
     */
    private void startUpdater(String filename, String fromUri, String toPath, Intent intent) {
        if (filename == null || filename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
            return;
        }

        // Actualizar la cache que pidió esta descarga
        Intent updateIntent = new Intent("com.brirenex.lagutherain.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);

        if (intent != null) {
            // Copies every extra of the downloader's broadcast first, so AUTOPLAY and
            // AUTOPLAY_INTENT reach the updater and come back in its SAVED result. The three puts
            // below then overwrite any keys of the same name with the values passed in.
            updateIntent.putExtras(intent.getExtras());
        }

        updateIntent.putExtra("com.brirenex.lagutherain.extra.AUDIO_CACHE_FILENAME", filename);
        updateIntent.putExtra("com.brirenex.lagutherain.extra.KEY", fromUri);
        updateIntent.putExtra("com.brirenex.lagutherain.extra.PATH", toPath);

        // ContextCompat uses startForegroundService on API 26 and later and plain startService on
        // earlier releases.
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /* *** Codigo para elegir y registrar caches *** */

    public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap) {
        // The table is static, so every instance of this service shares it, and the saver looks
        // maps up in it by name. It is created on first use. A null map removes the entry for that
        // name, because ConcurrentHashMap does not accept null values. A null or empty name
        // changes nothing.
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (audioCacheMap != null) {
                    caches.put(filename, audioCacheMap);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    // Buscar una cache registrada en memoria
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, for a name never registered, and before the first
        // registration creates the table.
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                map = caches.get(filename);
            }
        }

        return map;
    }

    /**
     * Persists a per-name flag under the key "notfound_" plus the file name in the private
     * preferences file "AudioCacheService". apply() writes it in the background. Nothing in this
     * class ever resets the flag, so it survives restarts and permanently blocks mergeAndDelete
     * for that name.
     */
    private static void setNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by setNotFound; null or empty names and unknown names read as false.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }

        return notFound;
    }

    // Mezclar una cache en la que está en uso
    private boolean mergeCacheFile(String filename) {
        // Runs when a merge load reports LOADED. Returns false, changing nothing, if the name is
        // empty, equals the current name, or has no map in the static table; the loader is
        // expected to register the map it loaded. Otherwise the loaded map absorbs the entries of
        // the map in use, becomes the map in use, stays registered under the current name, and has
        // its own file, table entry and name retired.
        boolean result = false;

        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFilename)) {
                AudioCacheMap map = getCacheMap(filename);

                if (map != null) {
                    if (map != null) {
                        // Rewires the loaded map's callbacks so that its deletions and state
                        // changes reach this service from now on.
                        map.listener = mapListener;
                        map.statusListener = statusListener;

                        if (map != audioCacheMap) {
                            if (audioCacheMap != null) {
                                map.merge(audioCacheMap);
                            }
                        }

                        // Cache resultante
                        audioCacheMap = map;
                        // Re-registers under currentFilename, so the next save of the current
                        // cache writes the merged content.
                        registerCacheMap(currentFilename, audioCacheMap);
                    }

                    // Borrar el archivo de la cache que se mezcló con la principal
                    File fd = getFileStreamPath(filename);
                    // The absolute path is read now because the deletion runs later in
                    // FileDeleter.
                    String fileToDelete = fd.getAbsolutePath();

                    if (fd.exists()) {
                        // The delete result is ignored. The not-found flag below is set either
                        // way, so mergeAndDelete never asks for this name again, even if the file
                        // stayed on disk.
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean wasDeleted) {
                                // Resultado ignorado
                            }
                        }).execute(fileToDelete);
                    }

                    setNotFound(this, filename);

                    if (caches != null) {
                        // Drops the table entry under the merged name only; the same map stays
                        // reachable under currentFilename.
                        caches.remove(filename);
                    }

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Called when the last active download ends and from onDestroy. It starts a save of the
     * current file only when a state change is newer than the last completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, audioCacheMap);
        }
    }

    /**
     * Sent when download() finds the item already cached with its file present, so listeners get
     * the path without a new download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.brirenex.lagutherain.AudioCache.broadcast.ALREADY_IN_CACHE");
        notifyIntent.addCategory("android.intent.category.DEFAULT");
        notifyIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", fromUri);
        notifyIntent.putExtra("com.brirenex.lagutherain.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Registers the map before asking for a save because the saver finds the map by file name;
     * selectCache calls this before moving to another cache.
     */
    private void saveCurrentCache() {
        registerCacheMap(currentFilename, audioCacheMap);
        saveCache(currentFilename);
    }

    /**
     * Both times start at 0, so a fresh service reports no changes. For example, a change at time
     * 150 after a save that started at 100 gives 150 > 100, which is true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Keeps what follows the last '/' or, only if there is no '/', the last backslash. For
     * example, "/sd/cache/song.mp3" gives "song.mp3" and "C:\x\y.ogg" gives "y.ogg". A path with
     * neither separator is returned unchanged, and null gives "". The result is the download
     * notification's text.
     */
    private static String fileBaseName(String path) {
        if (path == null) {
            return "";
        }

        int index = path.lastIndexOf('/');

        if (index < 0) {
            index = path.lastIndexOf('\\');
        }

        if (index >= 0) {
            path = path.substring(index + 1);
        }

        return path;
    }

    /**
     * Always writes the map currently in use, whatever name is passed; a SAVE_CACHE intent can
     * therefore store the current content under a different name.
     */
    private void saveCache(String filename) {
        startSaver(filename, audioCacheMap);
    }

    /**
     * Does nothing for a null or empty name or a null map. A request for the name already being
     * saved is dropped, not queued, until the saver reports back and savingFilename is cleared.
     * The start time recorded here becomes lastSaveTime on success.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0 && audioCacheMap != null) {
            if (!filename.equals(savingFilename)) {
                // Guardar la cache en disco
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // Agregar contenido cache a diccionario de caches
                registerCacheMap(filename, audioCacheMap);

                // El Saver obtiene la cache del diccionario por nombre de archivo
                intent.putExtra("com.brirenex.lagutherain.extra.FILENAME", filename);

                // Archivo que se está guardando
                savingFilename = filename;
                // Taken just before the saver starts, so every change stamped after this moment
                // stays newer than the lastSaveTime this save produces.
                saveStartTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * The set is created on first use and cleared to null once empty; adding a uri that is already
     * present has no effect.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * The counter is clamped at zero so extra finish calls cannot push it negative. For example,
     * with two downloads the counter goes 2 to 1 and the notification stays; at the second finish
     * it goes 1 to 0, unsaved changes are saved and stopForeground(true) removes the notification.
     */
    private void finishDownload() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;

            // Guardar la cache si hubo cambios
            saveIfChanged();

            // Terminó, puede quitar la notificación
            stopForeground(true);
        }
    }

    /**
     * Ignores null or empty names and a name already in loadingFilename, so repeated requests
     * start one loader. loadingFilename is what the CANCELLED, FILE_NOT_FOUND and ERROR handlers
     * match against.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                // Cargar la cache desde disco
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.brirenex.lagutherain.extra.FILENAME", filename);

                // Archivo que se está cargando
                loadingFilename = filename;

                // Loading uses a plain started service, unlike saving and updating, which go
                // through startForegroundService.
                startService(intent);

                // Se está cargando ahora, no queda más que esperar la respuesta receiver
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Reselecting the current name does nothing. If there is a map but no current name yet, the
     * switch merges that map's entries into the selected cache so items recorded before any
     * selection are kept. Otherwise the current cache is saved first and the switch does no merge.
     * With no map at all, it switches directly.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (audioCacheMap != null) { // Ya existe una
                if (!filename.equals(currentFilename)) { // Y es diferente

                    if (currentFilename == null || currentFilename.length() <= 0) {
                        switchCache(filename, true);
                        return;
                    }

                    saveCurrentCache();
                } else {
                    return;
                }
            }

            switchCache(filename, false);
        }
    }

    /**
     * With a map registered under the name, that map is adopted, given this service's listeners
     * and, when fromPending is true and it is a different object, filled with the entries of the
     * map being replaced. With no registered map, an empty one is registered under the name and a
     * loader is started; when its LOADED arrives for this name, this method runs again with
     * fromPending set to true.
     */
    private void switchCache(String filename, boolean fromPending) {
        AudioCacheMap cache = getCacheMap(filename);

        if (cache == null) {
            // Crear un nuevo contenido cache vacío
            audioCacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapListener);

            // Cargar contenido nuevo cache desde disco, reemplaza cache en memoria cuando se cargue
            audioCacheMap.statusListener = statusListener;
            registerCacheMap(filename, audioCacheMap);
            loadCache(filename);
        } else {
            cache.listener = mapListener;
            cache.statusListener = statusListener;

            if (fromPending) {
                if (audioCacheMap != null && cache != audioCacheMap) {
                    cache.merge(audioCacheMap);
                }
            }

            audioCacheMap = cache;
        }

        // Set after the map is chosen; download() and cancelDownload() tag their requests with
        // this name, and the receivers compare results against it.
        currentFilename = filename;
    }

    /* *** Métodos sobre los ítems de la cache en uso *** */

    public final void setItemFlag(String key, boolean success) {
        // The item methods below all act on the map currently in use and do nothing, or return an
        // empty value, when no map exists, as after onDestroy.
        if (audioCacheMap != null) {
            audioCacheMap.setDownloaded(key, success);
        }
    }

    /**
     * Sets the item's index and state in one call on the map.
     */
    public final void setItemIntStatus(String key, int index, CacheItem.CacheState status) {
        if (audioCacheMap != null) {
            audioCacheMap.setIndexAndState(key, index, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (audioCacheMap != null) {
            audioCacheMap.setState(key, status);
        }
    }

    public final void setItemInt(String key, int index) {
        if (audioCacheMap != null) {
            audioCacheMap.setIndex(key, index);
        }
    }

    /**
     * Asks the map whether it has an entry for this uri at all, whether or not the file is
     * downloaded.
     */
    public final boolean hasItem(String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.hasItem(fromUri);
        }

        return false;
    }

    /**
     * Delegates to the map's isCached test; download() uses the same test to decide whether to
     * skip a new download.
     */
    public final boolean isItemReady(String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.isCached(key);
        }

        return false;
    }

    /** Accede a datos del CacheItem asociado */
    public final CacheItem getCacheItem(String key) {
        // With no map this returns CacheItem.empty() instead of null.
        if (audioCacheMap != null) {
            return audioCacheMap.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * Joins the cache directory and the given name with "/" without checking that any item uses
     * that name. For example, "/data/c" and "a.mp3" give "/data/c/a.mp3".
     */
    public final String getItemPath(String fileName) {
        if (audioCacheMap != null) {
            return audioCacheMap.getCacheDir() + "/" + fileName;
        }

        return "";
    }

    /**
     * Delegates to the map's getFileName for the given key.
     */
    public final String getItemFileName(String filename) {
        if (audioCacheMap != null) {
            return audioCacheMap.getFileName(filename);
        }

        return "";
    }

    // Getter cache directory de cache principal
    public final String getCacheDirectory() {
        // Returns "" when no map is in use.
        String cacheDir = "";

        if (audioCacheMap != null) {
            cacheDir = audioCacheMap.getCacheDir();
        }

        return cacheDir;
    }

    /**
     * Sent for both current-cache downloads and updater results, with the uri and the path of the
     * file on disk.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.brirenex.lagutherain.AudioCache.broadcast.DOWNLOADED");
        notifyIntent.addCategory("android.intent.category.DEFAULT");
        notifyIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", fromUri);
        notifyIntent.putExtra("com.brirenex.lagutherain.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * False for a null uri and whenever the set is null, which removePendingDownload ensures
     * whenever it is empty.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Resetting an empty set to null keeps isPending's null check equivalent to an emptiness
     * check.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);

            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Used both by the map's deletion listener and by deleteItem's callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.brirenex.lagutherain.AudioCache.broadcast.DELETED");
        notifyIntent.addCategory("android.intent.category.DEFAULT");
        notifyIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", fromUri);
        notifyIntent.putExtra("com.brirenex.lagutherain.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Sends ERROR carrying the message text together with the uri under the FILE extra.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.brirenex.lagutherain.AudioCache.broadcast.ERROR");
        notifyIntent.addCategory("android.intent.category.DEFAULT");
        notifyIntent.putExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE", errorMessage);
        notifyIntent.putExtra("com.brirenex.lagutherain.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Built once and reused, on the "audio_cache" channel created in onCreate. Settings made by
     * earlier calls persist: download() sets the text to "" but keeps the progress bar from the
     * last PROGRESS update until a new one arrives.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true) // Mostrarla mientras descargue
                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * An error with no message; FILE is sent as "", so receivers cannot tell which item or cache
     * it concerns.
     */
    final void broadcastError() {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.brirenex.lagutherain.AudioCache.broadcast.ERROR");
        notifyIntent.addCategory("android.intent.category.DEFAULT");
        notifyIntent.putExtra("com.brirenex.lagutherain.extra.FILE", "");
        localBroadcastManager.sendBroadcast(notifyIntent);
    }

    // Cargar otra cache de disco para mezclarla con la que está en uso y borrarla después
    public final void mergeAndDelete(String filename) {
        // Skips names flagged not found, the current name and empty names. The merge load does not
        // touch loadingFilename, so it does not block or replace a normal load. Its LOADED result
        // goes through mergeCacheFile; FILE_NOT_FOUND flags the name so it is never requested
        // again.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brirenex.lagutherain.extra.FILENAME", filename);
            intent.putExtra("com.brirenex.lagutherain.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Sent after a normal load becomes current and after a successful merge.
     */
    final void broadcastLoaded(String filename) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.brirenex.lagutherain.AudioCache.broadcast.LOADED");
        notifyIntent.addCategory("android.intent.category.DEFAULT");
        notifyIntent.putExtra("com.brirenex.lagutherain.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Used for both saver and loader cancellations, with the file name involved.
     */
    final void broadcastCancelled(String filename) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.brirenex.lagutherain.AudioCache.broadcast.CANCELLED");
        notifyIntent.addCategory("android.intent.category.DEFAULT");
        notifyIntent.putExtra("com.brirenex.lagutherain.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(notifyIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands out a new binder wrapping this instance on every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later. The channel is low importance,
        // hidden on the lock screen, and shows no badge, lights or vibration; its id matches the
        // one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already created a map, so this only replaces a null map or the
        // shared EMPTY instance.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            audioCacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapListener);
        }

        // Without this listener, state changes would neither broadcast nor mark the cache as
        // changed.
        audioCacheMap.statusListener = statusListener;

        // Each receiver is registered once, guarded by its null field; onDestroy unregisters each
        // one and sets the field back to null.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brirenex.lagutherain.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brirenex.lagutherain.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brirenex.lagutherain.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brirenex.lagutherain.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brirenex.lagutherain.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brirenex.lagutherain.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting empty means no save or load counts as in progress, so the first request
                // for any name goes through.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brirenex.lagutherain.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brirenex.lagutherain.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brirenex.lagutherain.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for loads, so the first loadCache call for any name starts a loader.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brirenex.lagutherain.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brirenex.lagutherain.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered and savingFilename cleared before saveIfChanged, so its
        // duplicate check cannot block the final save, and that save's result reaches no receiver
        // of this instance.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The listeners are detached so a map that is still registered in the static table no
        // longer calls back into this destroyed service.
        if (audioCacheMap != null) {
            audioCacheMap.statusListener = null;
            audioCacheMap.listener = null;
        }

        audioCacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action: START only ensures the service is running, SAVE_CACHE saves,
        // LOAD_CACHE loads, SET_ITEM takes no action here, DOWNLOAD starts a download and DELETE
        // removes a cached file. Any other action is ignored.
        String action = intent.getAction();

        if (!action.equals("com.brirenex.lagutherain.AudioCache.action.START")) {
            if (action.equals("com.brirenex.lagutherain.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.brirenex.lagutherain.extra.FILENAME");

                // A missing or empty FILENAME falls back to the current cache; if there is no
                // current name either, startSaver ignores the empty name.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }

                // Saves unconditionally unless ONLY_IF_CHANGED is true, in which case the save
                // happens only when there are unsaved changes.
                if (!intent.getBooleanExtra("com.brirenex.lagutherain.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.brirenex.lagutherain.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.brirenex.lagutherain.extra.FILENAME");
                // Same fallback to the current name as SAVE_CACHE; loadCache ignores a name that
                // is still empty.
                loadCache((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0
                        ? currentFilename : filename);
            } else if (!action.equals("com.brirenex.lagutherain.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.brirenex.lagutherain.AudioCache.action.DOWNLOAD")) {
                    // OVERWRITE is passed as force, so true skips the already-cached check in
                    // download().
                    download(intent.getStringExtra("com.brirenex.lagutherain.extra.FROM_URI"),
                            intent.getBooleanExtra("com.brirenex.lagutherain.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false),
                            (PendingIntent) intent.getParcelableExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.brirenex.lagutherain.AudioCache.action.DELETE")) {
                    deleteItem(intent.getStringExtra("com.brirenex.lagutherain.extra.FROM_URI"));
                }
            }
        }

        // START_NOT_STICKY: the system does not recreate the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }

    /**
     * Handles the results of updates sent to AudioCacheUpdater. SAVED runs the autoplay intent and
     * broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR each end the download in this service's
     * count only when the uri is still pending here, so the counter is not decremented for
     * downloads it never counted.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.lagutherain.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Archivo en cache
                String uri = intent.getStringExtra("com.brirenex.lagutherain.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    String filePath = intent.getStringExtra("com.brirenex.lagutherain.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);

                    if (autoplay) {
                        // Autoplay
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException; ignoring it
                                // lets the download still be reported.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignorado
                            }
                        }
                    }

                    // The uri is removed from the pending set before finishDownload, so a save
                    // started when the count reaches zero already excludes it.
                    if (isPending(uri)) {
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, filePath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(uri, filePath);
                    }
                }
            } else if ("com.brirenex.lagutherain.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.brirenex.lagutherain.extra.KEY");

                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            } else if ("com.brirenex.lagutherain.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.brirenex.lagutherain.extra.KEY");

                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            }
        }
    }

    // Actualiza la cache en uso (u otra cache, vía AudioCacheUpdater) según el progreso de las descargas
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.brirenex.lagutherain.extra.AUDIO_CACHE_FILENAME");
            boolean currentActive = false;

            // A null or different cache name means the download was requested for another cache,
            // or before one was selected.
            if (filename != null && filename.equals(currentFilename)) {
                currentActive = true;
            }

            // Empezó la descarga
            if ("com.brirenex.lagutherain.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.brirenex.lagutherain.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the item DOWNLOADING, records it as pending even if download() already
                    // did, and relays the start to listeners with the target path.
                    if (currentActive || audioCacheMap.hasItem(fromUri)) {
                        String filePath = intent.getStringExtra("com.brirenex.lagutherain.extra.TO_PATH");

                        audioCacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);

                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction("com.brirenex.lagutherain.AudioCache.broadcast.DOWNLOADING");
                        notifyIntent.addCategory("android.intent.category.DEFAULT");
                        notifyIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", fromUri);
                        notifyIntent.putExtra("com.brirenex.lagutherain.extra.TO_PATH", filePath);
                        localBroadcastManager.sendBroadcast(notifyIntent);
                    }
                }
            }
            if ("com.brirenex.lagutherain.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brirenex.lagutherain.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    boolean active = false;

                    if (currentActive || audioCacheMap.hasItem(fromUri)) {
                        String filePath = intent.getStringExtra("com.brirenex.lagutherain.extra.TO_PATH");

                        // Sets the downloaded flag and the DOWNLOADED state; both changes go
                        // through statusListener and mark the cache as changed.
                        audioCacheMap.setDownloaded(fromUri, true);
                        audioCacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.brirenex.lagutherain.extra.AUTOPLAY", false);

                        if (autoplay) {
                            // Autoplay
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Ignorado
                                }
                            }
                        }

                        // The check must come before removePendingDownload, since isPending is
                        // false once the uri is removed and the download would never be counted as
                        // finished.
                        if (currentActive || isPending(fromUri)) {
                            active = true;
                        }

                        removePendingDownload(fromUri);

                        broadcastDownloaded(fromUri, filePath);

                        if (active) {
                            finishDownload();
                        }
                    }

                    // Descarga de otra cache: actualizar su registro con AudioCacheUpdater
                    if (!currentActive) {
                        String filePath = intent.getStringExtra("com.brirenex.lagutherain.extra.TO_PATH");
                        // startUpdater ignores a null or empty cache name, so results without one
                        // are not forwarded.
                        startUpdater(filename, fromUri, filePath, intent);
                    }
                }
            } else if ("com.brirenex.lagutherain.FileDownloader.broadcast.PROGRESS".equals(action)) { // Progreso de descarga
                String fromUri = intent.getStringExtra("com.brirenex.lagutherain.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentActive || audioCacheMap.hasItem(fromUri)) {
                        // Both values default to 0. They are cast to int for the progress bar; for
                        // example, 512000 of 1024000 bytes draws it half full.
                        long progress = intent.getLongExtra("com.brirenex.lagutherain.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.brirenex.lagutherain.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.brirenex.lagutherain.extra.TO_PATH");
                        String title = "";

                        if (toPath != null) {
                            title = fileBaseName(toPath);
                        }

                        Notification n =
                                getNotificationBuilder()
                                        .setContentText(title)
                                        .setProgress((int) total, (int) progress, false)
                                        .build();

                        // Same id as the foreground notification, so this replaces its text and
                        // bar in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.brirenex.lagutherain.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brirenex.lagutherain.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentActive || audioCacheMap.hasItem(fromUri)) {
                        boolean active = false;

                        // Marks the item ERROR before telling listeners, so a listener reading the
                        // item sees the new state.
                        audioCacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");

                        // With a non-empty message, ERROR names the uri; otherwise broadcastError
                        // sends one with an empty FILE and no message.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            // Error sin mensaje
                            broadcastError();
                        }

                        // Evaluated before removal for the same reason as in DOWNLOADED.
                        if (currentActive || isPending(fromUri)) {
                            active = true;
                        }

                        removePendingDownload(fromUri);

                        if (active) {
                            finishDownload();
                        }
                    }
                }
            } else if ("com.brirenex.lagutherain.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brirenex.lagutherain.extra.FROM_URI");

                // Unlike DOWNLOADED and ERROR, the uri is removed from the pending set only when
                // the download is counted as active here.
                if (fromUri != null && fromUri.length() > 0 && (currentActive || audioCacheMap.hasItem(fromUri))) {
                    audioCacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    if (currentActive || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    // Resultados del guardado de la cache; al terminar carga la cache pendiente, si la hay
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Only results for the file in savingFilename are accepted, so results of a save this
         * instance did not start are ignored. Each of the three outcomes clears savingFilename,
         * allowing the next save of that name, and then starts the pending load if one is waiting.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.lagutherain.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brirenex.lagutherain.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // For example, a save starts at 100, an item changes at 150 and SAVED arrives
                    // at 200: lastSaveTime becomes 100, which is still less than 150, so the
                    // change is saved next time.
                    lastSaveTime = saveStartTime;

                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction("com.brirenex.lagutherain.AudioCache.broadcast.SAVED");
                    notifyIntent.addCategory("android.intent.category.DEFAULT");
                    notifyIntent.putExtra("com.brirenex.lagutherain.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(notifyIntent);

                    savingFilename = "";

                    // Cargar la cache pendiente
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.brirenex.lagutherain.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brirenex.lagutherain.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.brirenex.lagutherain.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brirenex.lagutherain.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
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

    /**
     * LOADED with the merge flag goes to mergeCacheFile. Without it, LOADED is used only if the
     * name is still current, since the user may have selected another cache while the load ran; in
     * that case loadingFilename stays set. CANCELLED, FILE_NOT_FOUND and ERROR for a normal load
     * clear loadingFilename when it matches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brirenex.lagutherain.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brirenex.lagutherain.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.brirenex.lagutherain.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        if (mergeCacheFile(filename)) {
                            // The merged content exists only in memory, so the change stamp makes
                            // the next save write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // fromPending true merges whatever the placeholder map recorded during the
                        // load into the loaded map before it becomes current.
                        switchCache(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // Stamped as changed so content loaded and merged here is written back by
                        // the next save.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            } else if ("com.brirenex.lagutherain.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brirenex.lagutherain.extra.FILENAME");

                // Only the load this service is waiting for is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.brirenex.lagutherain.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.brirenex.lagutherain.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.brirenex.lagutherain.extra.MERGE_AND_DELETE", false);

                // The not-found flag is persisted so mergeAndDelete stops asking for this file. A
                // failed merge load (ERROR) is not flagged and may be requested again.
                if (mergeAndDelete) {
                    // No volver a pedir esta cache
                    setNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) { // No cargada
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.brirenex.lagutherain.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brirenex.lagutherain.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.brirenex.lagutherain.extra.MERGE_AND_DELETE", false);

                // A failed merge load sends no broadcast and leaves loadingFilename alone.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Descargar archivo a la cache
    public final boolean download(final String fromUri, boolean force, boolean playRequested, PendingIntent autoplayIntent) {
        // Ya una descarga en proceso
        if (isPending(fromUri)) {
            // Returns true when the uri is already pending, when the file is already cached and
            // present on disk, or when a new request was sent. Returns false with no map, a null
            // or empty uri, or caching disabled.
            return true;
        }

        if (audioCacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // force skips this check. An item marked cached whose file is gone falls through and is
        // downloaded again.
        if (!force && audioCacheMap.isCached(fromUri)) {
            // Ya en caché, comprobar que existe en disco
            String path = audioCacheMap.getPath(fromUri);

            File file = new File(path);

            if (file.exists()) {
                // The item is set to READY and the existing path is reported through
                // ALREADY_IN_CACHE.
                audioCacheMap.setState(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }

        // Checked after the cache hit, so files already on disk are still reported while caching
        // is disabled.
        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }

        // Increments activeDownloads before the request goes out; the matching decrement comes
        // from a DOWNLOADED, ERROR or CANCELLED result, or from the updater's answer.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        // The item is marked QUEUED, then the cache directory is created; mkdirs returns false if
        // it already exists, and the result is not checked.
        audioCacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
        (new File(audioCacheMap.getCacheDir())).mkdirs();

        String filename = audioCacheMap.createFileName(fromUri);
        // A file name is generated for the uri and stored on the item; the TO_PATH extra below is
        // read back from the map after this.
        audioCacheMap.setFileName(fromUri, filename);

        // Pedir descargar archivo en background service
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.brirenex.lagutherain.extra.TO_PATH", audioCacheMap.getPath(fromUri));
        downloadIntent.putExtra("com.brirenex.lagutherain.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY", playRequested);
        // The request is tagged with the cache in use now. If another cache is selected before it
        // finishes, FileDownloaderReceiver sees a different name and forwards the result to
        // AudioCacheUpdater.
        downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.brirenex.lagutherain.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.brirenex.lagutherain.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        downloadIntent.putExtra("com.brirenex.lagutherain.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

        // Rechazar páginas HTML en lugar de audio
        unacceptableMimeTypes.add("text/html");

        downloadIntent.putStringArrayListExtra("com.brirenex.lagutherain.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(downloadIntent);

        // The pending entry is what lets the receivers count this download's end against
        // activeDownloads.
        addPendingDownload(fromUri);
        return true;
    }

    public final boolean downloadItem(String fromUri) {
        // Shortcut with no forced download and no autoplay.
        return download(fromUri, false, false, null);
    }

    public final void cancelDownload(String fromUri) {
        // A cancel is sent only for items in QUEUED or DOWNLOADING state; the downloader's
        // CANCELLED broadcast then sets the state and ends the count.
        if (audioCacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = audioCacheMap.getState(fromUri);

            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent cancelIntent = new Intent("com.brirenex.lagutherain.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra("com.brirenex.lagutherain.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.brirenex.lagutherain.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.brirenex.lagutherain.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteItem(final String fromUri) {
        // Returns true when caching is enabled and the item is cached, even if its path is empty;
        // returns false otherwise. An existing file is deleted asynchronously and true is returned
        // before the deletion finishes. A missing file only clears the downloaded flag and sets
        // READY, with no broadcast.
        if (audioCacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isCacheEnabled() && audioCacheMap.isCached(fromUri)) {
                final String filePath = audioCacheMap.getPath(fromUri);

                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);

                    if (file.exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteResult(boolean wasDeleted) {
                                // On success the item stays in the map as not downloaded and
                                // READY, and listeners get DELETED with the removed path; on
                                // failure an ERROR names the path.
                                if (wasDeleted) {
                                    // Borrado, actualizar registro caché
                                    audioCacheMap.setDownloaded(fromUri, false);
                                    audioCacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);

                        return true;
                    } else {
                        // Archivo ya no existe en disco
                        audioCacheMap.setDownloaded(fromUri, false);
                        audioCacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

}
