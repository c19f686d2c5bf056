package com.soldetro.thepolicemp3songs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.soldetro.thepolicemp3songs.Playlist.RepeatMode;
import com.soldetro.thepolicemp3songs.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Plays the items of its playlist on a MediaPlayer, one at a time, and broadcasts each change.
 * Clients bind it for direct calls and drive it with the action intents.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** Item played by PLAY without a TRACK_INDEX and by setStartPlaying(true). */
	int startIndex;

	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/** Last item handed to the player; kept after a stop. */
	private AudioItem currentItem;

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		if (this.getPlayAction().equals(action)) {
			this.play(intent.getIntExtra("com.soldetro.thepolicemp3songs.extra.TRACK_INDEX", this.startIndex));
		} else if (this.getPauseAction().equals(action)) {
			if (this.state == PlaybackState.Playing) {
				this.player.pause();
				this.setState(PlaybackState.Paused);
			}
		} else if (this.getStopAction().equals(action)) {
			this.stop();
		} else if (this.getPreviousAction().equals(action)) {
			this.playlist.previous();
			this.play(this.playlist.getCurrentIndex());
		} else if (this.getNextAction().equals(action)) {
			this.playlist.next(Playlist.AdvanceReason.MANUAL);
			this.play(this.playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		this.release();
		super.onDestroy();
	}

	String getPlayAction() {
		return "com.soldetro.thepolicemp3songs.audio.action.PLAY";
	}

	String getPauseAction() {
		return "com.soldetro.thepolicemp3songs.audio.action.PAUSE";
	}

	String getStopAction() {
		return "com.soldetro.thepolicemp3songs.audio.action.STOP";
	}

	String getPreviousAction() {
		return "com.soldetro.thepolicemp3songs.audio.action.PREVIOUS";
	}

	String getNextAction() {
		return "com.soldetro.thepolicemp3songs.audio.action.NEXT";
	}

	/**
	 * Plays the playlist item at index, or resumes it when the player is paused on that item. The
	 * play button sends the list's current index, -1 before a track was chosen: startIndex then.
	 */
	private void play(final int index) {
		if (this.playlist == null) {
			return;
		}
		final int track = this.playlist.isValidIndex(index) ? index : this.startIndex;
		final AudioItem item = this.playlist.getItem(track);
		if (item == null) {
			return;
		}
		this.playlist.setCurrentIndex(track);
		if ((this.state == PlaybackState.Paused) && AudioItem.isSame(item, this.currentItem)) {
			this.player.start();
			this.setState(PlaybackState.Playing);
			return;
		}
		this.release();
		this.currentItem = item;
		this.player = new MediaPlayer();
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		try {
			if (item.source == AudioItem.Source.ASSET) {
				// Bundled tracks live under the playlist's asset folder when it names one.
				final String folder = this.playlist.folder;
				final AssetFileDescriptor afd = this.getAssets().openFd(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.url : item.url);
				this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				// A file path, or a remote or live URL that the player streams.
				this.player.setDataSource(item.url);
			}
			this.player.prepareAsync();
		} catch (IOException e) {
			this.fail();
			return;
		}
		this.send(new Intent("com.soldetro.thepolicemp3songs.broadcast.TRACK_CHANGED"));
		this.setState(PlaybackState.Preparing);
		final Intent intent = new Intent("com.soldetro.thepolicemp3songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.NOW_PLAYING_TEXT", item.title);
		this.send(intent);
	}

	private void stop() {
		this.release();
		this.setState(PlaybackState.Stopped);
	}

	private void release() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
	}

	/** The player failed: it is released, and ERROR follows the Stopped broadcast. */
	private void fail() {
		this.stop();
		final Intent intent = new Intent("com.soldetro.thepolicemp3songs.broadcast.ERROR");
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.ERROR_MESSAGE", this.getString(R.string.error_playing_track));
		this.send(intent);
	}

	private void setState(final PlaybackState newState) {
		this.state = newState;
		if (this.playlist != null) {
			this.playlist.playbackState = newState;
		}
		final Intent intent = new Intent("com.soldetro.thepolicemp3songs.broadcast.STATE_CHANGED");
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.STATE", newState.name());
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.PLAYER_TYPE", 0);
		intent.putExtra("com.soldetro.thepolicemp3songs.extra.CURRENT_ITEM", this.currentItem);
		this.send(intent);
	}

	private void send(final Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		this.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		mp.start();
		this.setState(PlaybackState.Playing);
	}

	/** The playlist's repeat and shuffle modes choose the next track; with none left it stops. */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		if ((this.playlist != null) && this.playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			// Not Paused, so play prepares the item afresh, even when ONE_TRACK keeps the index.
			this.play(this.playlist.getCurrentIndex());
		} else {
			this.stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		this.fail();
		return true;
	}

	PlaybackState getState() {
		return this.state;
	}

	Playlist getPlaylist() {
		return this.playlist;
	}

	void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}

	void setStartPlaying(final boolean startPlaying) {
		if (startPlaying) {
			this.play(this.startIndex);
		}
	}

	/** A player is prepared only while Playing or Paused. */
	private boolean isPrepared() {
		return (this.state == PlaybackState.Playing) || (this.state == PlaybackState.Paused);
	}

	/** In ms, or -1 without a prepared player. */
	int getPosition() {
		return this.isPrepared() ? this.player.getCurrentPosition() : -1;
	}

	/** In ms, or -1 without a prepared player. */
	int getDuration() {
		return this.isPrepared() ? this.player.getDuration() : -1;
	}

	boolean isPlaying() {
		return this.state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return this.state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return this.state == PlaybackState.Stopped;
	}

	boolean isStreaming() {
		return (this.currentItem != null) && this.currentItem.isRemote();
	}

	boolean hasTrack() {
		return this.state != PlaybackState.Stopped;
	}

	AudioItem getCurrentItem() {
		return this.currentItem;
	}

	String getTrackTitle() {
		return (this.currentItem != null) ? this.currentItem.title : "";
	}

	/** Seeks a prepared player and broadcasts the new position. */
	void seekTo(final int millis) {
		if (this.isPrepared()) {
			this.player.seekTo(millis);
			final Intent intent = new Intent("com.soldetro.thepolicemp3songs.broadcast.POSITION_CHANGED");
			intent.putExtra("com.soldetro.thepolicemp3songs.extra.SEEK_POSITION", millis);
			this.send(intent);
		}
	}

	ShuffleMode getShuffleMode() {
		return (this.playlist != null) ? this.playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}

	RepeatMode getRepeatMode() {
		return (this.playlist != null) ? this.playlist.repeatMode : RepeatMode.OFF;
	}

	/** The end-of-track advance reads the mode from the playlist. */
	void setRepeatMode(final RepeatMode mode) {
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
	}
}
