/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by binding to AudioService and sending it intents. The playlist is
 * either built at once from string-array resources, or, when it is expandable, loaded, expanded
 * and saved by the Audio574089_PlaylistManager service, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the audio and cache services and registers
 * three local receivers, and onStop undoes each of these, so the two must stay paired. Once the
 * cache service connects, CacheSyncTask matches each playlist item's cache status against files on
 * storage and the service's current item. Long-pressing a track offers ringtone, notification or
 * alarm sound (after a write-settings and a storage-permission step), share, and a track info
 * dialog filled by background metadata tasks.
 */
package com.soldeno.lagudidikempot;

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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio574089 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
	/**
	 * Position of this class in the activity_000_classes array, resolved in onCreate. It stays -1
	 * when no entry matches, and it is passed to ActivityNames.getTitle to build share text.
	 */
	int activityIndex = -1;
	/**
	 * Sound type waiting on a permission or settings step (1 ringtone, 2 notification, 3 alarm,
	 * the same numbers as the context menu group ids) and the track position it applies to. Both
	 * are -1 when nothing is pending, and every finished or refused path resets both.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionValue = -1;

	private PlayerType      playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * ARGB tints for the controls, recomputed by applyThemeColors: primary for play, pause, prev,
	 * next and the times, secondary for the shuffle and repeat indicators when they are off.
	 */
	private int 		primaryColor = 0xDFFFFFFF;
	private int			secondaryColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when onServiceConnected
	 * arrives. onStart checks both, so it does not bind a second time while a bind is still
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags decide both which context menu entries are added and whether a chosen entry is
	 * acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility the blinking time takes on the next tick of progressTicker. It flips on each
	 * tick.
	 */
	private boolean toggleVisible = false;

	/**
	 * Control bar background color taken from onThemeColorsChanged. The parameter of the same name
	 * in applyThemeColors shadows it.
	 */
	private int accentColor;

	private LocalBroadcastManager broadcastManager;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Created with the activity, so its posts run on the activity's thread. The task listeners use
	 * it to change dialogs and track info fields there.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;

	private Playlist playlist;
	private AudioService audioService;

	private CacheServiceContract playlistLoader;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * refreshAdapter or onServiceConnected consumes it, whichever first has both a playlist and a
	 * bound service, and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item. It is non-null only when the menu was built with needRefreshAction set,
	 * and it carries the progress action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to show refresh progress made before the menu existed. onCreateOptionsMenu
	 * honours it, and it is kept in the saved instance state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * Track info dialog state. It is saved in onSaveInstanceState and read back in onCreate, so an
	 * open dialog keeps its text and scroll position across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up while progress dialog 3 shows, and the task doing the
	 * lookup. Both are cleared when the result is shown or the dialog is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose Shoutcast lookup returned null. hasNewHtml uses it to skip
	 * repeating that lookup. Being volatile, a write made on one thread is seen by reads on
	 * others.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved
	 * across recreation, and updateControls uses it to decide whether to overwrite the title.
	 */
	private String statusText;

	private boolean autoPlayPending;

	private boolean retainingInstance;

	private static boolean initialized = true;
	/**
	 * Static, so the ad check in isAdEnabled runs once per process and every instance of this
	 * activity shares the answer.
	 */
	private static AndromoActivity.LazyFlag sharedState = new AndromoActivity.LazyFlag();

	@Override
	protected final boolean isAdEnabled()
	{
		AndromoActivity.LazyFlag state = sharedState;
		if(!state.evaluated)
		{
			// Comparing "none" with itself gives true, so the first operand is false and the
			// stored value is whether AdProvider.get returns an object.
			state.value = !"none".equals("none") || AdProvider.get(this) != null;
			state.evaluated = true;
		}
		return state.value;
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio574089_activity_title);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and the list, restores saved dialog and status state, then creates the
	 * playlist: built directly from resources, loaded through the PlaylistManager, or left to a
	 * manager action already under way. Binding to the services waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.show();
			actionBar.setTitle(R.string.Audio574089_activity_title);
		}

		// The controls come from a ViewStub. With the inflated id set to NO_ID, the inflated
		// layout keeps the id given in its own file.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedView = controlsStub.inflate();
			if(inflatedView == null)
				controlsStub.setVisibility(View.GONE);
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility on every state change.
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if(button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if(button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if(button != null)
			button.setOnClickListener(this);

		// The recycler view is used without a null check, so the audio_main layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The fully qualified class name is matched against the package name plus each entry. For
		// example, entry "Audio574089" matches
		// "com.soldeno.lagudidikempot.Audio574089". activityIndex stays -1 if
		// nothing matches.
		if(activityIndex == -1)
		{
			String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
			String packagePrefix = getPackageName() + ".";
			int index = -1;
			String name = getClass().getName();
			for(int i = 0, k = activityNames.length; i < k; i++)
			{
				if(name.equals(packagePrefix + activityNames[i]))
				{
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		// True while a track info dialog is shown or being prepared
		boolean showingDialog = false;
		// showingDialog is true when the track info dialog was open, or when a lookup was pending
		// because a pendingItem was restored. Either case turns the playlist's maximum age to 0
		// below.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingDialog = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				showingDialog = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is shown at once. updateControls keeps it until a service
			// is bound.
			if(statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			// The track to play once both the playlist and the service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Create the playlist if needed
		if(!Audio574089_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists are loaded from the saved JSON file by the manager service. The
			// result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, so
			// playlist stays null until then.
			playlistExpandable = Playlist.isExpandable(this);
			if(playlistExpandable)
			{
				needRefreshAction = true;

				// The maximum age is one day. It drops to 0 while a track info dialog is shown or its
				// lookup is pending.
				loadPlaylist(!showingTrackInfo && !showingDialog ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A fixed playlist is built at once from four parallel resource arrays: files,
				// titles, descriptions and types. Playlist and service are both still null here,
				// so the modes come from the saved preferences or their defaults.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio574089/playlist_0";
				expander.sourceType = Playlist.PlaylistExpander.SourceType.RESOURCES;
				Resources resources = getResources();
				expander.addTracks(resources.getStringArray(R.array.Audio574089_track_files),
						resources.getStringArray(R.array.Audio574089_track_titles),
						resources.getStringArray(R.array.Audio574089_track_descriptions),
						resources.getStringArray(R.array.Audio574089_track_types));
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.playlistMode = resolvePlaylistMode();
				expander.repeatMode = resolveRepeatMode();
				expander.activityClass = getClass().getName();
				playlist = expander.build();

				refreshAdapter();
			}
		}
		else
		{
			// A PlaylistManager action is still running
			if(savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);

			// Show the progress animation while the PlaylistManager is expanding
			if(Audio574089_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// The volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout;
		layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, layout);

		// Initialise remaining instance variables
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// rotation stays -1 when no default display is returned.
		if(display != null)
			rotation = display.getRotation();

		// -1 tells applyThemeColors to take the primary color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Works out the primary and secondary tints and applies them to the controls. With -1 the
	 * primary comes from the toolbar_theme attribute, if it is set, and otherwise keeps its last
	 * value. Any other value is used as the primary directly.
	 */
	private void applyThemeColors(int accentColor)
	{
		// If we have a theme specified, use it to get the primary color
		if(accentColor == -1)
		{
			final int color_res = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if(color_res != 0) primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, color_res));
		}
		else
			primaryColor = accentColor;

		// The secondary color defaults to the primary and is replaced only when a toolbar theme
		// supplies its own secondary.
		secondaryColor = primaryColor;

		// If we have a theme specified, use it to get the secondary color
		int color_res = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if(color_res != 0) secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, color_res), primaryColor);

		// Each view is looked up and checked for null, so a layout without some of the controls
		// still works.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if(imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null)
			textView.setTextColor(primaryColor);
		imageView = (ImageView) findViewById(R.id.prev);
		if(imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.next);
		if(imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null)
			textView.setTextColor(primaryColor);
	}

	/**
	 * An originalColor other than -1 becomes the control bar background. The accent color, which
	 * may be -1, then drives the tints through applyThemeColors.
	 */
	@Override
	protected final void onThemeColorsChanged(int originalColor, int accentColor)
	{
		if(originalColor != -1)
		{
			this.accentColor = originalColor;

			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if(controlLayout != null)
				controlLayout.setBackgroundColor(this.accentColor);
		}

		applyThemeColors(accentColor);
	}

	private static String getEventName()
	{
		String sType = "Audio";
		return sType.toLowerCase() + "_event";
	}

	/**
	 * Reads the player type, binds the audio service and the cache service with BIND_AUTO_CREATE,
	 * which starts them if they are not running, and registers the audio, ringtone and playlist
	 * receivers on the local broadcast manager. onStop reverses each step.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE on the START action. The player type extra is 0 here, as in the other
		// play intents in this class.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.soldeno.lagudidikempot.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.soldeno.lagudidikempot.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound is true only between onServiceConnected and onStop, so a pending cache bind
		// from an earlier start is not repeated while onStop has not run.
		if(!cacheBound)
			bindService(new Intent("com.soldeno.lagudidikempot.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver field is null after onStop, so each start registers each receiver once and
		// each stop unregisters it.
		if(audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.soldeno.lagudidikempot.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.soldeno.lagudidikempot.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.soldeno.lagudidikempot.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.soldeno.lagudidikempot.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.soldeno.lagudidikempot.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.soldeno.lagudidikempot.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.soldeno.lagudidikempot.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if(playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.soldeno.lagudidikempot.Audio574089.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.soldeno.lagudidikempot.Audio574089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.soldeno.lagudidikempot.Audio574089.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.soldeno.lagudidikempot.Audio574089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.soldeno.lagudidikempot.Audio574089.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Without a bound service the controls show the no-track state, keeping a status text
		// restored in onCreate. onServiceConnected refreshes them again.
		updateControls();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Handle new thread async loading
		if(playlistExpandable)
		{
			AdManager.resume();
			// After a restart, the status left by the manager decides the next step: EXPANDED
			// expands again, SAVED reloads with the one-day maximum age.
			PlaylistManagerStatus result = Audio574089_PlaylistManager.readStatus(this);
			if(result == PlaylistManagerStatus.EXPANDED)
				expandPlaylist();
			else if(result == PlaylistManagerStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the list scroll position and the player state before the activity leaves the front.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	public final void reloadAds()
	{
		super.reloadAds();

		LinearLayout layout;
		layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, layout);
	}

	/**
	 * Saves the playlist, stops the cache scan, unbinds both services and unregisters the
	 * receivers. Receivers and bindings are recreated in the next onStart.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving or expanding, since that action writes the
		// file itself.
		if(playlistExpandable && !Audio574089_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// The scan reads this activity's fields, so it is cancelled before the services it uses
		// are unbound.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from service, also while the bind is still pending
		if(serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// onStart always binds the cache service, so its bind is let go here even while pending
		unbindService(cacheServiceConnection);
		cacheBound = false;

		// Unregister local broadcast receivers
		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached title view makes the next updateControls take the title from the
		// service again. Dropping the seek bar ends progressRunnable's one-second loop.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		// The time stops blinking while hidden; onServiceConnected starts it again for a paused
		// track.
		stopTimeBlink();
	}

	/**
	 * Cancels a running metadata lookup before the activity goes away, so its listener does not
	 * try to show a dialog afterwards.
	 */
	@Override
	public void onDestroy()
	{
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks that the instance is being kept for a configuration change. onPause clears the mark
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the state that onCreate reads back. The keys, including "LastBad7Html", must match
	 * those read there exactly.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog view only while it is showing.
		// Otherwise the value last stored in the field is kept.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Asks the manager service to rebuild the playlist from the four resource arrays, save it to
	 * the JSON file afterwards and report with PLAYLIST_EXPANDED or ERROR. The refresh animation
	 * started here is stopped by those broadcasts.
	 */
	private void expandPlaylist()
	{
		// Create an intent to start the PlaylistManager service
		Intent intent = new Intent("com.soldeno.lagudidikempot.Audio574089.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio574089_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio574089/playlist_0";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.playlistMode = resolvePlaylistMode();
		expander.repeatMode = resolveRepeatMode();
		expander.activityClass = getClass().getName();
		// The manager receives a playlist built here without tracks but with this list's id, modes
		// and activity class. The track arrays are passed only as resource ids in the intent.
		Audio574089_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.soldeno.lagudidikempot.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574089_track_files);
		intent.putExtra("com.soldeno.lagudidikempot.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574089_track_titles);
		intent.putExtra("com.soldeno.lagudidikempot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574089_track_descriptions);
		intent.putExtra("com.soldeno.lagudidikempot.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574089_track_types);
		intent.putExtra("com.soldeno.lagudidikempot.PlaylistManager.extra.FILENAME", "Audio574089_playlist.json");
		// Saving after expanding is why the PLAYLIST_EXPANDED handler does not call savePlaylist
		// itself.
		intent.putExtra("com.soldeno.lagudidikempot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the list adapter on the first call and later only swaps its playlist, then restores
	 * the scroll position. If a playlist and a service both exist, it also starts the auto-play
	 * track.
	 */
	private void refreshAdapter()
	{
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				// Only play if nothing is playing, or if another list is paused
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// The track plays only if the service is stopped, or paused on a different list,
				// because && binds tighter than ||. For example, with autoPlayTrack 3 and the
				// service paused on this same list, nothing plays, but autoPlayTrack is still
				// reset to -1.
				if(audioService.isStopped() || audioService.isPaused() && !sameList)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// autoPlayPending is set to false in onCreate and in this method, so this branch
				// returns here unless the flag is true.
				if(!autoPlayPending)
					return;
				// Only play if nothing is playing, or if another list is paused
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !sameList)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Negative positions, such as the RecyclerView value -1 for no position, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if(position < 0)
			return;

		playTrack(position);
		Audio574089.getEventName();
		getString(R.string.Audio574089_activity_title);
	}

	/**
	 * Moves the local playlist to the index, then, if the adapter has an item there and a service
	 * is bound, hands the playlist to the service, resets its error count and stop-after-current
	 * flag, and sends the play action with the track index.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if(audioItem != null && audioService != null)
		{
			// Set the playlist
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setStopAfterCurrent(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.soldeno.lagudidikempot.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes the next updateControls take the title from the
			// service.
			trackTitleView = null;

			// When no bind is in place yet, the same play intent is used to bind, and
			// onServiceConnected refreshes the controls. Otherwise they are refreshed now.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateControls();
		}
	}

	/**
	 * Named preferences holding REPEAT_MODE and PLAYLIST_MODE. They are separate from the
	 * activity's own getPreferences file, which holds the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.soldeno.lagudidikempot.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service, the local playlist and the icon, then persists it so
	 * resolveRepeatMode finds it first next time. A toast appears only for a non-empty prompt.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String prompt)
	{
		if(audioService != null)
			audioService.setRepeatMode(newMode);
		if(playlist != null)
			playlist.repeatMode = newMode;
		updateRepeatIcon(newMode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if(prompt != null && prompt.length() > 0)
			showToast(prompt);
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, reshuffling for SHUFFLE,
	 * then updates the icon and persists the mode under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode newMode, String prompt)
	{
		Playlist activePlaylist = null;
		if(playlist != null)
		{
			playlist.playlistMode = newMode;
			if(newMode == Playlist.PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}
		if(audioService != null)
			activePlaylist = audioService.getPlaylist();
		if(activePlaylist != null)
		{
			activePlaylist.playlistMode = newMode;
			// Special handling for shuffle list
			if(newMode == Playlist.PlaylistMode.SHUFFLE)
			{
				// Carry over the shuffle order if it fits the service's list
				boolean samePlaylist = false;
				if(playlist != null)
				{
					// The local shuffle order is copied when its size matches the service's item
					// count, or when the service list is empty. For example, a local order of 10
					// entries fits a service list of 10 items, but a service list of 12 items is
					// shuffled on its own.
					samePlaylist = playlist != null && playlist.shuffleOrder != null &&
							(activePlaylist.items == null || activePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == activePlaylist.items.size());
					if(samePlaylist)
						activePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
				}
				if(!samePlaylist)
					activePlaylist.shuffle();
			}
		}

		updateShuffleIcon(newMode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if(prompt != null && prompt.length() > 0)
			showToast(prompt);
	}

	private Playlist.RepeatMode resolveRepeatMode()
	{
		// Order: 1 - saved mode, 2 - playlist, 3 - service, 4 - default (no repeat)
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.repeatMode;
			else if(audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.PlaylistMode resolvePlaylistMode()
	{
		// Order: 1 - saved mode, 2 - playlist, 3 - service, 4 - default (sequential)
		Playlist.PlaylistMode mode = getSavedPlaylistMode();
		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.playlistMode;
			else if(audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Whenever preferences are returned, the result is non-null, because OFF is the default, so
	 * resolveRepeatMode's later fallbacks apply only without preferences. valueOf throws
	 * IllegalArgumentException for a stored string that is not a constant name.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return mode;
	}

	/**
	 * Same as getSavedRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.PlaylistMode getSavedPlaylistMode()
	{
		Playlist.PlaylistMode mode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
			mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		return mode;
	}

	/**
	 * Scrolls to the first fully visible position saved by saveListState, or to 0 if none was
	 * saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the list position, plus the playlist's player state and current index when a playlist
	 * exists, in the activity's private preferences.
	 */
	private void saveListState()
	{
		if(layoutManager != null)
		{
			// This gives -1 when no item is fully visible, for example in an empty list, and that
			// is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// Indicates view group was empty
			if(index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", index);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Inflates the options menu, keeps share as an always-shown action or removes it, and keeps
	 * the refresh item only for refreshable playlists. The result comes from the base class's
	 * createOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Use the share action in the action bar rather than menu item
		if(shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Keep the refresh action only for playlists that can be refreshed
		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// Progress requested before the menu existed starts now that the item is available.
			if(startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Checks the radio items that match the resolved modes. Any playlist mode other than
	 * SEQUENTIAL counts as shuffle on, and an unknown repeat mode falls to "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu submenu;
		if(item != null)
		{
			submenu = item.getSubMenu();
			if(submenu != null)
			{
				int id = R.id.shuffle_mode_off;
				if(resolvePlaylistMode() != Playlist.PlaylistMode.SEQUENTIAL)
					id = R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if(item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			submenu = item.getSubMenu();
			if(submenu != null)
			{
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = resolveRepeatMode();
				switch(mode)
				{
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = submenu.findItem(id);
				if(item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles refresh, jump to the current track, shuffle, repeat, share and stop. Items left with
	 * handled false are passed on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch(item.getItemId())
		{
			case R.id.refresh:
			{
				saveListState();
				expandPlaylist();
				Audio574089.getEventName();
				getString(R.string.Audio574089_activity_title);
				break;
			}
			case R.id.goto_current_track:
				if(playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null)
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The shuffle items change the mode but leave handled false, so the base class also
			// sees the selection.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			// The repeat items act only when a playlist exists. Otherwise the base class gets the
			// item.
			case R.id.repeat_mode_single:
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.share:
			{
				// Share text comes from the service's now-playing text when it has a track,
				// ignoring the "no track" text, with the stream URI added for URL items. Without a
				// track it comes from the local current item, and as a last resort from the
				// activity title.
				String actionString = "";

				if(audioService != null && audioService.hasTrack())
				{
					String playingText = audioService.getNowPlayingText();
					if(playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track)))
						actionString = getString(R.string.listening_to, playingText);
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isUrl())
					{
						if(actionString.length() > 0)
							actionString += " ";
						actionString += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
					actionString = describeItem(playlist.getCurrentItem());

				if(actionString.length() == 0)
					actionString = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, actionString);
				startActivity(intent);
				break;
			}
			case R.id.stop:
			{
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			}
			default:
				handled = false;
		}
		if(!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Builds the long-press menu for one track. Each entry's group id is the action (6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share) and its item id is the list position, which
	 * onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Ringtone is offered only when the device has a phone radio.
		if(ringtoneEnabled && isPhone())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if(notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if(alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if(shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Decodes the action from the group id and the track from the item id, then acts on it.
	 * Unknown groups and an id of -1 go to the base class, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// For example, group 6 with item id 4 shows track info for the item at position 4.
		int position = menuItem.getItemId();
		if(position == -1)
			return super.onContextItemSelected(menuItem);

		boolean action = true;
		int groupId = menuItem.getGroupId();
		switch(groupId)
		{
			case 1:
			case 2:
			case 3:
			{
				boolean enabled = false;
				if(groupId == 1)
					enabled = ringtoneEnabled;
				else if(groupId == 3)
					enabled = alarmEnabled;
				else if(groupId == 2)
					enabled = notificationEnabled;

				if(!enabled)
					break;
				// Setting a sound needs write-settings access first and the storage permission
				// second. Without write-settings access the user is sent to the system screen, and
				// onActivityResult continues to the storage step.
				if(canWriteSettings())
					requestWritePermission(groupId, position);
				else
					requestWriteSettings(groupId, position);
				break;
			}
			case 4:
			{
				Intent intent = null;
				if(shareEnabled)
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							String actionString = describeItem(audioItem);
							if(actionString.length() == 0)
								actionString = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, actionString);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if(intent != null)
						startActivity(intent);
				}
				break;
			}
			case 6:
			{
				// Show track info / description
				if(playlist == null)
					break;
				AudioItem item = playlist.getItem(position);
				if(item == null)
					break;
				pendingItem = item;
				showDialog(3);
				break;
			}
			case 11:
			{
				if(playlist == null)
					break;
				AudioItem item = playlist.getItem(position);
				if(item == null || !item.isRemote() || item.type.isLiveStream())
					break;

				// Download the track into the cache and play it when done
				int requestCode = RequestCodes.next();
				Playlist currentPlaylist = playlist;
				String title = item.title;
				Intent playIntent = new Intent("com.soldeno.lagudidikempot.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.soldeno.lagudidikempot.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.soldeno.lagudidikempot.extra.PLAYER_TYPE", 0);
				if(currentPlaylist != null)
					playIntent.putExtra("com.soldeno.lagudidikempot.extra.PLAYLIST_ID", currentPlaylist.playlistId);
				playIntent.putExtra("com.soldeno.lagudidikempot.extra.PLAYLIST_MANAGER_PREFIX", Audio574089_PlaylistManager.getActionPrefix());
				if(title != null && !title.isEmpty())
					playIntent.putExtra("com.soldeno.lagudidikempot.extra.TITLE", title);
				// The play intent carries a PendingIntent that loads the saved JSON playlist, so
				// the player can rebuild the list when the download finishes.
				Intent loadIntent = Audio574089_PlaylistManager.createLoadIntent(this, "Audio574089_playlist.json");
				playIntent.putExtra("com.soldeno.lagudidikempot.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
				// Each PendingIntent gets a new request code because intents that differ only in
				// extras count as equal; with a reused code and flags 0, an existing PendingIntent
				// with its old extras would be returned.
				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				if(pendingIntent != null)
				{
					// A bound cache service takes the download directly. Otherwise a DOWNLOAD
					// intent with the autoplay PendingIntent asks the service to do it.
					if(audioCacheService != null)
						audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
					else
					{
						Intent intent = new Intent("com.soldeno.lagudidikempot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.soldeno.lagudidikempot.extra.FROM_URI", item.uri);
						intent.putExtra("com.soldeno.lagudidikempot.extra.AUTOPLAY", true);
						intent.putExtra("com.soldeno.lagudidikempot.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					getEventName();
					getString(R.string.Audio574089_activity_title);
				}
				else
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				break;
			}
			case 12:
			{
				if(playlist == null)
					break;
				AudioItem item = playlist.getItem(position);
				if(item == null || !item.isRemote() || item.type.isLiveStream())
					break;
				// Same as the group above, but the download does not play when it finishes.
				if(audioCacheService != null)
					audioCacheService.download(item.uri);
				else
				{
					Intent intent = new Intent("com.soldeno.lagudidikempot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soldeno.lagudidikempot.extra.FROM_URI", item.uri);
					intent.putExtra("com.soldeno.lagudidikempot.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			case 13:
			{
				if(playlist == null || audioCacheService == null)
					break;
				AudioItem item = playlist.getItem(position);
				if(item == null)
					break;

				// Cancel a queued or running download
				AudioCacheService cacheService = audioCacheService;
				String uri = item.uri;
				// Only a queued or running download is cancelled. The downloader gets the URI, the
				// current time and the current cache file name.
				if(cacheService.cacheMap != null && uri != null && uri.length() > 0)
				{
					CacheItem.Status status = cacheService.cacheMap.getStatus(uri);
					if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
					{
						Intent intent = new Intent("com.soldeno.lagudidikempot.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
						intent.putExtra("com.soldeno.lagudidikempot.extra.FROM_URI", uri);
						intent.putExtra("com.soldeno.lagudidikempot.extra.TIMESTAMP", System.currentTimeMillis());
						intent.putExtra("com.soldeno.lagudidikempot.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
						cacheService.startService(intent);
					}
				}
				break;
			}
			case 14:
			{
				playTrack(position);
				getEventName();
				getString(R.string.Audio574089_activity_title);
				break;
			}
			case 15:
				playTrack(position);
				getEventName();
				getString(R.string.Audio574089_activity_title);
				break;
			case 16:
			{
				if(audioService == null || playlist == null)
					break;

				// Pause and stop act only when the service is on this same list and the chosen
				// position is its current track.
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if(!isPlaying || !playlist.isCurrentIndex(position))
					break;

				audioService.errorCount = 0;
				audioService.setStopAfterCurrent(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				break;
			}
			case 17:
			{
				if(audioService == null || playlist == null)
					break;

				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if(!isPlaying || !playlist.isCurrentIndex(position))
					break;

				audioService.errorCount = 0;
				audioService.setStopAfterCurrent(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			}
			case 18:
			{
				if(audioService == null || playlist == null)
					break;

				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				boolean needToRefresh = false;
				// On the current track this rewinds playback to 0. For any track the saved
				// progress in the cache is reset to 0 when the cache service is bound, and the
				// list is redrawn.
				if(isPlaying && playlist.isCurrentIndex(position))
				{
					audioService.errorCount = 0;
					audioService.setStopAfterCurrent(false);
					audioService.seekTo(0);
					if(audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
					needToRefresh = true;
				}
				else
				{
					if(audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						needToRefresh = true;
					}
				}
				if(needToRefresh)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;
			}
			case 19:
			{
				if(playlist == null)
					break;
				AudioItem item = playlist.getItem(position);
				if(item == null)
					break;
				if(audioCacheService != null)
					audioCacheService.deleteCache(item.uri);
				else
				{
					Intent intent = new Intent("com.soldeno.lagudidikempot.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soldeno.lagudidikempot.extra.FROM_URI", item.uri);
					startService(intent);
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
		return action;
	}

	/**
	 * Records the pending request, then sets the sound at once if the storage permission is held.
	 * Otherwise it asks for the permission, first showing an explanation when Android says one is
	 * due. The request code is the sound type, which onRequestPermissionsResult maps back to it.
	 */
	private void requestWritePermission(int type, int position)
	{
		pendingPermissionCode = type;
		pendingPermissionValue = position;

		// The sound is set only once this permission is granted.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed before asking for it
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE: {
									// The request code is read from the field when the button is
									// clicked. It still holds the type stored at the start of this
									// method.
									ActivityCompat.requestPermissions(Audio574089.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
									break;
								}
								default: {
									pendingPermissionCode = -1;
									pendingPermissionValue = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingPermissionCode = -1;
							pendingPermissionValue = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
		}

		else
		{
			// Type 1 maps to ringtone, 2 to notification and 3 to alarm, the same mapping used by
			// onRequestPermissionsResult.
			switch(type)
			{
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingPermissionValue = -1;
		}
	}

	/**
	 * Both buttons share the click listener, which tells them apart by the which argument. A
	 * cancel, such as the back key, goes to the cancel listener.
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(title)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Codes 1 to 3 come from requestWritePermission. A granted first result sets the stored track
	 * as that sound type, and an empty result array counts as refused.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes handed to the base
		// class.
		pendingPermissionCode = -1;
		pendingPermissionValue = -1;
	}

	/**
	 * Stores the pending request and asks the user to open the system's write-settings screen for
	 * this package. The result comes back to onActivityResult with request code 50.
	 */
	private void requestWriteSettings(int type, int position)
	{
		pendingPermissionCode = type;
		pendingPermissionValue = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					Intent intent;
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.soldeno.lagudidikempot"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingPermissionCode = -1;
							pendingPermissionValue = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionCode = -1;
					pendingPermissionValue = -1;
				}
			});
	}

	/**
	 * Settings.System.canWrite exists from API 23. Below that the check returns true and the flow
	 * goes straight to the storage permission.
	 */
	private boolean canWriteSettings()
	{
		// Use canWrite() for Marshmallow and up
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Clears the pending lookup and posts to the handler: remove progress dialog 3, fill the info
	 * fields from the item and any Shoutcast data, reset the scroll and show info dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingItem = null;
		if(handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(3);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URI other than the last one whose Shoutcast lookup failed. For example,
	 * with lastBadHtml "x", the URI "x" gives false, so that stream shows empty info without a new
	 * lookup.
	 */
	private boolean hasNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched. Any
	 * other id goes to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			case 2:
			{
				// Track info dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();

				break;
			}
			case 3:
			{
				// Getting track info dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
				// creates a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if(pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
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
	 * For dialog 2, writes the saved fields into the view. For dialog 3, starts the lookup for
	 * pendingItem, and each lookup path ends by replacing dialog 3 with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case 2:
			{
				// Nothing is filled unless the info state is set and the view exists.
				if(!showingTrackInfo || trackInfoView == null)
					break;
				TextView textView;
				ScrollView scrollView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
				{
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// The artist, album, year, Shoutcast and description sections each hide their
				// heading, divider and text when the value is null or empty, and show them
				// otherwise.
				if(trackInfoArtist == null || trackInfoArtist.length() <= 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
				else
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
				else
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear == null || trackInfoYear.length() <= 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
				else
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
				else
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription == null || trackInfoDescription.length() <= 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
				else
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							final ScrollView scrollView2 = scrollView;
							// The scroll is posted so it runs after the view is laid out and the
							// text has its height.
							scrollView2.post(new Runnable() {
								@Override
								public final void run() {
									scrollView2.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				break;
			}
			case 3:
			{
				// The local copy is what the listeners capture, so they still have the item after
				// the field is cleared.
				final AudioItem pendingItem = this.pendingItem;
				if(pendingItem != null)
				{
					if(pendingItem.type.isLiveStream())
					{
						// Live streams get Shoutcast server info instead of file tags. A stream
						// whose last lookup failed is shown with empty info straight away.
						if(hasNewHtml(pendingItem.uri))
						{
							// Read the stream's Shoutcast info in the background
							this.pendingItem = pendingItem;
							ShoutcastInfoTask infoTask = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
								@Override
								public final void onResult(Object result)
								{
									ShoutcastInfo info = (ShoutcastInfo) result;
									// A null result records the URI as failed, so hasNewHtml skips
									// it next time. The dialog is still shown with the item's own
									// text.
									if(info == null)
										lastBadHtml = pendingItem.uri;
									showTrackInfo(pendingItem, info);
								}
							});
							pendingTask = infoTask;
							infoTask.execute(new String[] {pendingItem.uri});
						}
						else
							showTrackInfo(pendingItem, ShoutcastInfo.empty());
						// Returning here skips the file-metadata path below.
						return;
					}

					this.pendingItem = pendingItem;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public final void onResult(Object result)
						{
							// Uses the AudioItem from the task when there is one, and otherwise
							// falls back to the playlist item. The description always comes from
							// the playlist item.
							final AudioItem metadata = result instanceof AudioItem ? (AudioItem) result : pendingItem;
							pendingTask = null;
							Audio574089.this.pendingItem = null;
							if(handler == null)
								return;
							handler.post(new Runnable() {
								@Override
								public final void run()
								{
									removeDialog(3);
									trackInfoTitle = metadata.title;
									trackInfoAlbum = metadata.album;
									trackInfoArtist = metadata.artist;
									trackInfoYear = metadata.year;
									// Files have no Shoutcast data, so that section is blank and
									// onPrepareDialog hides it.
									trackInfoShoutcast = "";
									trackInfoDescription = pendingItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					};
					if(pendingItem.isAsset())
					{
						AssetMetadataTask assetTask;
						pendingTask = assetTask = new AssetMetadataTask(listener);
						try
						{
							AssetFileDescriptor afd;

							// Create the file path
							String filename = pendingItem.uri;
							// The asset path is the playlist folder, when set, followed by the
							// URI. For example, folder "tracks" and URI "a.mp3" open
							// "tracks/a.mp3".
							String currentPath = playlist.folder;
							if(currentPath != null && !"".equals(currentPath))
								filename = currentPath + "/" + filename;

							afd = getAssets().openFd(filename);

							// Start the task
							assetTask.execute(new AssetFileDescriptor[] {afd});
						}
						catch(IOException e)
						{
							// If the asset can't be opened, the dialog is still shown, built from
							// the item alone.
							e.printStackTrace();
							pendingTask = null;
							this.pendingItem = null;
							if(handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public final void run()
									{
										showTrackInfo(pendingItem, null);
									}
								});
							}
						}
					}
					else
					{
						MetadataTask metadataTask;
						pendingTask = metadataTask = new MetadataTask(listener);
						metadataTask.execute(new String[] {pendingItem.uri});
					}
				}
				else
				{
					// Without an item to look up, the progress dialog is just removed.
					if(handler == null)
						return;
					handler.post(new Runnable() {
						@Override
						public final void run()
						{
							removeDialog(3);
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Request 50 is the return from the write-settings screen. If access is now granted and a
	 * request is pending, the flow moves on to the storage permission; otherwise the pending
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingPermissionCode != -1 && pendingPermissionValue != -1)
					requestWritePermission(pendingPermissionCode, pendingPermissionValue);
			}
			else
			{
				pendingPermissionCode = -1;
				pendingPermissionValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Treats the device as a phone unless the TelephonyManager reports PHONE_TYPE_NONE. A missing
	 * manager counts as a phone.
	 */
	private boolean isPhone()
	{
		boolean isPhone = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null)
			isPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return isPhone;
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
	 * for a ringtone, a phone. Each failure shows a toast. When all pass, SetRingtoneService gets
	 * the item, the playlist folder and the sound type.
	 */
	private void setAsRingtone(int position, int type)
	{
		if(isExternalStorageMounted())
		{
			AudioItem audioItem;
			if(playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			audioItem = null;
			if(playlist.isValidIndex(position))
				audioItem = playlist.getItem(position);
			if(audioItem != null)
			{
				if(audioItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if(!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.soldeno.lagudidikempot.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.soldeno.lagudidikempot.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.soldeno.lagudidikempot.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch(type)
		{
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds share text: the title, followed in parentheses by album, artist and year for
	 * whichever are non-empty, then the URI for URL items. Without a title it uses the URI alone.
	 * The result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem audioItem)
	{
		String actionString = "";
		if(audioItem != null)
		{
			String name = audioItem.title;
			if(name != null && name.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// For example, title "Song", album "A", artist "B" and an empty year give "Song
				// (A, B)", and an artist with a year but no album gives "Song (B, 1999)".
				if(hasAlbum || hasArtist || hasYear)
				{
					name += " (";
					if(hasAlbum)
					{
						name += album;
						if(hasArtist)
							name += ", " + artist;
						if(hasYear)
							name += ", " + year;
					}
					else if(hasArtist)
					{
						name += artist;
						if(hasYear)
							name += ", " + year;
					}
					else if(hasYear)
						name += year;
					name += ")";
				}
				if(audioItem.isUrl())
				{
					if(name.length() > 0)
						name += " ";
					name += audioItem.uri;
				}
				actionString = name;
			}
			else
			{
				String filePath = audioItem.uri;
				if(filePath != null && filePath.length() > 0)
					actionString = audioItem.uri;
			}
		}
		actionString = getString(R.string.listening_to, actionString);
		return actionString;
	}

	/**
	 * Routes the control buttons. Playback commands go to the service as intents. Prev and next
	 * move the service when it holds this list, and otherwise move only the local index and redraw
	 * the list.
	 */
	@Override
	public void onClick(View view)
	{
		if(view == null)
			return;
		int id = view.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play starts from the playlist's current index, or from 0 without a playlist.
				intent.putExtra("com.soldeno.lagudidikempot.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.soldeno.lagudidikempot.extra.PLAYER_TYPE", 0);
				startService(intent);
				Audio574089.getEventName();
				getString(R.string.Audio574089_activity_title);
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.prev)
		{
			if(isThisPlaylistPlaying())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if(playlist != null)
			{
				playlist.movePrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.next)
		{
			if(isThisPlaylistPlaying())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if(playlist != null)
			{
				playlist.moveNext(Playlist.MoveType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.indicator_shuffle)
		{
			// The shuffle button switches between SEQUENTIAL and SHUFFLE, starting from the
			// resolved mode and showing a toast for the new state.
			Playlist.PlaylistMode playlistMode = resolvePlaylistMode();
			if(playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast for each step.
			Playlist.RepeatMode repeatMode = resolveRepeatMode();
			switch(repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the item exists. Otherwise it records the
	 * request so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			// refreshItem not ready, so when ready, start progress
			startProgressWhenReady = true;
	}

	/**
	 * Collapses the refresh action view and drops any request still waiting for the menu.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes the seek bar, times, title and play/pause buttons from the service. Without a
	 * service, or when the service holds another list, everything is reset to the no-track state.
	 */
	private void updateControls()
	{
		// The seek bar is looked up on every call because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// Before a bind, a non-null status restored in onCreate is kept on screen instead of
			// the "no track" text.
			if(audioService == null || !isThisPlaylistPlaying())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				// Before the service is bound, a status restored in onCreate stays.
				if(audioService != null || statusText == null)
					setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);

				// Update all components, including total time
				if(audioService.hasTrack())
				{
					int maxTime = audioService.getDuration();
					seekBar.setMax(maxTime);
					// The service's title is applied when the title view was dropped (after onStop
					// or playTrack) or the status is empty or "no track", so an error message
					// shown as the title isn't overwritten.
					if(trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int current = audioService.getCurrentPosition();
					if(current != -1)
					{
						seekBar.setProgress(current);
						setCurrentTime(TimeFormat.format(current));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int time = audioService.getDuration();
					if(time != -1)
						setTotalTime(TimeFormat.format(time));
					else
						setTotalTime("0:00");
					// While playing, progressRunnable polls the position once a second. It is
					// scheduled again from each run.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
					seekBar.setProgress(0);

				// Only drags by the user seek, and only when the service holds this list. The time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isThisPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * True when the service's playlist is the same list as this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isThisPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Shows exactly one of play and pause. Pause is shown only when playback is running and the
	 * service holds this list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Also determine if this playlist is playing
		isPlaying = isPlaying && isThisPlaylistPlaying();
		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
		{
			if(isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds.
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Load the playlist in the PlaylistManager service
		Intent intent = new Intent("com.soldeno.lagudidikempot.Audio574089.PlaylistManager.action.LOAD", null, this, Audio574089_PlaylistManager.class);
		intent.putExtra("com.soldeno.lagudidikempot.PlaylistManager.extra.FILENAME", "Audio574089_playlist.json");
		intent.putExtra("com.soldeno.lagudidikempot.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Asks the manager to write the current playlist to the JSON file.
	 */
	private void savePlaylist()
	{
		// Save the playlist in the PlaylistManager service
		Intent intent = new Intent("com.soldeno.lagudidikempot.Audio574089.PlaylistManager.action.SAVE", null, this, Audio574089_PlaylistManager.class);
		intent.putExtra("com.soldeno.lagudidikempot.PlaylistManager.extra.FILENAME", "Audio574089_playlist.json");
		// The manager reads the playlist from this static holder, so it must be set before the
		// service is started.
		Audio574089_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setTotalTime(String time)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTime(String time)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * The text is stored even when the view is missing, so it can be saved and shown later.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if(trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	// Blinks the current time while paused
	private RepeatingTask progressTicker;

	{
		// Each tick flips the current-time label between visible and invisible, so the time blinks
		// while playback is paused.
		progressTicker = new RepeatingTask(new Runnable() {
			@Override
			public final void run()
			{
				if(currentTimeView != null)
				{
					if(toggleVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					toggleVisible = !toggleVisible;
				}
			}
		});
	}

	/**
	 * Stops the blinking and makes the label visible again. It does nothing until the time view
	 * has been looked up.
	 */
	private void stopTimeBlink()
	{
		if(progressTicker != null && currentTimeView != null)
		{
			progressTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts the first tick directly and marks the ticker running. The running check keeps repeated
	 * calls from stacking several tick loops.
	 */
	private void startTimeBlink()
	{
		if(progressTicker != null)
		{
			RepeatingTask ticker = progressTicker;
			if(!ticker.running)
			{
				ticker.handler.postDelayed(ticker.tick, ticker.interval);
				ticker.running = true;
			}
		}
	}

	/**
	 * Moves the seek bar and time label to the service position. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run()
		{
			if(audioService == null || seekBar == null)
				return;
			int current = audioService.getCurrentPosition();
			if(current != -1)
			{
				seekBar.setProgress(current);
				setCurrentTime(TimeFormat.format(current));
			}
			else
			{
				seekBar.setProgress(current);
				setCurrentTime("0:00");
			}
			// The loop ends on its own once the service is no longer playing, or when the service
			// or seek bar is gone.
			if(audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000);
		}
	};

	/**
	 * Puts the seek bar and the current time back at 0, looking the bar up if it was dropped.
	 */
	private void resetProgress()
	{
		if(seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service. If the service's list holds the
	 * same list but differs field by field, the current index is moved to the item being played; a
	 * different list is left alone.
	 */
	private void applyPlaylist(Playlist playlist)
	{
		if(audioService == null || playlist == null)
			return;

		Playlist activePlaylist = audioService.getPlaylist();
		if(activePlaylist != null)
		{
			Playlist.initialize();
			Playlist current = this.playlist;
			// Each field of the two playlists is compared through ObjectUtils.equal, including the
			// items and the shuffle order.
			boolean equals = current == activePlaylist ||
				(current instanceof Playlist &&
					ObjectUtils.equal(activePlaylist.updateMode, current.updateMode) &&
					ObjectUtils.equal(activePlaylist.playlistId, current.playlistId) &&
					ObjectUtils.equal(activePlaylist.activityClass, current.activityClass) &&
					ObjectUtils.equal(activePlaylist.folder, current.folder) &&
					ObjectUtils.equal(activePlaylist.playlistMode, current.playlistMode) &&
					ObjectUtils.equal(activePlaylist.title, current.title) &&
					ObjectUtils.equal(activePlaylist.repeatMode, current.repeatMode) &&
					ObjectUtils.equal(activePlaylist.sourceType, current.sourceType) &&
					ObjectUtils.equal(activePlaylist.items, current.items) &&
					ObjectUtils.equal(activePlaylist.shuffleOrder, current.shuffleOrder));
			if(!equals)
			{
				// Return without changing anything if this is another playlist
				if(!activePlaylist.isSameAs(playlist))
					return;

				// Sync up the current index in the new list with the item being played
				int index = activePlaylist.getCurrentIndex();
				// The service's current item is looked up first with equals, then by a URI match
				// that ignores case. For example, a playing "Song.MP3" found as "song.mp3" at
				// index 2 of the new list makes 2 the current index.
				if(index == -1 || !AudioItem.isSame(activePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();
					index = -1;
					if(item != null)
					{
						if(playlist.items != null)
						{
							int k = playlist.items.size();
							for(int i = 0; i < k; i++)
							{
								if(item.equals(playlist.items.get(i)))
								{
									index = i;
									break;
								}
							}
						}
						if(index == -1)
						{
							String filename = item.uri;
							if(playlist.items != null && filename != null)
							{
								int k = playlist.items.size();
								for(int i = 0; i < k; i++)
								{
									if(filename.equalsIgnoreCase(playlist.items.get(i).uri))
									{
										index = i;
										break;
									}
								}
							}
						}
					}
				}
				// An index not found (-1) or out of range leaves the new list's current index as
				// it was.
				if(playlist.isValidIndex(index))
					playlist.setCurrentIndex(index);
			}
			// The list takes the service's player state so the adapter can mark the playing item.
			playlist.playerState = audioService.getState();
		}
		audioService.setPlaylist(playlist);
		audioService.errorCount = 0;
	}

	/**
	 * Redraws both indicators from the resolved modes, for use after the playlist or the service
	 * changes.
	 */
	private void refreshModeIcons()
	{
		updateShuffleIcon(resolvePlaylistMode());
		updateRepeatIcon(resolveRepeatMode());
	}

	/**
	 * SEQUENTIAL and unknown modes show the plain shuffle icon in the secondary color. SHUFFLE
	 * keeps the current drawable and tints it with the primary color.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(button != null)
		{
			switch(mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					// Revert to default shuffle icon
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
	 * the primary color. OFF and unknown modes use the plain icon in the secondary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageButton != null)
		{
			switch(mode)
			{
				case OFF:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// The second setColorFilter replaces the first, so the primary color is the tint
				// that stays.
				case ALL_TRACKS:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					// Revert to default repeat icon
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the text instead of queueing another toast.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the service's
	 * path for that name.
	 */
	private boolean isCacheFilePresent(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0 &&
			new File(audioCacheService.getItemPath(filename)).exists();
	}

	/**
	 * Fills the info fields for a live stream. Artist, album and year are always cleared, and the
	 * description comes from the playlist item.
	 */
	private void applyTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String newLine = System.getProperty("line.separator");
		// The empty info is compared by reference with what ShoutcastInfo.empty() returns. A null
		// or empty info gives only the item title and a blank Shoutcast section.
		if(info != null && info != ShoutcastInfo.empty())
		{
			if(info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			else
				trackInfoTitle = item.title;

			StringBuilder string = new StringBuilder();
			// A streamStatus other than 0 shows online. The next lines add current and unique
			// listeners, peak, maximum and bitrate, one per line.
			string.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			string.append(newLine);
			string.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			string.append(newLine);
			string.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			string.append(newLine);
			string.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			string.append(newLine);
			string.append(getString(R.string.metadata_bitrate, info.bitrate));
			trackInfoShoutcast = string.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Updates the controls from the audio service's local broadcasts. Broadcasts are ignored while
	 * the service holds another list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only process intent if the corresponding list is active
			if(!isThisPlaylistPlaying())
				return;

			if("com.soldeno.lagudidikempot.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.soldeno.lagudidikempot.extra.STATE");
				intent.getIntExtra("com.soldeno.lagudidikempot.extra.PLAYER_TYPE", 0);

				// valueOf needs the extra to hold an AudioService.State name.
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch(state)
				{
					case Playing:
						updateControls();

						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// While paused the play button shows and the time blinks. Playing, stopped and
					// preparing stop the blinking.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// Clear the title unless it already shows that there is no track
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Preparing shows the pause button and a zero position before the first
					// position update arrives.
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
				}
				// The list is redrawn after every state change so the row marking follows
				// playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.soldeno.lagudidikempot.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int value = intent.getIntExtra("com.soldeno.lagudidikempot.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					setCurrentTime(TimeFormat.format(value));
				}
			}
			else if("com.soldeno.lagudidikempot.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.soldeno.lagudidikempot.extra.NOW_PLAYING_TEXT");

				// An empty text becomes "no track". While stopped, a title other than "no track"
				// is replaced with an empty one.
				if(text != null && text.length() != 0)
				{
					// Keep the title cleared while stopped
					if(audioService != null && audioService.getState() == AudioService.State.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				else
					text = getString(R.string.no_track);
				setTrackTitle(text);
			}
			else if("com.soldeno.lagudidikempot.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.soldeno.lagudidikempot.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.soldeno.lagudidikempot.extra.ERROR_MESSAGE");
				if(message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Connection to AudioService. On connect it adopts the service's list when it is the same
	 * list, or gives the service this one, then handles any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is expected to be a ServiceBinder whose reference yields the service.
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;
			updateControls();

			if(audioService != null && isThisPlaylistPlaying() && audioService.getState() == AudioService.State.Paused)
				startTimeBlink();

			if(playlist != null && audioService != null)
			{
				// A service with a non-empty list holding this same list wins, so the activity
				// shows the live index and state. A null or empty service list is replaced with
				// this playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.getCount() != 0)
				{
					// Use the service's playlist if it is the same list
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setStopAfterCurrent(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(playlist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setStopAfterCurrent(false);
				}

				// onCreate's auto-play track is played here if refreshAdapter had not yet had a
				// service to play it on.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The modes can come from the service, so the icons are redrawn after the playlist is
			// settled.
			refreshModeIcons();
		}

		// Only the bound flag is cleared. onStart binds again on the next start.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it switches the service to the shared cache
	 * file, merges this activity's own cache file into it and starts a CacheSyncTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The reference is read like the audio service's, through the ServiceBinder.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheBound = true;

			// Switch the cache service over to the shared cache file
			AudioCacheService cacheService = audioCacheService;
			String cacheFilename = "audio_cache.dat";
			if(cacheFilename.length() > 0)
			{
				if(cacheService.cacheMap != null)
				{
					// To switch files, the service's current cache is saved and unloaded before
					// the shared file is loaded. The second setCurrentFile argument is true only when
					// no file was loaded before.
					if(!cacheFilename.equals(cacheService.currentFilename))
					{
						if(cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0)
							cacheService.setCurrentFile(cacheFilename, true);
						else
						{
							cacheService.saveCache(cacheService.currentFilename);
							cacheService.unloadCache(cacheService.currentFilename);
							cacheService.setCurrentFile(cacheFilename, false);
						}
					}
				}
				else
					cacheService.setCurrentFile(cacheFilename, false);
			}

			// Merge this activity's own cache file into the shared one
			String activityCacheFilename = "Audio574089_cache.dat";
			// The activity's own cache file is merged and deleted by AudioCacheLoader, unless the
			// service marked it not found or it is already the current file.
			if(activityCacheFilename.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, activityCacheFilename)
					&& !activityCacheFilename.equals(cacheService.currentFilename))
			{
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.soldeno.lagudidikempot.extra.FILENAME", activityCacheFilename);
				intent.putExtra("com.soldeno.lagudidikempot.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// onStop cancels this task, so each connection starts a fresh scan.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio574089.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Raw AsyncTask whose activity field must be set before execute. doInBackground returns a
	 * Boolean, and onPostExecute redraws the list when any status changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio574089 activity;

		/**
		 * A cancelled task skips the redraw, so a scan cut short by onStop does not touch views.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean cacheUpdateNeeded = (Boolean) result;
			if(!isCancelled() && cacheUpdateNeeded)
			{
				if(activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Walks the playlist and corrects each item's cache entry. The isCancelled check on every
		 * step lets onStop end the walk early.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Match up the playlist items with the cache items, and sync up their status
			Playlist playlist = activity.playlist;
			boolean cacheUpdateNeeded = false;
			if(playlist != null && activity.audioCacheService != null)
			{
				// A read-only mount still counts as readable when checking whether a cache file
				// exists.
				String storageState = Environment.getExternalStorageState();
				boolean stateReadable = Environment.MEDIA_MOUNTED.equals(storageState) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				// Queued downloads start only while a connection is available.
				boolean onlineAllowed = ConnectivityChecker.isConnected();

				if(activity.audioService != null)
				{
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another list, a placeholder item stands in for its
					// current item.
					AudioItem servicePlaylistCurrentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					for(int i = 0, k = activity.playlist.getCount(); i < k && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem == null)
							continue;

						String filename = audioItem.uri;
						// The comparison uses AudioItem.getFileName on both URIs and ignores case.
						boolean sameFilename = servicePlaylistCurrentItem != null &&
								(audioItem.uri != null && servicePlaylistCurrentItem.uri != null &&
									AudioItem.getFileName(audioItem.uri).equalsIgnoreCase(AudioItem.getFileName(servicePlaylistCurrentItem.uri)));
						if(activity.audioCacheService.hasItem(filename))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(filename);
							CacheItem.Status cacheStatus;
							// An item flagged as downloaded whose file is missing, or whose
							// storage is not readable, loses the flag.
							if(cacheItem.downloaded)
							{
								boolean cacheFileExists = stateReadable && activity.isCacheFilePresent(cacheItem.filename);
								if(!cacheFileExists)
								{
									activity.audioCacheService.setItemFlag(filename, false);
									cacheUpdateNeeded = true;
								}
							}
							else if(cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								// A DOWNLOADED status without the flag regains the flag when the
								// file exists and falls back to NONE when it does not.
								boolean cacheFileExists = stateReadable && activity.isCacheFilePresent(cacheItem.filename);
								if(cacheFileExists)
								{
									activity.audioCacheService.setItemFlag(filename, true);
								}
								else
									activity.audioCacheService.setItemStatus(filename, CacheItem.Status.NONE);
								cacheUpdateNeeded = true;
							}

							cacheStatus = cacheItem.status;
							// Queued items are downloaded only when they are remote and not live
							// streams.
							if(onlineAllowed && cacheStatus == CacheItem.Status.QUEUED)
							{
								if(audioItem.isRemote() && !audioItem.type.isLiveStream())
									activity.audioCacheService.download(audioItem.uri);
							}
							else if((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
									&& (!isSamePlaylist || !sameFilename))
							{
								// Only the item being played may remain playing
								activity.audioCacheService.setItemStatus(filename, CacheItem.Status.STOPPED);
								cacheUpdateNeeded = true;
							}
						}

						// The item the service is playing gets STREAMING or PLAYING, or PAUSED
						// when paused. When the service is stopped it is left as it is.
						if(isSamePlaylist && sameFilename)
						{
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
									activity.audioCacheService.setItemStatus(filename, CacheItem.Status.STREAMING);
								else
									activity.audioCacheService.setItemStatus(filename, CacheItem.Status.PLAYING);
							}
							else
							{
								if(!activity.audioService.isPaused())
									continue;
								activity.audioCacheService.setItemStatus(filename, CacheItem.Status.PAUSED);
							}
							cacheUpdateNeeded = true;
						}
					}
				}
				else
				{
					// Ignore service playlist, just check the file state
					for(int i = 0, k = activity.playlist.getCount(); i < k && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem == null)
							continue;
						String filename = audioItem.uri;
						if(activity.audioCacheService.hasItem(filename))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(filename);
							if(cacheItem.downloaded)
							{
								boolean cacheFileExists = stateReadable && activity.isCacheFilePresent(cacheItem.filename);
								if(cacheFileExists)
									continue;

								activity.audioCacheService.setItemFlag(filename, false);
							}
							else
							{
								if(cacheItem.status != CacheItem.Status.DOWNLOADED)
									continue;
								boolean cacheFileExists = stateReadable && activity.isCacheFilePresent(cacheItem.filename);
								if(cacheFileExists)
								{
									activity.audioCacheService.setItemFlag(filename, true);
								}
								else
									activity.audioCacheService.setItemStatus(filename, CacheItem.Status.NONE);
							}
							cacheUpdateNeeded = true;
						}
					}
				}
			}

			return cacheUpdateNeeded;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.soldeno.lagudidikempot.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.soldeno.lagudidikempot.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
	 * current one, a failed load starts an expansion, and errors end the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.soldeno.lagudidikempot.Audio574089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean isCurrent;
				// isCurrent is true when a service is bound and it holds either no playlist or
				// this same list. For example, a service paused on another activity's list gives
				// false.
				isCurrent = !(audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				// The modes are resolved before the playlist is replaced, so the saved or current
				// modes survive the load.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.PlaylistMode playlistMode = resolvePlaylistMode();
				Playlist loadedPlaylist = Audio574089_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Preserve final repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					applyPlaylist(playlist);
					refreshAdapter();
					refreshModeIcons();
					// Writes the loaded list back with the modes just applied.
					savePlaylist();

					// The service gets the new object only when it was already on this list or had
					// none.
					if(isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updateControls();
					if(audioService != null)
					{
						if(isThisPlaylistPlaying() && audioService.getState() == AudioService.State.Paused)
							startTimeBlink();
					}
				}
			}
			else if("com.soldeno.lagudidikempot.Audio574089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Fail - need to expand the playlist
				expandPlaylist();
			}
			else if("com.soldeno.lagudidikempot.Audio574089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrent;
				isCurrent = !(audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.PlaylistMode playlistMode = resolvePlaylistMode();
				Playlist expandedPlaylist = Audio574089_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null)
				{
					playlist = expandedPlaylist;

					// Preserve final repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					applyPlaylist(playlist);
					refreshAdapter();
					refreshModeIcons();

					// No save here, since the expansion was started with SAVE_AFTER_EXPANDING.
					if(isCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The animation stops even when the manager returns no playlist.
				stopRefreshAnimation();
			}
			else if("com.soldeno.lagudidikempot.Audio574089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				;
			else if("com.soldeno.lagudidikempot.Audio574089.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.soldeno.lagudidikempot.PlaylistManager.extra.STATUS");
				if(error != null)
				{
					// valueOf throws IllegalArgumentException for a status name that isn't a
					// PlaylistManagerStatus constant.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(error);
					// Only a failed expansion ends the refresh animation. Save and load errors
					// leave the screen as it is.
					switch(status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}
}
