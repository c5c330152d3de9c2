package com.soldeno.lagudidikempot;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a Playlist with a MediaPlayer. The screen binds to it, hands it a list with
 * setPlaylist and drives it with the actions below through startService. Every change is reported
 * through LocalBroadcastManager: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED and ERROR.
 * <p>
 * At a track's end the list's modes decide what comes next (Playlist.moveNext with
 * MoveType.AUTOMATIC); when it has nowhere to go the service stops. A track that cannot be played
 * counts in errorCount and the next one is tried, until MAX_ERRORS tracks (or every track of a
 * shorter list) have failed in a row; then the service stops and sends ERROR.
 */
public class AudioService extends Service
{
	public enum State
	{
		Playing,
		Paused,
		Stopped,
		Preparing
	}

	private static final String ACTION_PREFIX = "com.soldeno.lagudidikempot.audio.action.";
	/** Plays the track at EXTRA_TRACK_INDEX; without a valid index, or for the track already loaded, resumes. */
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

	static final String EXTRA_TRACK_INDEX = "com.soldeno.lagudidikempot.extra.TRACK_INDEX";

	private static final String BROADCAST_PREFIX = "com.soldeno.lagudidikempot.broadcast.";
	static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	static final String EXTRA_STATE = "com.soldeno.lagudidikempot.extra.STATE";
	static final String EXTRA_PLAYER_TYPE = "com.soldeno.lagudidikempot.extra.PLAYER_TYPE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.soldeno.lagudidikempot.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.soldeno.lagudidikempot.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.soldeno.lagudidikempot.extra.ERROR_MESSAGE";

	/** Failures in a row after which the service gives up. */
	static final int MAX_ERRORS = 3;

	/** The running service, set in onCreate and cleared in onDestroy. */
	private static volatile AudioService instance;

	/**
	 * Tracks that failed since a track last played to its end. The screen resets it whenever the
	 * user starts playback.
	 */
	public int errorCount;

	private Playlist playlist;
	private State state = State.Stopped;
	private boolean stopAfterCurrent;

	private MediaPlayer player;
	private boolean prepared;
	/** The item loaded into the player; null when stopped. */
	private AudioItem playingItem;

	private LocalBroadcastManager broadcastManager;

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
	{
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			if(mp != player)
				return;
			prepared = true;
			// A pause that came while preparing keeps the track paused.
			if(state == State.Preparing)
			{
				mp.start();
				setState(State.Playing);
			}
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			if(mp != player)
				return;
			errorCount = 0;
			if(stopAfterCurrent)
			{
				stopAfterCurrent = false;
				stop();
			}
			else if(playlist != null && playlist.moveNext(Playlist.MoveType.AUTOMATIC))
				playCurrent();
			else
				stop();
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
	{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			if(mp == player)
				onTrackFailed();
			// Handled: no completion follows.
			return true;
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		if(instance == this)
			instance = null;
		releasePlayer();
		playingItem = null;
		state = State.Stopped;
		if(playlist != null)
			playlist.playerState = State.Stopped;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if(ACTION_PLAY.equals(action))
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		else if(ACTION_PAUSE.equals(action))
			pause();
		else if(ACTION_STOP.equals(action))
			stop();
		else if(ACTION_PREVIOUS.equals(action))
		{
			if(playlist != null && playlist.movePrevious())
				changeTrack();
		}
		else if(ACTION_NEXT.equals(action))
		{
			if(playlist != null && playlist.moveNext(Playlist.MoveType.MANUAL))
				changeTrack();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Tells the running service about a list loaded from its file. See {@link #adopt(Playlist)}.
	 */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		tell(playlist);
	}

	/**
	 * Tells the running service about an expanded list. See {@link #adopt(Playlist)}.
	 */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		tell(playlist);
	}

	private static void tell(final Playlist playlist)
	{
		final AudioService service = instance;
		if(service == null || playlist == null)
			return;
		// The playlist manager calls from its worker thread; the service's state lives on the
		// main thread.
		if(Looper.myLooper() == Looper.getMainLooper())
			service.adopt(playlist);
		else
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					service.adopt(playlist);
				}
			});
	}

	/**
	 * Takes over newList when it stands for the list held (isSameAs), pointing its current index
	 * at the item being played where the new list has it. Playback goes on undisturbed.
	 */
	private void adopt(Playlist newList)
	{
		Playlist held = playlist;
		if(held == null || held == newList || !held.isSameAs(newList))
			return;
		AudioItem item = getCurrentItem();
		if(item != null && newList.items != null)
		{
			int index = newList.items.indexOf(item);
			if(newList.isValidIndex(index))
				newList.setCurrentIndex(index);
		}
		setPlaylist(newList);
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Hands the service a list. What plays goes on; the next action or a track's end works on
	 * this list. The list takes the service's state.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if(playlist != null)
			playlist.playerState = state;
	}

	/**
	 * With true, the service stops at the end of the current track instead of moving on.
	 */
	public void setStopAfterCurrent(boolean stopAfterCurrent)
	{
		this.stopAfterCurrent = stopAfterCurrent;
	}

	public State getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	/**
	 * @return true when the current item comes over the network
	 */
	public boolean isStreaming()
	{
		AudioItem item = getCurrentItem();
		return item != null && item.isRemote();
	}

	public boolean hasTrack()
	{
		return getCurrentItem() != null;
	}

	/**
	 * @return the item loaded into the player, or when stopped the list's current item; null when
	 * there is neither
	 */
	public AudioItem getCurrentItem()
	{
		if(playingItem != null)
			return playingItem;
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	/**
	 * @return the current item's title, else its file name, else the no-track text
	 */
	public String getNowPlayingText()
	{
		AudioItem item = getCurrentItem();
		if(item != null)
		{
			if(item.title != null && item.title.length() > 0)
				return item.title;
			String name = AudioItem.getFileName(item.uri);
			if(name.length() > 0)
				return name;
		}
		return getString(R.string.no_track);
	}

	/**
	 * @return the track's length in milliseconds, -1 until it is prepared
	 */
	public int getDuration()
	{
		return player != null && prepared ? player.getDuration() : -1;
	}

	/**
	 * @return the position in milliseconds, -1 until a track is prepared
	 */
	public int getCurrentPosition()
	{
		return player != null && prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * Seeks a prepared track and sends POSITION_CHANGED; does nothing otherwise.
	 */
	public void seekTo(int milliseconds)
	{
		if(player == null || !prepared)
			return;
		player.seekTo(milliseconds);
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, milliseconds);
		broadcast(intent);
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if(playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaylistMode getPlaylistMode()
	{
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	/**
	 * Plays the list's item at index. The item already loaded (paused, or playing) is resumed
	 * rather than started again; an index that is not valid (the screen sends -1 when the list
	 * has no current item) resumes, or starts the current or first item.
	 */
	private void play(int index)
	{
		if(playlist == null)
			return;
		if(playlist.isValidIndex(index))
		{
			playlist.setCurrentIndex(index);
			if(player == null || !AudioItem.isSame(playingItem, playlist.getItem(index)))
			{
				playCurrent();
				return;
			}
		}
		resume();
	}

	private void resume()
	{
		if(player == null)
		{
			if(!playlist.isValidIndex(playlist.getCurrentIndex()) && playlist.isValidIndex(0))
				playlist.setCurrentIndex(0);
			playCurrent();
		}
		else if(prepared)
		{
			player.start();
			setState(State.Playing);
		}
		else
			// Still preparing: onPrepared starts it.
			setState(State.Preparing);
	}

	private void pause()
	{
		if(state == State.Playing)
		{
			if(player != null && prepared)
				player.pause();
			setState(State.Paused);
		}
		else if(state == State.Preparing)
			setState(State.Paused);
	}

	private void stop()
	{
		releasePlayer();
		playingItem = null;
		setState(State.Stopped);
	}

	/**
	 * After previous / next moved the list: plays the new current item, or while stopped only
	 * reports the move.
	 */
	private void changeTrack()
	{
		if(state != State.Stopped)
			playCurrent();
		else
		{
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
			setState(State.Stopped);
		}
	}

	/**
	 * Loads the list's current item into a new player and prepares it; onPrepared starts it.
	 */
	private void playCurrent()
	{
		releasePlayer();
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		if(item == null)
		{
			stop();
			return;
		}
		playingItem = item;

		MediaPlayer mp = new MediaPlayer();
		player = mp;
		mp.setOnPreparedListener(preparedListener);
		mp.setOnCompletionListener(completionListener);
		mp.setOnErrorListener(errorListener);
		try
		{
			setDataSource(mp, item);
		}
		catch(IOException | RuntimeException e)
		{
			onTrackFailed();
			return;
		}

		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(textIntent);
		setState(State.Preparing);
		try
		{
			mp.prepareAsync();
		}
		catch(IllegalStateException e)
		{
			onTrackFailed();
		}
	}

	/**
	 * An asset is opened under the list's folder ("folder/uri", or the uri alone when the folder
	 * is empty); a file path, URL or live stream is given by its uri.
	 */
	private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException
	{
		if(item.isAsset())
		{
			String path = item.uri;
			String folder = playlist.folder;
			if(folder != null && folder.length() > 0)
				path = folder + "/" + path;
			AssetFileDescriptor afd = getAssets().openFd(path);
			try
			{
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			finally
			{
				afd.close();
			}
		}
		else
			mp.setDataSource(item.uri);
	}

	/**
	 * The current track cannot be played: count it and try the next one, or give up with ERROR
	 * at the limit or when the list has no next track.
	 */
	private void onTrackFailed()
	{
		String text = getNowPlayingText();
		releasePlayer();
		errorCount++;
		int limit = playlist != null ? Math.min(MAX_ERRORS, Math.max(playlist.getCount(), 1)) : 0;
		if(errorCount < limit && playlist.moveNext(Playlist.MoveType.MANUAL))
			playCurrent();
		else
		{
			stop();
			Intent intent = new Intent(BROADCAST_ERROR);
			intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play, text));
			broadcast(intent);
		}
	}

	private void releasePlayer()
	{
		if(player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(State newState)
	{
		state = newState;
		if(playlist != null)
			playlist.playerState = newState;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
