package com.misaria.naghamat;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the items of the {@link Playlist} handed to it with a
 * {@link MediaPlayer} and broadcasts its state to the activity.
 */
public abstract class AudioService extends Service
		implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private int currentIndex = -1;
	private boolean playing;
	private boolean paused;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private int playerState;
	private boolean autoPlay;

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getPrevAction();

	public abstract String getNextAction();

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and is ignored.
		String action = intent != null ? intent.getAction() : null;

		if (getPlayAction().equals(action)) {
			// -1 means no index was given. The playlist's current item is then used, or the first
			// item when none is current.
			int index = intent.getIntExtra("com.misaria.naghamat.extra.TRACK_INDEX", -1);
			if (index == -1)
				index = playlist != null && playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
			play(index);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPrevAction().equals(action)) {
			move(false);
		} else if (getNextAction().equals(action)) {
			move(true);
		}
		// Not recreated after being killed; playback only starts again on a new command.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The playlist decides what follows, including a repeat of the same track. When nothing
		// follows, playback stops and the service ends.
		if (playlist != null && playlist.advance(AdvanceReason.COMPLETED))
			start(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String path = currentItem != null ? currentItem.getPath() : "";
		broadcastError("Unable to play " + path + " (" + what + ", " + extra + ")");
		stop();
		return true;
	}

	/* Plays the item at index, resuming it when it is the paused current item. */
	private void play(int index) {
		// Only the paused current index resumes at its kept position. Any other index restarts
		// from the beginning.
		if (paused && player != null && index == currentIndex) {
			player.start();
			playing = true;
			paused = false;
			broadcast("com.misaria.naghamat.broadcast.STATE_CHANGED");
			broadcast("com.misaria.naghamat.broadcast.POSITION_CHANGED");
		} else {
			start(index);
		}
	}

	/* Opens and starts the item at index from its beginning. */
	private void start(int index) {
		// Released first so that at most one player exists. A failed open below leaves none.
		releasePlayer();
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			stop();
			return;
		}

		// The item is non-null here, so the index is valid and the playlist keeps it.
		playlist.setCurrentIndex(index);
		currentIndex = index;
		currentItem = item;

		MediaPlayer mp = new MediaPlayer();
		try {
			if (item.isAsset()) {
				// For example, playlist name "music/list" and path "a.mp3" open the asset
				// "music/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + item.getPath());
				try {
					mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// MediaPlayer does not need the descriptor once setDataSource returns, so it
					// is closed whether or not that call succeeded.
					fd.close();
				}
			} else {
				mp.setDataSource(item.getPath());
			}
			// Listeners are set before prepare and start, so an early error or completion reaches
			// this service.
			mp.setOnCompletionListener(this);
			mp.setOnErrorListener(this);
			mp.prepare();
			mp.start();
		} catch (Exception e) {
			// The new player is dropped and the field stays null, so stop() has nothing else to
			// release.
			mp.release();
			broadcastError("Unable to play " + item.getPath());
			stop();
			return;
		}

		// The field is set only after start succeeded.
		player = mp;
		playing = true;
		paused = false;

		broadcastTrackChanged(index);
		broadcastTitle();
		broadcast("com.misaria.naghamat.broadcast.STATE_CHANGED");
	}

	private void pause() {
		if (player != null && playing) {
			player.pause();
			playing = false;
			paused = true;
			broadcast("com.misaria.naghamat.broadcast.STATE_CHANGED");
			broadcast("com.misaria.naghamat.broadcast.POSITION_CHANGED");
		}
	}

	private void stop() {
		// currentIndex is kept, so a later PLAY without an index goes back to the same track.
		releasePlayer();
		playing = false;
		paused = false;
		currentItem = null;
		broadcastTitle();
		broadcast("com.misaria.naghamat.broadcast.STATE_CHANGED");
		stopSelf();
	}

	/*
	 * Moves to the next (forward) or previous item and plays it if a track is
	 * playing or paused; next does nothing when no item follows.
	 */
	private void move(boolean forward) {
		if (playlist == null)
			return;
		// The playlist moves from the service's index when that index is valid, not from an index
		// it may have been given meanwhile.
		if (playlist.isValidIndex(currentIndex))
			playlist.setCurrentIndex(currentIndex);
		if (forward) {
			if (!playlist.advance(AdvanceReason.MANUAL))
				return;
		} else {
			playlist.rewind();
		}

		// When idle, only the index moves and is broadcast. No player is opened.
		if (playing || paused) {
			start(playlist.getCurrentIndex());
		} else {
			currentIndex = playlist.getCurrentIndex();
			broadcastTrackChanged(currentIndex);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void broadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void broadcastTrackChanged(int index) {
		Intent intent = new Intent("com.misaria.naghamat.broadcast.TRACK_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.misaria.naghamat.extra.TRACK_INDEX", index);
		sendBroadcast(intent);
	}

	private void broadcastTitle() {
		Intent intent = new Intent("com.misaria.naghamat.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.misaria.naghamat.extra.NOW_PLAYING_TEXT", getTrackTitle());
		sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent("com.misaria.naghamat.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.misaria.naghamat.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A playlist without a repeat mode leaves the service's mode unchanged.
		if (playlist != null && playlist.getRepeatMode() != null)
			repeatMode = playlist.getRepeatMode();
	}

	/** Takes the playlist's current index as the service's current index. */
	public void restoreState() {
		if (playlist != null)
			currentIndex = playlist.getCurrentIndex();
	}

	/** The service's current index, for {@link Playlist#restoreState(int)}. */
	public int getState() {
		return currentIndex;
	}

	public void setPlayerState(int state) {
		playerState = state;
	}

	/**
	 * Releases a player that no longer plays. A playing or paused player is
	 * kept: the activity calls reset() right before sending PAUSE or PLAY, which
	 * must still act on it (pause, or resume at the kept position).
	 */
	public void reset() {
		if (!playing && !paused)
			releasePlayer();
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** True when auto-play was asked for and nothing is playing or paused yet. */
	public boolean isRestartRequested() {
		return autoPlay && !isActive();
	}

	/** The playlist is the only queue of this service: nothing else to clear. */
	public void clearQueue() {
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null)
			playlist.setRepeatMode(mode);
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getTrackTitle() {
		if (currentItem == null)
			return getString(R.string.no_track);
		String title = currentItem.getTitle();
		return title != null && title.length() > 0 ? title : currentItem.getPath();
	}

	/** Position in ms of the playing or paused track, -1 when unknown. */
	public int getCurrentPosition() {
		// Also -1 after stop(), because the player has been released.
		return player != null && (playing || paused) ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms of the playing or paused track, -1 when unknown. */
	public int getDuration() {
		return player != null && (playing || paused) ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return playing;
	}

	public boolean isPausedState() {
		return paused;
	}

	/** True while a live stream or a remote item is playing. */
	public boolean isStreaming() {
		// Every non-asset item counts as streaming.
		return playing && currentItem != null && !currentItem.isAsset();
	}

	/** True when a track is playing or paused. */
	public boolean isActive() {
		return currentItem != null && (playing || paused);
	}
}
