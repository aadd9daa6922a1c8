/*
 * Shows a playlist of audio tracks in a list and drives playback through a bound audio service,
 * with per-track context actions: set as a sound, share, cache download and delete, and a track
 * info dialog. onStart binds the soundboard and cache services and registers three broadcast
 * receivers, and onStop undoes each of these. The playlist is either built at once from its name
 * or, when expandable, loaded and expanded by Audio40712_PlaylistManager through service intents
 * whose results return as broadcasts. List scroll position and repeat mode go to preferences, and
 * the track info dialog's state is carried across recreation in the saved instance bundle.
 */
package com.misaria.naghamat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * onClick dispatches on the view ids of the player controls (play, pause, stop, prev, next) and of
 * the shuffle and repeat indicators.
 */
public class Audio40712
        extends SherlockListActivity
        implements View.OnClickListener {
    private static boolean debug = true;
    /**
     * -1 means the theme has not been resolved yet; onCreate fills it from ThemeUtils only in that
     * case.
     */
    int themeId = -1;
    private static ThemeHelper themeHelper = new ThemeHelper();
    private View trackInfoView;
    /**
     * Saved as "ShowingTrackInfo"; onPrepareDialog fills the info dialog's views only while this
     * is true.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, read from its scroll view in onSaveInstanceState and
     * restored through the bundle.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it hold the values the info dialog shows, and each is saved
     * and restored under its own bundle key; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Context action 6 sets it before showDialog(3), and
     * onPrepareDialog reads it to pick a fetch task; it is saved as "GettingTrackInfo" so a fetch
     * cut short by recreation can be noticed.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; onDestroy cancels it and resetMetadataDialog forgets it.
     */
    BackgroundTask trackInfoTask;
    Playlist playlist;
    CacheStore playlistLoadTask;
    /**
     * At most one sync task is kept: updateState cancels the old one before starting another, and
     * stopSyncTask and onStop cancel it.
     */
    private CacheSyncTask syncTask;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    SeekBar seekBar;
    TextView currentTimeView;
    /**
     * Last text passed to setTrackTitle, saved as "StatusText" so onCreate can show it again after
     * recreation.
     */
    private String statusText;
    /**
     * List view state from the saved bundle, applied once in onResume and then cleared so later
     * resumes keep the current scroll.
     */
    private Parcelable listState;
    /**
     * Added to adapter positions to get playlist indexes, and subtracted again when selecting the
     * current track in the list.
     */
    private int listOffset;
    /**
     * Set by onRetainNonConfigurationInstance and cleared at the end of onPause; while it is true,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean configChanging;
    /**
     * When true, the next updateList that sees both a playlist and a bound service may start track
     * 0, then clears it so this happens at most once.
     */
    boolean needsInitialSelection;
    private boolean playlistExpandable;
    /**
     * Set when showProgress runs before the options menu exists; onCreateOptionsMenu shows the
     * spinner once the refresh item is there.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps its refresh item; only expandable playlists set it.
     */
    private boolean needRefresh;
    MenuItem refreshItem;
    private AudioStreamType streamType = AudioStreamType.STREAM;
    /**
     * One Toast is reused so quick repeat-mode changes replace the text shown rather than stacking
     * several toasts.
     */
    private Toast toast = null;
    boolean bound = false;
    /**
     * Guards against a second bindService while the first bind is still pending; onStop clears it
     * together with bound.
     */
    private boolean bindRequested = false;
    /**
     * These five flags gate the ringtone, notification, alarm and share context items and the
     * share action; each starts true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    AudioService audioService;
    private Audio40712$AudioServiceReceiver audioReceiver;
    private Audio40712$SetRingtoneReceiver ringtoneReceiver;
    private Audio40712$PlaylistManagerReceiver playlistReceiver;
    boolean showCurrentTime = false;
    /**
     * Used by onPrepareDialog to post the dialog reset and error toast so they run after the
     * current dialog call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation seen in onCreate; onPause compares it to the current rotation to tell a
     * rotation apart from leaving the screen.
     */
    private int displayRotation = -1;

    private ServiceConnection audioConnection = new AudioServiceConnection(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    private DownloadCallback downloadCallback = new DownloadCallback(
            new VisibilityBlinker(this));

    boolean shouldResume;

    AudioCacheService cacheService;

    Runnable updateTask = new ProgressUpdater(this);

    /**
     * The activity between its onStart and onStop, or null; updateState reads it from static code.
     */
    private static Audio40712 startedPlayer;

    /**
     * Starts the started player's sync of the list's cache statuses with
     * playback.
     *
     * @return 1 while a player is started, else 0
     */
    static int updateState() {
        // Copied to a local so the checks and calls below all use the same activity even if the
        // static changes meanwhile.
        Audio40712 player = startedPlayer;
        if (player == null)
            return 0;

        // The old sync is cancelled before a new one starts so two never update the list at once;
        // without a bound cache service none starts, yet 1 is still returned because a player
        // exists.
        player.stopSyncTask();
        if (player.cacheService != null) {
            player.syncTask = new CacheSyncTask();
            player.syncTask.player = player;
            player.syncTask.execute();
        }
        return 1;
    }

    /**
     * Cancels the running sync of the list's cache statuses.
     */
    void stopSyncTask() {
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
    }

    /**
     * Checks whether external storage has room for the cached file of the
     * specified item.
     */
    boolean hasFreeSpaceForCacheSave(String key) {
        // Compares usable bytes on external storage with the current size of the file at the cache
        // path for the key. File.length() gives 0 for a missing file, so with no file yet any
        // nonzero free space passes; without a cache service the answer is false.
        return cacheService != null && Environment.getExternalStorageDirectory()
                .getUsableSpace() > new File(cacheService.getPath(key)).length();
    }

    /**
     * Formats the specified time value for display.
     */
    static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Builds a "listening to" string from the specified audio item
     *
     * @param item an {@link AudioItem}
     * @return the title string
     */
    private String buildTitle(AudioItem item) {
        // Title first, then album, artist and year in brackets joined by ", ", then the path when
        // the item shows paths. Example: title "Song", album "A", no artist, year "1999" gives
        // "Song (A, 1999)". A missing or empty title uses the path alone, with no brackets. The
        // result is passed through the listening_to format string.
        String t = "";

        if (item != null) {
            t = item.getTitle();
            if (t != null && t.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();

                boolean foundAlbum = album != null && album.length() > 0;
                boolean foundArtist = artist != null && artist.length() > 0;
                boolean foundYear = year != null && year.length() > 0;
                if (foundAlbum || foundArtist || foundYear) {
                    t += " (";
                    if (foundAlbum) {
                        t += album;
                        if (foundArtist) {
                            t += ", " + artist;
                        }
                        if (foundYear) {
                            t += ", " + year;
                        }
                    } else if (foundArtist) {
                        t += artist;
                        if (foundYear) {
                            t += ", " + year;
                        }
                    } else if (foundYear) {
                        t += year;
                    }
                    t += ")";
                }

                // The path is appended with one separating space only when there is already text
                // before it.
                if (item.showsPath()) {
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += item.getPath();
                }
            } else {
                // An empty or null path leaves the title empty, so the format string gets "".
                t = item.getPath();
                if (t == null || t.length() <= 0) {
                    t = "";
                } else {
                    t = item.getPath();
                }
            }
        }

        return getString(R.string.listening_to, t);
    }

    /**
     * Sets the specified item as the ringtone, notification sound or alarm
     * sound
     *
     * @param position the position in the list of the item to set
     */
    private void setAsSound(int position, int type) {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // then phone capability. The first that fails shows its own toast and nothing is sent.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist
                        .getItem(position) : null;
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(
                                Audio40712.this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeLabel(type)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A null TelephonyManager counts as a phone, so only a device reporting
                        // PHONE_TYPE_NONE is blocked, and then only for the ringtone type.
                        boolean isPhone = tm == null
                                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                        /* Do not allow setting the ringtone on a pure Wifi device */
                        if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService gets the item, its playlist folder and the sound
                            // type; its RINGTONE_SET or ERROR broadcast comes back to the receiver
                            // registered in onStart.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.misaria.naghamat.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.misaria.naghamat.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.misaria.naghamat.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    Audio40712.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Initiates a load of the persisted playlist.
     */
    private void loadPlaylist(long maxAge) {
        // The manager reads the playlist from Audio40712_playlist.json and gets maxAge as its
        // MAX_AGE_MILLISECS extra; onCreate passes one day, or 0 when an info dialog was showing
        // or pending. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at the
        // playlist receiver.
        Intent intent = new Intent("com.misaria.naghamat.Audio40712.PlaylistManager.action.LOAD", null,
                this, Audio40712_PlaylistManager.class);
        intent.putExtra("com.misaria.naghamat.PlaylistManager.extra.FILENAME",
                "Audio40712_playlist.json");
        intent.putExtra("com.misaria.naghamat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Updates the activity's {@link ListView} with the contents of the
     * associated {@link Playlist}.
     *
     * @param list the activity's {@link ListView}
     */
    void updateList(ListView list) {
        // Creates the adapter on the first call and afterwards only swaps its playlist, so the
        // list view and its scroll state are kept.
        if (list != null) {
            /* Initialize the list's adapter */
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the position written by saveListPosition; with nothing saved this is item 0
            // at offset 0.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int firstVisiblePosition = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(firstVisiblePosition, top);
            }

            // Since && binds tighter than ||, track 0 plays when the service asks for a restart,
            // or when it is paused and holds a different playlist. A paused service on this same
            // playlist is left alone.
            if (needsInitialSelection && playlist != null && audioService != null) {
                boolean playlistNotChanged = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isRestartRequested() || audioService.isPausedState() &&
                        !playlistNotChanged) {
                    playTrack(0);
                }
                needsInitialSelection = false;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
     * the shared file that getRepeatMode reads, so the choice outlives the activity. A null or
     * empty toastText shows no toast; the options menu passes null.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);
        SharedPreferences settings = getSharedPreferences(
                "com.misaria.naghamat.SoundBoardActivity",
                MODE_PRIVATE);
        if (settings != null) {
            Editor settingsEditor = settings.edit();
            if (settingsEditor != null)
                settingsEditor.putString("REPEAT_MODE", mode.name()).commit();
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        // The view is looked up lazily and cached; playTrack and onStop clear the cache so the
        // next call finds the current view.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Checks whether the cached file for the specified path exists.
     */
    private boolean isCached(String path) {
        // False without a cache service or with an empty path; otherwise it checks for the file at
        // the service's cache path.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getPath(path)).exists();
    }

    /**
     * Sets the playlist cursor first, then reads the item from the list adapter, so updateList
     * must have set the adapter already. The playlist is handed to the service, reset and set not
     * to autoplay, then PLAY is sent with TRACK_INDEX. If no bind is active the same intent is
     * also used to bind.
     */
    final void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.reset();
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.misaria.naghamat.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView = null;

            if (!bound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands the specified playlist to the audio service, keeping the current
     * track selected when the service's playlist covers it.
     */
    void applyPlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist this does nothing. When the service has no playlist,
        // the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // If the service already plays this activity's own playlist, the index search is
                // skipped and only the state is carried over. If it plays some other playlist that
                // also differs from the new one, the method returns and the service keeps its
                // playlist.
                Playlist.prepare();
                if (!current.isSameAs(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when it still points at the item the
                    // service is on. Otherwise the service's item is searched in the new playlist
                    // by identity, then by path. Example: current index -1, service item path
                    // "b.mp3", indexOf gives -1 and indexOfPath gives 1, so the new playlist's
                    // index becomes 1.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(current.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfPath(item.getPath());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied in before the playlist is handed to the service
                // and the service is reset.
                newPlaylist.restoreState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.reset();
        }
    }

    /**
     * Get the label for the specified ringtone type
     *
     * @param type the ringtone type
     * @return the ringtone type's label
     */
    String soundTypeLabel(int type) {
        String result = null;

        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    final void expandPlaylist() {
        // The manager takes its playlist from the static setCurrentPlaylist rather than from the
        // intent, so a fresh playlist with this activity's name and modes is registered first. The
        // intent names the string array resources for files, titles, descriptions and track types,
        // and asks for a save to Audio40712_playlist.json after expanding.
        Intent intent = new Intent("com.misaria.naghamat.Audio40712.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio40712_PlaylistManager.class);
        Playlist tempPlaylist = new PlaylistBuilder(this).setName(
                "Audio40712/playlist_349966_270287_40712").setSource(
                PlaylistSource.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(
                getRepeatMode()).setOwner(getClass().getName()).build();
        if (tempPlaylist != null) {
            Audio40712_PlaylistManager.setCurrentPlaylist(tempPlaylist);
            intent.putExtra(
                    "com.misaria.naghamat.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio40712_track_files);
            intent.putExtra(
                    "com.misaria.naghamat.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio40712_track_titles);
            intent.putExtra(
                    "com.misaria.naghamat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio40712_track_descriptions);
            intent.putExtra(
                    "com.misaria.naghamat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio40712_track_types);
            intent.putExtra("com.misaria.naghamat.PlaylistManager.extra.FILENAME",
                    "Audio40712_playlist.json");
            intent.putExtra("com.misaria.naghamat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until hideProgress runs; onStop is one place that calls it.
            showProgress();
        } else {
            // When the builder returns nothing, the list is refreshed with the playlist already
            // held.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    /**
     * Get the user's last-selected repeat mode
     *
     * @return a {@link RepeatMode}
     */
    final RepeatMode getRepeatMode() {
        // The stored name defaults to OFF's name. Enum valueOf throws IllegalArgumentException for
        // a name that matches no constant. The playlist and service fallbacks run only when no
        // preferences object was returned.
        RepeatMode result = null;
        SharedPreferences settings = getSharedPreferences(
                "com.misaria.naghamat.SoundBoardActivity",
                MODE_PRIVATE);
        if (settings != null)
            result = RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        if (result == null) {
            if (playlist != null)
                result = playlist.getRepeatMode();
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Get the user's last-selected shuffle mode
     *
     * @return a {@link ShuffleMode}
     */
    final ShuffleMode getShuffleMode() {
        // The result starts as SEQUENTIAL and the fallback chain runs only when it is null, so
        // this returns SEQUENTIAL.
        ShuffleMode result = ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null)
                result = playlist.getShuffleMode();
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private void saveListPosition() {
        // Stores the first visible position and the pixel offset of its top child, or 0 with no
        // children. Example: item 5 first with its top 20 pixels above the list gives listIndex 5
        // and listTop -20, which updateList passes to setSelectionFromTop(5, -20).
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putInt("listIndex", firstVisiblePosition);
                settingsEditor.putInt("listTop", top);
                settingsEditor.commit();
            }
        }
    }

    /**
     * Shows the specified text in the current time view.
     */
    void setCurrentTimeText(String text) {
        // Lazy lookup as in setTrackTitle; nothing is shown if the layout has no time view.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Shows the background image again.
     */
    void resetNoAlbumArt() {
        // Same lazy lookup; only visibility changes, the image loaded in onCreate stays.
        if (backgroundImage == null)
            backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
            backgroundImage.setVisibility(View.VISIBLE);
    }

    /**
     * Enables the player controls that fit the audio service's state.
     */
    void updateNavigationViews() {
        // Each id is paired with the flag at the same index. Example: playing and active gives
        // play disabled, and pause and stop enabled; idle gives play enabled, pause and stop
        // disabled. Prev and next are always enabled because without this playlist in the service
        // they move the local cursor.
        boolean playing = audioService != null && audioService.isPlaying();
        boolean active = audioService != null && audioService.isActive();
        int[] ids = {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next};
        boolean[] enabled = {!playing, playing, active, true, true};
        for (int i = 0; i < ids.length; i++) {
            View view = findViewById(ids[i]);
            if (view != null)
                view.setEnabled(enabled[i]);
        }
    }

    /**
     * Checks the audio service's playlist against this activity's playlist and
     * returns true if they are the same.
     *
     * @return true if the audio service's playlist is the same as this activity's playlist
     */
    final boolean isPlaylistPlaying() {
        // Prev and next in onClick use this to choose between sending service actions and moving
        // the local playlist.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private Intent buildShareIntent() {
        // Text sources in order of preference: the service's now-playing title (ignored when it
        // equals the no_track placeholder) plus the path for path-showing items; else this
        // playlist's current item through buildTitle; else the theme's listening text.
        String listeningText = "";
        if (audioService != null && audioService.isActive()) {
            String trackTitle = audioService.getTrackTitle();
            if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track))) {
                listeningText = getString(R.string.listening_to,
                        trackTitle);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.showsPath()) {
                if (listeningText.length() > 0)
                    listeningText += " ";
                listeningText += item.getPath();
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                listeningText = buildTitle(currentItem);
            }
        }

        if (listeningText.length() == 0) {
            String description = ThemeUtils.getListeningText(this, themeId);
            listeningText = getString(R.string.listening_to, description);
        }

        /* Create the intent */
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listeningText);
        return intent;
    }

    private void showProgress() {
        // Before the options menu exists there is no refresh item, so the request is remembered in
        // progressPending for onCreateOptionsMenu.
        if (refreshItem != null) {
            refreshItem
                    .setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    final void hideProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Cleared even without a refresh item so a later menu creation does not start a stale
        // spinner.
        progressPending = false;
    }

    final void savePlaylist() {
        // The SAVE intent carries only the file name; the playlist to save is handed to the
        // manager through setCurrentPlaylist.
        Intent intent = new Intent("com.misaria.naghamat.Audio40712.PlaylistManager.action.SAVE", null,
                this, Audio40712_PlaylistManager.class);
        intent.putExtra("com.misaria.naghamat.PlaylistManager.extra.FILENAME",
                "Audio40712_playlist.json");
        Audio40712_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // ActivityHelper.onBackPressed runs before the default back handling, which finishes the
        // activity.
        ActivityHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Service actions are sent as startService intents addressed to the bound service's own
        // class; without a bound service the play, pause and stop buttons do nothing.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist and is reset before PLAY, so pressing play
                    // also takes playback over from any other playlist. TRACK_INDEX is the current
                    // index, or 0 without a playlist; PLAYER_TYPE 1 matches the bind intent from
                    // onStart.
                    audioService.setPlaylist(playlist);
                    audioService.reset();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
                            .getClass());
                    intent.putExtra("com.misaria.naghamat.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.misaria.naghamat.extra.PLAYER_TYPE", 1);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is not on this playlist, prev rewinds and next advances the
                // local cursor with reason MANUAL, and the adapter is told to redraw.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.rewind();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                ShuffleMode mode = getShuffleMode();
                mode = mode == ShuffleMode.SEQUENTIAL ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, toasting the new
                // mode each time.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The menu item id holds the list position (onCreateContextMenu adds items with
        // info.position) and the group id picks the action; listOffset turns the position into a
        // playlist index. A position of -1 goes to the superclass.
        boolean result = true;
        int position = item.getItemId();
        if (position != -1) {
            position += listOffset;
            AudioItem audioItem;

            switch (item.getGroupId()) {
                case 14:
                case 15:
                    playTrack(position);
                    break;
                case 17:
                    // Stop, and pause in group 16, are sent only when the service is on this
                    // playlist and the chosen row is its current track; otherwise the item is
                    // ignored.
                    if (audioService != null && playlist != null) {
                        boolean isTemporaryPlaylist = playlist.isSameAs(audioService
                                .getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isTemporaryPlaylist) {
                            audioService.reset();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isTemporaryPlaylist = playlist.isSameAs(audioService
                                .getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isTemporaryPlaylist) {
                            audioService.reset();
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Group 18 queues the row's file with the cache service at 0. If the row is
                    // the service's current track, playback is reset and the service queue cleared
                    // first. The adapter redraws only when something was queued.
                    if (audioService != null && playlist != null) {
                        boolean isTemporaryPlaylist = playlist.isSameAs(audioService
                                .getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (isTemporaryPlaylist) {
                            audioService.reset();
                            audioService.setAutoPlay(false);
                            audioService.clearQueue();
                            if (cacheService != null) {
                                cacheService.enqueue(playlist.getFileName(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.enqueue(playlist.getFileName(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case RINGTONE_ITEM:
                    if (ringtoneMenuEnabled)
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_ITEM:
                    if (notificationMenuEnabled)
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_ITEM:
                    if (alarmMenuEnabled)
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                // Groups 11 and 12 both download the row's file and differ only in the autoplay
                // flag, true for 11. Live streams and non-downloadable items are skipped. Without
                // a bound cache service a DOWNLOAD intent starts AudioCacheService.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getPath(), false, true);
                            } else {
                                Intent intent = new Intent("com.misaria.naghamat.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.misaria.naghamat.extra.FROM_URI", audioItem.getPath());
                                intent.putExtra("com.misaria.naghamat.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getPath(), false, false);
                            } else {
                                Intent intent = new Intent("com.misaria.naghamat.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.misaria.naghamat.extra.FROM_URI", audioItem.getPath());
                                intent.putExtra("com.misaria.naghamat.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback as for
                    // download and delete.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getPath());
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.getPath());
                            } else {
                                Intent intent = new Intent("com.misaria.naghamat.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.misaria.naghamat.extra.FROM_URI", audioItem.getPath());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // The item is stored first because dialog 3's onPrepareDialog reads pendingItem to
                // start the fetch.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case SHARE_ITEM:
                    // Shares one row rather than the playing track; if the formatted title is
                    // empty the theme's listening text is used, as in buildShareIntent.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningText = buildTitle(audioItem);
                                if (listeningText.length() == 0) {
                                    String description = ThemeUtils.getListeningText(this, themeId);
                                    listeningText = getString(R.string.listening_to,
                                            description);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view must be set before any findViewById below and before getListView.
        super.onCreate(savedInstanceState);

        /* Set content view */
        setContentView(R.layout.audio_list);

        /* Initialize the theme */
        if (themeId == -1)
            themeId = ThemeUtils.getThemeId(this);

        /* Initialize the action bar */
        ActionBar actionBar = getSupportActionBar();
        // The classic theme is applied first, then refreshTheme brings in the theme chosen for
        // themeId.
        if (actionBar != null) {
            /* Apply the desired theme. */
            ThemeUtils.applyTheme(actionBar, false,
                    themeHelper.resolve(this, "classic"));

            ThemeUtils.refreshTheme(actionBar, this.themeId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageUtils.loadInto(backgroundImage, getResources(),
                    R.drawable.audio40712_background_image);
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            // An ARGB colour whose alpha byte 0x7F gives a half-transparent dark grey layer over
            // the background image.
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }

        /* Get the saved states */
        boolean pendingTrackInfo = false;
        // Restores the fields onSaveInstanceState wrote; a pending info item marks a fetch that
        // was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Playlist choice: if the manager is idle, an expandable playlist is loaded from its saved
        // file and a plain one is built here and shown at once. If the manager is busy, its
        // broadcast will deliver the playlist, and only the flags and spinner are set.
        needsInitialSelection = false;
        if (!Audio40712_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age 0 is passed when an info dialog was showing or pending; otherwise one
                // day.
                loadPlaylist(!showingTrackInfo && !pendingTrackInfo ? DateUtils.DAY_IN_MILLIS
                        : 0L);
            } else {
                playlist = new PlaylistBuilder(this).setName(
                        "Audio40712/playlist_349966_270287_40712").setContext(this).setSource(
                        PlaylistSource.MANUAL).setShuffleMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
                updateList(listView);
            }
        } else {
            // With a saved bundle these flags were already restored above, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            if (Audio40712_PlaylistManager.isExpanding(this))
                showProgress();
        }

        /* Allow volume controls to adjust the music stream */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        Updater.check(this);

        // The rotation recorded here is what onPause compares against; a rotated activity is
        // recreated and records the new value.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Group ids 1 to 4 for the context menu items added in onCreateContextMenu;
     * onContextItemSelected switches on them.
     */
    private static final int RINGTONE_ITEM = 1;
    private static final int NOTIFICATION_ITEM = RINGTONE_ITEM + 1;
    private static final int ALARM_ITEM = NOTIFICATION_ITEM + 1;
    private static final int SHARE_ITEM = ALARM_ITEM + 1;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
     * android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Rows beyond the playlist get no items. The item id is the raw adapter position, and
        // onContextItemSelected adds listOffset back to it.
        int position = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null)
                menu.setHeaderTitle(item.getTitle());
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled)
                menu.add(RINGTONE_ITEM, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(NOTIFICATION_ITEM, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(ALARM_ITEM, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(SHARE_ITEM, info.position, 0,
                        R.string.audio_context_menu_share);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 3 is the indeterminate progress shown while info is fetched, and cancelling it
        // runs TaskCancelListener. Dialog 2 is the info view, kept in trackInfoView so
        // onPrepareDialog and onSaveInstanceState can reach its children.
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new TaskCancelListener(this));
                break;
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogClickListener(this));
                builder.setOnCancelListener(new TrackInfoCancelListener(this));
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Forgets the finished or cancelled info task; dialog 2 is built again for the next item.
     */
    void resetMetadataDialog() {
        // Dialog 2 is removed, not just dismissed, so the next request inflates a fresh info view.
        trackInfoTask = null;
        pendingItem = null;
        removeDialog(2);
    }

    /**
     * A new info dialog starts at the top, not at the scroll position saved for the last one.
     */
    void resetMetadataTimeout() {
        trackInfoScrollY = 0;
    }

    /**
     * Null track fields become "" before onPrepareDialog shows them.
     */
    void showDialogElements() {
        if (trackInfoTitle == null)
            trackInfoTitle = "";
        if (trackInfoArtist == null)
            trackInfoArtist = "";
        if (trackInfoAlbum == null)
            trackInfoAlbum = "";
        if (trackInfoYear == null)
            trackInfoYear = "";
        if (trackInfoShoutcast == null)
            trackInfoShoutcast = "";
        if (trackInfoDescription == null)
            trackInfoDescription = "";
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.actionbarsherlock.app.SherlockListActivity#onCreateOptionsMenu(com.
     * actionbarsherlock .view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /* Provide specialized menu options */
        MenuInflater inflater = getSupportMenuInflater();
        // The share provider gets the intent built now, so its text reflects the track at menu
        // creation; its history goes to share_history.xml.
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item
                        .getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        /* Add default options */
        inflater.inflate(R.menu.default_options_menu, menu);

        /* Initialize the refresh option's state */
        if (needRefresh) {
            // Now that the refresh item exists, a spinner requested earlier is shown on it.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // ActivityHelper.onDestroy runs before the superclass's onDestroy.
        ActivityHelper.onDestroy(this);
        super.onDestroy();

        // Playback is stopped only when the activity is really going away; during a configuration
        // change it keeps playing for the new instance.
        boolean needToStop = audioService != null && !configChanging && audioService.isPlaying();
        if (needToStop) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        // Drawables are dropped so the image view no longer holds the background bitmap.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.ListActivity#onListItemClick(android.widget.ListView,
     * android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Adapter position plus listOffset gives the playlist index; a negative index starts
        // nothing.
        int index = position + listOffset;

        /* Initiate playback of the specified item */
        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.actionbarsherlock.app.SherlockListActivity#onOptionsItemSelected(
     * com.actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Cases that set result false fall through to ThemeUtils.handleOption and then the
        // superclass. The shuffle cases always do so, and the repeat cases do so without a
        // playlist.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                /* Save the last visible item */
                saveListPosition();
                expandPlaylist();
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                break;
            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;
            case R.id.goto_current_track:
                // Selects the current track's row, offset removed, only when the service is active
                // on this playlist; the break leaves the switch, otherwise the toast is shown.
                if (playlist != null) {
                    if (isPlaylistPlaying() && audioService.isActive()) {
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                result = false;
                break;
        }

        return result || ThemeUtils.handleOption(this, item)
                || super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // ActivityHelper.pause runs before ActivityHelper.onPause.
        ActivityHelper.pause();
        ActivityHelper.onPause(this);
        super.onPause();

        // Playing continues across a rotation, since the rotation then differs from the one
        // recorded in onCreate; any other pause while playing sends STOP.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                    .getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
            }
        }

        /* Save the last visible item */
        saveListPosition();

        // onRetainNonConfigurationInstance runs after onPause in a configuration change, so the
        // flag it sets still reaches onDestroy, and every other pause leaves it false.
        configChanging = false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five sections below shows its heading, divider and text when the value
            // is non-empty and hides all three otherwise; an empty title shows the
            // track_has_no_title text instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View line;
                boolean found;

                textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                found = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (found) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                found = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (found) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                found = trackInfoYear != null && trackInfoYear.length() > 0;
                if (found) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                found = trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0;
                if (found) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                found = trackInfoDescription != null
                        && trackInfoDescription.length() > 0;
                if (found) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after the dialog has been laid out with its
                        // new text.
                        ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null)
                            sv.post(new ScrollRunnable(this, sv));
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Fetch choice: live streams use StreamInfoTask on the path; asset items use
            // MetadataLoader on an asset descriptor; all others use MetadataFetchTask on the path.
            // Each task reports to a listener built for this item.
            AudioItem item = pendingItem;
            if (item != null) {
                boolean streaming = item.getTrackType().isLiveStream();

                if (streaming) {
                    StreamInfoListener listener = new StreamInfoListener(this, item);
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.getPath());
                } else {
                    MetadataResultListener listener = new MetadataResultListener(this, item);

                    /* Check whether media file should be loaded as an asset */
                    boolean isAsset = item.isAsset();
                    if (isAsset) {
                        MetadataLoader task = new MetadataLoader(listener);
                        trackInfoTask = task;
                        try {
                            String name = item.getPath();
                            // The folder of the manager's current playlist prefixes the path.
                            // Example: folder "audio" and path "x.mp3" open "audio/x.mp3"; an
                            // empty folder opens "x.mp3".
                            String folder = Audio40712_PlaylistManager.getCurrentPlaylist().getFolder();
                            if (folder != null && !"".equals(folder))
                                name = folder + "/" + name;
                            AssetFileDescriptor assetFD = getAssets().openFd(name);
                            task.execute(assetFD);
                        } catch (IOException e) {
                            // On a failed open the task and item are forgotten and ResetDialogTask
                            // is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new ResetDialogTask(this, item));
                        }
                    } else {
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(item.getPath());
                    }
                }
            } else {
                // No pending item, for example after a restore without one, leads to a posted
                // UnableToGetInfoToast.
                if (handler != null)
                    handler.post(new UnableToGetInfoToast(this));
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the stored repeat mode; OFF and any other value check
        // repeat_mode_off.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. EXPANDED status expands again, SAVED reloads
        // with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            ActivityHelper.onRestart();
            E40712_PlaylistStatus state = Audio40712_PlaylistManager.readStatus(this);
            if (state == E40712_PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (state == E40712_PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Kept until onResume so it is applied to the list view then.
        listState = savedInstanceState.getParcelable("listState");
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityHelper.onResume(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list state is taken fresh here, so the bundle always holds the current scroll.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing and has a scroll
        // view; otherwise the key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        // ActivityHelper.onStart runs before the theme refresh.
        super.onStart();

        ActivityHelper.onStart(this);

        /* Ensure the theme is correctly set. */
        ThemeUtils.refreshTheme(getSupportActionBar(), themeId);

        /* Get the preferred play mode */
        streamType = PodcastPreferences.getStreamType(this);

        /* Bind to the soundboard service */
        if (!bound && !bindRequested) {
            // The soundboard service is bound once per start with PLAYER_TYPE 1; bound or
            // bindRequested blocks a second bind until onStop clears both.
            bindRequested = true;
            Intent startIntent = new Intent("com.misaria.naghamat.soundboard.action.START", null, this,
                    SoundboardService.class);
            startIntent.putExtra("com.misaria.naghamat.extra.PLAYER_TYPE", 1);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        /* Bind to the cache service */
        startedPlayer = this;
        // startedPlayer is set before the bind so updateState can find this activity once the
        // cache service connects; this bind pairs with the unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);

        /* Register the audio service broadcast receiver */
        if (audioReceiver == null) {
            // Covers playback state, now-playing text, position, track change and error
            // broadcasts, plus the cache service's downloaded and already-in-cache results.
            IntentFilter filter = new IntentFilter("com.misaria.naghamat.broadcast.STATE_CHANGED");
            filter.addAction("com.misaria.naghamat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.misaria.naghamat.broadcast.POSITION_CHANGED");
            filter.addAction("com.misaria.naghamat.broadcast.TRACK_CHANGED");
            filter.addAction("com.misaria.naghamat.broadcast.ERROR");
            filter.addAction("com.misaria.naghamat.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.misaria.naghamat.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio40712$AudioServiceReceiver(this);

            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        /* Register the SetRingtoneReceiver */
        if (ringtoneReceiver == null) {
            // Receives the outcome of setAsSound's request to SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.misaria.naghamat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.misaria.naghamat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio40712$SetRingtoneReceiver(this);

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        /* Register the playlist receiver */
        if (playlistReceiver == null) {
            // Receives the load, save, expand and error results of the intents sent to
            // Audio40712_PlaylistManager.
            IntentFilter filter = new IntentFilter(
                    "com.misaria.naghamat.Audio40712.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.misaria.naghamat.Audio40712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.misaria.naghamat.Audio40712.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.misaria.naghamat.Audio40712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.misaria.naghamat.Audio40712.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio40712$PlaylistManagerReceiver(this);

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when stopping unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio40712_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        /* Cancel any outstanding sync task */
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        /* Unbind from the cache service */
        startedPlayer = null;
        unbindService(cacheConnection);
        cacheService = null;

        /* Unbind from the soundboard service */
        if (bound) {
            unbindService(audioConnection);
            bound = false;
            bindRequested = false;
        }

        /* Unregister the audio service broadcast receiver */
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        /* Unregister the SetRingtoneReceiver */
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        /* Unregister the playlist receiver */
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        /* Release any registered views */
        trackTitleView = null;
        seekBar = null;

        // The menu's refresh item may be rebuilt before the next start, so the spinner is cleared
        // and no pending request is kept.
        hideProgress();

        ActivityHelper.onStop();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint() {
        // Leaving by the user's own action, such as pressing home, stops playback unless a
        // configuration change is under way.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }
}
