/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, choosing the job by the
 * intent's action string. Each step records a PlaylistStatus both in the volatile field and in
 * shared preferences, so other components can poll it through readStatus and the isLoading,
 * isExpanding and isSaving helpers. Results go out as local broadcasts, and the latest loaded or
 * expanded playlist is kept in the static sharedPlaylist. Expanding and saving work on that shared
 * playlist, so a load or setSharedPlaylist must come first. Cancel requests are caught in
 * onStartCommand and set flags that the worker checks after each long step.
 */
package com.normerio.marshmellobestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596011_PlaylistManager extends IntentService
{
	/**
	 * ACTION_BASE prefixes every action and broadcast name, and PREFS_NAME names the preferences
	 * file whose "STATUS" key holds the last status.
	 */
	final static String ACTION_BASE = "com.normerio.marshmellobestsongs.Audio596011.PlaylistManager.";
	final static String PREFS_NAME = "com.normerio.marshmellobestsongs.Audio596011.PlaylistManager";
	final static String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	final static String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	final static String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	final static String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	/**
	 * Extra keys shared by the request intents and by the broadcasts this service sends back.
	 */
	final static String EXTRA_FILENAME = "com.normerio.marshmellobestsongs.PlaylistManager.extra.FILENAME";
	final static String EXTRA_PLAYLIST_ID = "com.normerio.marshmellobestsongs.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_FILES_RES_ID = "com.normerio.marshmellobestsongs.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.normerio.marshmellobestsongs.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.normerio.marshmellobestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.normerio.marshmellobestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.normerio.marshmellobestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_STATUS = "com.normerio.marshmellobestsongs.PlaylistManager.extra.STATUS";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	final static String EXTRA_MAX_AGE_MILLISECS = "com.normerio.marshmellobestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * These fields are volatile because onStartCommand sets them from the main thread while
	 * onHandleIntent reads them on the worker thread; each load, save or expand replaces the
	 * loader or expander.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance within the process; successful loads and
	 * expansions set it, and expand and save read it.
	 */
	private static Playlist sharedPlaylist;

	public Audio596011_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio596011_PlaylistManager");
	}

	/**
	 * Used to get an intent to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio596011_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero skips the staleness test, because loadPlaylist checks age only when maxAgeMillis is
		// above zero.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Ignore age.
		return loadIntent;
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IO error. The cancel path
	 * leaves the status at LOADING for the caller to resolve; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return playlist;

		try
		{
			// The time is taken before the file is opened, so the age is measured from the start
			// of the load.
			long now = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
			{
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			long ageMillis = now - playlistLoader.timestamp;
			// For example, with a one-day limit of 86400000, a timestamp two days old gives an age
			// of 172800000 and becomes STALE, and a timestamp in the future gives a negative age
			// and is also STALE.
			if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// The body is read only after the age check passes, so a stale file is never parsed.
			playlist = playlistLoader.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist in sharedPlaylist and
			// broadcasts it.
			AudioService.playlistLoaded(playlist);
		}
		catch (FileNotFoundException fnfe)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * @return the status last stored in shared preferences, or UNKNOWN if
	 *         none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The stored value is the enum name written by saveStatus, so valueOf maps it back to the
		// constant.
		if (prefs != null && prefs.contains("STATUS"))
			localStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return localStatus;
	}

	public static String getActionPrefix()
	{
		return ACTION_BASE;
	}

	static void setSharedPlaylist(Playlist p)
	{
		Audio596011_PlaylistManager.sharedPlaylist = p;
	}

	/**
	 * Saves the given playlist to the given filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Any null or empty argument ends the save at once with ERROR_SAVING and an error
		// broadcast carrying the filename, which may be null.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before writing so that onDestroy leaves the loader running while it
		// writes.
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the given playlist so write can serialize it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try
		{
			playlistLoader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes to memory and to preferences together, keeping the static queries
	 * in step with the running service.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String playlistFilename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio596011_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio596011_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is already stored by the time
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Either identifier may be null and is then left out; the receiver always gets the current
	 * status.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio596011_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio596011_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(Audio596011_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(Audio596011_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getSharedPlaylist()
	{
		return Audio596011_PlaylistManager.sharedPlaylist;
	}

	/**
	 * These queries read preferences rather than the instance field, so they work without a
	 * running service. Both isLoading and isSaving also count EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus localStatus = readStatus(context);
		return localStatus == PlaylistStatus.LOADING || localStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus localStatus = readStatus(context);
		return localStatus == PlaylistStatus.SAVING || localStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast uses this manager, and onCreate runs before any onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During a save, a loader that is still writing is not cancelled; an active expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) // Don't interfere with a save.
		{
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isBuilding()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so pollers see work has begun.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default: 1 day
				// A missing or empty filename becomes ERROR_LOADING without touching the file
				// system.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist pl = loadPlaylist(filename, maxAge);
				// Cancellation is checked only after loadPlaylist returns. The cancelled flag is
				// never reset in this instance, so once a cancel arrives, later loads and
				// expansions handled by the same instance also end as cancelled.
				if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The NOT_LOADED broadcast carries whatever status loadPlaylist reached, such as
				// STALE, NOT_FOUND or ERROR_LOADING.
				if (pl == null)
				{
					// Broadcast that load failed.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				if (pl != null)
				{
					// Share the loaded playlist and broadcast
					// load success.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is set before the broadcast is sent, so receivers that
					// call getSharedPlaylist see the new playlist.
					Audio596011_PlaylistManager.sharedPlaylist = pl;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only on a playlist already shared by a load or by
				// setSharedPlaylist; without one it ends as ERROR_EXPANDING.
				Playlist playlist = Audio596011_PlaylistManager.sharedPlaylist;
				String playlistId = null;
				if (playlist != null)
					playlistId = playlist.id;
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				// All four string-array resource IDs default to zero when the intent does not
				// supply them.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean shouldSave = false;
				// A null filename passes this test, so with the flag set the later save fails with
				// ERROR_SAVING.
				if (!"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
					shouldSave = true;
				// This checks for a cancel that arrived before any resources were read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null)
						{
							String fileNames[] = resources.getStringArray(filesResId);
							String trackTitles[] = resources.getStringArray(titlesResId);
							String trackDescriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);

							// Metadata is copied from the source playlist, while the tracks come
							// from the four resource arrays.
							playlistExpander.description = playlist.description;
							playlistExpander.title = playlist.title;
							playlistExpander.subtitle = playlist.subtitle;
							playlistExpander.imageUrl = playlist.imageUrl;
							expandedPlaylist = playlistExpander.expand(fileNames, trackTitles, trackDescriptions, trackTypes)
									.build();
						}
					}
				}

				// The expander's own cancel flag is checked after build returns, because a cancel
				// during expansion shows up only here.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.playlistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						// Share the expanded playlist and broadcast
						// expanded playlist.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// the expanded version.
						Audio596011_PlaylistManager.sharedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, moving the status on to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (shouldSave)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					// Broadcast that expansion failed.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE writes whatever sharedPlaylist holds now, so an expand that ran earlier
				// decides what gets saved.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio596011_PlaylistManager.sharedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand runs on the main thread, so these flags reach a worker that is
				// busy with a queued job. The cancel intent is still passed to super and queued,
				// and onHandleIntent then does nothing with it.
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
