/*
 * Runs an audio playlist screen: a RecyclerView lists the tracks and a control bar offers play,
 * pause, previous, next, shuffle, repeat and a seek bar. Playback runs in AudioService and
 * downloads in AudioCacheService; both are bound in onStart, unbound in onStop, and driven by
 * start-service intents while their state comes back through local broadcasts. The playlist is
 * either built straight from four string-array resources or loaded and expanded by
 * Audio458334_PlaylistManager, which passes the result through its static loaded-playlist slot and
 * announces it by broadcast; syncServicePlaylist then lines the service's copy up with it. Shuffle
 * and repeat modes are stored in shared preferences and copied onto each new playlist.
 * Context-menu actions start ringtone setting behind write-settings and storage permission steps,
 * downloads, and a track-info dialog filled by background metadata tasks.
 */
package com.britero.ProverbiosArabes;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as its own click listener for the control buttons and as both the track-click and the
 * context-menu listener that the TrackListAdapter is built with in refreshPlaylistView.
 */
public class Audio458334
	extends AndromoActivity
	implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener
{
	private static boolean							firstLaunch			= true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it with
	 * the key "material".
	 */
	private static AndromoActivity.ParentChecker	parentChecker		= new AndromoActivity.ParentChecker();

	protected RecyclerView							recyclerView;
	protected LinearLayoutManager					layoutManager;
	private int										toolbarColor;
	/**
	 * Holds the refresh item only while refreshActionNeeded kept it in the menu; null before the
	 * menu exists or when the item was removed, which is what makes showRefreshAction defer its
	 * work.
	 */
	private MenuItem								refreshMenuItem;
	/**
	 * Set when showRefreshAction ran before the menu existed, so onCreateOptionsMenu replays it;
	 * it is saved in the instance state so a spinner survives recreation.
	 */
	private boolean									startProgressWhenReady;
	/**
	 * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only while this is
	 * set.
	 */
	private boolean									refreshActionNeeded;
	/**
	 * The list this screen shows. It may be a separate object from the service's playlist, so code
	 * that needs to know whether the service is playing this list goes through isSameList, not
	 * reference equality.
	 */
	private Playlist								playlist;
	private AudioCacheListener						cacheListener;
	/**
	 * Scroll offset and text of the track-info dialog. They are filled by setTrackInfo or by the
	 * tag listener in onPrepareDialog, read back in onPrepareDialog, and written to the instance
	 * state so the dialog can be rebuilt after recreation.
	 */
	int												trackInfoScrollY;
	String											trackInfoTitle;
	String											trackInfoAlbum;
	String											trackInfoArtist;
	String											trackInfoYear;
	String											trackInfoShoutcast;
	String											trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is set from the context menu, cleared when the
	 * dialog opens, on cancel and in onDestroy, and saved as a parcelable so a fetch in progress
	 * is still known after recreation.
	 */
	AudioItem										pendingTrackItem;
	/**
	 * The running metadata fetch; the progress dialog's cancel and onDestroy cancel it through
	 * this reference.
	 */
	MetadataTask									metadataTask;
	/**
	 * Volatile and kept across recreation; isNewBadHtml compares a stream URI with it, and
	 * onPrepareDialog fetches live-stream metadata only when the two differ.
	 */
	volatile String									lastBadHtml;
	private SeekBar									seekBar;
	private TextView								currentTimeView;
	private TextView								totalTimeView;
	private TextView								trackTitleView;
	private ImageButton								playButton;
	private ImageButton								pauseButton;
	private View									trackInfoView;
	/**
	 * True while the track-info dialog is meant to be shown; the dialog's OK and cancel clear it,
	 * and onPrepareDialog fills the view only while it is set.
	 */
	boolean											showingTrackInfo;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean									retainingConfig;
	/**
	 * Last text passed to setTrackTitle, recorded even when no title view exists. Several places
	 * compare it with the no_track string to decide whether the title needs replacing.
	 */
	private String									statusText;
	private boolean									playlistExpandable;
	/**
	 * When true, track 0 is played once the service connects or the playlist view is refreshed;
	 * onCreate resets it to false.
	 */
	private boolean									playFirstTrack;
	/**
	 * -1 means the label resource is not resolved yet; onCreate fills it from AppInfo, and the
	 * share fallbacks format the label with it.
	 */
	int												appLabelRes							= -1;
	/**
	 * -1 in either field means no ringtone request is pending. The pair carries the request across
	 * the write-settings screen and the permission dialog, whose callbacks only get a request
	 * code.
	 */
	private int										pendingRequestType					= -1;
	private int										pendingTrackIndex					= -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private StreamingPreference						streamingPreference					= StreamingPreference.STREAM;
	private CacheSyncTask							cacheSyncTask;

	// ----------
	private static final int						DLG_TRACK_INFO						= 2;
	/**
	 * Ids for the managed dialogs opened with showDialog and built in onCreateDialog.
	 */
	private static final int						DLG_GETTING_TRACK_INFO				= 3;

	// ----------
	static final String								PLAYLIST_FILENAME					= "Audio458334_playlist.json";
	/**
	 * Name of the shared preferences file holding the shuffle and repeat modes. The list position
	 * keys below go to getPreferences, which is a separate file private to this activity.
	 */
	private static final String						PREFS_FILE							= "com.britero.ProverbiosArabes.AudioActivity";
	private static final String						PREF_REPEAT_MODE					= "REPEAT_MODE";
	private static final String						PREF_SHUFFLE_MODE					= "PLAYLIST_MODE";
	/**
	 * Keys written by saveListPosition in the activity's own preferences; only the list index is
	 * read back, by restoreListPosition.
	 */
	private static final String						PREF_LIST_INDEX						= "listIndex";
	private static final String						PREF_PLAYER_STATE					= "playerState";
	private static final String						PREF_CURRENT_TRACK					= "currentTrack";
	/**
	 * Bundle keys for onSaveInstanceState and the restore branch of onCreate.
	 */
	private static final String						KEY_SHOWING_TRACK_INFO				=
			"ShowingTrackInfo";
	private static final String						KEY_LAST_BAD_HTML					=
			"LastBad7Html";
	private static final String						KEY_GETTING_TRACK_INFO				=
			"GettingTrackInfo";
	private static final String						KEY_TRACK_INFO_TITLE				=
			"TrackInfoTitle";
	private static final String						KEY_TRACK_INFO_ALBUM				=
			"TrackInfoAlbum";
	private static final String						KEY_TRACK_INFO_ARTIST				=
			"TrackInfoArtist";
	private static final String						KEY_TRACK_INFO_YEAR					=
			"TrackInfoYear";
	private static final String						KEY_TRACK_INFO_SHOUTCAST			=
			"TrackInfoShoutcast";
	private static final String						KEY_TRACK_INFO_DESCRIPTION			=
			"TrackInfoDescription";
	private static final String						KEY_TRACK_INFO_SCROLL_Y				=
			"TrackInfoScrollY";
	private static final String						KEY_STATUS_TEXT						=
			"StatusText";
	private static final String						KEY_START_PROGRESS_WHEN_ACTION_READY	= "StartProgressWhenActionReady";
	private static final String						KEY_NEED_REFRESH_ACTION				=
			"NeedRefreshAction";
	private static final String						KEY_PLAYLIST_IS_EXPANDABLE			=
			"PlaylistIsExpandable";

	// ----------
	private Toast									toast								= null;
	/**
	 * Tints for the control icons; both start at the same value and applyToolbarColors replaces
	 * them from the toolbar colours.
	 */
	private int										activeColor							= 0xDFFFFFFF;
	private int										inactiveColor						= 0xDFFFFFFF;
	/**
	 * Null until onServiceConnected and again after onDestroy, so every use is guarded by a null
	 * check.
	 */
	private AudioService							audioService;
	/**
	 * serviceBinding is raised when bindService is called and serviceBound when the connection
	 * arrives. onStop unbinds when either is set, so a bind still in flight is released too, and
	 * onStart binds only when both are false.
	 */
	private boolean									serviceBound						= false;
	private boolean									serviceBinding						= false;
	/**
	 * All five flags start true; they gate the context-menu entries, their handlers and the share
	 * action in the options menu.
	 */
	private boolean									ringtoneEnabled						= true;
	private boolean									notificationSoundEnabled			= true;
	private boolean									alarmSoundEnabled					= true;
	private boolean									shareTrackEnabled					= true;
	private boolean									shareEnabled						= true;
	/**
	 * Connection to AudioService; besides storing the service it reconciles the two playlists and
	 * runs any pending auto-play once the binding exists.
	 */
	private ServiceConnection						serviceConnection					= new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The service instance is taken from the reference the binder carries, so audioService
			// can still be null here; the code below checks for that.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// A reconnection while this list is paused restarts the blinking time display, which
			// is the paused indicator used throughout this class.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused)
			{
				// handle paused
				startBlink();
			}

			// If a new playlist is loaded it may differ from the active playlist so we have to update it
			if (playlist != null && audioService != null)
			{
				Playlist newPlaylist = audioService.getPlaylist();
				// A service without a playlist is handed this screen's list, positioned at queue
				// index 0 with auto-advance off.
				if (newPlaylist == null || newPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoPlayNext(false);
				}
				else
				{
					// When the service already holds the same list, the screen adopts the
					// service's instance so that current index and player state come from the one
					// being played; the adapter is switched to it as well. A different list stays
					// in the service untouched.
					if (playlist.isSameList(newPlaylist))
					{
						playlist = newPlaylist;
						audioService.queueIndex = 0;
						audioService.setAutoPlayNext(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(newPlaylist);
						}
					}
				}
				// autoPlayTrack comes from the launching intent and wins over playFirstTrack; both
				// are consumed here so the track plays only once. This runs only when a playlist
				// already exists, otherwise refreshPlaylistView handles it later.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else if (playFirstTrack)
				{
					playTrack(0);
					playFirstTrack = false;
				}
			}

			// The indicators are redrawn last because getShuffleMode and getRepeatMode may fall
			// back on the service's values when no preferences are available.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};
	private boolean									cacheServiceBound;
	private AudioCacheService						audioCacheService;
	/**
	 * Connection to AudioCacheService. On connect it switches the service to this screen's cache
	 * file, may start AudioCacheLoader for a second file, and starts a CacheSyncTask.
	 */
	private ServiceConnection						cacheServiceConnection				= new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheServiceBound = true;
			AudioCacheService svc = audioCacheService;
			// When the service already holds a cache under another name, that cache is first
			// stored and saved under its own name before switching. A service with a cache but no
			// name switches with the flag true, and a service with no cache switches with the flag
			// false.
			String cacheFilename = "audio_cache.dat";
			if (cacheFilename != null && cacheFilename.length() > 0)
			{
				if (svc.currentCache != null)
				{
					if (!cacheFilename.equals(svc.currentFileName))
					{
						if (svc.currentFileName == null || svc.currentFileName.length() <= 0)
						{
							svc.setCurrentCache(cacheFilename, true);
						}
						else
						{
							AudioCacheService.putCache(svc.currentFileName, svc.currentCache);
							svc.saveCache(svc.currentFileName);
							svc.setCurrentCache(cacheFilename, false);
						}
					}
				}
				else
				{
					svc.setCurrentCache(cacheFilename, false);
				}
			}
			// AudioCacheLoader is started for this screen's own cache file unless the file is
			// marked as not found or is already the service's current file; the extra asks it to
			// merge and delete the old data.
			AudioCacheService loaderService = audioCacheService;
			String filename = "Audio458334_cache.dat";
			boolean mergeAndDeleteOld =  true;
			if (filename != null && filename.length() > 0)
			{
				if (!AudioCacheService.isNotFoundMarked(loaderService, filename))
				{
					if (!filename.equals(loaderService.currentFileName))
					{
						Intent loadIntent = new Intent(loaderService, AudioCacheLoader.class);
						loadIntent.putExtra("com.britero.ProverbiosArabes.extra.FILENAME", filename);
						loadIntent.putExtra("com.britero.ProverbiosArabes.extra.MERGE_AND_DELETE", mergeAndDeleteOld);
						loaderService.startService(loadIntent);
					}
				}
			}
			// A new sync task is started on every connection; onStop cancels it, and the task
			// reads activity.playlist and the services directly from its background thread.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio458334.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Losing the cache service also drops the cache listener.
			cacheServiceBound = false;
			cacheListener = null;
		}
	};
	private PlaylistManagerReceiver					playlistManagerReceiver;
	private SetRingtoneReceiver						setRingtoneReceiver;
	private AudioServiceReceiver					audioServiceReceiver;
	private LocalBroadcastManager					broadcastManager;
	/**
	 * Visibility the blink runnable will apply next; it flips on each run.
	 */
	private boolean									blinkVisible						= false;
	/**
	 * Toggles the current-time label between visible and invisible. startBlink posts this runnable
	 * through the BlinkTask's handler after its delay, and resetBlink stops the task and forces
	 * the label visible.
	 */
	private BlinkTask								blinkTask							= new BlinkTask(
																								new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView
					.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created with the activity, so posted runnables run on the main thread; the metadata
	 * callbacks use it to change dialogs.
	 */
	private final Handler							handler								= new Handler();
	/**
	 * Rotation recorded in onCreate.
	 */
	private int										lastDisplayRotation					= -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and both
	 * consumers reset it to -1 after use.
	 */
	private int										autoPlayTrack						= -1;
	/**
	 * Seek-bar poller: it copies the service position into the bar and the time label and posts
	 * itself again every 1000 ms, but only while the service reports playing, so it stops by
	 * itself on pause or stop.
	 */
	private Runnable								progressRunnable					= new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				SeekBar seekBar = Audio458334.this.seekBar;
				if (seekBar != null)
				{
					int seekPos = audioService.getCurrentPosition();
					// A position of -1 comes from the service when no position is known; the bar
					// gets -1 as is, but the label shows 0:00 instead of formatting it.
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else
					{
						seekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one track. Example: title "Song", no album, artist "Ann", year
	 * "1999" gives "Song (Ann, 1999)", followed by a space and the URI when hasWebLink is true. A
	 * track without a title shows only its URI, and a null item gives an empty name. The result is
	 * always passed through the listening_to format string.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String trackName = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				trackName = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parenthesis lists album, artist and year in that order, separated by ", ",
				// leaving out the empty ones; with all three empty no parenthesis is added.
				if (hasAlbum || hasArtist || hasYear)
				{
					trackName += " (";
					if (hasAlbum)
					{
						trackName += album;
						if (hasArtist)
						{
							trackName += ", " + artist;
						}
						if (hasYear)
						{
							trackName += ", " + year;
						}
					}
					else if (hasArtist)
					{
						trackName += artist;
						if (hasYear)
						{
							trackName += ", " + year;
						}
					}
					else if (hasYear)
					{
						trackName += year;
					}
					trackName += ")";
				}
				if (item.hasWebLink())
				{
					if (trackName.length() > 0)
					{
						trackName += " ";
					}
					trackName += item.uri;
				}
			}
			else
			{
				String trackUri = item.uri;
				if (trackUri != null && trackUri.length() > 0)
				{
					trackName = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Handles the control bar. Play hands this list to the service and starts it at the list's
	 * current index, or 0 without a list. Previous and next go to the service only while it plays
	 * this list; otherwise they move the list's own cursor and redraw, so the next play starts
	 * from the new position.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			// The service is re-given this list on every play, so pressing play after browsing
			// another list replaces the service's playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.britero.ProverbiosArabes.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.britero.ProverbiosArabes.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlaylistPlaying())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode counts as SHUFFLE
				// here and is turned off.
				Playlist.PlaylistMode curMode = getShuffleMode();
				if (curMode == Playlist.PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode curMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (curMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Negative positions, such as a view no longer bound to an item, are ignored.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu item id carries the track position and the group id selects the action: 6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share. Without an item only the generic header is set,
	 * but the sound and share entries are still added. With the cache service bound, a downloadable
	 * track that is not a live stream also gets the cache actions that act on it now: 11 download
	 * and play and 12 download without a cached file or a running download, 13 cancel while queued
	 * or downloading, 14 play, 18 rewind and 19 delete with a cached file, and for the current track
	 * of the list the service plays 15 resume while paused, 16 pause while playing, 17 stop.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			AudioCacheService cache = audioCacheService;
			if (item != null && cache != null && item.isDownloadable() && !item.type.isLiveStream())
			{
				CacheItem.ItemStatus status = cache.currentCache != null ? cache.currentCache.getStatus(item.uri) : null;
				boolean downloading = status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING;
				// A track counts as cached only when the cache reports it ready and its file still
				// exists on disk, so a ready entry whose file was removed offers download again.
				boolean cached = cache.isReady(item.uri) && new File(cache.getFilePath(item.uri)).exists();
				// Resume, pause and stop are offered only for the service's current track of this
				// same list.
				boolean current = audioService != null && playlist.isSameList(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				if (!cached && !downloading)
				{
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (downloading)
				{
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				if (cached)
				{
					menu.add(14, position, 0, R.string.play);
				}
				if (current && audioService.isPaused())
				{
					menu.add(15, position, 0, R.string.audio_context_menu_resume);
				}
				if (current && audioService.isPlaying())
				{
					menu.add(16, position, 0, R.string.pause);
				}
				if (current && audioService.isPrepared())
				{
					menu.add(17, position, 0, R.string.stop);
				}
				if (cached)
				{
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Makes the position current in this list, then starts the service on it. It starts only when
	 * the adapter has an item at that position and the service is known; otherwise only the list's
	 * current index changes.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		// The adapter is asked, not the playlist, so a position the adapter cannot resolve does
		// not start playback.
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setAutoPlayNext(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.britero.ProverbiosArabes.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// Without a binding the play intent also becomes the bind intent; updateSeekBar is
			// then left to onServiceConnected.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int eventType)
	{
		int strId = 0;
		switch (eventType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				strId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				strId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + eventType);
		}
		return getString(strId);
	}

	/**
	 * Hands a track to SetRingtoneService after checks taken in order: external storage mounted, a
	 * playlist, a valid item, not a live stream, and a telephony-capable device when the type is
	 * the ringtone. Each failed check shows its own toast and nothing is started.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		boolean storageMounted = isExternalStorageMounted();
		if (storageMounted)
		{
			AudioItem item = null;
			Playlist curList = playlist;
			if (curList != null)
			{
				if (curList.isValidIndex(trackIndex))
				{
					item = curList.getItem(trackIndex);
				}
				if (item != null)
				{
					AudioItem.TrackType trackType = item.type;
					if (!trackType.isLiveStream())
					{
						// Notification and alarm sounds need no phone radio; only the ringtone
						// type is refused on a device where hasTelephony is false.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.britero.ProverbiosArabes.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.britero.ProverbiosArabes.SetRingtoneService.AUDIO_FOLDER", curList.folder);
							i.putExtra("com.britero.ProverbiosArabes.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(i);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sets the mode on this list and on the service's list, then updates the indicator, stores the
	 * mode name and shows the toast. Turning shuffle on reshuffles this list and gives the service
	 * the same order where it can.
	 */
	private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.playlistMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.playlistMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
			{
				boolean copied = false;
				Playlist listFrom = playlist;
				if (listFrom != null)
				{
					if (listFrom != null && listFrom.shuffleOrder != null)
					{
						// The order is copied only when the service list is empty or has as many
						// items as the order. Example: a 10-entry order and a 10-item service list
						// share one order; a 12-item service list reshuffles on its own instead.
						if (audioPlaylist.items == null || audioPlaylist.items.size() == 0
								|| listFrom.shuffleOrder.size() == audioPlaylist.items.size())
						{
							// Keep the same shuffle order as the user selected playlist
							audioPlaylist.shuffleOrder = new ArrayList<>(listFrom.shuffleOrder);
							copied = true;
						}
					}
				}

				if (!copied)
				{
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// commit writes synchronously, so the stored mode is in place before any later read of
		// getSavedShuffleMode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Applies the repeat mode to the service and to this list, redraws the indicator, stores the
	 * mode name and shows the toast when one is given; null callers from the options menu get no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * From API 23 on, changing system sounds needs the write-settings grant; on earlier versions
	 * this always reports true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Records the pending request, then asks the user to open the system write-settings screen for
	 * this package. The answer arrives in onActivityResult with REQUEST_WRITE_SETTINGS, which
	 * continues to the storage-permission step.
	 */
	private void applyWithWriteSettingsPermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The same listener serves OK and Cancel, so anything but the positive button
				// drops the pending request.
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent appPermIntent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						appPermIntent
								.setData(Uri.parse("package:com.britero.ProverbiosArabes"));
						Audio458334.this.startActivityForResult(appPermIntent, REQUEST_WRITE_SETTINGS);
					}
					break;
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * True when no TelephonyManager is available or the phone type is anything but NONE, so only a
	 * device that reports no phone radio counts as lacking telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Shows the refresh progress by expanding the refresh item's action view. Before the menu
	 * exists it only sets startProgressWhenReady, and onCreateOptionsMenu calls this again.
	 */
	private void showRefreshAction()
	{
		boolean startProgressNow = true;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressNow = false;
		}
		startProgressWhenReady = startProgressNow;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * One Toast is reused, so quick mode changes replace the visible text instead of queuing a
	 * toast each.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * These setters look their view up on first use and keep it; onStop clears trackTitleView and
	 * seekBar so they are found again after the view hierarchy changes.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * statusText is updated even when no title view is found, so the text is still saved and
	 * compared later.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Stops the blink and forces the label visible, so the time is not left hidden halfway through
	 * a blink.
	 */
	private void resetBlink()
	{
		BlinkTask blinkTask = this.blinkTask;
		TextView currentTimeView = this.currentTimeView;
		if (blinkTask != null && currentTimeView != null)
		{
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The running flag keeps a second call from posting the runnable twice while a blink is
	 * already scheduled.
	 */
	private void startBlink()
	{
		if (blinkTask != null)
		{
			BlinkTask task = blinkTask;
			if (!task.running)
			{
				task.handler.postDelayed(task.runnable, task.delayMillis);
				task.running = true;
			}
		}
	}

	/**
	 * Zeroes the seek bar and the current-time label without touching the total time.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Asks the playlist manager to write this list to PLAYLIST_FILENAME. The list is not put in
	 * the intent; it is handed over through the manager's static setLoadedPlaylist before the
	 * service is started.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.britero.ProverbiosArabes.Audio458334.PlaylistManager.action.SAVE", null,
				this, Audio458334_PlaylistManager.class);
		intent.putExtra(
				"com.britero.ProverbiosArabes.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio458334_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True whenever the service holds a list that isSameList matches, whatever its playback state,
	 * so paused and stopped also count.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null
				&& playlist.isSameList(audioService.getPlaylist());
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}
	/**
	 * Reads the stored mode, defaulting to SEQUENTIAL; valueOf throws when the stored name is not
	 * a PlaylistMode constant. The fallbacks in getShuffleMode apply only when no preferences
	 * object is returned.
	 */
	private Playlist.PlaylistMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.PlaylistMode.valueOf(prefs.getString(
				PREF_SHUFFLE_MODE, Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
	}
	/**
	 * Preference first, then this list's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode result = getSavedShuffleMode();
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.playlistMode;
			}
			else if (audioService != null)
			{
				result = audioService.getPlaylistMode();
			}
			else
			{
				result = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * SEQUENTIAL restores the plain shuffle icon with the inactive tint; SHUFFLE keeps the current
	 * icon and only switches to the active tint.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
	{
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			int filter = inactiveColor;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filter = inactiveColor;
					break;
				case SHUFFLE:
					filter = activeColor;
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			ib.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
				Playlist.RepeatMode.OFF.name())) : null;
	}
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = getSavedRepeatMode();
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * OFF uses the plain repeat icon with the inactive tint. ONE_TRACK switches to the repeat-one
	 * icon and ALL_TRACKS keeps the plain icon, both ending with the active tint from the last
	 * line.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			int filter = inactiveColor;
			switch (repeatMode)
			{
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filter = inactiveColor;
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					filter = activeColor;
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					filter = activeColor;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays. A fresh playlist
	 * carrying the current modes, AUTOMATIC updates and this class name as id is placed in the
	 * manager's static slot; the intent names the four arrays and the file, and asks for a save
	 * afterwards. The result comes back as PLAYLIST_EXPANDED.
	 */
	private void startPlaylistExpand()
	{
		Intent intent = new Intent("com.britero.ProverbiosArabes.Audio458334.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio458334_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio458334/playlist_3";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio458334_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.britero.ProverbiosArabes.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio458334_track_files);
		intent.putExtra("com.britero.ProverbiosArabes.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio458334_track_titles);
		intent.putExtra("com.britero.ProverbiosArabes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio458334_track_descriptions);
		intent.putExtra("com.britero.ProverbiosArabes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio458334_track_types);
		intent.putExtra("com.britero.ProverbiosArabes.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.britero.ProverbiosArabes.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		// The spinner started next stays up until PlaylistManagerReceiver sees PLAYLIST_EXPANDED
		// or an ERROR_EXPANDING status.
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use or points the existing one at the current list, restores
	 * the saved scroll, then handles pending auto-play once both a playlist and the service exist.
	 */
	private void refreshPlaylistView()
	{
		RecyclerView rv = recyclerView;
		if (rv == null)
		{
			return;
		}
		RecyclerView.Adapter<?> adapter = rv.getAdapter();
		if (adapter == null)
		{
			rv.setAdapter(new TrackListAdapter(this, this, this,
						playlist));
		}
		else
		{
			TrackListAdapter tla = (TrackListAdapter) adapter;
			if (tla != null)
			{
				tla.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentList = playlist.isSameList(audioService.getPlaylist());
				// Auto-play runs only when the service is stopped, or paused on another list, so a
				// playing service or this list paused is not interrupted. autoPlayTrack is
				// consumed even when it does not play.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (playFirstTrack)
			{
				boolean isCurrentList = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			// Reached only after one of the two auto-play branches, so playFirstTrack is cleared
			// whether or not the track actually started.
			playFirstTrack = false;	
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * list's player state and current track. It runs in onPause and before a refresh so the scroll
	 * survives the rebuild.
	 */
	private void saveListPosition()
	{
		LinearLayoutManager llm = layoutManager;
		if (llm != null)
		{
			int currentPos = llm.findFirstCompletelyVisibleItemPosition();
			if (currentPos == RecyclerView.NO_POSITION)
			{
				currentPos = 0;
			}
			// getPreferences is private to this activity, unlike getPrefs, which holds the
			// playback modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, currentPos);

					Playlist playlist = this.playlist;
					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE,
								playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK,
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Only the scroll index is read back; the saved player state and current track are not used
	 * here.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int currentPos = prefs.getInt(PREF_LIST_INDEX, 0);
			LinearLayoutManager llm = layoutManager;
			if (llm != null)
			{
				llm.scrollToPosition(currentPos);
			}
		}
	}

	/**
	 * Fills the dialog fields for a live stream. Only non-empty metadata, judged by reference
	 * against the empty() instance, adds the status block. Example: title "Radio" with song title
	 * "Tune" gives "Radio", two line breaks, then "Tune"; an empty song title leaves "Radio"
	 * alone.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata)
	{
		String shoutcastText;
		// The status block has five lines: online or offline (status non-zero means online),
		// current and unique listeners, peak, maximum and bitrate.
		if (metadata != null && metadata != ShoutcastMetadata.empty())
		{
			String newLine = System
					.getProperty("line.separator");
			// Artist, album and year are set to empty strings below, so onPrepareDialog hides
			// those sections for streams.
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
			shoutcastText =
					getString(metadata.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) +
					newLine +
					getString(
							R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners) +
					newLine +
					getString(
							R.string.metadata_peak_listeners,
							metadata.peakListeners) +
					newLine +
					getString(R.string.metadata_max_listeners,
							metadata.maxListeners) +
					newLine +
					getString(R.string.metadata_bitrate,
							metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Closes the progress dialog and opens the info dialog. The task and pending item are cleared
	 * at once so a second callback or cancel finds nothing to act on; the dialog work is posted to
	 * the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
	{
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio458334.this.removeDialog(DLG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio458334.this.showDialog(DLG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private static final int					REQUEST_WRITE_SETTINGS				=
			50;
	/**
	 * Builds an OK/Cancel dialog; both buttons share one listener that tells them apart by the
	 * which value, and a separate listener handles back or outside taps.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	/**
	 * On return from the write-settings screen the grant is checked again. When granted and a
	 * request is pending, the storage-permission step follows; otherwise the pending request is
	 * dropped. super is always called.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					applyWithStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * These three values are both the requestType passed around and the request code given to
	 * requestPermissions, so onRequestPermissionsResult can switch on them directly.
	 */
	private static final int					REQUEST_RINGTONE_ON_EXTERNAL_STORAGE	=
			1;
	private static final int					REQUEST_NOTIFICATION_ON_EXTERNAL_STORAGE	=
			2;
	private static final int					REQUEST_ALARM_ON_EXTERNAL_STORAGE	=
			3;
	/**
	 * Second permission step. It records the request, then either asks for WRITE_EXTERNAL_STORAGE,
	 * behind a rationale dialog when the platform says to show one, or, with the grant already
	 * held, sets the sound at once and clears the pending request.
	 */
	private void applyWithStoragePermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		// When permission must be requested, the work continues in onRequestPermissionsResult,
		// which reads the track index back from pendingTrackIndex.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio458334.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestType);
									}
									break;
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		}
		else
		{
			switch (requestType)
			{
				case REQUEST_RINGTONE_ON_EXTERNAL_STORAGE:
					setRingtone(trackIndex,
						RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_ON_EXTERNAL_STORAGE:
					setRingtone(trackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_ON_EXTERNAL_STORAGE:
					setRingtone(trackIndex,
						RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Finishes a storage-permission request using the index saved before the request. An empty
	 * grantResults array, as on an interrupted request, counts as a denial. The pending request is
	 * cleared in every case, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE_ON_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_ON_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_ON_EXTERNAL_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * A null URI gives false. Otherwise the result is true unless the URI equals lastBadHtml; with
	 * lastBadHtml null every non-null URI counts as new.
	 */
	private boolean isNewBadHtml(String trackUri)
	{
		if (trackUri != null)
		{
			String lastUri = lastBadHtml;
			return
					!trackUri.equals(lastUri);
		}
		return false;
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio458334_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILENAME, passing maxAge as the allowed age in
	 * milliseconds; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.britero.ProverbiosArabes.Audio458334.PlaylistManager.action.LOAD", null,
				this, Audio458334_PlaylistManager.class);
		intent.putExtra(
				"com.britero.ProverbiosArabes.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.britero.ProverbiosArabes.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	// Brings the service playlist in line with a newly loaded playlist, keeping the current track
	private void syncServicePlaylist(Playlist newList)
	{
		// Without the service or a new list nothing happens. With a service that has no playlist,
		// the new list is handed over directly.
		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepareCompare();
				Playlist current = playlist;
				boolean same = true;
				// The shown list is compared field by field with the service's; when all ten
				// match, or both are the same object, the new list only takes over the player
				// state and is handed to the service.
				if (current != serviceList)
				{
					if (current instanceof Playlist)
					{
						Playlist other = (Playlist) current;
						if (!ObjectUtils.equal(serviceList.key, other.key)
								|| !ObjectUtils.equal(serviceList.id, other.id)
								|| !ObjectUtils.equal(serviceList.updateMode, other.updateMode)
								|| !ObjectUtils.equal(serviceList.folder, other.folder)
								|| !ObjectUtils.equal(serviceList.playlistMode, other.playlistMode)
								|| !ObjectUtils.equal(serviceList.createdTime, other.createdTime)
								|| !ObjectUtils.equal(serviceList.repeatMode, other.repeatMode)
								|| !ObjectUtils.equal(serviceList.currentPosition, other.currentPosition)
								|| !ObjectUtils.equal(serviceList.items, other.items)
								|| !ObjectUtils.equal(serviceList.shuffleOrder, other.shuffleOrder))
						{
							same = false;
						}
					}
					else
					{
						same = false;
					}
				}
				if (!same)
				{
					// A service playing some other list keeps it; the method returns before
					// setPlaylist.
					if (!serviceList.isSameList(newList))
					{
						return;
					}
					// The track may have moved position so we have to find it
					int serviceTrackIndex = serviceList.getCurrentIndex();
					// The service's current track is searched for in the new list, first by equals
					// and then by URI ignoring case. Example: the service plays "a.mp3" at index 3
					// and the new list holds it at index 5, so index 5 becomes current.
					if (serviceTrackIndex == -1 ||
						!AudioItem.isSameTrack(serviceList.getItem(serviceTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceTrackItem = audioService.getCurrentItem();
						serviceTrackIndex = -1;
						if (serviceTrackItem != null)
						{
							if (newList.items != null && serviceTrackItem != null)
							{
								for (int i = 0, count = newList.items.size(); i < count; ++i)
								{
									if (serviceTrackItem.equals(newList.items.get(i)))
									{
										serviceTrackIndex = i;
										break;
									}
								}
							}
							if (serviceTrackIndex == -1)
							{
								String serviceTrackUri = serviceTrackItem.uri;
								if (newList.items != null && serviceTrackUri != null)
								{
									for (int i = 0, count = newList.items.size(); i < count; ++i)
									{
										if (serviceTrackUri.equalsIgnoreCase(newList.items.get(i).uri))
										{
											serviceTrackIndex = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1, meaning the track was not found, leaves the new list's
					// current index as it was.
					if (newList.isValidIndex(serviceTrackIndex))
					{
						newList.setCurrentIndex(serviceTrackIndex);
					}
				}
				// The player state is copied so the list shows what the service is actually doing.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.queueIndex = 0;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Redraws the control bar from the service. While it holds this list the bar is enabled and,
	 * once prepared, shows duration, position and title, with polling while it plays. Otherwise
	 * everything is reset to zero, the title shows no_track and the list is redrawn.
	 */
	private void updateSeekBar()
	{
		// The seek bar is looked up again each time because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		SeekBar seekBar = this.seekBar;
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is set yet or it still
					// shows no_track, so an error message or another set title is kept.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPos = audioService.getCurrentPosition();
					if (currentPos != -1)
					{
						seekBar.setProgress(currentPos);
						setCurrentTime(TimeFormatter.format(currentPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalMillisecs = audioService.getDuration();
					setTotalTime(
							totalMillisecs != -1 ?
									TimeFormatter
											.format(totalMillisecs) :
									"0:00");
					boolean playing = audioService.isPlaying();
					if (playing)
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each call; it seeks only for user drags
				// and only while the service plays this list, but the time label follows the drag
				// in either case.
				seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar arg0)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0)
					{
					}

					@Override
					public void onProgressChanged(SeekBar arg0, int progress,
												  boolean fromUser)
					{
						if (fromUser)
						{
							AudioService audioService = Audio458334.this.audioService;
							if (audioService != null)
							{
								if (isPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter
										.format(progress));
							}
						}
					}
				});
				boolean playing = audioService.isPlaying();
				updateControls(playing);
			}
			else
			{
				// The service is missing or plays another list, so the bar is disabled rather than
				// left showing the other list's progress.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Pause is shown and play hidden only when playing is reported and the service holds this
	 * list; in all other cases the two swap back.
	 */
	private void updateControls(boolean isPlaying)
	{
		boolean setPlaying = isPlaying && isPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (setPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (setPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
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
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Derives the icon tints from the toolbar. White means take the primary text colour of the
	 * toolbar theme; with no toolbar theme the active colour stays as it was. The inactive colour
	 * is the theme's secondary text colour, given the active colour as its fallback argument, or
	 * the active colour itself without a theme.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == Color.WHITE)
		{
			int toolbarTheme =
					ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeAttributes.getPrimaryTextColor(
						ThemeAttributes.obtainThemeAttributes(this, toolbarTheme));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}
		inactiveColor = activeColor;

		int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeAttributes.getSecondaryTextColor(
					ThemeAttributes.obtainThemeAttributes(this, toolbarTheme), activeColor);
		}
		// Transport icons and time and title texts get the active colour; the shuffle and repeat
		// indicators start inactive until their update methods retint them.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}

		TextView ctv = (TextView) findViewById(R.id.time_current);
		if (ctv != null)
		{
			ctv.setTextColor(activeColor);
		}

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView ttv = (TextView) findViewById(R.id.time_total);
		if (ttv != null)
		{
			ttv.setTextColor(activeColor);
		}
	}
	/**
	 * A white body colour leaves the control bar background unchanged; the title colour is applied
	 * to the icons in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchBodyColor, int swatchTitleColor)
	{
		if (swatchBodyColor != Color.WHITE)
		{
			toolbarColor = swatchBodyColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchTitleColor);
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dispatches context-menu choices, with the menu item id holding the track position and the
	 * group id the action, as set in onCreateTrackContextMenu. An id of -1 and unknown groups go
	 * to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info only sets the pending item and opens the progress dialog; onPrepareDialog of
		// that dialog starts the actual fetch.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null)
				{
					pendingTrackItem = selected;
					showDialog(DLG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId)
		{
			case 1:
				// When write-settings is already granted the request goes straight to the storage
				// step, and the inner break leaves the switch; otherwise the write-settings dialog
				// comes first.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						applyWithStoragePermission(REQUEST_RINGTONE_ON_EXTERNAL_STORAGE, itemId);
						break;
					}
					applyWithWriteSettingsPermission(REQUEST_RINGTONE_ON_EXTERNAL_STORAGE, itemId);
				}
				break;
			case 2:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						applyWithStoragePermission(REQUEST_NOTIFICATION_ON_EXTERNAL_STORAGE, itemId);
						break;
					}
					applyWithWriteSettingsPermission(REQUEST_NOTIFICATION_ON_EXTERNAL_STORAGE, itemId);
				}
				break;
			case 3:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						applyWithStoragePermission(REQUEST_ALARM_ON_EXTERNAL_STORAGE, itemId);
						break;
					}
					applyWithWriteSettingsPermission(REQUEST_ALARM_ON_EXTERNAL_STORAGE, itemId);
				}
				break;
			case 4:
				if (shareTrackEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null)
						{
							// Shares formatNowPlaying's text, or a listening_to line with the app
							// label when that text is empty.
							String text = formatNowPlaying(selected);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes)) : text;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			// Download and play: a PendingIntent that plays this track through AudioService is
			// handed to the cache, either by direct call or by a DOWNLOAD intent when the service
			// is not bound.
			case 11:
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
					{
						// Each PendingIntent takes its own RequestCodes.next() value;
						// PendingIntents with the same request code and an equal intent would
						// otherwise resolve to one and the same PendingIntent.
						int requestCode = RequestCodes.next();
						Playlist curList = playlist;
						String title = selected.title;
						Intent playIntent = new Intent("com.britero.ProverbiosArabes.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.britero.ProverbiosArabes.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.britero.ProverbiosArabes.extra.PLAYER_TYPE", 0);
						if (curList != null)
						{
							playIntent.putExtra("com.britero.ProverbiosArabes.extra.PLAYLIST_ID", curList.id);
						}
						playIntent.putExtra("com.britero.ProverbiosArabes.extra.PLAYLIST_MANAGER_PREFIX",
								Audio458334_PlaylistManager.getPreferencesPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.britero.ProverbiosArabes.extra.TITLE", title);
						}
						// The play intent carries a second PendingIntent that reloads
						// PLAYLIST_FILENAME through the playlist manager.
						Intent loadIntent = Audio458334_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.britero.ProverbiosArabes.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(selected.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.britero.ProverbiosArabes.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.britero.ProverbiosArabes.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.britero.ProverbiosArabes.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.britero.ProverbiosArabes.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only: the same two ways to reach the cache, with autoplay false and no
			// PendingIntent.
			case 12:
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent("com.britero.ProverbiosArabes.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.britero.ProverbiosArabes.extra.FROM_URI", selected.uri);
							downloadIntent.putExtra("com.britero.ProverbiosArabes.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							audioCacheService.downloadFile(selected.uri);
						}
					}
				}
				break;
			// Cancel needs the bound cache service and is sent only while the entry is still
			// QUEUED or DOWNLOADING; the intent to FileDownloader names the URI, the current time
			// and the cache file.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null)
					{
						AudioCacheService service = audioCacheService;
						String trackUri = selected.uri;
						if (service.currentCache != null && trackUri != null && trackUri.length() > 0)
						{
							CacheItem.ItemStatus status = service.currentCache.getStatus(trackUri);
							if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING)
							{
								Intent cancelIntent = new Intent("com.britero.ProverbiosArabes.FileDownloader.action.CANCEL",
										null, service.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.britero.ProverbiosArabes.extra.FROM_URI", trackUri);
								cancelIntent.putExtra("com.britero.ProverbiosArabes.extra.TIMESTAMP",
										System.currentTimeMillis());
								cancelIntent.putExtra("com.britero.ProverbiosArabes.extra.AUDIO_CACHE_FILENAME",
										service.currentFileName);
								service.startService(cancelIntent);
							}
						}
					}
				}
				break;
			// Play and resume both go through playTrack, which restarts the service on this list
			// at that position.
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen row is still the service's current track of
			// this list, as the menu was built.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.queueIndex = 0;
					audioService.setAutoPlayNext(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.queueIndex = 0;
					audioService.setAutoPlayNext(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Rewind seeks the service to 0 when the row is the current track and also resets the
			// stored position in the cache; for any other row only the stored position is reset.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.queueIndex = 0;
						audioService.setAutoPlayNext(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete goes to the bound cache service directly, or else by a DELETE intent naming
			// the URI.
			case 19:
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null)
					{
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.britero.ProverbiosArabes.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.britero.ProverbiosArabes.extra.FROM_URI", selected.uri);
							startService(deleteIntent);
						}
						else
						{
							audioCacheService.deleteCache(selected.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
	 * saved state, then either builds the playlist from resources or starts loading it, unless the
	 * playlist manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio458334_activity_title);
		// The stub is inflated with NO_ID as inflated id, so the inflated control bar keeps the id
		// its own layout gives it; onToolbarSwatchReady later looks up R.id.music_controls as a
		// LinearLayout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler; there is no null check before it is used.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelRes == -1)
		{
			appLabelRes = AppInfo.getLabelRes(this);
		}
		boolean trackInfoActive;
		// A saved pending item marks track info as active even when the dialog itself was not
		// showing, which makes the playlist load below pass a max age of 0.
		if (savedInstanceState != null)
		{
			trackInfoActive = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackItem != null)
			{
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			refreshActionNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			trackInfoActive = false;
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// The AutoPlayTrack extra is read on every creation, including recreation with the
			// same intent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstTrack = false;
		// One day is the max age for loading PLAYLIST_FILENAME, and 0 is passed while track info
		// is being restored.
		if (!Audio458334_PlaylistManager.isLoadingOrExpanding(this))
		{
			// An expandable list is loaded from its file and the refresh action is kept in the
			// menu; the result arrives through PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				refreshActionNeeded = true;
				startPlaylistLoad(!showingTrackInfo && !trackInfoActive ? Audio458334_PlaylistManager.MILLIS_IN_ONE_DAY : 0L);
			}
			else
			{
				// A plain list is built here and now from the four resource arrays, one track per
				// index.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio458334/playlist_3";
				expander.state = Playlist.PlaylistExpander.State.LOADING;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Audio458334_track_files);
				String[] titles = resources.getStringArray(R.array.Audio458334_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio458334_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio458334_track_types);
				expander.items = null;
				expander.state = Playlist.PlaylistExpander.State.LOADING;
				buildItems:
				{
					// The arrays must be equally long; otherwise items stays null and the playlist
					// is built with no items. Example: three files with three titles, descriptions
					// and types give three tracks.
					if (files != null && titles != null && descriptions != null && types != null
							&& files.length == titles.length && files.length == descriptions.length
							&& files.length == types.length)
					{
						expander.items = new ArrayList<>(files.length);
						int length = files.length;
						for (int index = 0; index < length; index++)
						{
							if (expander.state == Playlist.PlaylistExpander.State.CANCELLED)
							{
								break buildItems;
							}
							String file = files[index];
							// valueOf throws when a type string is not an AudioItem.TrackType
							// constant.
							AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[index]);
							AudioItem.Builder builder = new AudioItem.Builder();
							builder.uri = file;
							builder.title = titles[index];
							builder.description = descriptions[index];
							builder.type = trackType;
							AudioItem item = builder.build();
							expander.items.add(item);
						}
					}
					expander.timestamp = System.currentTimeMillis();
					expander.state = Playlist.PlaylistExpander.State.LOADED;
				}
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.playlistMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				// The built list gets the current modes and this class name as id, then goes
				// straight to the adapter.
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is still loading or expanding, so its broadcast will deliver the list; a
			// fresh start recomputes the expandable flags, while a restore keeps the saved ones.
			if (savedInstanceState == null)
			{
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this);
			}
			if (Audio458334_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastDisplayRotation = display.getRotation();
		}
		// White takes the theme-colour branch in applyToolbarColors.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll. Managed dialogs are created once and reused;
	 * removeDialog discards one so the next showDialog creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DLG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface di, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface di)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DLG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog;
				// without a task, only the platform's own cancel handling applies.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							Audio458334.this.removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share, when enabled, is pinned to the action bar with its own icon. Refresh stays only when
	 * refreshActionNeeded is set, and a spinner requested earlier through startProgressWhenReady
	 * is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (refreshActionNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata fetch and drops the pending item and the service reference before
	 * the activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu; the result is true when handled here, otherwise super decides.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			// Scrolls to the current track when its index is valid, otherwise shows a toast.
			case R.id.goto_current_track:
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			// The scroll position is saved first because the expansion replaces the list and
			// restoreListPosition reads it back.
			case R.id.refresh:
				saveListPosition();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Share text comes from the service when it is prepared: its now-playing text unless
			// empty or no_track, plus the current item's URI when it has a web link. Otherwise the
			// list's current track is formatted, and an empty result falls back to the app label.
			case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebLink())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = formatNowPlaying(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes)) : text;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Fills the dialogs each time they are shown. The info dialog copies the stored fields into
	 * its view; the progress dialog starts the fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DLG_TRACK_INFO)
		{
			// The title falls back to track_has_no_title when empty. For artist, album, year,
			// stream status and description, the heading, divider and text appear together when
			// the value is non-empty and are all hidden otherwise.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the text has been laid out;
						// scrolling before layout would find no content height to scroll into.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == DLG_GETTING_TRACK_INFO)
		{
			// A live stream goes to ShoutcastMetadataTask only when its URI passes isNewBadHtml;
			// otherwise the dialog opens at once with empty metadata.
			final AudioItem requestedItem = pendingTrackItem;
			if (requestedItem != null)
			{
				if (requestedItem.type.isLiveStream())
				{
					if (isNewBadHtml(requestedItem.uri))
					{
						MetadataTask.Listener streamListener = new MetadataTask.Listener()
						{
							@Override
							public void onTrackInfoLoaded(AudioItem info, ShoutcastMetadata metadata)
							{
								showTrackInfo(requestedItem, metadata);
							}
						};
						ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(streamListener);
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{requestedItem.uri});
						return;
					}
					showTrackInfo(requestedItem, ShoutcastMetadata.empty());
					return;
				}
				// Tag data for files and assets: the loaded item's title, album, artist and year
				// are used, falling back to the requested item when nothing was loaded, while the
				// description always comes from the playlist entry.
				MetadataTask.Listener tagListener = new MetadataTask.Listener()
				{
					@Override
					public void onTrackInfoLoaded(AudioItem info, ShoutcastMetadata metadata)
					{
						AudioItem source = info != null ? info : requestedItem;
						metadataTask = null;
						pendingTrackItem = null;
						Audio458334.this.removeDialog(DLG_GETTING_TRACK_INFO);
						trackInfoTitle = source.title;
						trackInfoAlbum = source.album;
						trackInfoArtist = source.artist;
						trackInfoYear = source.year;
						trackInfoShoutcast = "";
						trackInfoDescription = requestedItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						Audio458334.this.showDialog(DLG_TRACK_INFO);
					}
				};
				// Asset tracks are opened from the playlist folder. Example: folder "audio" and
				// URI "a.mp3" give "audio/a.mp3"; a null or empty folder uses "a.mp3" alone.
				if (requestedItem.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
					metadataTask = assetTask;
					try
					{
						String trackUri = requestedItem.uri;
						String folder = playlist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the fetch state is cleared and the
						// progress dialog is removed without opening the info dialog.
						e.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									Audio458334.this.removeDialog(DLG_GETTING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				// Any other track is read remotely from its URI.
				RemoteMetadataTask remoteTask = new RemoteMetadataTask(tagListener);
				metadataTask = remoteTask;
				remoteTask.execute(new String[]{requestedItem.uri});
				return;
			}
			// Without a pending item there is nothing to fetch, so the progress dialog removes
			// itself.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Audio458334.this.removeDialog(DLG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only for expandable lists: EXPANDED expands again, SAVED reloads the file if it is
		// younger than one day.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio458334_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(Audio458334_PlaylistManager.MILLIS_IN_ONE_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Records that the instance is being retained across a configuration change; onPause clears
	 * the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog and refresh state that onCreate reads back. The info dialog's scroll offset
	 * is read from its live view only while it is shown; otherwise the stored field keeps its last
	 * value.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a fetch is in progress, so onCreate can mark track
		// info as active.
		if (pendingTrackItem != null)
		{
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshActionNeeded);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Rebinds both services, registers the three local receivers and redraws the control bar.
	 * Every step is guarded so a repeated call does not bind or register twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		streamingPreference = PodcastPreferences.getStreamingPreference(this);
		// The binding intent uses the START action; no TRACK_INDEX is added, unlike the bind
		// intent built in playTrack.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.britero.ProverbiosArabes.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.britero.ProverbiosArabes.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			// cacheServiceBound takes bindService's return value at once, before the connection
			// arrives, so onStop unbinds even when onServiceConnected never ran.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered with LocalBroadcastManager, so they get only broadcasts sent
		// inside this app, and onStop unregisters them.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.britero.ProverbiosArabes.broadcast.STATE_CHANGED");
			filter.addAction("com.britero.ProverbiosArabes.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.britero.ProverbiosArabes.broadcast.POSITION_CHANGED");
			filter.addAction("com.britero.ProverbiosArabes.broadcast.TRACK_CHANGED");
			filter.addAction("com.britero.ProverbiosArabes.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.britero.ProverbiosArabes.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.britero.ProverbiosArabes.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.britero.ProverbiosArabes.Audio458334.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.britero.ProverbiosArabes.Audio458334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.britero.ProverbiosArabes.Audio458334.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.britero.ProverbiosArabes.Audio458334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.britero.ProverbiosArabes.Audio458334.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager reports it SAVED, cancels the sync task, unbinds
	 * both services, unregisters the receivers, drops cached views and collapses the refresh
	 * action.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && Audio458334_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED)
		{
			savePlaylistToFile();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Reconciles the cache service's records with the playlist on a background thread: entries are
	 * checked against their files on disk and, when AudioService is known, playing states are
	 * corrected and queued downloads restarted. It returns whether anything changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		/**
		 * Set by cacheServiceConnection before execute; the task reads the activity's playlist and
		 * services through it.
		 */
		Audio458334 activity;
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			if (playlist != null && cacheService != null)
			{
				// Read-only storage also counts as mounted, since existing files only need to be
				// read here.
				String state = Environment.getExternalStorageState();
				boolean storageMounted =
						Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				AudioService audioService = activity.audioService;
				if (audioService != null)
				{
					// Off the current list, the empty item is used so no row matches as the
					// current track.
					boolean isCurrentList = activity.playlist.isSameList(audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					int i = 0;
					while (i < trackCount)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String trackUri = item.uri;
							// Rows are matched by normalized URI ignoring case, so two spellings
							// of one address still mark the same row current.
							boolean currentTrack = currentItem != null && item.uri != null && currentItem.uri != null &&
									AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							if (cacheService.isCached(trackUri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(trackUri);
								// A saved entry whose file is gone loses its flag; a DOWNLOADED
								// entry gains the flag when its file exists and drops to NONE when
								// it does not.
								if (cacheItem.saved)
								{
									boolean exists = storageMounted && cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(cacheService.getFilePath(
											cacheItem.fileName)).exists();
									if (!exists)
									{
										cacheService.setItemFlag(trackUri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED)
								{
									boolean exists = storageMounted && cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(cacheService.getFilePath(
											cacheItem.fileName)).exists();
									if (exists)
									{
										cacheService.setItemFlag(trackUri, true);
									}
									else
									{
										cacheService.setItemStatus(trackUri, CacheItem.ItemStatus.NONE);
									}
									changed = true;
								}
								CacheItem.ItemStatus status = cacheItem.status;
								// A QUEUED entry is restarted only when the network allows
								// downloading and the track is a downloadable non-stream item.
								if (downloadAllowed && status == CacheItem.ItemStatus.QUEUED)
								{
									if (item.isDownloadable())
									{
										if (!item.type.isLiveStream())
										{
											cacheService.downloadFile(item.uri);
										}
									}
								}
								else if (status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING)
								{
									// A row still marked PLAYING or STREAMING that is not the
									// service's current track is set to STOPPED.
									if (!isCurrentList || !currentTrack)
									{
										cacheService.setItemStatus(trackUri, CacheItem.ItemStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; a stopped service leaves its status as is.
							if (isCurrentList && currentTrack)
							{
								if (audioService.isPlaying())
								{
									cacheService.setItemStatus(trackUri, audioService.isStreaming()
											? CacheItem.ItemStatus.STREAMING : CacheItem.ItemStatus.PLAYING);
									changed = true;
								}
								else if (audioService.isPaused())
								{
									cacheService.setItemStatus(trackUri, CacheItem.ItemStatus.PAUSED);
									changed = true;
								}
							}
						}

						++i;
					}
				}
				else
				{
					// Without AudioService only the file checks run; playing states and queued
					// downloads are left alone.
					int trackCount = activity.playlist.size();
					int i = 0;
					while (i < trackCount)
					{
						if (isCancelled())
						{
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String trackUri = item.uri;
							if (cacheService.isCached(trackUri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(trackUri);
								if (cacheItem.saved)
								{
									boolean exists = storageMounted && cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(cacheService.getFilePath(
											cacheItem.fileName)).exists();
									if (!exists)
									{
										cacheService.setItemFlag(trackUri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED)
								{
									boolean exists = storageMounted && cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(cacheService.getFilePath(
											cacheItem.fileName)).exists();
									if (exists)
									{
										cacheService.setItemFlag(trackUri, true);
									}
									else
									{
										cacheService.setItemStatus(trackUri, CacheItem.ItemStatus.NONE);
									}
									changed = true;
								}
							}
						}
						++i;
					}
				}
			}
			return changed;
		}

		/**
		 * Redraws the list only when something changed and the task was not cancelled; the result
		 * is unboxed from the Boolean doInBackground returned.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean bChanged = (Boolean) result;
			if (!isCancelled() && bChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected void onCancelled()
		{
		}
	}
	/**
	 * Applies AudioService broadcasts to the control bar, but only while the service holds this
	 * list; broadcasts about other lists are dropped.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistPlaying())
			{
				return;
			}
			if ("com.britero.ProverbiosArabes.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.britero.ProverbiosArabes.extra.STATE");
				intent.getIntExtra("com.britero.ProverbiosArabes.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or names no AudioService.State
				// constant.
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state)
				{
					case Playing:
					{
						updateSeekBar();
						updateControls(true);
						resetBlink();
					}
					break;
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						resetBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Paused:
						updateControls(false);
						startBlink();
						break;
					// Stopped resets the bar and clears the title, unless the title already reads
					// no_track.
					case Stopped:
						resetSeekBar();
						updateControls(false);
						resetBlink();
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so row indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.britero.ProverbiosArabes.broadcast.POSITION_CHANGED".equals(action))
			{
				SeekBar seekBar = Audio458334.this.seekBar;
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.britero.ProverbiosArabes.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.britero.ProverbiosArabes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.britero.ProverbiosArabes.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty text arriving while the service is
				// stopped blanks the title unless it already shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
				return;
			}
			else if (!"com.britero.ProverbiosArabes.broadcast.TRACK_CHANGED".equals(action)
					&& "com.britero.ProverbiosArabes.broadcast.ERROR".equals(action))
			{
				// Errors replace the track title with the message; TRACK_CHANGED reaches none of
				// the branches and changes nothing.
				String errorMessage = intent.getStringExtra("com.britero.ProverbiosArabes.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	/**
	 * Takes the playlist manager's results. Loaded and expanded lists are read from the manager's
	 * static slot and become this screen's list; a missing file starts an expansion, and an
	 * expansion error hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.britero.ProverbiosArabes.Audio458334.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Measured before the list is replaced: the service is treated as showing this
				// screen's list when it has none or holds the same list as the old one.
				boolean isCurrentList = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
				// The stored modes override whatever modes the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist newPlaylist =
						Audio458334_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					// Apply stored playback options
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					// The service is synced before the view refresh so that auto-play in
					// refreshPlaylistView sees the service's updated list.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();
					// The loaded list is written back to the file right away with the modes just
					// applied.
					savePlaylistToFile();
					if (isCurrentList)
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused)
					{
						// handle paused
						startBlink();
					}
				}
			}
			else if ("com.britero.ProverbiosArabes.Audio458334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// No usable file could be loaded, so the list is rebuilt from the resources.
				startPlaylistExpand();
			}
			else if ("com.britero.ProverbiosArabes.Audio458334.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				boolean isCurrentList = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist newPlaylist =
						Audio458334_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					// Apply stored playback options
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();
					// No save here, since startPlaylistExpand asked the manager to save after
					// expanding.
					if (isCurrentList)
					{
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if (!"com.britero.ProverbiosArabes.Audio458334.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.britero.ProverbiosArabes.Audio458334.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// valueOf throws when the status extra names no PlaylistStatus constant; only
				// ERROR_EXPANDING changes anything, by hiding the refresh spinner.
				String statusName =
						intent.getStringExtra("com.britero.ProverbiosArabes.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action =
				intent.getAction();
			if ("com.britero.ProverbiosArabes.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.britero.ProverbiosArabes.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
}
