/*
 * A bound and started Android service that keeps a named map of audio downloads, drives the
 * download, load, save and update helper services through intents, and reports outcomes as local
 * broadcasts. Requests arrive through the CacheBinding methods or onStartCommand actions. download
 * starts FileDownloader, and four inner receivers handle the results from it and from the loader,
 * saver and updater, updating the current map and re-broadcasting under the AudioCache action
 * prefix. A static registry lets maps be handed between components by cache name. Each started
 * download is counted in activeDownloads under one foreground notification, and when the count
 * reaches zero the map is saved if it changed and the foreground state ends.
 */
package com.elnovan.montreal;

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

public class AudioCacheService extends Service implements CacheBinding {

	/**
	 * Handed to each AudioCacheMap this service creates or adopts. It turns a delete report into a
	 * DELETED broadcast on success, or into an ERROR broadcast carrying the formatted
	 * unable_to_delete_file message with the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override public final void onFileDeleted(String file, String path, boolean success) {
			if (success) broadcastDeleted(file, path);
			else broadcastErrorFor(file, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Built when the instance is constructed, before onCreate. onCreate replaces it only if it is
	 * null or AudioCacheMap.EMPTY, and switchCache or the merge branch of the loader receiver
	 * replace it later.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getMaxSize(), deleteListener);
	/**
	 * Name under which cache is registered and saved. It stays empty until setCurrentCache runs,
	 * and while it is empty setCurrentCache merges the existing map into the first named one.
	 */
	private String currentCacheName = "";
	/**
	 * A cache name whose load waits for the running save. The saver receiver loads it after SAVED,
	 * CANCELLED or ERROR, and loadCache clears it when that name is loaded directly.
	 */
	private String pendingCacheName = "";
	/**
	 * Optional extra observer; statusListener forwards each status change to it after broadcasting
	 * the change.
	 */
	private StatusListener listener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Cache file the saver is writing, or empty. startSaving skips a second request for this name,
	 * and only saver broadcasts carrying this name are acted on.
	 */
	private String savingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Cache file the loader is reading, or empty. loadCache skips a repeat request for it, and
	 * loader CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are acted on only when they name it.
	 */
	private String loadingFile;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Time of the latest status change or merge, in milliseconds. It is compared with
	 * lastSaveTime, so a change at 5000 after a save confirmed at 3000 counts as unsaved.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Keys of downloads started by download or reported DOWNLOADING. The set is created lazily and
	 * reset to null after its last key is removed, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of requests holding the foreground notification. Each download call that gets past
	 * the isPending check adds one, and end handlers subtract one, clamping at zero.
	 */
	private int activeDownloads;
	/**
	 * Static registry keyed by cache file name and shared by all instances. It is created lazily
	 * on the first putCache, so getCache returns null until then.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * All requests share one notification id, so a later call replaces the shown notification
	 * rather than adding a second one. Each call must be matched by exactly one decrement.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Clamps the count at zero so an extra decrement can't drive it negative. For example, 1
	 * becomes 0, and stopForeground(true) also removes the notification.
	 */
	private void endForegroundNotification() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
	}

	/**
	 * Registers a map under a name, or removes the entry when cache is null, so putCache("x",
	 * null) drops "x". Null or empty names are ignored.
	 */
	public static void putCache(String fileName, AudioCacheMap cache) {
		if (fileName == null || fileName.length() <= 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null) return;
		if (cache != null) cacheMaps.put(fileName, cache);
		else cacheMaps.remove(fileName);
	}

	/**
	 * Returns null for empty names and before any map has been registered.
	 */
	public static AudioCacheMap getCache(String fileName) {
		if (fileName == null || fileName.length() <= 0) return null;
		return (cacheMaps != null ? cacheMaps.get(fileName) : null);
	}

	/**
	 * Writes a "notfound_" + name flag into the private "AudioCacheService" preferences, so
	 * "episodes" becomes "notfound_episodes". ensureLoaded reads this flag and stops asking the
	 * loader for that file. apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName == null || fileName.length() <= 0) return;
		SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (sharedPreferences == null) return;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + fileName, true);
		editor.apply();
	}

	/**
	 * The map is registered before the saver starts because the intent carries only the file name.
	 * savingFile is set before the start, so repeat requests are ignored until a saver broadcast
	 * clears it.
	 */
	private void startSaving(String fileName, AudioCacheMap cache) {
		if (fileName == null || fileName.length() <= 0 || cache == null) return;
		if (fileName.equals(savingFile)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCache(fileName, cache);
		intent.putExtra("com.elnovan.montreal.extra.FILENAME", fileName);
		savingFile = fileName;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * With no registered map for the name, an empty map is created, registered and loaded
	 * asynchronously, and the loader's LOADED broadcast later calls back here with merge. A
	 * registered map is adopted instead, with this service's listeners attached, since onDestroy
	 * clears them on the map it drops.
	 */
	private void switchCache(String cacheName, boolean merge) {
		AudioCacheMap cache = getCache(cacheName);
		if (cache == null) {
			this.cache = new AudioCacheMap(getMaxSize(), deleteListener);
			this.cache.statusListener = statusListener;
			putCache(cacheName, this.cache);
			loadCache(cacheName);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;
			// The registered map absorbs the current map only when a merge is requested and the
			// two are different objects, so a map is never merged into itself.
			if (merge && this.cache != null && cache != this.cache) cache.merge(this.cache);
			this.cache = cache;
		}
		currentCacheName = cacheName;
	}

	/**
	 * Saves only when a status change came after the last confirmed save, and always under
	 * currentCacheName.
	 */
	private void saveIfChanged() {
		if (!isCacheChanged()) return;
		System.currentTimeMillis();
		startSaving(currentCacheName, cache);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.elnovan.montreal.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.elnovan.montreal.extra.FROM_URI", key);
		broadcast.putExtra("com.elnovan.montreal.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Both times start at 0, so a fresh service reports no unsaved change.
	 */
	private boolean isCacheChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so progress updates only change the text and bar. The "audio_cache"
	 * channel id matches the channel created in onCreate, and setOnlyAlertOnce keeps repeated
	 * notify calls silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Always writes the current map, whatever name is given, so a SAVE_CACHE request naming
	 * another file stores the current entries under that name.
	 */
	private void saveCache(String cacheName) {
		startSaving(cacheName, cache);
	}

	private void addPending(String key) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	/**
	 * One capacity shared by every place in this service that constructs a map.
	 */
	static int getMaxSize() {
		return 1024;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkState.init(this);
		// Sets the static directory that AudioCacheMap uses, an audio_cache folder under the app's
		// external files directory. download creates the folder with mkdirs before the first
		// write.
		AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache").getPath();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26, where notifications require one. This
		// channel is low importance with no badge, lights or vibration, and it is hidden on the
		// lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(AudioCacheService.getMaxSize(), deleteListener);
		// Once attached, status changes stamp lastChangeTime and go out as STATUS_CHANGE
		// broadcasts.
		cache.statusListener = statusListener;
		// Each receiver is registered at most once per instance, guarded by its null field.
		// onDestroy unregisters the receivers and nulls the fields.
		if (downloaderReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.elnovan.montreal.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.elnovan.montreal.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.elnovan.montreal.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.elnovan.montreal.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.elnovan.montreal.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.elnovan.montreal.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.elnovan.montreal.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.elnovan.montreal.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.elnovan.montreal.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.elnovan.montreal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.elnovan.montreal.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.elnovan.montreal.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.elnovan.montreal.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.elnovan.montreal.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.elnovan.montreal.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Ignores empty names and the name already loading. The loader's LOADED result is applied by
	 * AudioCacheLoaderReceiver only if that name is still currentCacheName when it arrives.
	 */
	final void loadCache(String cacheName) {
		if (cacheName == null || cacheName.length() <= 0 || cacheName.equals(loadingFile)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.elnovan.montreal.extra.FILENAME", cacheName);
		loadingFile = cacheName;
		startService(intent);
		if (cacheName.equals(pendingCacheName)) pendingCacheName = "";
	}

	/**
	 * These binder setters delegate to the current map and do nothing once onDestroy has set cache
	 * to null.
	 */
	@Override public final void setItemProgress(String key, int progress) {
		if (cache != null) cache.setProgress(key, progress);
	}

	@Override public final void setItemStatusAt(String key, int position, CacheItem.CacheState state) {
		if (cache != null) cache.setStatusAt(key, position, state);
	}


	@Override public final void setItemStatus(String key, CacheItem.CacheState state) {
		if (cache != null) cache.setStatus(key, state);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.elnovan.montreal.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.elnovan.montreal.extra.FROM_URI", key);
		broadcast.putExtra("com.elnovan.montreal.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	@Override public final void setItemDownloaded(String key, boolean downloaded) {
		if (cache != null) cache.setDownloaded(key, downloaded);
	}

	/**
	 * Returns true when the key is already pending (without counting it again), when the file is
	 * already cached on disk, or once the download is sent. It returns false for a missing cache,
	 * an empty key or no network. The count rises before the checks, so each early return must
	 * undo it.
	 */
	@Override
	public final boolean download(String key, boolean override, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(key)) return true;
		// The foreground notification starts and activeDownloads is counted before the other
		// checks. The matching decrement happens in the end-of-download handlers, or below when
		// the request ends without starting a download.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());
		if (cache == null || key == null || key.length() <= 0) {
			endForegroundNotification();
			return false;
		}
		// Without override, a cached key whose file still exists is set READY and announced as
		// ALREADY_IN_CACHE. If the file is gone, the request falls through and downloads it again.
		if (!override) if (cache.isCached(key)) {
			String path = cache.getFilePath(key);
			if (new File(path).exists()) {
				cache.setStatus(key, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(key, path);
				endForegroundNotification();
				return true;
			}
		}
		if (!NetworkState.isMobileConnected()) {
			endForegroundNotification();
			return false;
		}
		// The item is set QUEUED and given a freshly generated path before the intent reads that
		// path back.
		cache.setStatus(key, CacheItem.CacheState.QUEUED);
		new File(cache.getDirectory()).mkdirs();
		String path = cache.generateFilePath(key);
		cache.setFilePath(key, path);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.elnovan.montreal.extra.FROM_URI", key);
		intent.putExtra("com.elnovan.montreal.extra.TO_PATH", cache.getFilePath(key));
		intent.putExtra("com.elnovan.montreal.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY", autoplay);
		// Tags the request with the cache that is current now. If the service switches caches
		// before the download ends, the receiver sees a different name and routes the result to
		// the updater.
		intent.putExtra("com.elnovan.montreal.extra.AUDIO_CACHE_FILENAME", currentCacheName);
		intent.putExtra("com.elnovan.montreal.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) intent.putExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT", autoplayIntent);
		// The downloader is always told not to overwrite. override only decides whether the
		// already-cached shortcut above runs.
		intent.putExtra("com.elnovan.montreal.extra.OVERWRITE", false);
		ArrayList<String> unacceptable = new ArrayList<>();
		unacceptable.add("text/html");
		intent.putStringArrayListExtra("com.elnovan.montreal.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(intent);
		// The key becomes pending only after the service starts, and repeat calls then return
		// early until an end handler removes it.
		addPending(key);
		return true;
	}

	public final String getCacheDirectory() {
		if (cache != null) return cache.getDirectory();
		return "";
	}

	@Override public final boolean downloadFile(String key) {
		return download(key, false, false, null);
	}

	final void broadcastDeleted(String key, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.elnovan.montreal.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.elnovan.montreal.extra.FROM_URI", key);
		broadcast.putExtra("com.elnovan.montreal.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * A cancel request goes out only while the item is QUEUED or DOWNLOADING. The count is lowered
	 * later by the FileDownloader CANCELLED handler, not here.
	 */
	@Override public final void cancelDownload(String key) {
		if (cache != null) if (key != null && key.length() > 0) {
			CacheItem.CacheState state = cache.getStatus(key);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.elnovan.montreal.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.elnovan.montreal.extra.FROM_URI", key);
				intent.putExtra("com.elnovan.montreal.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.elnovan.montreal.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				startService(intent);
			}
		}
	}

	/**
	 * cacheName must be non-null, and re-selecting the current name does nothing. When a current
	 * name exists, its map is re-registered and saved before the switch, and the new map is then
	 * taken without merging.
	 */
	public final void setCurrentCache(String cacheName) {
		if (cacheName.length() <= 0) return;
		if (cache != null) {
			if (cacheName.equals(currentCacheName)) return;
			if (currentCacheName == null || currentCacheName.length() <= 0) {
				switchCache(cacheName, true);
				return;
			}
			putCache(currentCacheName, cache);
			saveCache(currentCacheName);
		}
		switchCache(cacheName, false);
	}

	/**
	 * Sends an ERROR broadcast with an empty FILE extra and no message.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.elnovan.montreal.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.elnovan.montreal.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Asks the loader to load cacheName in MERGE_AND_DELETE mode. The request is skipped when the
	 * file is flagged not found or is already the current cache.
	 */
	public final void ensureLoaded(String cacheName) {
		if (cacheName.length() <= 0) return;
		if (cacheName.length() > 0) {
			boolean notFound = false;
			SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sharedPreferences != null) notFound = sharedPreferences.getBoolean("notfound_" + cacheName, false);
			if (!notFound && !cacheName.equals(currentCacheName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.elnovan.montreal.extra.FILENAME", cacheName);
				intent.putExtra("com.elnovan.montreal.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Sends an ERROR broadcast with the formatted message in ERROR_MESSAGE and the related key or
	 * file name in FILE.
	 */
	final void broadcastErrorFor(String filename, String error) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.elnovan.montreal.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.elnovan.montreal.extra.ERROR_MESSAGE", error);
		broadcast.putExtra("com.elnovan.montreal.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String cacheName) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.elnovan.montreal.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.elnovan.montreal.extra.FILENAME", cacheName);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String cacheName) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.elnovan.montreal.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.elnovan.montreal.extra.FILENAME", cacheName);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Works only when NetworkState.isMobileConnected returns true and the key is cached. It
	 * returns true for any cached key, even one with an empty path. A missing file is reset in
	 * place, while an existing file is deleted asynchronously and the item is reset only in the
	 * callback on success.
	 */
	@Override public final boolean deleteCachedFile(final String key) {
		if (cache != null) if (key != null && key.length() > 0) {
			if (NetworkState.isMobileConnected()) {
				if (cache.isCached(key)) {
					final String path = cache.getFilePath(key);
					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							new FileDeleter(new FileDeleter.DeleteCallback() {
								@Override public void onDeleted(boolean success) {
									if (success) {
										cache.setDownloaded(key, false);
										cache.setStatus(key, CacheItem.CacheState.READY);
										broadcastDeleted(key, path);
									} else {
										broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						} else {
							cache.setDownloaded(key, false);
							cache.setStatus(key, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Getters fall back to an empty item, false or an empty string when no map is held.
	 */
	@Override public final CacheItem getItem(String key) {
		if (cache != null) return cache.getItem(key);
		return CacheItem.empty();
	}

	@Override public final boolean isDownloaded(String key) {
		if (cache != null) return cache.isDownloaded(key);
		return false;
	}

	@Override public final boolean isCached(String key) {
		if (cache != null) return cache.isCached(key);
		return false;
	}

	@Override public final String getFilePath(String key) {
		if (cache != null) return cache.getFilePath(key);
		return "";
	}

	@Override public final String getTempPath(String key) {
		if (cache != null) return cache.getTempPath(key);
		return "";
	}

	/**
	 * Each bind returns a new ServiceBinder that wraps this service.
	 */
	@Override public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true makes the system call onRebind rather than onBind when clients bind again.
	 */
	@Override public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Stamps lastChangeTime before broadcasting, so receivers that react to STATUS_CHANGE already
	 * see isCacheChanged as true. The state travels as its enum name.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override public void onStatusChanged(String file, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent broadcast = new Intent();
			broadcast.setAction("com.elnovan.montreal.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.elnovan.montreal.extra.STATUS", status.name());
			broadcast.putExtra("com.elnovan.montreal.extra.FILE", file);
			localBroadcastManager.sendBroadcast(broadcast);
			if (listener != null) listener.onStatusChanged(file, status);
		}
	};

	/**
	 * Applies downloader results to the current map when the result is tagged with the current
	 * cache name, or when the current map already marks the key as downloaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			String cacheName = intent.getStringExtra("com.elnovan.montreal.extra.AUDIO_CACHE_FILENAME");
			// A missing tag counts as another cache.
			final boolean fromCurrent = (cacheName != null && cacheName.equals(currentCacheName));
			if ("com.elnovan.montreal.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.elnovan.montreal.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// Re-adding the key here makes the matching end broadcast count as pending, so
					// it lowers activeDownloads.
					if (fromCurrent || cache.isDownloaded(key)) {
						String path = intent.getStringExtra("com.elnovan.montreal.extra.TO_PATH");
						cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
						addPending(key);
						Intent broadcast = new Intent();
						broadcast.setAction("com.elnovan.montreal.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.elnovan.montreal.extra.FROM_URI", key);
						broadcast.putExtra("com.elnovan.montreal.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			if ("com.elnovan.montreal.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.elnovan.montreal.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (fromCurrent || cache.isDownloaded(key)) {
						String path = intent.getStringExtra("com.elnovan.montreal.extra.TO_PATH");
						cache.setDownloaded(key, true);
						cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.elnovan.montreal.extra.AUTOPLAY", false)) {
							PendingIntent autoplayPending = intent.getParcelableExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT");
							if (autoplayPending != null) try {
								autoplayPending.send();
							} catch (PendingIntent.CanceledException e) { }
						}
						// Pending status is read before the key is removed below. Reading it after
						// the removal would make isPending false, and the count would never drop.
						boolean alreadyPending = false;
						if (fromCurrent || isPending(key)) alreadyPending = true;
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						// Mirrors endForegroundNotification but first saves the map if it changed.
						if (alreadyPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Downloads for another cache file are recorded through the updater service
					if (!fromCurrent) {
						String path = intent.getStringExtra("com.elnovan.montreal.extra.TO_PATH");
						// Runs only when the tag, key and path are all non-empty. All of the
						// downloader's extras, autoplay included, are copied over before the
						// updater-specific ones are set. When the current map also marks the key
						// downloaded, both branches run for the same broadcast.
						if (cacheName != null && !cacheName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent updaterIntent = new Intent("com.elnovan.montreal.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.elnovan.montreal.extra.AUDIO_CACHE_FILENAME", cacheName);
							updaterIntent.putExtra("com.elnovan.montreal.extra.KEY", key);
							updaterIntent.putExtra("com.elnovan.montreal.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			if ("com.elnovan.montreal.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.elnovan.montreal.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (fromCurrent || cache.isDownloaded(key)) {
						// PROGRESS_BYTES is the amount done and TOTAL_BYTES the length, and both
						// are cast to int for setProgress. A path such as "/x/audio_cache/a1.mp3"
						// is cut to "a1.mp3", with a backslash split as a fallback.
						long totalBytes = intent.getLongExtra("com.elnovan.montreal.extra.PROGRESS_BYTES", 0);
						long contentLength = intent.getLongExtra("com.elnovan.montreal.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.elnovan.montreal.extra.TO_PATH");
						String fileName = "";
						if (path != null) {
							fileName = path;
							int lastSlash = fileName.lastIndexOf('/');
							if (lastSlash < 0) lastSlash = fileName.lastIndexOf('\\');
							if (lastSlash >= 0) {
								fileName = fileName.substring(lastSlash + 1);
							}
						}
						Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)contentLength, (int)totalBytes, false)
							.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.elnovan.montreal.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.elnovan.montreal.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if ((fromCurrent || cache.isDownloaded(key))) {
						cache.setStatus(key, CacheItem.CacheState.CANCELLED);
						// Only requests counted by this service lower activeDownloads, and a save
						// is triggered when the last one ends.
						if (fromCurrent || isPending(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.elnovan.montreal.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.elnovan.montreal.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (fromCurrent || cache.isDownloaded(key)) {
						cache.setStatus(key, CacheItem.CacheState.ERROR);
						String error = intent.getStringExtra("com.elnovan.montreal.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.elnovan.montreal.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// A non-empty message is sent in the FILE extra; otherwise
							// broadcastError sends an empty FILE.
							broadcast.putExtra("com.elnovan.montreal.extra.FILE", error);
							localBroadcastManager.sendBroadcast(broadcast);
						} else {
							broadcastError();
						}
						if (fromCurrent || isPending(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							activeDownloads--;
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
	 * Acts only on broadcasts naming savingFile. Only SAVED advances lastSaveTime, so after
	 * CANCELLED or ERROR isCacheChanged stays true and the next saveIfChanged retries.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.elnovan.montreal.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.elnovan.montreal.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					lastSaveTime = System.currentTimeMillis();
					Intent broadcast = new Intent();
					broadcast.setAction("com.elnovan.montreal.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.elnovan.montreal.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(broadcast);
					savingFile = "";
					if (pendingCacheName != null && pendingCacheName.length() > 0) {
						loadCache(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}
			if ("com.elnovan.montreal.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.elnovan.montreal.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					savingFile = "";
					if (pendingCacheName != null && pendingCacheName.length() > 0) {
						loadCache(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}
			if ("com.elnovan.montreal.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.elnovan.montreal.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingCacheName != null && pendingCacheName.length() > 0) {
						loadCache(pendingCacheName);
						pendingCacheName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles normal loads of the current cache and MERGE_AND_DELETE loads started by
	 * ensureLoaded.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.elnovan.montreal.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.elnovan.montreal.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra("com.elnovan.montreal.extra.MERGE_AND_DELETE", false)) {
						// Merge the loaded cache into the current one, then drop its file
						boolean proceed = false;
						// Runs only for a different file that has a map registered under its name.
						// That map absorbs the current entries, becomes current and is registered
						// under currentCacheName, replacing the former current map there.
						if (fileName != null && fileName.length() > 0) if (!fileName.equals(currentCacheName)) {
							AudioCacheMap cache = AudioCacheService.getCache(fileName);
							if (cache != null) {
								proceed = true;
								if (cache != null) {
									cache.deleteListener = deleteListener;
									cache.statusListener = statusListener;
									if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) cache.merge(AudioCacheService.this.cache);
									AudioCacheService.this.cache = cache;
									AudioCacheService.putCache(currentCacheName, AudioCacheService.this.cache);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory. Its deletion runs asynchronously and the result
								// is ignored.
								final File cacheFile = getFileStreamPath(fileName);
								final String cacheFilePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) new FileDeleter(new FileDeleter.DeleteCallback() {
									@Override public void onDeleted(boolean success) { }
								}).execute(cacheFilePath);
								// The file is flagged not found and removed from the registry, so
								// ensureLoaded won't ask for it again.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0 && cacheMaps != null) cacheMaps.remove(fileName);
							}
						}
						if (proceed) {
							// Marks the merged data as changed so the next saveIfChanged writes
							// it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// A load result for a cache that is no longer current is ignored.
						// Otherwise it goes through switchCache with merge, which adopts the
						// registered map for that name.
						if (fileName.equals(currentCacheName)) {
							switchCache(fileName, true);
							if (fileName.equals(pendingCacheName)) pendingCacheName = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFile = "";
						}
					}
				}
			}
			if ("com.elnovan.montreal.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.elnovan.montreal.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loadingFile = "";
				}
			}
			if ("com.elnovan.montreal.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.elnovan.montreal.extra.FILENAME");
				// For a merge request, a missing file is only flagged so ensureLoaded stops
				// asking. A normal load instead reports an error if it names loadingFile.
				if (intent.getBooleanExtra("com.elnovan.montreal.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
			if ("com.elnovan.montreal.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.elnovan.montreal.extra.FILENAME");
				// Errors from merge requests are ignored, and the file stays unflagged, so
				// ensureLoaded may try it again.
				if (!intent.getBooleanExtra("com.elnovan.montreal.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles updater results for downloads that finished while a different cache was current.
	 * DOWNLOADED is broadcast either way, and pending status only decides whether activeDownloads
	 * is lowered.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("com.elnovan.montreal.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.elnovan.montreal.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.elnovan.montreal.extra.PATH");
					// The autoplay extras reach this point because the DOWNLOADED handler copies
					// the downloader's extras into the updater intent.
					if (intent.getBooleanExtra("com.elnovan.montreal.extra.AUTOPLAY", false)) {
						PendingIntent autoplayPending = intent.getParcelableExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT");
						if (autoplayPending != null) try {
							autoplayPending.send();
						} catch (PendingIntent.CanceledException e) { }
					}
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}
			if ("com.elnovan.montreal.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.elnovan.montreal.extra.KEY");
				if (key != null && key.length() > 0) if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			if ("com.elnovan.montreal.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.elnovan.montreal.extra.KEY");
				if (key != null && key.length() > 0) if (isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Receivers are unregistered first so no result can arrive during teardown. Clearing
	 * savingFile keeps a save still marked as running from blocking the final saveIfChanged.
	 */
	@Override public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The map may stay reachable through the static registry, so its listeners are detached
		// from this service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * START and SET_ITEM do nothing, and unknown actions are ignored. For save and load, a missing
	 * or empty FILENAME falls back to the current cache name.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.elnovan.montreal.AudioCache.action.START")) {

		} else if (action.equals("com.elnovan.montreal.AudioCache.action.SAVE_CACHE")) {
			String cacheName = intent.getStringExtra("com.elnovan.montreal.extra.FILENAME");
			if ((cacheName == null || cacheName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) cacheName = currentCacheName;
			// ONLY_IF_CHANGED skips the save when no status change followed the last confirmed
			// save.
			if (intent.getBooleanExtra("com.elnovan.montreal.extra.ONLY_IF_CHANGED", false)) {
				if (isCacheChanged()) saveCache(cacheName);
			} else {
				saveCache(cacheName);
			}
		} else if (action.equals("com.elnovan.montreal.AudioCache.action.LOAD_CACHE")) {
			String cacheName = intent.getStringExtra("com.elnovan.montreal.extra.FILENAME");
			if ((cacheName == null || cacheName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) cacheName = currentCacheName;
			loadCache(cacheName);
		} else if (action.equals("com.elnovan.montreal.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.elnovan.montreal.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.elnovan.montreal.extra.FROM_URI"),
				intent.getBooleanExtra("com.elnovan.montreal.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.elnovan.montreal.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.elnovan.montreal.extra.AUTOPLAY_INTENT")
			);
		} else if (action.equals("com.elnovan.montreal.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.elnovan.montreal.extra.FROM_URI"));
		}
		// START_NOT_STICKY stops the system from recreating the service after it is killed, unless
		// intents are still pending delivery.
		return START_NOT_STICKY;
	}

	@Override public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

}
