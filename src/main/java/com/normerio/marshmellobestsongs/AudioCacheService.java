package com.normerio.marshmellobestsongs;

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
 * Bound and started service that owns the current AudioCacheMap, keyed by currentFilename. It
 * starts AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater, hears their
 * results as local broadcasts, and sends its own AudioCache.broadcast.* actions. All receivers run
 * on the main thread, so the fields below are not synchronized.
 */
public class AudioCacheService extends Service
		implements AudioCacheInterface {
	LocalBroadcastManager localBroadcastManager;

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when a client binds again.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Results are acted on only when the filename matches the save in flight, so results for any
	 * other save are ignored. Clearing savingFilename lets startSaver accept the next save, and a
	 * load that was queued behind the save then starts.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.normerio.marshmellobestsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// This is being called by the AudioCacheSaver broadcast receiver.
				String filename = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					// Only a SAVED result moves lastSaveTime, to when that save started. After
					// CANCELLED or ERROR, hasChangedSinceSave stays true, so the next
					// saveCacheIfChanged tries again.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					savingFilename = "";
					if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
						startLoad(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}

			else if ("com.normerio.marshmellobestsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// This is being called by the AudioCacheSaver broadcast receiver.
				String filename = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
						startLoad(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}

			else if ("com.normerio.marshmellobestsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// This is being called by the AudioCacheSaver broadcast receiver.
				String filename = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
						startLoad(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.normerio.marshmellobestsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// This is being called by the AudioCacheLoader broadcast receiver.
				String filename = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0)) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.normerio.marshmellobestsongs.extra.MERGE_AND_DELETE", false);
					boolean mergedAndDeleted = false;
					if (mergeAndDelete) {
						// In a merge load, the map loaded for another file takes in the current
						// cache and becomes the current cache. It is then stored under
						// currentFilename, and the source file is deleted. putCache ignores the
						// store when currentFilename is empty.
						if ((filename.length() > 0) && !filename.equals(currentFilename)) {
							AudioCacheMap map = getCache(filename);
							if (map != null) {
								map.deleteListener = mapListener;
								map.statusListener = cacheStatusListener;
								if ((map != currentCache) && (currentCache != null)) {
									map.mergeFrom(currentCache);
								}
								currentCache = map;
								putCache(currentFilename, currentCache);
								// Delete the file we just merged into the current cache.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted(boolean success) {
											// Don't notify anyone of the success or failure here.
										}
									}
									).execute(path);
								}
								// The source file is gone after the merge. Marking it not found
								// makes later loadAndMerge calls for this name return before any
								// loader is started. Removing it from cacheMaps leaves the merged
								// map reachable only under currentFilename.
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null) cacheMaps.remove(filename);
								mergedAndDeleted = true;
							}
						}

						// LOADED is sent for a merge only if the merge happened. If no in-memory
						// map exists for the name, or the name is the current file, nothing is
						// sent.
						if (mergedAndDeleted) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename)) {
						// loadingFilename is cleared only after selectFile. If no map is held for
						// this name, selectFile calls startLoad, and startLoad returns early while
						// loadingFilename still equals the name. This stops a finished load from
						// starting the same load again.
						selectFile(filename, true);
						if (filename.equals(queuedLoadFilename)) queuedLoadFilename = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
					else if (filename.equals(loadingFilename)) {
						loadingFilename = "";
					}
				}
			}

			else if ("com.normerio.marshmellobestsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// This is being called by the AudioCacheLoader broadcast receiver.
				String filename = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FILENAME");
				if (filename != null) {
					if (filename.equals(loadingFilename)) {
						broadcastCancelled(filename);
						loadingFilename = "";
					}
				}
			}

			else if ("com.normerio.marshmellobestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// This is being called by the AudioCacheLoader broadcast receiver.
				String filename = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.normerio.marshmellobestsongs.extra.MERGE_AND_DELETE", false);
				// A missing merge source is remembered so loadAndMerge skips it next time. No
				// broadcast is sent for merges. markNotFound ignores a null filename.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null) {
					if (filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}

			}

			else if ("com.normerio.marshmellobestsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// This is being called by the AudioCacheLoader broadcast receiver.
				String filename = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.normerio.marshmellobestsongs.extra.MERGE_AND_DELETE", false);
				// Loader errors for merge loads are dropped without any broadcast.
				if (!mergeAndDelete) {
					if (filename != null) {
						if (filename.equals(loadingFilename)) {
							broadcastError();
							loadingFilename = "";
						}
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.normerio.marshmellobestsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// This is being called by the AudioCacheUpdater broadcast receiver.
				String key = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					String path = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.normerio.marshmellobestsongs.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.normerio.marshmellobestsongs.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							// If we were passed a pending intent to use to start the playback, send the pending intent.
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException cex) {
								// Ignored.
							}
						}
					}
					// Only keys this service queued lower activeDownloads. Any other key just has
					// its result broadcast.
					if (isQueued(key)) {
						// Remove this from our queued entries.
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							// An empty set is replaced by null. isQueued and addPendingDownload
							// both accept null, so no caller has to check for it.
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						// activeDownloads counts startForegroundNotification calls. It is clamped
						// at zero. When it reaches zero, the cache is saved if it changed and the
						// foreground notification is removed.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}

			else if ("com.normerio.marshmellobestsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// This is being called by the AudioCacheUpdater broadcast receiver.
				String key = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (isQueued(key)) {
						// Remove this from our queued entries.
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			else if ("com.normerio.marshmellobestsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// This is being called by the AudioCacheUpdater broadcast receiver.
				String key = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (isQueued(key)) {
						// Remove this from our queued entries.
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * currentFileDownloading is true when the download was started for the file that is current
	 * now. Results for other cache files are used here only if the current cache holds the same
	 * URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.AUDIO_CACHE_FILENAME");
			boolean currentFileDownloading = ((audioCacheFilename != null) &&
					audioCacheFilename.equals(currentFilename));
			if ("com.normerio.marshmellobestsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// This is being called by the FileDownloader broadcast receiver.
				String fromUri = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// If this update is for a file from another cache that the current cache
					// doesn't contain, just return.
					if (!currentFileDownloading && !currentCache.contains(fromUri)) return;
					String toPath = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.TO_PATH");
					currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					// Just in case this file got here before it was on our list of queued files,
					// add it to our pendingDownloads collection.
					addPendingDownload(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.normerio.marshmellobestsongs.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.normerio.marshmellobestsongs.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.normerio.marshmellobestsongs.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			// This is a fresh if, not an else-if. The actions are distinct, so only one branch
			// ever runs, and the else-if branches below chain off this test.
			if ("com.normerio.marshmellobestsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// This is being called by the FileDownloader broadcast receiver.
				String fromUri = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (currentFileDownloading || currentCache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.TO_PATH");
						currentCache.setCached(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.normerio.marshmellobestsongs.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.normerio.marshmellobestsongs.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								// If we were passed a pending intent to use to start the playback, send the pending intent.
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException cex) {
									// Ignored.
								}
							}
						}
						// reduceNotification must be read before the URI is removed from
						// pendingDownloads below, because isQueued looks in that set. If it were
						// read after the removal, a queued download would never lower
						// activeDownloads, and the foreground notification would stay up.
						boolean reduceNotification = currentFileDownloading || isQueued(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if (reduceNotification) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
					// Both this block and the one above can run. If the current cache holds the
					// URI but the download was for another file, the current cache is updated and
					// the updater is also told to record the download in that other file.
					if (!currentFileDownloading) {
						// Not a part of the current cache -- tell the updater to update the cache with
						// what was just downloaded.
						String toPath = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.TO_PATH");
						String key = fromUri;
						String path = toPath;
						if ((audioCacheFilename != null) && (!audioCacheFilename.isEmpty()) &&
								(key != null) && (!key.isEmpty()) &&
								(path != null) && (!path.isEmpty())) {
							Intent updaterIntent = new Intent(
									"com.normerio.marshmellobestsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							// Pass along the extras of the download broadcast.
							if (intent != null) updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.normerio.marshmellobestsongs.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updaterIntent.putExtra("com.normerio.marshmellobestsongs.extra.KEY", key);
							updaterIntent.putExtra("com.normerio.marshmellobestsongs.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			else if ("com.normerio.marshmellobestsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// This is being called by the FileDownloader broadcast receiver.
				String fromUri = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// If this update is for a file from another cache that the current cache
					// doesn't contain, just return.
					if (!currentFileDownloading && !currentCache.contains(fromUri)) return;
					long progress = intent.getLongExtra("com.normerio.marshmellobestsongs.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.normerio.marshmellobestsongs.extra.TOTAL_BYTES", 0L);
					String toPath = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.TO_PATH");
					// Only the last path segment is shown, e.g. "/data/cache/song.mp3" becomes
					// "song.mp3". A backslash is used as the separator only when there is no '/'.
					String filename = "";
					if (toPath != null) {
						filename = toPath;
						int pos = filename.lastIndexOf('/');
						if (pos < 0) pos = filename.lastIndexOf('\\');
						if (pos >= 0) filename = filename.substring(pos + 1);
					}
					Notification notification =
							getNotificationBuilder().
									setContentText(filename).
									setProgress((int) total, (int) progress, false).
									build();
					// The same id as startForeground updates the foreground notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			else if ("com.normerio.marshmellobestsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// This is being called by the FileDownloader broadcast receiver.
				String fromUri = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// If this update is for a file from another cache that the current cache
					// doesn't contain, just return.
					if (!currentFileDownloading && !currentCache.contains(fromUri)) return;
					currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
					boolean reduceNotification = currentFileDownloading || isQueued(fromUri);
					if (reduceNotification) {
						// Remove this from our queued entries.
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			else if ("com.normerio.marshmellobestsongs.FileDownloader.broadcast.ERROR".equals(action)) {
				// This is being called by the FileDownloader broadcast receiver.
				String fromUri = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// If this update is for a file from another cache that the current cache
					// doesn't contain, just return.
					if (!currentFileDownloading && !currentCache.contains(fromUri)) return;
					currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
					String errorMessage =
							intent.getStringExtra("com.normerio.marshmellobestsongs.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.normerio.marshmellobestsongs.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.normerio.marshmellobestsongs.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.normerio.marshmellobestsongs.extra.FILE", fromUri);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else broadcastError();
					boolean reduceNotification = currentFileDownloading || isQueued(fromUri);
					if (reduceNotification) {
						// Remove this from our queued entries.
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// Maximum cache size.
	static int getMaxCacheSize() { return MAX_CACHE_SIZE; }

	/**
	 * Size limit passed to every AudioCacheMap this service creates.
	 */
	private final static int MAX_CACHE_SIZE = 1024;

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private String currentFilename = "";
	private String queuedLoadFilename = "";
	private String savingFilename;
	private String loadingFilename;
	private long lastChangeTime;		// Time the cache was last changed, in ms.
	private long lastSaveTime;			// Time the cache was saved, in ms.
	private long saveStartTime;			// Time the save in flight started, in ms.
	private Set<String> pendingDownloads;
	private int activeDownloads;
	/**
	 * One builder is shared and changed in place, so every build shows the content text set last.
	 * The channel id must match the channel created in onCreate on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
							setContentTitle(getString(R.string.status_downloading)).
							setCategory(NotificationCompat.CATEGORY_SERVICE).
							setSmallIcon(android.R.drawable.stat_sys_download).
							setTicker("").
							setOnlyAlertOnce(true).
							setOngoing(true).
							setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Every call raises activeDownloads. The receivers lower it once for each queued download that
	 * finishes, is cancelled or fails.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/*
	 * Static cache of audio cache objects.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	public static void putCache(String key, AudioCacheMap newMap) {
		if ((key != null) && (key.length() > 0)) {
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				// A null map removes the entry, because ConcurrentHashMap does not accept null
				// values.
				if (newMap != null) cacheMaps.put(key, newMap);
				else cacheMaps.remove(key);
			}
		}
	}

	public static AudioCacheMap getCache(String key) {
		if ((key != null) && (key.length() > 0) && (cacheMaps != null)) {
			return cacheMaps.get(key);
		}
		return null;
	}

	/*
	 * Cache the NOT found status so we can test for it before invoking the audiocacheloader
	 */
	private final static String AUDIOCACHE_NOT_FOUND_KEY = "notfound_";
	/**
	 * Flags are kept in the "AudioCacheService" preferences under "notfound_" plus the key, e.g.
	 * "notfound_list1". Nothing in this class clears them, so a name once marked is never
	 * merge-loaded again.
	 */
	private static void markNotFound(Context context, String key) {
		if ((key != null) && (key.length() > 0)) {
			SharedPreferences sharedPref =
					context.getSharedPreferences(
							"AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPref != null) {
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null) {
					editor.putBoolean(AUDIOCACHE_NOT_FOUND_KEY + key, true);
					// apply updates the in-memory preferences at once, so isNotFound sees the flag
					// before the disk write ends.
					editor.apply(); // apply runs background, commit blocks
				}
			}
		}
	}

	private static boolean isNotFound(Context context, String key) {
		boolean isNotFound = false;
		if ((key != null) && (key.length() > 0)) {
			SharedPreferences sharedPref =
					context.getSharedPreferences(
							"AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPref != null) {
				isNotFound = sharedPref.getBoolean(AUDIOCACHE_NOT_FOUND_KEY + key, false);
			}
		}
		return isNotFound;
	}

	/**
	 * mapListener must stay above currentCache. Field initializers run in textual order, so the
	 * initial AudioCacheMap would otherwise be built with a null listener.
	 */
	private AudioCacheMap.FileDeleteListener mapListener =
			new AudioCacheMap.FileDeleteListener() {
				@Override
				public void onFileDeleted(String fromUri, String toPath, boolean result) {
					if (result) AudioCacheService.this.broadcastDeleted(fromUri, toPath);
					else AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
				}
			};

	private AudioCacheMap currentCache =
			new AudioCacheMap(AudioCacheService.getMaxCacheSize(), mapListener);

	/**
	 * Every status change moves lastChangeTime, and that drives hasChangedSinceSave. The initial
	 * currentCache gets this listener in onCreate, not in its initializer.
	 */
	private AudioCacheInterface.CacheStatusListener cacheStatusListener =
			new AudioCacheInterface.CacheStatusListener() {
				@Override
				public void onStatusChanged(String key, CacheItem.Status newStatus) {
					lastChangeTime = System.currentTimeMillis();
					broadcastCacheStatusChanged(key, newStatus);
					if (externalListener != null) externalListener.onStatusChanged(key, newStatus);
				}
			};

	// Save the cache only if it has changed since the last save.
	private void saveCacheIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentFilename, currentCache);
		}
	}
	private void saveCache(String filename) {
		// Always save the cache, regardless of whether it has changed.
		startSaver(filename, currentCache);
	}

	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only on API 26 and later. Older versions use the builder
		// settings alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel =
					new NotificationChannel(
							"audio_cache",
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		/*
		 * Set up the cache we'll use for streaming.
		 */
		if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
			currentCache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), mapListener);
		}
		// Reattached in every case, so status changes mark the cache changed and are broadcast.
		currentCache.statusListener = cacheStatusListener;

		// Create our FileDownloader broadcast receiver.
		if (downloaderReceiver == null) {
			IntentFilter localFilter =
					new IntentFilter("com.normerio.marshmellobestsongs.FileDownloader.broadcast.DOWNLOADED");
			localFilter.addAction("com.normerio.marshmellobestsongs.FileDownloader.broadcast.DOWNLOADING");
			localFilter.addAction("com.normerio.marshmellobestsongs.FileDownloader.broadcast.PROGRESS");
			localFilter.addAction("com.normerio.marshmellobestsongs.FileDownloader.broadcast.CANCELLED");
			localFilter.addAction("com.normerio.marshmellobestsongs.FileDownloader.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, localFilter);
			}
		}
		// Create our AudioCacheSaver broadcast receiver.
		if (saverReceiver == null) {
			IntentFilter localFilter =
					new IntentFilter("com.normerio.marshmellobestsongs.AudioCacheSaver.broadcast.SAVED");
			localFilter.addAction("com.normerio.marshmellobestsongs.AudioCacheSaver.broadcast.CANCELLED");
			localFilter.addAction("com.normerio.marshmellobestsongs.AudioCacheSaver.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, localFilter);
				// savingFilename starts as null. It is set to "" once the receiver is registered.
				savingFilename = "";
			}
		}
		// Create our AudioCacheLoader broadcast receiver.
		if (loaderReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.normerio.marshmellobestsongs.AudioCacheLoader.broadcast.LOADED");
			localFilter.addAction("com.normerio.marshmellobestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			localFilter.addAction("com.normerio.marshmellobestsongs.AudioCacheLoader.broadcast.CANCELLED");
			localFilter.addAction("com.normerio.marshmellobestsongs.AudioCacheLoader.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, localFilter);
				// loadingFilename starts as null. It is set to "" once the receiver is registered.
				loadingFilename = "";
			}
		}
		// Create our AudioCacheUpdater broadcast receiver.
		if (updaterReceiver == null) {
			IntentFilter localFilter =
					new IntentFilter("com.normerio.marshmellobestsongs.AudioCacheUpdater.broadcast.SAVED");
			localFilter.addAction("com.normerio.marshmellobestsongs.AudioCacheUpdater.broadcast.CANCELLED");
			localFilter.addAction("com.normerio.marshmellobestsongs.AudioCacheUpdater.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, localFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String intentAction = intent.getAction();
		if (intentAction.equals("com.normerio.marshmellobestsongs.AudioCache.action.START")) {
			// Nothing to do.
		}

		else if (intentAction.equals("com.normerio.marshmellobestsongs.AudioCache.action.SAVE_CACHE")) {
			// Save the indicated file, or if there is no file value passed, the current cache file.
			String filename = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FILENAME");
			// An empty filename falls back to the current file. If both are empty, startSaver does
			// nothing.
			if (((filename == null) || (filename.length() == 0)) &&
					(currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.normerio.marshmellobestsongs.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED false forces a save even when nothing changed.
			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveCache(filename);
			}
		}

		else if (intentAction.equals("com.normerio.marshmellobestsongs.AudioCache.action.LOAD_CACHE")) {
			// Load a file, or if there is no file value passed, load the current file.
			String filename = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) &&
					(currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			startLoad(filename);
		}

		else if (intentAction.equals("com.normerio.marshmellobestsongs.AudioCache.action.SET_ITEM")) {
			// Nothing to do.
		}

		else if (intentAction.equals("com.normerio.marshmellobestsongs.AudioCache.action.DOWNLOAD")) {
			// Download the file from the indicated URI.
			String fromUri = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FROM_URI");
			boolean force = intent.getBooleanExtra("com.normerio.marshmellobestsongs.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.normerio.marshmellobestsongs.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.normerio.marshmellobestsongs.extra.AUTOPLAY_INTENT");
			enqueueDownload(fromUri, force, autoplay, pendingIntent);
		}

		// Delete the indicated file.
		else if (intentAction.equals("com.normerio.marshmellobestsongs.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		// The system does not restart this service after killing it. State not yet saved is lost.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// savingFilename is reset before saveCacheIfChanged runs below. Otherwise a save still
			// in flight for the current file would make startSaver skip this final save. The saver
			// receiver is already unregistered at this point, so the result of this save is not
			// heard here.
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
		// Save our current audio cache file.
		saveCacheIfChanged();
		// The listeners are detached because the map can stay in the static cacheMaps after the
		// service is gone.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Make the indicated file the current cache. If no map for it is in memory, a new one
	 * is created and loading of the file is started; otherwise the stored map is used,
	 * merged with the current cache if "merge" is true.
	 */
	private void selectFile(String filename, boolean merge) {
		AudioCacheMap map = getCache(filename);
		// With no map held, an empty map becomes current at once and fills only when its load
		// completes.
		if (map == null) {
			currentCache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), mapListener);
			currentCache.statusListener = cacheStatusListener;
			putCache(filename, currentCache);
			startLoad(filename);
		}
		else {
			map.deleteListener = mapListener;
			map.statusListener = cacheStatusListener;
			if (merge && (currentCache != null)) {
				if (map != currentCache) {
					map.mergeFrom(currentCache);
				}
			}
			currentCache = map;
		}
		currentFilename = filename;
	}

	/*
	 * The cache IS changed if the lastChangeTime is after the lastSaveTime.
	 */
	private boolean hasChangedSinceSave() {
		// Strictly later: a change in the same millisecond as the save counts as saved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * cancelDownload will cancel the indicated download if it is being downloaded
	 * (including queued). If the file has already been downloaded or the cache does not
	 * exist, this method is ignored.
	 *
	 * @param fromUri The URI of the file that will be downloaded.
	 */
	public final void cancelDownload(String fromUri) {
		if (currentCache != null) {
			if ((fromUri != null) && (fromUri.length() > 0)) {
				// Only QUEUED or DOWNLOADING items are cancelled. The counters and pending set are
				// updated when FileDownloader replies CANCELLED.
				CacheItem.Status status = currentCache.getStatus(fromUri);
				if ((status == CacheItem.Status.QUEUED) ||
						(status == CacheItem.Status.DOWNLOADING)) {
					Intent intent = new Intent("com.normerio.marshmellobestsongs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.normerio.marshmellobestsongs.extra.FROM_URI", fromUri);
					intent.putExtra("com.normerio.marshmellobestsongs.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.normerio.marshmellobestsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Delete the specified file from the currently opened file cache where possible.
	 *
	 * @param key File URI.
	 * @return "true" if the item is cached and its deletion was handled, otherwise "false".
	 */
	public final boolean deleteCachedFile(final String key) {
		// Returns false when there is no network, even for a file already on disk.
		if ((currentCache != null) && (key != null) && (key.length() > 0) && ConnectivityChecker.isConnected()) {
			if (currentCache.isCached(key)) {
				final String path = currentCache.getPath(key);
				// true is returned even when no path is recorded, in which case nothing is
				// deleted.
				if ((path != null) && (path.length() > 0)) {
					File file = new File(path);
					if (file.exists()) {
						// The delete runs asynchronously. The cache entry is reset to READY only
						// in the callback, after success.
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleted(boolean success) {
								if (success) {
									currentCache.setCached(key, false);
									currentCache.setStatus(key, CacheItem.Status.READY);
									broadcastDeleted(key, path);
								} else {
									// Send an error message.
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						}
						).execute(path);
					}
					else {
						// The item is no longer cached, if the file isn't on disk.
						currentCache.setCached(key, false);
						currentCache.setStatus(key, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Download the file into the cache, or report it as already in the cache if it
	 * exists there. If "force" is "true", then the file will be downloaded to the cache
	 * even if it already exists on the device.
	 *
	 * @param fromUri
	 * @param force
	 * @param autoplay
	 * @param autoplayIntent
	 */
	public final boolean enqueueDownload(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI already queued returns true without another foreground start, so activeDownloads
		// is not raised twice.
		if (isQueued(fromUri)) return true;

		if ((currentCache == null) ||
				(fromUri == null) || (fromUri.length() == 0)) {
			return false;
		}

		// A cached entry whose file is gone from disk falls through and is downloaded again. force
		// skips this check.
		if (!force && currentCache.isCached(fromUri)) {
			// Broadcast we already have this file, along with its path.
			String toPath = currentCache.getPath(fromUri);
			File file = new File(toPath);
			boolean exists = false;
			if ((toPath != null) && (toPath.length() > 0)) {
				exists = file.exists();
			}
			if (exists) {
				currentCache.setStatus(fromUri, CacheItem.Status.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				return true;
			}
		}

		// No network? Return that we couldn't download it.
		if (!ConnectivityChecker.isConnected()) return false;

		// We're OK to download it -- create a directory for it if one doesn't exist.
		Notification notification =
				getNotificationBuilder().
						setContentText("").
						build();
		startForegroundNotification(notification);
		currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
		File directory = new File(currentCache.getDirectory());
		directory.mkdirs();
		String intentPath = currentCache.newTempPath(fromUri);
		// The temp path is stored before getPath is read, so the path sent below reflects this
		// temp path.
		currentCache.setTempPath(fromUri, intentPath);
		String toPath = currentCache.getPath(fromUri);
		String acceptMimeType = "audio/*";
		Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
		intent.putExtra("com.normerio.marshmellobestsongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.normerio.marshmellobestsongs.extra.TO_PATH", toPath);
		intent.putExtra("com.normerio.marshmellobestsongs.extra.ACCEPT_HEADER", acceptMimeType);
		intent.putExtra("com.normerio.marshmellobestsongs.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.normerio.marshmellobestsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.normerio.marshmellobestsongs.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("com.normerio.marshmellobestsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.normerio.marshmellobestsongs.extra.OVERWRITE", false);
		// Create a list of unacceptable MIME types.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		// FileDownloader is told that a text/html response is unacceptable, so it is not kept as
		// audio.
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra(
				"com.normerio.marshmellobestsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);
		// Added after startService. A DOWNLOADING event arriving first adds the URI too, and the
		// set ignores the duplicate.
		addPendingDownload(fromUri);
		return true;
	}

	/**
	 * Call isQueued when you pass a URI to the fromUri argument of the download method
	 * in order to determine whether or not the audio downloader has already queued up
	 * the URI for download. It will return "true" if the URI is waiting for download
	 * or is currently being downloaded; else it will return "false".
	 *
	 * @param fromUri
	 * @return
	 */
	final boolean isQueued(String fromUri) {
		return ((pendingDownloads != null) &&
				(fromUri != null) &&
				pendingDownloads.contains(fromUri));
	}

	/**
	 * Make the file the current file of the cache manager. This causes all subsequent
	 * calls to the AudioCacheService to refer to this file.
	 *
	 * @param filename
	 */
	public final void setCurrentFile(String filename) {
		// The first file chosen merges into itself whatever was gathered while no file was
		// current. Switching between two named files saves the old one first and does not merge.
		if (filename.length() > 0) {
			if (currentCache != null) {
				// No change?
				if (filename.equals(currentFilename)) return;
				// If no current filename, then don't save the current playlist file.
				if ((currentFilename == null) || (currentFilename.length() <= 0)) {
					selectFile(filename, true);
					return;
				}
				saveCurrentCache();
			}
			// With no currentCache, the file is selected without a save or a merge.
			selectFile(filename, false);
		}
	}

	/**
	 * Store the current cache under the current filename and save it to disk.
	 */
	private void saveCurrentCache() {
		putCache(currentFilename, currentCache);
		saveCache(currentFilename);
	}

	/**
	 * Load a non-current cache into memory and merge it with the current cache maps. The original
	 * cache file will be deleted.
	 * @param filename
	 */
	public final void loadAndMerge(String filename) {
		// Names already marked not found, and the current file, are skipped before any loader is
		// started.
		if (
				(filename.length() > 0) &&
						!isNotFound(this, filename) &&
						!filename.equals(currentFilename)) {
			// The "isNotFound" check remembers that this previously failed and saves time, where
			// the audio cache loader has to look up the file and fail to find it.
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.normerio.marshmellobestsongs.extra.FILENAME", filename);
			intent.putExtra("com.normerio.marshmellobestsongs.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * Start loading the indicated cache file, unless it is already being loaded.
	 *
	 * @param filename
	 */
	final void startLoad(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			// Only a load already in flight for the same name is skipped. loadingFilename clears
			// on LOADED, CANCELLED or a loader ERROR.
			if (filename.equals(loadingFilename)) {
				return;
			}
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.normerio.marshmellobestsongs.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(queuedLoadFilename)) {
				queuedLoadFilename = "";
			}
		}
	}

	private void startSaver(String cacheFilename, AudioCacheMap cacheMap) {
		// One save per filename at a time. A save of the same name while one is in flight is
		// dropped, not queued. The intent carries only the filename, and the map is stored in
		// cacheMaps under that name first.
		if ((cacheFilename != null) && (cacheFilename.length() > 0) && (cacheMap != null) && !cacheFilename.equals(savingFilename)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			putCache(cacheFilename, cacheMap);
			intent.putExtra("com.normerio.marshmellobestsongs.extra.FILENAME", cacheFilename);
			savingFilename = cacheFilename;
			saveStartTime = System.currentTimeMillis();
			// On API 26 and later, the saver must call startForeground soon after it starts.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	final void broadcastCacheStatusChanged(String fromUri, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction("com.normerio.marshmellobestsongs.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes out as the enum constant name, so renaming a constant changes what
		// receivers see.
		intent.putExtra("com.normerio.marshmellobestsongs.extra.STATUS", status.name());
		intent.putExtra("com.normerio.marshmellobestsongs.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.normerio.marshmellobestsongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A generic error carries an empty FILE extra.
		intent.putExtra("com.normerio.marshmellobestsongs.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.normerio.marshmellobestsongs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.normerio.marshmellobestsongs.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.normerio.marshmellobestsongs.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.normerio.marshmellobestsongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.normerio.marshmellobestsongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.normerio.marshmellobestsongs.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.normerio.marshmellobestsongs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.normerio.marshmellobestsongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.normerio.marshmellobestsongs.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.normerio.marshmellobestsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.normerio.marshmellobestsongs.extra.FROM_URI", fromUri);
		intent.putExtra("com.normerio.marshmellobestsongs.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	public final void setItemPosition(String key, int position) {
		if (currentCache != null) currentCache.setPosition(key, position);
	}

	public final void setItemPositionAndStatus(String key, int position, CacheItem.Status status) {
		if (currentCache != null) currentCache.setPositionAndStatus(key, position, status);
	}

	public final void setItemStatus(String key, CacheItem.Status status) {
		if (currentCache != null) currentCache.setStatus(key, status);
	}

	public final void setItemCached(String key, boolean cached) {
		if (currentCache != null) currentCache.setCached(key, cached);
	}

	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.normerio.marshmellobestsongs.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.normerio.marshmellobestsongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.normerio.marshmellobestsongs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.normerio.marshmellobestsongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.normerio.marshmellobestsongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.normerio.marshmellobestsongs.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Return the cache item for the indicated fromUri. If no cache is currently defined,
	 * return an empty item.
	 *
	 * @param fromUri
	 * @return
	 */
	public final CacheItem getCacheItem(String fromUri) {
		CacheItem cacheItem;
		if (currentCache != null) cacheItem = currentCache.getItem(fromUri);
		else cacheItem = CacheItem.empty();
		return cacheItem;
	}

	/**
	 * Download the file at fromUri into the current cache.
	 *
	 * @param fromUri
	 * @return Returns "true" if the file is already in the cache or has been queued for download.
	 * Otherwise return "false".
	 */
	public final boolean download(String fromUri) {
		return enqueueDownload(fromUri, false, false, null);
	}

	/**
	 * If the entry with the indicated fromUri in the cache, return "true" if it is; else return
	 * "false". If no cache file is currently defined, return "false".
	 *
	 * @param fromUri
	 * @return
	 */
	public final boolean hasItem(String fromUri) {
		boolean exists = false;
		if (currentCache != null) exists = currentCache.contains(fromUri);
		return exists;
	}

	/**
	 * If the entry with the indicated fromUri in the cache has been downloaded, return "true";
	 * else return "false". If no cache file is currently defined, return "false".
	 *
	 * @param fromUri
	 * @return
	 */
	public final boolean isItemCached(String fromUri) {
		boolean exists = false;
		if (currentCache != null) exists = currentCache.isCached(fromUri);
		return exists;
	}

	/**
	 * Return the path of the item with the indicated fromUri. If no cache file
	 * is currently defined, return an empty string.
	 *
	 * @param fromUri
	 * @return
	 */
	public final String getItemPath(String fromUri) {
		String path = "";
		if (currentCache != null) path = currentCache.getPath(fromUri);
		return path;
	}

	public final String getItemTempPath(String fromUri) {
		String tempPath = "";
		if (currentCache != null) tempPath = currentCache.getTempPath(fromUri);
		return tempPath;
	}

	/**
	 * Return the name of the cache directory.
	 *
	 * @return
	 */
	public final String getCacheDirectory() {
		String directoryPath = "";
		if (currentCache != null) directoryPath = currentCache.getDirectory();
		return directoryPath;
	}

	private AudioCacheInterface.CacheStatusListener externalListener;
}
