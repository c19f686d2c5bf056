/*
 * Shows one playlist of audio tracks with transport controls, while playback runs in AudioService
 * and cached copies of remote tracks are handled by AudioCacheService. Both services are bound and
 * the broadcast receivers registered in onStart, then released in onStop, so player updates reach
 * the screen only while it is visible. A fixed playlist is built from four parallel resource
 * arrays. An expandable one goes through Audio246665_PlaylistManager, whose broadcasts replace the
 * activity's playlist and hand it to the player. Most controls drive the player only when its
 * playlist matches the activity's own, and shuffle and repeat modes persist in shared preferences.
 */
package com.soldetro.thepolicemp3songs;

import android.Manifest;
import android.app.Dialog;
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

import com.soldetro.thepolicemp3songs.CacheItem.CacheState;
import com.soldetro.thepolicemp3songs.Playlist.RepeatMode;
import com.soldetro.thepolicemp3songs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as click listener for its own buttons and as row-click and context-menu listener for
 * PlaylistAdapter. The playlist field is the activity's view of the tracks. After a service
 * connection or a playlist broadcast it may be the very instance the player holds, so index and
 * mode changes made here then reach the player directly. audioService and cacheService stay null
 * until their connections fire, so every use checks them first.
 */
public class Audio246665 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {
	private static boolean startupFlag = true;
	/**
	 * Static, so it is shared by every instance of the activity. isParentReachable asks it with
	 * the key "material".
	 */
	private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
	/**
	 * Position of this class's name in the activity_000_classes array, found once in onCreate. It
	 * stays -1 when no entry matches. Share texts pass it to ActivityTitles.get to name the
	 * screen.
	 */
	int activityIndex = -1;
	/**
	 * Set from Playlist.isExpandable. When true, the playlist is loaded, expanded and saved
	 * through Audio246665_PlaylistManager in onCreate, onStop and onRestart. When false, it is
	 * built from resource arrays at creation.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in and restored from
	 * the instance state bundle.
	 */
	private boolean needRefresh;
	/**
	 * Compared by isNewHtml against a live item's URL. When they are equal, the track info dialog
	 * opens without fetching stream data. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is not found. This lets it
	 * survive recreation, and lets the stopped-state handlers tell whether the title already reads
	 * the no-track string.
	 */
	private String statusText;
	/**
	 * Refresh menu item while the menu keeps it. It is null when the menu has none or has not been
	 * built yet, which is what expandRefreshAction checks.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when expandRefreshAction runs before the refresh item exists, so onCreateOptionsMenu can
	 * expand the item once it is found. Cleared whenever the action is expanded or collapsed.
	 */
	private boolean progressOnReady;
	/**
	 * When true, the next service connection, or the next refreshList call that has a service, may
	 * start track 0 (see each site). Both sites always clear it.
	 */
	private boolean refreshPending;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private boolean paused;
	private AudioService audioService;
	private AudioServiceReceiver audioStateReceiver;
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * True while the track info dialog (id 2) is meant to be on screen; the dialog's OK and cancel
	 * handlers clear it. onPrepareDialog fills the dialog only when it is set, and onCreate forces
	 * a fresh playlist load when it was saved as true.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text. onSaveInstanceState reads it from the dialog's scroll
	 * view, and onPrepareDialog reapplies it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog. Each of these fields hides its heading, divider and
	 * text when null or empty. showTrackInfo always clears artist, album and year.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while the progress dialog (id 3) is up; null when no
	 * fetch is pending. It is saved as a parcelable, so a recreated activity can prepare the
	 * dialog again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running loader for the pending item. Cancelling the progress dialog or destroying the
	 * activity cancels it, and its callbacks set it back to null.
	 */
	TrackInfoTask pendingTrackTask;
	private Playlist playlist;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Reconciliation task started on each cache service connection. onStop cancels it so it stops
	 * touching the services once they are unbound.
	 */
	private CacheStateSyncTask cacheSyncTask;
	/**
	 * -1 means no set-as-sound request is waiting. pendingRequestCode holds the sound type's
	 * request code and pendingPosition the playlist position.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * One reusable toast. showToast changes its text and shows it again, so a quick series of mode
	 * changes replaces the message on screen instead of queuing several.
	 */
	private Toast toast = null;
	/**
	 * Tint for the player buttons and time texts. applyThemeColors, called at the end of onCreate
	 * and when the toolbar swatch is ready, may replace this starting value with a theme or swatch
	 * colour.
	 */
	private int accentColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors starts
	 * it from accentColor and blends it with the toolbar theme when that theme resolves.
	 */
	private int iconColor = 0xdfffffff;
	/**
	 * serviceBound turns true in onServiceConnected, while serviceBinding is set before
	 * bindService is called. onStart binds only when both are false, which keeps a pending bind
	 * from being followed by a second one.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set on cache service connection and cleared on disconnect or in onStop. onStart binds the
	 * cache service only while it is false.
	 */
	private boolean cacheBound;
	private CacheBindingRef cacheBindingRef;
	/**
	 * These four gate the context menu. Each one hides its entry in
	 * onCreatePlaylistItemContextMenu and makes onContextItemSelected ignore that group. The
	 * ringtone entry also needs hasPhone.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item. When true, the item is always shown
	 * as an action with the share icon.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Phase of the blinking current-time text: each blinker run applies it and then flips it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so its posts run on the main thread. Loader callbacks use it to
	 * reach dialogs and fields from whatever thread they run on.
	 */
	private final Handler handler = new Handler();

	/**
	 * Request code for the system write-settings screen. It is kept apart from the codes 1, 2 and
	 * 3 that requestSetAsSound uses for the storage permission request.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Called by PlaylistAdapter when a row is tapped. Negative positions are ignored. Any other
	 * position goes to playTrack, which also checks that an item exists there.
	 */
	@Override
	public void onPlaylistItemClick(int position)
	{
		if (position >= 0)
		{
			this.playTrack(position);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio246665_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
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

	/**
	 * Delegates to the static checker shared by all instances, using the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private int lastRotation = -1;
	/**
	 * Runs when AudioService binds. It stores the service, refreshes the controls and starts the
	 * blinker when playback is paused, then reconciles playlists. An empty service playlist
	 * receives the activity's one without autostart, and a matching one replaces the activity's
	 * field so both sides share one instance. The shuffle and repeat icons are redrawn last, from
	 * the stored preferences.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder; the cast fails for any other binder type.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			Audio246665.this.updatePlaybackControls();
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (Audio246665.this.blinker != null)
				{
					// The scheduled flag stops a second post from being queued while one is
					// already pending.
					if (!Audio246665.this.blinker.scheduled)
					{
						Audio246665.this.blinker.handler.postDelayed(Audio246665.this.blinker.toggleRunnable, Audio246665.this.blinker.delayMillis);
						Audio246665.this.blinker.scheduled = true;
					}
				}
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// Null or empty service playlist: this one is handed over with start index 0 and
				// setStartPlaying(false).
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					// Set the initial playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartPlaying(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// Taking the service's instance keeps its current index and playback state.
					// The adapter is pointed at it so the rows show what is actually playing.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setStartPlaying(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					} //if
				} //if

				// Deferred start: a pending request begins track 0 now and is then cleared.
				if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				} //if
			} //if
			Audio246665.this.updateShuffleIcon(Audio246665.this.getShuffleMode());
			Audio246665.this.updateRepeatIcon(Audio246665.this.getRepeatMode());
		} //onServiceConnected

		@SuppressWarnings("synthetic-access")
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared here; onDestroy drops the audioService reference
			// itself.
			Audio246665.this.serviceBound = false;
		}
	}; //playbackConnection

	/**
	 * On connect, asks the cache service for this activity's cache file. If a different file is
	 * current, that one is saved first and this one is left pending, to be loaded once the save
	 * ends. Then the cache states are brought into line with storage and the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// As with the playback binder, the cast needs a ServiceBinder.
			Audio246665.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			Audio246665.this.cacheBound = true;
			if ("Audio246665_cache.dat".length() > 0)
			{
				AudioCacheService service = Audio246665.this.cacheService;
				// No cache file is current yet, so this activity's file is loaded straight away.
				if (service.currentCacheFile == null || service.currentCacheFile.length() == 0)
				{
					service.loadCache("Audio246665_cache.dat");
				}
				else
				{
					if (!"Audio246665_cache.dat".equals(service.currentCacheFile))
					{
						service.pendingLoadName = "Audio246665_cache.dat";
						service.saveCache(service.currentCacheFile);
					}
					else
					{
						// Same file already current: an empty pending name means nothing extra is
						// loaded after a later save.
						service.pendingLoadName = "";
					}
				}
			}
			// A new task is created for each connection because an AsyncTask can execute only
			// once. Keeping it in the field lets onStop cancel it.
			Audio246665.this.cacheSyncTask = new CacheStateSyncTask();
			Audio246665.this.cacheSyncTask.activity = Audio246665.this;
			Audio246665.this.cacheSyncTask.execute();
		} //onServiceConnected

		@SuppressWarnings("synthetic-access")
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Clearing cacheBound lets the next onStart bind again.
			Audio246665.this.cacheBound = false;
			Audio246665.this.cacheBindingRef = null;
		}
	}; //cacheConnection

	/**
	 * Posted on blinker.handler after blinker.delayMillis wherever a paused player is seen. The
	 * preparing, playing and stopped handlers remove pending runs, clear the scheduled flag and
	 * make the time text visible again. The run itself posts nothing.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public final void run()
		{
			if (Audio246665.this.currentTimeView != null)
			{
				// blinkOn starts false, so the first run hides the text and the next one shows it.
				if (Audio246665.this.blinkOn)
				{
					Audio246665.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					Audio246665.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio246665.this.blinkOn = !Audio246665.this.blinkOn;
			}
		} //run
	});

	/**
	 * Seek-bar poller. While the service reports playing, it reposts itself every 1000 ms, each
	 * time copying the position to the bar and the current-time text. It ends once playback stops,
	 * onStop clears seekBar, or onDestroy drops the service.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 writes 0:00 instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					} //if
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, 1000L);
					} //if
				} //if
			} //if
		} //run
	};

	/**
	 * Background pass over every playlist row that brings AudioCacheService states into line with
	 * storage and the player. It returns true when it changed any state, and onPostExecute then
	 * redraws the rows. It reads the activity's fields from its worker thread and checks
	 * isCancelled before each row, so the cancel in onStop ends the loop early.
	 */
	final class CacheStateSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * Set by cacheConnection before execute. The task reaches the playlist and both services
		 * through it.
		 */
		Audio246665 activity;

		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			boolean changed = false;
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				String readState = Environment.getExternalStorageState();
				// Read-only media counts as readable. When storage is neither, read is false and
				// every keepCached entry below is evicted as absent.
				boolean read = Environment.MEDIA_MOUNTED.equals(readState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(readState);
				// Queued downloads are started only on Wi-Fi.
				boolean download = ConnectivityUtil.isWifiConnected();

				if (activity.audioService != null)
				{
					AudioItem playingItem;
					// When the player holds some other playlist, the playing item becomes
					// AudioItem.empty(), so no row here matches it.
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					if (playingThisPlaylist)
					{
						playingItem = activity.audioService.getCurrentItem();
					}
					else
					{
						playingItem = AudioItem.empty();
					} //if

					for (int i = 0, n = activity.playlist.size(); i < n; i++)
					{
						if (isCancelled())
						{
							break;
						} //if

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;

							boolean playingThisItem;
							if ((playingItem != null) && (item.url != null) && (playingItem.url != null))
							{
								// Rows are matched to the playing item by AudioItem.fileName of
								// each URL, ignoring case, not by the full URL.
								playingThisItem = (AudioItem.fileName(item.url).equalsIgnoreCase(AudioItem.fileName(playingItem.url)));
							}
							else
							{
								playingThisItem = false;
							} //if

							if (activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Worked case: keepCached true, storage mounted, file absent; the
								// entry is deleted and changed is set.
								if (cacheItem.keepCached && !(read && activity.cachedFileExists(url)))
								{
									// Missing file - evict from cache
									activity.cacheService.deleteFromCache(url);
									changed = true;
								} //if

								CacheState cacheState = cacheItem.state;
								// Example: on Wi-Fi, a QUEUED remote item that is not live is
								// passed to download(url, false, false), the same call the
								// Download menu action makes.
								if (download && (cacheState == CacheState.QUEUED))
								{
									if (item.isRemote() && !item.source.isLive())
									{
										activity.cacheService.download(item.url, false, false);
									} //if
								}
								else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING))
								{
									// A row left marked PLAYING or STREAMING after the player has
									// moved to another item or playlist is reset to STOPPED.
									// Example: row 2 is marked PLAYING while row 5 now plays, so
									// row 2 becomes STOPPED.
									if (!playingThisPlaylist || !playingThisItem)
									{
										activity.cacheService.setState(url, CacheState.STOPPED);
										changed = true;
									} //if
								} //if
							} //if

							// Each pass stamps the playing row STREAMING, PLAYING or PAUSED from
							// the service. It marks a change even when the state was already
							// right, so the list redraws whenever that row is found playing or
							// paused.
							if (playingThisPlaylist && playingThisItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setState(url, CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setState(url, CacheState.PLAYING);
										changed = true;
									} //if
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setState(url, CacheState.PAUSED);
									changed = true;
								} //if
							} //if
						} //if
					} //for
				}
				else
				{
					// No player bound: only keepCached rows whose files are gone are evicted.
					for (int i = 0, n = activity.playlist.size(); i < n; i++)
					{
						if (isCancelled())
						{
							break;
						} //if

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).keepCached
									&& !(read && activity.cachedFileExists(url)))
							{
								// Missing file - evict from cache
								activity.cacheService.deleteFromCache(url);
								changed = true;
							} //if
						} //if
					} //for
				} //if
			} //if

			return changed;
		} //doInBackground

		@Override
		protected final void onPostExecute(Boolean changedResult)
		{
			// We changed the cache state, so update the playlist display
			if (!isCancelled() && changedResult && (activity.recycler != null))
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				} //if
			} //if
		} //onPostExecute

		@Override
		protected final void onCancelled()
		{
		} //onCancelled
	} //CacheStateSyncTask

	/**
	 * Checks whether the cache service's file path for the URL exists on disk. Returns false with
	 * no cache service or with a null or empty URL.
	 */
	private boolean cachedFileExists(String url)
	{
		return (this.cacheService != null) && (url != null) && (url.length() > 0) && new File(this.cacheService.getFilePath(url)).exists();
	} //cachedFileExists

	/**
	 * False for a null URL and for the URL recorded in lastBadHtml; true otherwise.
	 */
	private boolean isNewHtml(String url)
	{
		return ((url != null) && !url.equals(lastBadHtml));
	} //isNewHtml

	/**
	 * Called from loader callbacks, which may run off the main thread. The pending fields are
	 * cleared at once, and all dialog work is posted to handler. The posted runnable closes the
	 * progress dialog, fills the track info fields and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		this.pendingTrackTask = null;
		this.pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					Audio246665.this.removeDialog(3);

					// Null or the StreamInfo.empty() instance counts as having no stream data.
					if ((info != null) && (info != StreamInfo.empty()))
					{
						String linefeed = System.getProperty("line.separator");
						// Example: title "Intro" and description "Live feed" give "Intro", two
						// line separators, then "Live feed".
						if (info.getDescription().length() > 0)
						{
							Audio246665.this.trackInfoTitle = item.title + linefeed + linefeed + info.getDescription();
						}
						else
						{
							Audio246665.this.trackInfoTitle = item.title;
						} //if
						// Builds status, listener, peak, maximum and bitrate lines from string
						// resources. Any nonzero online value reads as online.
						String shoutcast = "";
						String statusString = (info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						shoutcast += statusString + linefeed;
						shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + linefeed;
						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + linefeed;
						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + linefeed;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
						Audio246665.this.trackInfoShoutcast = shoutcast;
					}
					else
					{
						// No stream information
						Audio246665.this.trackInfoTitle = item.title;
						Audio246665.this.trackInfoShoutcast = "";
					} //if
					// No artist, album or year is filled here, so those sections are hidden. The
					// item's own description fills the description section.
					Audio246665.this.trackInfoArtist = "";
					Audio246665.this.trackInfoAlbum = "";
					Audio246665.this.trackInfoYear = "";
					Audio246665.this.trackInfoDescription = item.description;
					Audio246665.this.trackInfoScrollY = 0;
					Audio246665.this.showingTrackInfo = true;
					Audio246665.this.showDialog(2);
				} //run
			});
		} //if
	} //showTrackInfo

	/**
	 * Each entry's group id names the action and its item id carries the row position;
	 * onContextItemSelected decodes both. Nothing is added when there is no playlist or the
	 * position is invalid. The info entry (group 6) appears only when the row has an item.
	 */
	@Override
	public void onCreatePlaylistItemContextMenu(ContextMenu menu, int position)
	{
		AudioItem item;

		if (this.playlist != null)
		{
			if (this.playlist.isValidIndex(position))
			{
				item = this.playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				} //if

				// The ringtone entry is offered only on devices with telephony, as reported by
				// hasPhone.
				if (this.ringtoneAllowed && this.hasPhone())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (this.notificationAllowed)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmAllowed)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareAllowed)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				} //if
			} //if
		} //if
	} //onCreatePlaylistItemContextMenu

	/**
	 * True when the device reports any phone type, and also when no telephony manager is returned.
	 */
	private boolean hasPhone()
	{
		boolean result;
		TelephonyManager telephony = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		if (telephony != null)
		{
			result = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		else
		{
			result = true;
		} //if
		return result;
	} //hasPhone

	/**
	 * On return from the system write-settings screen, repeats the set-as-sound request saved in
	 * pendingRequestCode and pendingPosition. If permission is still missing, both are reset to
	 * -1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_WRITE_SETTINGS:
			{
				if (this.canWriteSettings())
				{
					// -1 in either field means the request was already withdrawn.
					if (this.pendingRequestCode != -1 && this.pendingPosition != -1)
					{
						this.requestSetAsSound(this.pendingRequestCode, this.pendingPosition);
					} // if
				}
				else
				{
					this.pendingRequestCode = -1;
					this.pendingPosition = -1;
				} //if
				break;
			} //PERMISSION_REQUEST_WRITE_SETTINGS
		} //switch
		super.onActivityResult(requestCode, resultCode, data);
	} //onActivityResult

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons. Play, pause and stop go to the service as intents. Previous and
	 * next go to the service only when it holds this playlist; otherwise they move the local
	 * current index and redraw the rows, and with no playlist they show an error.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (this.audioService != null)
				{
					// Play always hands over the activity's playlist first. It starts from the
					// playlist's current index, or 0 when there is no playlist, and sends
					// PLAYER_TYPE as 0.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.soldetro.thepolicemp3songs.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.soldetro.thepolicemp3songs.extra.PLAYER_TYPE", 0);
					this.startService(intent);
				} //if
			}
			else if (id == R.id.pause)
			{
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				} //if
			}
			else if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				} //if
			}
			else if (id == R.id.prev)
			{
				if (this.isPlayingPlaylist())
				{
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null)
				{
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					} //if
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} //if
			}
			else if (id == R.id.next)
			{
				if (this.isPlayingPlaylist())
				{
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null)
				{
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					} //if
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} //if
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE, taking the stored
				// mode as the current one.
				if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					this.setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				} //if
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
				// the new mode each time.
				RepeatMode mode = this.getRepeatMode();
				switch (mode)
				{
					case OFF:
					{
						this.setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					} //OFF

					case ONE_TRACK:
					{
						this.setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					} //ONE_TRACK

					case ALL_TRACKS:
					{
						this.setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					} //ALL_TRACKS

					default:
					{
						break;
					} //default
				} //switch
			} //if
		} //if
	} //onClick

	/**
	 * Runs the action chosen from a row's context menu. The item id is the row position and the
	 * group id is the action; an item id of -1 goes straight to the base class. Groups handled
	 * here return true even when a guard skipped the action, while unknown groups return the base
	 * class result.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result;
		final int position = item.getItemId();
		Context context = getApplicationContext();
		AudioCacheService service;
		AudioItem audioItem;

		if (position == -1)
		{
			result = super.onContextItemSelected(item);
		}
		else
		{
			switch (item.getGroupId())
			{
				case 1: // Set ringtone
				{
					if (this.ringtoneAllowed)
					{
						// On API level M and later, writing a system sound needs the
						// write-settings grant. Without it the user is first sent to the system
						// screen, and onActivityResult repeats this request on return.
						if (canWriteSettings())
						{
							this.requestSetAsSound(1, position);
						}
						else
						{
							this.requestWriteSettingsPermission(1, position);
						} //if
					} //if
					break;
				} //1

				case 2: // Set notification sound
				{
					if (this.notificationAllowed)
					{
						if (canWriteSettings())
						{
							this.requestSetAsSound(2, position);
						}
						else
						{
							this.requestWriteSettingsPermission(2, position);
						} //if
					} //if
					break;
				} //2

				case 3: // Set alarm sound
				{
					if (this.alarmAllowed)
					{
						if (canWriteSettings())
						{
							this.requestSetAsSound(3, position);
						}
						else
						{
							this.requestWriteSettingsPermission(3, position);
						} //if
					} //if
					break;
				} //3

				case 4: // Share track
				{
					if (this.shareAllowed)
					{
						AudioItem selectedAudioItem;

						Intent shareIntent = null;

						String shareText = "";

						if (this.playlist != null)
						{
							selectedAudioItem = playlist.getItem(position);
							if (selectedAudioItem != null)
							{
								// The share text describes the row. When it comes back empty, the
								// screen's title is used instead.
								shareText = this.describeItem(selectedAudioItem);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
								} //if

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							} //if
						}
						else
						{
							// No playlist
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						} //if

						if (shareIntent != null)
						{
							this.startActivity(shareIntent);
						} //if
					} //if
					break;
				} //4

				case 6: // Track info
				{
					if (this.playlist != null)
					{
						audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							this.pendingTrackItem = audioItem;
							// Showing dialog 3 makes onPrepareDialog start the loader for
							// pendingTrackItem.
							showDialog(3);
						} //if
					} //if
					break;
				} //6

				case 11: // Cache
				{
					if (this.playlist != null)
					{
						audioItem = this.playlist.getItem(position);
						// Only remote items that are not live are cached or downloaded.
						if ((audioItem != null) && audioItem.isRemote() && !audioItem.source.isLive())
						{
							if (this.cacheService != null)
							{
								// With the cache service bound, the download starts directly.
								// Otherwise the service is started with an intent carrying the URL
								// and the AUTOPLAY flag: true for Cache, false for Download.
								this.cacheService.download(audioItem.url, false, true);
							}
							else
							{
								Intent intent = new Intent("com.soldetro.thepolicemp3songs.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
								intent.putExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.soldetro.thepolicemp3songs.extra.AUTOPLAY", true);
								this.startService(intent);
							} //if
						} //if
					} //if
					break;
				} //11

				case 12: // Download
				{
					if (this.playlist != null)
					{
						audioItem = this.playlist.getItem(position);
						if ((audioItem != null) && audioItem.isRemote() && !audioItem.source.isLive())
						{
							if (this.cacheService != null)
							{
								this.cacheService.download(audioItem.url, false, false);
							}
							else
							{
								Intent intent = new Intent("com.soldetro.thepolicemp3songs.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
								intent.putExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.soldetro.thepolicemp3songs.extra.AUTOPLAY", false);
								this.startService(intent);
							} //if
						} //if
					} //if
					break;
				} //12

				case 13: // Stop download
				{
					if ((this.playlist != null) && (this.cacheService != null))
					{
						audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							service = this.cacheService;
							String url = audioItem.url;
							// A cancel is sent to FileDownloader only while the cache reports the
							// URL as DOWNLOADING.
							if ((service.cache != null) && (url != null) && (url.length() > 0))
							{
								CacheState cacheState = service.cache.getState(url);
								if ((cacheState != CacheState.QUEUED) && (cacheState == CacheState.DOWNLOADING))
								{
									Intent intent = new Intent("com.soldetro.thepolicemp3songs.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
									intent.putExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI", url);
									service.startService(intent);
								} //if
							} //if
						} //if
					} //if
					break;
				} //13

				// Play and Go to both make the row current and play it.
				case 14: // Play
				{
					this.playTrack(position);
					break;
				} //14

				case 15: // Go to
				{
					this.playTrack(position);
					break;
				} //15

				case 16: // Pause
				{
					if ((this.audioService != null) && (this.playlist != null))
					{
						// Acts only when the player holds this playlist and select accepts the
						// position, which also moves the playlist's current index.
						if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.select(position))
						{
							audioService.startIndex = 0;
							audioService.setStartPlaying(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							this.startService(intent);
						} //if
					} //if
					break;
				} //16

				case 17: // Stop
				{
					if ((this.audioService != null) && (this.playlist != null))
					{
						if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.select(position))
						{
							audioService.startIndex = 0;
							audioService.setStartPlaying(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							this.startService(intent);
						} //if
					} //if
					break;
				} //17

				// When the player holds this playlist and the row can be selected, the player is
				// rewound to 0 before the queue. Otherwise only the cache entry is queued. The
				// rows are redrawn whenever either path ran.
				case 18: // Play cache
				{
					if ((this.audioService != null) && (this.playlist != null))
					{
						boolean updateList = false;
						if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.select(position))
						{
							audioService.startIndex = 0;
							audioService.setStartPlaying(false);
							audioService.seekTo(0);
							if (this.cacheService != null)
							{
								// Queues the item's URL with the cache service at value 0.
								this.cacheService.updateItem(this.playlist.getUrl(position), 0, CacheState.QUEUED);
							} //if
							updateList = true;
						}
						else if (this.cacheService != null)
						{
							this.cacheService.updateItem(this.playlist.getUrl(position), 0, CacheState.QUEUED);
							updateList = true;
						} //if

						if (updateList)
						{
							RecyclerView.Adapter adapter = this.recycler.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							} //if
						} //if
					}
					break;
				} //18

				// Deletion goes to the bound cache service or, without one, through a DELETE
				// intent carrying the URL.
				case 19: // Delete cache
				{
					if (this.playlist != null)
					{
						audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							if (this.cacheService != null)
							{
								this.cacheService.deleteFromCache(audioItem.url);
							}
							else
							{
								Intent intent = new Intent("com.soldetro.thepolicemp3songs.AudioCache.action.DELETE", null, context, AudioCacheService.class);
								intent.putExtra("com.soldetro.thepolicemp3songs.extra.FROM_URI", audioItem.url);
								this.startService(intent);
							} //if
						} //if
					} //if
					break;
				} //19

				default:
				{
					// Unknown groups return the base result directly and skip the result = true
					// below.
					return super.onContextItemSelected(item);
				} //default
			} //switch

			result = true;
		} //if

		return result;
	} //onContextItemSelected

	/**
	 * Order matters here. The controls stub is inflated and the buttons wired before anything
	 * looks them up, and the recycler is set up before refreshList can attach an adapter. Saved
	 * state is restored before deciding how to obtain the playlist. Theme colours are applied last
	 * so they reach the inflated controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio246665_activity_title);

		ViewStub musicControls = this.findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			// If null, no controls were inflated, so remove stub
			if (view == null)
			{
				musicControls.setVisibility(View.GONE);
			} //if
		} //if

		if (this.playButton == null)
		{
			this.playButton = this.findViewById(R.id.play);
		} //if
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		} //if
		if (this.pauseButton == null)
		{
			this.pauseButton = this.findViewById(R.id.pause);
		} //if
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		} //if
		ImageButton button = this.findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		} //if
		button = this.findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		} //if
		button = this.findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		} //if
		button = this.findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		} //if

		recycler = this.findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(this.layoutManager);

		// Finds this class among activity_000_classes by full name. Example: package p with
		// entries {"A", "Audio246665"} gives index 1 when the class name is "p.Audio246665".
		if (activityIndex == -1)
		{
			String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
			String activityName = getClass().getName();
			String packageName = getPackageName() + ".";
			int classIndex = -1;
			for (int i = 0, n = classNamesArray.length; i < n; i++)
			{
				String className = classNamesArray[i];
				if (activityName.equals(packageName + className))
				{
					classIndex = i;
					break;
				} //if
			} //for
			activityIndex = classIndex;
		} //if

		boolean getTrack = false;
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch and an open info dialog both count as needing track data, which
			// forces a fresh playlist load below.
			getTrack = (this.pendingTrackItem != null) || this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			} //if
			this.progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} //if

		this.refreshPending = false;
		// When the playlist manager is not already loading or expanding, an expandable playlist is
		// loaded from storage. A fixed one is built here from the four parallel resource arrays.
		if (!Audio246665_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this);
			if (this.playlistExpandable)
			{
				// Force a fresh load when track info is being shown or fetched
				long maxAge;
				if (this.showingTrackInfo || getTrack)
				{
					// maxAge 0 accepts no stored copy, so a fresh one is loaded. Otherwise a
					// stored copy up to the manager's default age (24 hours) is used.
					maxAge = 0;
				}
				else
				{
					maxAge = Audio246665_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE_MILLISECS;
				} //if
				// needRefresh keeps the refresh action in the menu. The load result is handled by
				// PlaylistManagerReceiver.
				this.needRefresh = true;
				this.loadPlaylistWithMaxAge(maxAge);
			}
			else
			{
				// Load list of tracks into the detail content area
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same key, so both routes build playlists with the same
				// identity fields.
				playlistBuilder.key = "Audio246665/playlist_727418_686881_246665";
				playlistBuilder.expanderState = Playlist.PlaylistBuilder.ExpanderState.NOT_EXPANDABLE;
				Resources res = this.getResources();
				String[] trackUrls = res.getStringArray(R.array.Audio246665_track_files);
				String[] trackTitles = res.getStringArray(R.array.Audio246665_track_titles);
				String[] trackDescriptions = res.getStringArray(R.array.Audio246665_track_descriptions);
				String[] trackTypes = res.getStringArray(R.array.Audio246665_track_types);
				// The arrays are parallel: entry i of each one describes track i.
				playlistBuilder.setTracks(trackUrls, trackTitles, trackDescriptions, trackTypes);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = this.getShuffleMode();
				playlistBuilder.repeatMode = this.getRepeatMode();
				playlistBuilder.className = this.getClass().getName();
				playlist = playlistBuilder.build();
				// Attaches the adapter and restores the saved scroll row.
				this.refreshList();
			} //if
		}
		else
		{
			// The manager is already loading or expanding, so no new request is made. On a fresh
			// start the expandable flag is set here, and an ongoing expansion shows the refresh
			// progress.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this);
				this.needRefresh = this.playlistExpandable;
			} //if

			if (Audio246665_PlaylistManager.isExpanding(this))
			{
				this.expandRefreshAction();
			} //if
		} //if

		// Let the volume hardware buttons control the music stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads load into the content ad layout.
		AdLoader.load(this, this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.lastRotation = display.getRotation();
		} //if
		// -1 tells applyThemeColors to take the colour from the toolbar theme.
		this.applyThemeColors(-1);
	} //onCreate

	@Override
	protected void setContentView()
	{
		super.setContentView(R.layout.audio_main);
	} //setContentView

	/**
	 * Builds the managed dialogs: 2 is the track info alert and 3 is the indeterminate progress
	 * shown while info loads. A managed dialog is created once, then refilled by onPrepareDialog
	 * each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
			{
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Both closing paths clear showingTrackInfo, so later prepares and saved
						// state no longer treat the info as shown.
						Audio246665.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						Audio246665.this.showingTrackInfo = false;
					}
				}).create();
				break;
			} //2

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					@SuppressWarnings("synthetic-access")
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling tears things down only when a task is running: the task is
						// cancelled, both pending references are dropped and the dialog is
						// removed.
						if (Audio246665.this.pendingTrackTask != null)
						{
							Audio246665.this.pendingTrackTask.cancel(true);
							Audio246665.this.pendingTrackTask = null;
							Audio246665.this.pendingTrackItem = null;
							Audio246665.this.removeDialog(3);
						} //if
					}
				});
				dialog = progressDialog;
				break;
			} //3

			default:
			{
				dialog = super.onCreateDialog(id);
			} //default
		} //switch
		return dialog;
	} //onCreateDialog

	/**
	 * Inflates the options menu, then keeps or removes the share and refresh items according to
	 * shareMenuVisible and needRefresh. A refresh expansion requested before the menu existed
	 * (progressOnReady) is applied now. The result comes from the base class's three-argument
	 * variant.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} //if
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			} //if
		}
		else
		{
			menu.removeItem(R.id.share);
		} //if
		if (this.needRefresh)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressOnReady)
			{
				this.expandRefreshAction();
			} //if
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		} //if

		return super.onCreateOptionsMenu(inflater, menu, false);
	} //onCreateOptionsMenu

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A running info loader is cancelled and both pending references are dropped, along with
		// the service reference.
		if (this.pendingTrackTask != null)
		{
			this.pendingTrackTask.cancel(true);
			this.pendingTrackTask = null;
		} //if
		this.pendingTrackItem = null;
		this.audioService = null;
	} //onDestroy

	/**
	 * Handles options items. Shuffle items, and repeat items when there is no playlist, leave
	 * handled false so the base class also sees them; unknown items also go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				String shareText = "";
				Intent shareIntent;
				// With a track loaded in the player, the share text is its title wrapped in the
				// listening_to string, unless the title is the no-track string, followed by the
				// item's URL. Otherwise it describes the playlist's current item, and failing both
				// it uses the screen's title. Example: title "Intro" and URL u give
				// listening_to("Intro"), a space, then u.
				if (this.audioService != null && this.audioService.hasTrack())
				{
					String title = this.audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					} //if
					AudioItem playingItem = this.audioService.getCurrentItem();
					if (playingItem != null && playingItem.hasUrl())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						} //if
						shareText += playingItem.url;
					} //if
				}
				else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
				{
					shareText = this.describeItem(playlist.getCurrentItem());
				} //if
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
				} //if

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(shareIntent);
				break;
			} //share

			case R.id.stop:
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				} //if
				break;
			} //stop

			case R.id.refresh:
			{
				// The scroll row is saved before the playlist is rebuilt, so refreshList can
				// restore it afterwards.
				this.savePosition();
				this.expandPlaylist();
				break;
			} //refresh

			case R.id.shuffle_mode_on:
			{
				this.setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			} //shuffle_mode_on

			case R.id.shuffle_mode_off:
			{
				this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			} //shuffle_mode_off

			case R.id.repeat_mode_off:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				} //if
				break;
			} //repeat_mode_off

			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				} //if
				break;
			} //repeat_mode_single

			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				} //if
				break;
			} //repeat_mode_all

			case R.id.goto_current_track:
			{
				// This item only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			} //goto_current_track

			default:
			{
				handled = false;
			} //default
		} //switch

		return (handled || super.onOptionsItemSelected(item));
	} //onOptionsItemSelected

	/**
	 * Saves the first fully visible row and the playback details each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		this.savePosition();
		this.paused = false;
	} //onPause

	/**
	 * Fills a managed dialog just before it is shown. For dialog 2, each section hides its
	 * heading, divider and text when its field is empty. For dialog 3, it starts a loader for
	 * pendingTrackItem, chosen by source: live stream, asset or file.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		View view;

		switch (id)
		{
			case 2:
			{
				if (this.showingTrackInfo && (this.trackInfoView != null))
				{
					TextView text = this.trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						// An empty or null title shows the track_has_no_title string.
						if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
						{
							text.setText(this.trackInfoTitle);
						}
						else
						{
							text.setText(getString(R.string.track_has_no_title));
						} //if
					} //if

					boolean show;

					show = ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0));
					view = this.trackInfoView.findViewById(R.id.artist_heading);
					if (view != null)
					{
						view.setVisibility(show ? View.VISIBLE : View.GONE);
					} //if
					view = this.trackInfoView.findViewById(R.id.artist_line);
					if (view != null)
					{
						view.setVisibility(show ? View.VISIBLE : View.GONE);
					} //if
					text = this.trackInfoView.findViewById(R.id.artist_text);
					if (text != null)
					{
						if (show)
						{
							text.setText(this.trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
						else
						{
							text.setVisibility(View.GONE);
						} //if
					} //if

					show = ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0));
					view = this.trackInfoView.findViewById(R.id.album_heading);
					if (view != null)
					{
						view.setVisibility(show ? View.VISIBLE : View.GONE);
					} //if
					view = this.trackInfoView.findViewById(R.id.album_line);
					if (view != null)
					{
						view.setVisibility(show ? View.VISIBLE : View.GONE);
					} //if
					text = this.trackInfoView.findViewById(R.id.album_text);
					if (text != null)
					{
						if (show)
						{
							text.setText(this.trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
						else
						{
							text.setVisibility(View.GONE);
						} //if
					} //if

					show = ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0));
					view = this.trackInfoView.findViewById(R.id.year_heading);
					if (view != null)
					{
						view.setVisibility(show ? View.VISIBLE : View.GONE);
					} //if
					view = this.trackInfoView.findViewById(R.id.year_line);
					if (view != null)
					{
						view.setVisibility(show ? View.VISIBLE : View.GONE);
					} //if
					text = this.trackInfoView.findViewById(R.id.year_text);
					if (text != null)
					{
						if (show)
						{
							text.setText(this.trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
						else
						{
							text.setVisibility(View.GONE);
						} //if
					} //if

					show = ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0));
					view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					if (view != null)
					{
						view.setVisibility(show ? View.VISIBLE : View.GONE);
					} //if
					view = this.trackInfoView.findViewById(R.id.shoutcast_line);
					if (view != null)
					{
						view.setVisibility(show ? View.VISIBLE : View.GONE);
					} //if
					text = this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (text != null)
					{
						if (show)
						{
							text.setText(this.trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
						else
						{
							text.setVisibility(View.GONE);
						} //if
					} //if

					show = ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0));
					view = this.trackInfoView.findViewById(R.id.description_heading);
					if (view != null)
					{
						view.setVisibility(show ? View.VISIBLE : View.GONE);
					} //if
					view = this.trackInfoView.findViewById(R.id.description_line);
					if (view != null)
					{
						view.setVisibility(show ? View.VISIBLE : View.GONE);
					} //if

					text = this.trackInfoView.findViewById(R.id.description_text);
					if (text != null)
					{
						if (show)
						{
							text.setText(this.trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the text has been laid
								// out; before layout the scroll view has no content height to
								// scroll through.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									} //run
								});
							} //if
						}
						else
						{
							text.setVisibility(View.GONE);
						} //if
					} //if
				} //if
				break;
			} //2

			case 3:
			{
				final AudioItem item = this.pendingTrackItem;
				if (item != null)
				{
					// Live items fetch stream info from their URL unless isNewHtml rejects it. In
					// that case the dialog opens at once with empty info.
					if (item.source.isLive())
					{
						String url = item.url;
						if (this.isNewHtml(url))
						{
							this.pendingTrackItem = item;
							// Each callback ends the pending fetch. Completion shows the info,
							// while cancel and error post a clean-up that clears both pending
							// fields and closes the progress dialog.
							TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
							{
								@Override
								@SuppressWarnings("synthetic-access")
								public final void onCompletion(final StreamInfo info)
								{
									showTrackInfo(item, info);
								}

								@Override
								public final void onCancelled()
								{
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public final void run()
											{
												pendingTrackTask = null;
												pendingTrackItem = null;
												Audio246665.this.removeDialog(3);
											}
										});
									} //if
								}

								@Override
								public final void onError(String message)
								{
									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public final void run()
											{
												pendingTrackTask = null;
												pendingTrackItem = null;
												Audio246665.this.removeDialog(3);
											} //run
										});
									} //if
								} //onError
							};
							StreamInfoLoader streamInfoTask = new StreamInfoLoader(callback);
							this.pendingTrackTask = streamInfoTask;
							streamInfoTask.execute(new String[]{url});
						}
						else
						{
							this.showTrackInfo(item, StreamInfo.empty());
						} //if
					}
					else
					{
						this.pendingTrackItem = item;
						TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
						{
							@Override
							@SuppressWarnings("synthetic-access")
							public final void onCompletion(final StreamInfo info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public final void onCancelled()
							{
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@SuppressWarnings("synthetic-access")
										@Override
										public final void run()
										{
											pendingTrackTask = null;
											pendingTrackItem = null;
											Audio246665.this.removeDialog(3);
										} //run
									});
								} //if
							}

							@Override
							public final void onError(String message)
							{
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											pendingTrackTask = null;
											pendingTrackItem = null;
											Audio246665.this.removeDialog(3);
										} //run
									});
								} //if
							} //onError
						};
						// Assets are opened as file descriptors, relative to the playlist folder
						// when one is set.
						if (item.isAsset())
						{
							AssetTrackInfoLoader loader = new AssetTrackInfoLoader(callback);
							this.pendingTrackTask = loader;
							try
							{
								String assetUrl = item.url;
								String folder = this.playlist.folder;
								// Example: folder "music" and URL "a.mp3" open the asset
								// "music/a.mp3".
								if ((folder != null) && !"".equals(folder))
								{
									assetUrl = folder + "/" + assetUrl;
								} //if
								AssetFileDescriptor descriptor = getAssets().openFd(assetUrl);
								loader.execute(new AssetFileDescriptor[]{descriptor});
							}
							catch (IOException exception)
							{
								// If the asset cannot be opened, the fetch is abandoned and the
								// progress dialog is closed on the main thread.
								exception.printStackTrace();
								this.pendingTrackTask = null;
								this.pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											Audio246665.this.removeDialog(3);
										} //run
									});
								} //if
							}
						}
						else
						{
							// Other items are read by URL with the file loader.
							FileTrackInfoLoader loader = new FileTrackInfoLoader(callback);
							this.pendingTrackTask = loader;
							loader.execute(new String[]{item.url});
						} //if
					} //if
				}
				else
				{
					// No item to load, as when state was restored without one: the progress dialog
					// is closed.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								pendingTrackTask = null;
								Audio246665.this.removeDialog(3);
							} //run
						});
					} //if
				} //if
				break;
			} //3
		} //switch
	} //onPrepareDialog

	/**
	 * Checks the submenu items that match the stored modes before the menu shows. When the stored
	 * shuffle mode is SEQUENTIAL, shuffle_mode_off is checked; otherwise shuffle_mode_on is
	 * checked. Repeat modes outside the three known ones check repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		SubMenu submenu;
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null)
			{
				boolean shuffleOn = (this.getShuffleMode() == ShuffleMode.SEQUENTIAL);
				int menuItemId = shuffleOn ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(menuItemId);
				if (item != null)
				{
					item.setChecked(true);
				} //if
			} //if
		} //if

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			submenu = repeatMenuItem.getSubMenu();
			if (submenu != null)
			{
				int repeatMenuId;
				RepeatMode mode = this.getRepeatMode();
				switch (mode)
				{
					case OFF:
					{
						repeatMenuId = R.id.repeat_mode_off;
						break;
					} //OFF

					case ONE_TRACK:
					{
						repeatMenuId = R.id.repeat_mode_single;
						break;
					} //ONE_TRACK

					case ALL_TRACKS:
					{
						repeatMenuId = R.id.repeat_mode_all;
						break;
					} //ALL_TRACKS

					default:
					{
						repeatMenuId = R.id.repeat_mode_off;
					} //default
				} //switch
				MenuItem item = submenu.findItem(repeatMenuId);
				if (item != null)
				{
					item.setChecked(true);
				} //if
			} //if
		} //if

		return super.onPrepareOptionsMenu(menu);
	} //onPrepareOptionsMenu

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// Request codes 1, 2 and 3 come from requestSetAsSound. pendingPosition holds the
			// playlist position saved there. The second argument is the RingtoneManager type.
			case 1:
			{
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSoundType(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
				} //if
				break;
			} //1

			case 2:
			{
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSoundType(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				} //if
				break;
			} //2

			case 3:
			{
				// If the request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsSoundType(this.pendingPosition, RingtoneManager.TYPE_ALARM);
				} //if
				break;
			} //3

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} //default
		} //switch

		// The pending request is cleared after every result, granted or not, including codes
		// passed to the base class.
		this.pendingRequestCode = -1;
		this.pendingPosition = -1;
	} //onRequestPermissionsResult

	/**
	 * Acts only for an expandable playlist: ads resume and the manager's status decides what
	 * happens. EXPANDED starts a new expansion and SAVED reloads the stored copy with the default
	 * age; other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			AdLoader.resume();

			PlaylistStatus status = Audio246665_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylistWithMaxAge(Audio246665_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
			} //if
		} //if
	} //onRestart

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	} //onRestoreInstanceState

	@Override
	protected void onResume()
	{
		super.onResume();
	} //onResume

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.paused = true;
		return super.onRetainCustomNonConfigurationInstance();
	} //onRetainCustomNonConfigurationInstance

	/**
	 * Saves the track info fields and the flags read back in onCreate. The info scroll offset is
	 * read from the live dialog only while it is shown; otherwise it is not written and restores
	 * as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		} //if
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && (this.trackInfoView != null))
		{
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			} //if
		} //if
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressOnReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	} //onSaveInstanceState

	/**
	 * Binds to both services and registers the three receivers, each only when not already done,
	 * then refreshes the controls. onStop undoes each step, so binds and registrations stay paired
	 * across visibility cycles.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind to the service (if not already bound)
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			// The bind intent carries the START action and PLAYER_TYPE 0. BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.soldetro.thepolicemp3songs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.soldetro.thepolicemp3songs.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		} //if

		if (!this.cacheBound)
		{
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		} //if

		if (this.audioStateReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.soldetro.thepolicemp3songs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.soldetro.thepolicemp3songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.soldetro.thepolicemp3songs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.soldetro.thepolicemp3songs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.soldetro.thepolicemp3songs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioStateReceiver = new AudioServiceReceiver();
			if (this.audioStateReceiver != null)
			{
				this.registerReceiver(this.audioStateReceiver, intentFilter);
			} //if
		} //if

		if (this.ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.soldetro.thepolicemp3songs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.soldetro.thepolicemp3songs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.registerReceiver(this.ringtoneReceiver, intentFilter);
			} //if
		} //if

		if (this.playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.soldetro.thepolicemp3songs.Audio246665.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.soldetro.thepolicemp3songs.Audio246665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.soldetro.thepolicemp3songs.Audio246665.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.soldetro.thepolicemp3songs.Audio246665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.soldetro.thepolicemp3songs.Audio246665.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.registerReceiver(this.playlistReceiver, intentFilter);
			} //if
		} //if

		// This runs before the connection arrives, so on a first start the seek bar stays disabled
		// until onServiceConnected refreshes the controls.
		this.updatePlaybackControls();
	} //onStart

	/**
	 * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding. Then the sync task is cancelled, both services are unbound, the receivers are
	 * unregistered and cached views are dropped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (this.playlistExpandable)
		{
			if (!Audio246665_PlaylistManager.isSavingOrExpanding(this))
			{
				// Save the playlist to storage
				this.savePlaylist();
			} //if
		} // if

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		} //if

		if (this.serviceBound)
		{
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		} //if

		if (this.cacheBound)
		{
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		} //if

		if (this.audioStateReceiver != null)
		{
			this.unregisterReceiver(this.audioStateReceiver);
			this.audioStateReceiver = null;
		} //if

		if (this.ringtoneReceiver != null)
		{
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		} //if

		if (this.playlistReceiver != null)
		{
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		} //if

		// Clearing trackTitleView makes the next updatePlaybackControls rewrite the title, and
		// clearing seekBar ends the seekUpdater loop at its next run.
		this.trackTitleView = null;
		this.seekBar = null;
		this.collapseRefreshAction();
	} //onStop

	/**
	 * -1 means no toolbar colour, which leaves the controls' background as it was. The button
	 * colour is passed on either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColorValue, int buttonsColor)
	{
		if (toolbarColorValue != -1)
		{
			this.toolbarColor = toolbarColorValue;
			LinearLayout controls = this.findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(this.toolbarColor);
			} //if
		} //if

		this.applyThemeColors(buttonsColor);
	} //onToolbarSwatchReady

	@Override
	protected void onUserLeaveHint()
	{
	} //onUserLeaveHint

	/**
	 * A buttonColor of -1 takes the accent from the toolbar theme's primary colour, when the theme
	 * attribute resolves. Play, pause, previous, next and the time texts take the accent. Shuffle
	 * and repeat take iconColor, which is the accent blended with the toolbar theme.
	 */
	private void applyThemeColors(int buttonColor)
	{
		if (buttonColor == -1)
		{
			int themeAttr = ThemeAttrs.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeAttr != 0)
			{
				this.accentColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getTheme(this, themeAttr));
			} //if
		}
		else
		{
			this.accentColor = buttonColor;
		} //if

		this.iconColor = this.accentColor;
		int themeRes = ThemeAttrs.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			this.iconColor = ThemeAttrs.blend(ThemeAttrs.getTheme(this, themeRes), this.accentColor);
		}

		ImageView icon = this.findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		} //if
		icon = this.findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		} //if

		TextView textView = this.findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		} //if
		textView = this.findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		} //if

		icon = this.findViewById(R.id.prev);
		if (icon != null)
		{
			icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		} //if
		icon = this.findViewById(R.id.next);
		if (icon != null)
		{
			icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		} //if
		icon = this.findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		} //if
		icon = this.findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		} //if

		textView = this.findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		} //if
	} //applyThemeColors

	/**
	 * The playlist is placed in the manager's static current slot before the SAVE intent, which
	 * carries the file name, starts the service.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.soldetro.thepolicemp3songs.Audio246665.PlaylistManager.action.SAVE", null, this, Audio246665_PlaylistManager.class);
		intent.putExtra("com.soldetro.thepolicemp3songs.PlaylistManager.extra.FILENAME", "Audio246665_playlist.json");
		Audio246665_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	} //savePlaylist

	/**
	 * Attaches an adapter on first use or swaps the playlist into the existing one. It then
	 * scrolls to the row savePosition stored under listIndex, or row 0 when none is stored. A
	 * pending start plays track 0 if the player is stopped, or paused on another playlist, and the
	 * flag is cleared either way.
	 */
	private void refreshList()
	{
		if (this.recycler != null)
		{
			if (this.recycler.getAdapter() == null)
			{
				this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(this.playlist);
				} //if
			} //if
			SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				int position = settings.getInt("listIndex", 0);
				if (this.layoutManager != null)
				{
					this.layoutManager.scrollToPosition(position);
				} //if
			} //if
			if (this.refreshPending && (this.playlist != null) && (this.audioService != null))
			{
				boolean playlistLoaded = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistLoaded))
				{
					this.playTrack(0);
				} //if
				this.refreshPending = false;
			} //if
		} //if
	} //refreshList

	/**
	 * The stored mode lives in a preferences file shared with setShuffleMode and defaults to
	 * SEQUENTIAL. valueOf throws IllegalArgumentException when the stored name matches no
	 * constant. The later fallbacks apply only when mode is still null.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode;

		mode = null;

		SharedPreferences settings = this.getSharedPreferences("com.soldetro.thepolicemp3songs.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			String modeString = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(modeString);
		} //if
		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getShuffleMode();
			}
			else
			{
				mode = ShuffleMode.SEQUENTIAL;
			} //if
		} //if

		return mode;
	} //getShuffleMode

	/**
	 * Same pattern as getShuffleMode, under the key REPEAT_MODE and defaulting to OFF.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode mode;

		mode = null;

		SharedPreferences settings = this.getSharedPreferences("com.soldetro.thepolicemp3songs.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			String modeString = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeString);
		} //if
		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			} //if
		} //if

		return mode;
	} //getRepeatMode

	/**
	 * Stores the first fully visible row under listIndex and, when there is a playlist, its
	 * playback state name and current index. Example: with rows 4 to 9 fully visible, 4 is stored.
	 * commit writes synchronously, so the values are on disk before the method returns.
	 */
	private void savePosition()
	{
		if (this.layoutManager != null)
		{
			// NO_POSITION means no row is fully visible, so position 0 is stored instead.
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			} //if

			SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					} //if
					editor.commit();
				} //if
			} //if
		} //if
	} //savePosition

	/**
	 * True only when the service and a playlist both exist and the playlist matches the one the
	 * service holds. Most controls use it to decide whether to drive the player.
	 */
	private boolean isPlayingPlaylist()
	{
		return ((this.audioService != null) && (this.playlist != null)) && this.playlist.matches(this.audioService.getPlaylist());
	} //isPlayingPlaylist

	/**
	 * Prepares a new playlist before handing it to the player. When the player holds a different
	 * instance that matches newPlaylist, the new playlist's current index is moved to the item
	 * actually playing, and the player's playback state is copied in. A non-matching service
	 * playlist leaves the player untouched; with no service playlist, newPlaylist is handed over
	 * directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((this.audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareComparison();
				Playlist current = this.playlist;
				boolean same;
				if (current == servicePlaylist)
				{
					same = true;
				}
				else if (current instanceof Playlist)
				{
					// Field-by-field comparison of the activity's playlist with the player's. Any
					// difference means the player's index may not carry over.
					same = Equality.equal(servicePlaylist.className, current.className)
							&& Equality.equal(servicePlaylist.key, current.key)
							&& Equality.equal(servicePlaylist.title, current.title)
							&& Equality.equal(servicePlaylist.folder, current.folder)
							&& Equality.equal(servicePlaylist.shuffleMode, current.shuffleMode)
							&& Equality.equal(servicePlaylist.source, current.source)
							&& Equality.equal(servicePlaylist.repeatMode, current.repeatMode)
							&& Equality.equal(servicePlaylist.expanderState, current.expanderState)
							&& Equality.equal(servicePlaylist.items, current.items)
							&& Equality.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
				}
				else
				{
					same = false;
				} //if

				if (!same)
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					} //if
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept when its item is the playing item. Otherwise the
					// playing item is looked up in newPlaylist, first with equals and then by URL
					// ignoring case. Example: service index 3 holds another item and the playing
					// URL is at row 5, so the index becomes 5.
					if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						index = -1;
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Find the playing item in the new playlist, first as the same item, then by URL
							if (newPlaylist.items != null)
							{
								for (int i = 0, n = newPlaylist.items.size(); i < n; i++)
								{
									if (currentItem.equals(newPlaylist.items.get(i)))
									{
										index = i;
										break;
									} //if
								} //for
							} //if
							if ((index == -1) && (newPlaylist.items != null) && (currentItem.url != null))
							{
								for (int i = 0, n = newPlaylist.items.size(); i < n; i++)
								{
									if (currentItem.url.equalsIgnoreCase(newPlaylist.items.get(i).url))
									{
										index = i;
										break;
									} //if
								} //for
							} //if
						} //if
					} //if
					// A result of -1, or one out of range, leaves newPlaylist's index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					} //if
				} //if
				newPlaylist.playbackState = this.audioService.getState();
			} //if
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		} //if
	} //syncServicePlaylist

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays. Its static current
	 * slot is first seeded with a trackless builder result carrying this screen's key, modes and
	 * class name. SAVE_AFTER_EXPANDING requests a save under the same file name. The refresh
	 * action shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast collapses it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.soldetro.thepolicemp3songs.Audio246665.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio246665_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio246665/playlist_727418_686881_246665";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.className = this.getClass().getName();
		Audio246665_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.soldetro.thepolicemp3songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio246665_track_files);
		intent.putExtra("com.soldetro.thepolicemp3songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio246665_track_titles);
		intent.putExtra("com.soldetro.thepolicemp3songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio246665_track_descriptions);
		intent.putExtra("com.soldetro.thepolicemp3songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio246665_track_types);
		intent.putExtra("com.soldetro.thepolicemp3songs.PlaylistManager.extra.FILENAME", "Audio246665_playlist.json");
		intent.putExtra("com.soldetro.thepolicemp3songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.expandRefreshAction();
	} //expandPlaylist

	/**
	 * Asks the manager to load the stored playlist, accepting a copy no older than maxAgeMillis.
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis)
	{
		Intent intent = new Intent("com.soldetro.thepolicemp3songs.Audio246665.PlaylistManager.action.LOAD", null, this, Audio246665_PlaylistManager.class);
		intent.putExtra("com.soldetro.thepolicemp3songs.PlaylistManager.extra.FILENAME", "Audio246665_playlist.json");
		intent.putExtra("com.soldetro.thepolicemp3songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	} //loadPlaylistWithMaxAge

	/**
	 * Collapsing also cancels any deferred expansion.
	 */
	private void collapseRefreshAction()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		} //if
		this.progressOnReady = false;
	} //collapseRefreshAction

	/**
	 * When the menu item does not exist yet, the expansion is remembered in progressOnReady and
	 * applied by onCreateOptionsMenu.
	 */
	private void expandRefreshAction()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressOnReady = false;
		}
		else
		{
			this.progressOnReady = true;
		} //if
	} //expandRefreshAction

	/**
	 * Looks the seek bar up again on each call, since onStop clears it. The bar is enabled only
	 * when the player holds this playlist. Then its range is the track duration, both times are
	 * written, the poller starts if playing, and the play and pause buttons are set. The title is
	 * written only when the title view is not cached yet.
	 */
	private void updatePlaybackControls()
	{
		this.seekBar = this.findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if ((audioService == null) || !this.isPlayingPlaylist())
			{
				this.seekBar.setEnabled(false);
			}
			else
			{
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack())
				{
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null)
					{
						this.setTrackTitle(this.audioService.getTrackTitle());
					} //if
					int position = this.audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					} //if
					int duration = this.audioService.getDuration();
					if (duration != -1)
					{
						this.setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						this.setTotalTimeText("0:00");
					} //if
					if (this.audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, 1000L);
					} //if
				}
				else
				{
					seekBar.setProgress(0);
				} //if
				// Only user drags seek, and only while the player holds this playlist. The time
				// text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@SuppressWarnings("synthetic-access")
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (Audio246665.this.isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							} //if
							setCurrentTimeText(TimeFormatter.format(progress));
						} //if
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					} //onStartTrackingTouch

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					} //onStopTrackingTouch
				});
				updatePlayPauseVisibility(this.audioService.isPlaying());
			} //if
		} //if
	} //updatePlaybackControls

	/**
	 * Below API level M no grant is needed, so it returns true.
	 */
	private boolean canWriteSettings()
	{
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		} //if
		return result;
	} //canWriteSettings

	/**
	 * OK and Cancel share one listener, which tells them apart by the button id. Cancellation by
	 * back or an outside tap goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	} //showConfirmDialog

	/**
	 * Records the request, then sets the sound at once if storage write permission is held, or
	 * asks for it. onRequestPermissionsResult handles the answer with the same request code (1
	 * ringtone, 2 notification, 3 alarm) and pendingPosition. When a rationale is due, a
	 * confirmation dialog asks first, and declining clears the pending request.
	 */
	private void requestSetAsSound(int requestCode, final int position)
	{
		this.pendingRequestCode = requestCode;
		this.pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@SuppressWarnings("synthetic-access")
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
							{
								// The request code is read from the field at tap time, so it must
								// still hold the value saved above.
								ActivityCompat.requestPermissions(Audio246665.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							} //BUTTON_POSITIVE

							default:
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							} //default
						} //switch
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@SuppressWarnings("synthetic-access")
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					} //onCancel
				};
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			} //if
		}
		else
		{
			switch (requestCode)
			{
				case 1:
				{
					this.setAsSoundType(position, RingtoneManager.TYPE_RINGTONE);
					break;
				} //1

				case 2:
				{
					this.setAsSoundType(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				} //2

				case 3:
				{
					this.setAsSoundType(position, RingtoneManager.TYPE_ALARM);
					break;
				} //3
			} //switch

			this.pendingRequestCode = -1;
			this.pendingPosition = -1;
		} //if
	} //requestSetAsSound

	/**
	 * Explains why write settings are needed. On OK it opens the system screen for this package
	 * with PERMISSION_REQUEST_WRITE_SETTINGS, and onActivityResult picks up from there. Cancel or
	 * back clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int position)
	{
		this.pendingRequestCode = requestCode;
		this.pendingPosition = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@SuppressWarnings("synthetic-access")
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.soldetro.thepolicemp3songs"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;
					} //BUTTON_POSITIVE

					default:
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					} //default
				} //switch
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@SuppressWarnings("synthetic-access")
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			} //onCancel
		};
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
	} //requestWriteSettingsPermission

	/**
	 * Needs external storage mounted read-write, a playlist and an item at a valid position. Live
	 * streams are refused, and so is a ringtone on a device without phone support. Otherwise
	 * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
	 * type. Each refusal shows a toast naming the reason.
	 */
	private void setAsSoundType(int position, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		// Check whether external storage is available and not read-only
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item;
			Intent intent;

			if (this.playlist != null)
			{
				item = null;
				if (this.playlist.isValidIndex(position))
				{
					item = this.playlist.getItem(position);
				} //if
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!this.hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.soldetro.thepolicemp3songs.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.soldetro.thepolicemp3songs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.soldetro.thepolicemp3songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					} //if
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} //if
			}
			else
			{
				// No playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} //if
		}
		else
		{
			// External storage not available
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} //if
	} //setAsSoundType

	/**
	 * The view is looked up once and then reused.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = this.findViewById(R.id.time_current);
		} //if
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		} //if
	} //setCurrentTimeText

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = this.findViewById(R.id.time_total);
		} //if
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		} //if
	} //setTotalTimeText

	/**
	 * Exactly one of play and pause is made visible. Pause shows only when playing is true and the
	 * player holds this playlist; play shows in every other case. Both buttons are looked up
	 * lazily.
	 */
	private void updatePlayPauseVisibility(boolean playing)
	{
		if (playing && this.isPlayingPlaylist())
		{
			if (this.playButton == null)
			{
				this.playButton = this.findViewById(R.id.play);
			} //if
			if ((this.playButton != null))
			{
				this.playButton.setVisibility(View.GONE);
			} //if
			if (this.pauseButton == null)
			{
				this.pauseButton = this.findViewById(R.id.pause);
			} //if
			if ((this.pauseButton != null))
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			} //if
		}
		else
		{
			if (this.playButton == null)
			{
				this.playButton = this.findViewById(R.id.play);
			} //if
			if (this.playButton != null)
			{
				this.playButton.setVisibility(View.VISIBLE);
			} //if
			if (this.pauseButton == null)
			{
				this.pauseButton = this.findViewById(R.id.pause);
			} //if
			if ((this.pauseButton != null))
			{
				this.pauseButton.setVisibility(View.GONE);
			} //if
		} //if
	} //updatePlayPauseVisibility

	/**
	 * statusText is recorded first, so the text survives recreation even when the view is not
	 * found.
	 */
	private void setTrackTitle(String trackTitle)
	{
		this.statusText = trackTitle;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = this.findViewById(R.id.track_title);
		} //if
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(trackTitle);
		} //if
	} //setTrackTitle

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				name = this.getString(R.string.alarm_sound);
				break;
			} //TYPE_ALARM

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = this.getString(R.string.notification_sound);
				break;
			} //TYPE_NOTIFICATION

			case RingtoneManager.TYPE_RINGTONE:
			{
				name = this.getString(R.string.ringtone);
				break;
			} //TYPE_RINGTONE

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			} //default
		} //switch
		return name;
	} //getSoundTypeName

	/**
	 * Builds the share line for an item, wrapped in the listening_to string. With a title,
	 * whichever of artist, album and year are present follow in parentheses, then the URL after a
	 * space. Example: title "Intro", album "Set", no artist or year, URL u gives "Intro (Set) u".
	 * Without a title the URL alone is used, or an empty text when there is no URL.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistAvailable = (artist != null) && (artist.length() > 0);
				boolean albumAvailable = (album != null) && (album.length() > 0);
				boolean yearAvailable = (year != null) && (year.length() > 0);
				if (artistAvailable || albumAvailable || yearAvailable)
				{
					title += " (";
					if (artistAvailable)
					{
						title += artist;
						if (albumAvailable)
						{
							title += ", " + album;
						} //if
						if (yearAvailable)
						{
							title += ", " + year;
						} //if
					}
					else if (albumAvailable)
					{
						title += album;
						if (yearAvailable)
						{
							title += ", " + year;
						} //if
					}
					else if (yearAvailable)
					{
						title += year;
					} //if
					title += ")";
				} //if

				if (item.hasUrl())
				{
					if (title.length() > 0)
					{
						title += " ";
					} //if
					title += item.url;
				} //if
			}
			else
			{
				String url = item.url;
				if ((url != null) && (url.length() > 0))
				{
					title = item.url;
				}
				else
				{
					title = "";
				} //if
			} //if

			description = title;
		} //if

		return getString(R.string.listening_to, description);
	} //describeItem

	/**
	 * Receives the playlist manager's answers. LOADED and EXPANDED adopt the manager's playlist
	 * with the stored modes, sync it into the player and redraw. LOADED also saves it back and
	 * restarts the paused blink, and EXPANDED collapses the refresh progress. NOT_LOADED starts an
	 * expansion, ERROR collapses progress only for ERROR_EXPANDING, and PLAYLIST_SAVED falls
	 * through every branch.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.soldetro.thepolicemp3songs.Audio246665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the old playlist, before it is replaced: the new one goes to the
				// player if the player had none or held the old one.
				boolean sendToService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = Audio246665.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio246665.this.getShuffleMode();
				Playlist updatedPlaylist = Audio246665_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					// The stored modes override whatever the loaded copy carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					Audio246665.this.savePlaylist();
					if (sendToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					} //if

					updatePlaybackControls();
					if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (Audio246665.this.blinker != null)
						{
							if (!Audio246665.this.blinker.scheduled)
							{
								Audio246665.this.blinker.handler.postDelayed(Audio246665.this.blinker.toggleRunnable, Audio246665.this.blinker.delayMillis);
								Audio246665.this.blinker.scheduled = true;
							}
						}
					} //if
				} //if
			}
			else if ("com.soldetro.thepolicemp3songs.Audio246665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.soldetro.thepolicemp3songs.Audio246665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same decision as for LOADED. No save follows here, since the expansion request
				// asked the manager to save.
				boolean sendToService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = Audio246665.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio246665.this.getShuffleMode();
				Playlist updatedPlaylist = Audio246665_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (sendToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					} //if
				} //if
				collapseRefreshAction();
			}
			else if ("com.soldetro.thepolicemp3songs.Audio246665.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.soldetro.thepolicemp3songs.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws when the status name matches no constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							collapseRefreshAction();
							break;
						}

						default:
						{
							break;
						}
					} //switch
				} //if
			} //if
		} //onReceive
	} //PlaylistManagerReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.soldetro.thepolicemp3songs.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.soldetro.thepolicemp3songs.SetRingtoneService.ERROR".equals(action))
			{
			} //if
		} //onReceive
	} //SetRingtoneReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		} //onReceive
	} //AudioCacheServiceReceiver

	/**
	 * Mirrors player broadcasts into the controls, and ignores all of them unless the player holds
	 * this playlist. State changes set the play and pause buttons and the blink, then redraw every
	 * row. Position changes move the seek bar, and now-playing text and errors go to the title
	 * line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingPlaylist())
			{
				if ("com.soldetro.thepolicemp3songs.broadcast.STATE_CHANGED".equals(action))
				{
					String stateText = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.STATE");
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
					switch (state)
					{
						// Preparing: shows the new title and the pause button, stops any blink and
						// resets the time to 0:00.
						case Preparing:
						{
							if (Audio246665.this.audioService != null)
							{
								Audio246665.this.setTrackTitle(Audio246665.this.audioService.getTrackTitle());
							} //if
							updatePlayPauseVisibility(true);
							if (Audio246665.this.blinker != null)
							{
								if (currentTimeView != null)
								{
									Audio246665.this.blinker.handler.removeCallbacks(Audio246665.this.blinker.toggleRunnable);
									Audio246665.this.blinker.scheduled = false;
									currentTimeView.setVisibility(View.VISIBLE);
								} //if
							} //if
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							} //if
							setCurrentTimeText("0:00");
							break;
						} //preparing

						// Playing: full control refresh, which also restarts the seek poller, and
						// the blink stops.
						case Playing:
						{
							updatePlaybackControls();
							updatePlayPauseVisibility(true);
							if (Audio246665.this.blinker != null)
							{
								if (currentTimeView != null)
								{
									Audio246665.this.blinker.handler.removeCallbacks(Audio246665.this.blinker.toggleRunnable);
									Audio246665.this.blinker.scheduled = false;
									currentTimeView.setVisibility(View.VISIBLE);
								} //if
							} //if
							break;
						} //playing

						// Paused: shows play and starts the blink unless one is already scheduled.
						case Paused:
						{
							updatePlayPauseVisibility(false);
							if (Audio246665.this.blinker != null)
							{
								if (!Audio246665.this.blinker.scheduled)
								{
									Audio246665.this.blinker.handler.postDelayed(Audio246665.this.blinker.toggleRunnable, Audio246665.this.blinker.delayMillis);
									Audio246665.this.blinker.scheduled = true;
								}
							}
							break;
						} //paused

						// Stopped: resets the bar and time, shows play, stops blinking, and blanks
						// the title unless it already reads the no-track string.
						case Stopped:
						{
							if (seekBar == null)
							{
								seekBar = Audio246665.this.findViewById(R.id.seekbar);
							} //if
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							} //if
							setCurrentTimeText("0:00");

							updatePlayPauseVisibility(false);
							if (Audio246665.this.blinker != null)
							{
								if (currentTimeView != null)
								{
									Audio246665.this.blinker.handler.removeCallbacks(Audio246665.this.blinker.toggleRunnable);
									Audio246665.this.blinker.scheduled = false;
									currentTimeView.setVisibility(View.VISIBLE);
								} //if
							} //if
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							} //if
							break;
						} //stopped

						default:
						{
							break;
						} //default
					} //switch

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					} //if
				}
				else if ("com.soldetro.thepolicemp3songs.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.soldetro.thepolicemp3songs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} //if
				}
				else if ("com.soldetro.thepolicemp3songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty text becomes the no-track string. While stopped, any other text is
					// blanked unless the title already shows the no-track string.
					String trackTitle;
					trackTitle = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.NOW_PLAYING_TEXT");
					if ((trackTitle == null) || (trackTitle.length() == 0))
					{
						trackTitle = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								trackTitle = "";
							} //if
						} // if
					} //if
					setTrackTitle(trackTitle);
				}
				else if ("com.soldetro.thepolicemp3songs.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					} //if
				} //if
			} //if
		} //onReceive
	} //AudioServiceReceiver

	/**
	 * Ignores null or empty messages; any other message goes to the single reused toast.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			} //if
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			} //if
		} //if
	} //showToast

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent. SEQUENTIAL and any other
	 * mode reset the shuffle drawable and tint it with iconColor.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode)
	{
		ImageButton button = this.findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				} //SEQUENTIAL

				case SHUFFLE:
				{
					button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				} //SHUFFLE

				default:
				{
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				} //default
			} //switch
		} //if
	} //updateShuffleIcon

	/**
	 * Applies a shuffle mode to the activity's playlist and the player's, redraws the icon, stores
	 * the mode under PLAYLIST_MODE and toasts a non-empty message. SHUFFLE reshuffles the
	 * activity's playlist. The player's playlist copies that order when the sizes agree or when it
	 * has no items, and shuffles itself otherwise. Example: an order of 10 with 10 service items
	 * is copied; with 12 service items the player reshuffles.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			} //if
		} //if

		Playlist servicePlaylist;
		if (this.audioService != null)
		{
			servicePlaylist = this.audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		} //if
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				// Reuse the activity's shuffle order when it fits the service playlist
				boolean copied = false;
				if ((this.playlist != null) && (this.playlist.shuffleOrder != null)
						&& ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) || (this.playlist.shuffleOrder.size() == servicePlaylist.items.size())))
				{
					servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
					copied = true;
				} //if
				if (!copied)
				{
					servicePlaylist.shuffle();
				} //if
			} //if
		} //if

		this.updateShuffleIcon(mode);
		SharedPreferences settings = this.getSharedPreferences("com.soldetro.thepolicemp3songs.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			} //if
		} //if
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		} //if
	} //setShuffleMode

	/**
	 * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with the accent;
	 * OFF and any other mode use iconColor.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode)
	{
		ImageView button;
		button = this.findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				} //OFF

				case ONE_TRACK:
				{
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				} //ONE_TRACK

				case ALL_TRACKS:
				{
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
					button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				} //ALL_TRACKS

				default:
				{
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				} //default
			} //switch
		} //if
	} //updateRepeatIcon

	/**
	 * Sets the mode on the player through its setter and on the activity's playlist directly. Then
	 * it redraws the icon, stores the mode under REPEAT_MODE and toasts a non-empty message.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		} //if
		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		} //if

		this.updateRepeatIcon(mode);
		SharedPreferences settings = this.getSharedPreferences("com.soldetro.thepolicemp3songs.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			} //if
		} //if
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		} //if
	} //setRepeatMode

	/**
	 * Makes the row current, then plays it when the adapter's playlist has an item at that
	 * position and the service reference is set. The player receives the whole playlist and a play
	 * intent with TRACK_INDEX. The title view is uncached so the next control refresh writes the
	 * new title. When not bound, the same intent is used to bind, and onServiceConnected refreshes
	 * the controls.
	 */
	private void playTrack(int position)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(position);
		} //if
		PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
		// The item is checked through the adapter's playlist rather than through the playlist
		// field.
		AudioItem item = (adapter != null) ? ((adapter.playlist != null) ? adapter.playlist.getItem(position) : null) : null;
		if ((item != null) && (this.audioService != null))
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setStartPlaying(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.soldetro.thepolicemp3songs.extra.TRACK_INDEX", position);
			this.startService(intent);

			this.trackTitleView = null;

			// Bind if needed so the controls can follow the service
			if (!this.serviceBound)
			{
				this.serviceBinding = true;
				bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				this.updatePlaybackControls();
			} //if
		} //if
	} //playTrack
} //Audio246665
