/*
 * An audio playlist screen that shows tracks in a list under a control bar and drives a bound
 * playback service and a bound cache service. onCreate either builds a fixed playlist from
 * resource arrays or asks the playlist manager service to load or expand one. onStart binds both
 * services and registers local broadcast receivers. The manager's broadcasts replace the playlist
 * and sync it into the playback service, and playback broadcasts update the seek bar, times, title
 * and play/pause buttons. The fields playlist, audioService and audioCacheService are set by those
 * callbacks and read almost everywhere, and onStop undoes everything onStart set up. Shuffle and
 * repeat modes are kept in shared preferences, and the context menu starts track-info lookups,
 * downloads, sharing and a permission chain for setting ringtones.
 */
package com.brirenex.lagutherain;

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

/**
 * Acts as its own view click, row click and row context-menu listener, so every control-bar button
 * and every list row routes back into onClick, onItemClick and onCreateItemContextMenu. Many
 * fields these methods share, such as audioService, audioCacheService, the autoplay flags and the
 * bind flags, are declared near the end of the class.
 */
public class Audio553039 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean showControls = true;

    /**
     * Item whose details the progress dialog should look up. It is set before
     * showDialog(DIALOG_PROGRESS), read in onPrepareDialog, cleared by clearTrackInfo, by a cancel
     * or when an asset cannot be opened. It is saved as a parcelable, so a lookup that was running
     * at save time is requested again with fresh data after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Compared by isNewHtml with a live stream's uri. When they match, onPrepareDialog shows empty
     * metadata at once instead of starting a stream query. It is volatile, so a value written on
     * another thread is seen by the UI thread, and it is carried across recreation in the saved
     * state.
     */
    volatile String lastBadHtml;
    /**
     * The text for each section of the track info dialog. fillStreamTrackInfo sets them,
     * updateTrackInfoViews shows them (an empty artist, album, year, stream or description section
     * is hidden), and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured on save only while the
     * dialog is showing, reset to 0 by prepareTrackInfoDialog, and reapplied after the description
     * text is set.
     */
    int trackInfoScrollY;
    /**
     * The running lookup is kept here so that the progress dialog's cancel listener and onDestroy
     * can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Root view of the info dialog. It stays null until onCreateDialog first inflates it and is
     * reused while the managed dialog lives.
     */
    private View trackInfoView;
    /**
     * True from the moment the info dialog is shown until it is dismissed with OK or cancelled. It
     * gates the refill in onPrepareDialog and the scroll capture on save, and after recreation it
     * makes onCreate ask for a playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet set. onCreate fills it once from AppInfo.getAppNameResId, and both share
     * paths pass it to AppInfo.getAppName to build the fallback share text.
     */
    int accentColor = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private PlaylistLoader cacheObserver;
    /**
     * Full colour for active controls, while iconColor is the dimmer colour used for shuffle and
     * repeat when they are off. applyToolbarColors recomputes both from the toolbar theme or
     * swatch.
     */
    private int defaultIconColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * A single Toast is reused, so quick repeated mode changes replace the shown message instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Created while the activity is built, so runnables posted here run on that thread's message
     * loop, where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * The request code and playlist position of a ringtone, notification or alarm set that is
     * waiting on a permission, with -1 in both meaning none. They must outlive the trip to the
     * system settings screen or to the permission prompt, and every refusal, cancel or result
     * clears them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Builds share text as title (artist, album, year), leaving out empty parts, then appends the
     * uri for shareable items. Example: title "Intro", empty artist, album "Live" and year "2001"
     * give "Intro (Live, 2001)". With no title the uri is used alone, and a null or empty uri
     * gives an empty string. A non-empty result goes through R.string.listening_to; an empty one,
     * as for a null item, is returned as it is.
     */
    private String describeItem(AudioItem selectedItem) {
        String infoText = "";

        if (selectedItem != null) {
            infoText = selectedItem.title;

            if ((infoText != null) && (infoText.length() > 0)) {
                // The parenthesis is opened only when at least one of artist, album or year is
                // non-empty, so a title with no tags stays bare, as in "Intro".
                if ((selectedItem.artist != null) && (selectedItem.artist.length() > 0) ||
                        (selectedItem.album != null) && (selectedItem.album.length() > 0) ||
                        (selectedItem.year != null) && (selectedItem.year.length() > 0)) {
                    infoText += " (";

                    // When an artist is present, album and year follow it with commas. For
                    // example, artist "Bob" with no album and year "1999" gives "Intro (Bob,
                    // 1999)".
                    if ((selectedItem.artist != null) && (selectedItem.artist.length() > 0)) {
                        infoText += selectedItem.artist;

                        if ((selectedItem.album != null) && (selectedItem.album.length() > 0)) {
                            infoText += ", " + selectedItem.album;

                            if ((selectedItem.year != null) && (selectedItem.year.length() > 0)) {
                                infoText += ", " + selectedItem.year;
                            }
                        } else if ((selectedItem.year != null) && (selectedItem.year.length() > 0)) {
                            infoText += ", " + selectedItem.year;
                        }

                        infoText += ")";
                    }
                    else if ((selectedItem.album != null) && (selectedItem.album.length() > 0)) {
                        infoText += selectedItem.album;

                        if ((selectedItem.year != null) && (selectedItem.year.length() > 0)) {
                            infoText += ", " + selectedItem.year;
                        }

                        infoText += ")";
                    }
                    else if ((selectedItem.year != null) && (selectedItem.year.length() > 0)) {
                        infoText += selectedItem.year;

                        infoText += ")";
                    }
                    else {
                        infoText += ")";
                    }
                }

                // Remote items get their uri after a space. For example, title "Intro" with no
                // tags and uri u gives "Intro u", which is then wrapped by listening_to.
                if (selectedItem.isRemote()) {
                    if (infoText.length() > 0) {
                        infoText += " ";
                    }

                    infoText += selectedItem.uri;
                }
            } else {
                infoText = selectedItem.uri;

                if ((infoText == null) || (infoText.length() <= 0)) {
                    infoText = "";
                }
            }
        }

        // Only non-empty text is wrapped, so callers can test for an empty result and substitute
        // the app-name message instead.
        if (infoText.length() > 0) {
            infoText = getString(R.string.listening_to, infoText);
        }

        return infoText;
    }

    /**
     * Stores the request before anything else so that the dialog callbacks,
     * onRequestPermissionsResult and onActivityResult can find it. If storage permission is
     * missing, it asks the user, first through a confirm dialog when the platform says a rationale
     * should be shown. The answer then arrives in onRequestPermissionsResult under the same
     * request code. If the permission is already granted, it sets the sound at once and clears the
     * pending pair.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        // Passes the stored pendingRequestCode, so the system's
                                        // reply comes back to the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio553039.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case AlertDialog.BUTTON_NEGATIVE:
                                    // Cancel, and any other button, drop the pending request, so a
                                    // later permission result cannot act on a stale position.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // A request code other than the three set codes sets nothing, but the pending pair is
            // still cleared below.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * a tap outside the dialog goes to the cancel listener instead, so the caller must clear its
     * state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Writes to this activity's own preferences store. It saves the first fully visible row, or 0
     * when the layout manager reports -1 because no row is fully visible. With a playlist it also
     * saves the player state name and the current index. restoreScrollPosition reads only
     * listIndex back. commit writes synchronously, so the values are on disk before onPause
     * returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Starts the playlist manager service with a LOAD action for the saved JSON file and a maximum
     * acceptable age. onCreate passes 0 when the info dialog is showing or a lookup was pending
     * and otherwise 24 hours, and onRestart passes 24 hours. PlaylistManagerReceiver handles the
     * LOADED and NOT_LOADED broadcasts it listens for.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Start the playlist manager service to load the playlist
        Intent playlistIntent = new Intent(
                "com.brirenex.lagutherain.Audio553039.PlaylistManager.action.LOAD",
                null, this, Audio553039_PlaylistManager.class);
        playlistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
                "Audio553039_playlist.json");
        playlistIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist,
     * then scrolls back to the saved row. With both a playlist and a bound service it runs any
     * requested autoplay: the track index from the launch intent, or else track 0 when
     * autoPlayPending is set. Playback starts only if the service is stopped, or is paused on a
     * different playlist, so a paused track of this same playlist is not restarted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio553039));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean currentPl = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && (!currentPl))) {
                    playTrack(autoPlayTrackIndex);
                }

                // The requested index is used up even when playback was not started, so a later
                // refresh does not try it again.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean currentPl = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && (!currentPl))) {
                    playTrack(0);
                }
            } else {
                // When nothing was requested, the method returns before reaching the line that
                // clears autoPlayPending, which is already false in this branch.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Looked up lazily because the view lives in the inflated control-bar stub. Unlike
     * trackTitleView and seekBar, onStop does not null it, so the cached reference stays in use.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Always finds the seek bar again, because onStop nulls it. When the service holds this
     * playlist and is prepared, it sets the bar's maximum to the duration and copies position and
     * duration into the labels, where -1 shows as 0:00. It then starts the one-second
     * progressUpdater loop while playing. Otherwise it disables and zeroes the bar, shows the
     * no-track title, stops the blink and redraws the list.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Retitles only when no title view has been found yet or the title is unset or
                    // the placeholder. This keeps a title already set by a broadcast, such as an
                    // error message, from being overwritten.
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeText = "0:00";

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    timeText = "0:00";

                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        // Each refresh during playback posts one more update. progressUpdater
                        // reposts itself only while playing, so every chain ends at pause or stop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is reinstalled on each refresh. A drag by the user moves the time
                // label as the thumb moves, but it seeks the service only if the service holds
                // this playlist. Progress changes made from code are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Returns true if the audio service holds this activity's playlist
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Returns true for a non-null value that differs from lastBadHtml. Null is never new, so a
     * live stream with a null uri takes the empty-metadata path in onPrepareDialog.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Clears the pending request at once. On the handler's next pass it removes the progress
     * dialog, fills the fields from the item and metadata, and shows the info dialog.
     * showingTrackInfo must be true before showDialog, because onPrepareDialog refills the views
     * only when it is set.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        clearTrackInfo();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillStreamTrackInfo(item, metadata);
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    prepareTrackInfoDialog();
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished track info request.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Fills the track info views from the stored fields; does nothing until the view exists.
     * Each section's heading, rule and text are hidden together when its value is null or empty.
     */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (textView != null) {
            if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                // An empty title shows a placeholder instead of being hidden, so the title row is
                // always present, unlike the sections below.
                textView.setText(getString(R.string.track_has_no_title));
            } else {
                textView.setText(trackInfoTitle);
            }
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View ruler = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if (ruler != null) {
                ruler.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }

            if (ruler != null) {
                ruler.setVisibility(View.GONE);
            }

            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        ruler = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if (ruler != null) {
                ruler.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }

            if (ruler != null) {
                ruler.setVisibility(View.GONE);
            }

            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        ruler = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if (ruler != null) {
                ruler.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }

            if (ruler != null) {
                ruler.setVisibility(View.GONE);
            }

            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        ruler = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if (ruler != null) {
                ruler.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }

            if (ruler != null) {
                ruler.setVisibility(View.GONE);
            }

            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        ruler = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }

            if (ruler != null) {
                ruler.setVisibility(View.VISIBLE);
            }

            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
            } else {
                // Without the description view there is nothing to scroll, so the scroll restore
                // is skipped.
                return;
            }

            final ScrollView scrollView =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // Posted so that the scroll happens after the new description text has been laid
                // out. A scroll made before layout could be cut short by the old content height.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }

            if (ruler != null) {
                ruler.setVisibility(View.GONE);
            }

            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Readies the track info dialog to open at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * When the metadata holds a current song, it goes two line separators below the item title.
     * For example, item "Radio" and song "Tune" give "Radio", a blank line, then "Tune". Non-empty
     * metadata also builds a five-line stream block with online status, current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are always set to empty, so
     * those dialog sections are hidden, and the description comes from the item.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastStr;

        // Compared by reference with StreamMetadata.empty(), which onPrepareDialog passes when the
        // stream was not queried.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String newLineStr = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLineStr + newLineStr + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            shoutcastStr = getString(
                    metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newLineStr;
            shoutcastStr += getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + newLineStr;
            shoutcastStr += getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + newLineStr;
            shoutcastStr += getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + newLineStr;
            shoutcastStr += getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastStr = "";
        }

        trackInfoShoutcast = shoutcastStr;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Sets the mode on this activity's playlist and on the service's playlist, and on SHUFFLE it
     * reshuffles them. The service's playlist is reshuffled only when hasSameOrder reports a
     * different order from the local one, or when there is no local playlist. The mode is then
     * shown on the indicator and stored under SHUFFLE_MODE_PREF, where getShuffleMode reads it
     * first. A toast appears only when a non-empty message is given, so menu-driven calls pass
     * null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;

                if (playlist != null) {
                    reshuffle = servicePlaylist.hasSameOrder(playlist) == false;
                }

                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();

            if (prefEditor != null) {
                prefEditor.putString(SHUFFLE_MODE_PREF, mode.name());
                prefEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon tinted with the dimmer iconColor. SHUFFLE keeps the
     * current drawable and uses the full defaultIconColor. The default branch covers any other
     * enum constant, tints it itself and returns before the shared tint line.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = defaultIconColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon, dimmed. ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain icon, both in full colour. The primary-colour filter set for
     * ALL_TRACKS is replaced by the shared setColorFilter at the end, so the icon ends up in
     * defaultIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            int color;

            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultIconColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service first, then sets it on the local playlist, the indicator and
     * REPEAT_MODE_PREF. Unlike shuffle, it does not touch the service's playlist object directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();

            if (prefEditor != null) {
                prefEditor.putString(REPEAT_MODE_PREF, mode.name());
                prefEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored enum name, with SEQUENTIAL as the default. valueOf throws
     * IllegalArgumentException if the stored text is not a constant name. It returns null only
     * when getPrefs gives null.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(SHUFFLE_MODE_PREF,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_PREF,
                            Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * The stored preference wins. The playlist, service and OFF fallbacks apply only when no
     * preferences object exists, because a store that exists always yields a mode through its
     * default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Uses the same order as getRepeatMode: the stored preference, else the playlist's mode, then
     * the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A playing flag becomes false when the service is playing a different playlist, so this
     * screen then offers Play. Exactly one of the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isCurrentPlaylistPlaying();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                // Created once with empty text and then reused. Only the text changes on later
                // calls.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so true is
     * returned. From M on, Settings.System.canWrite reflects the user's choice.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package, and the return from that screen comes to onActivityResult under
     * REQUEST_WRITE_PERMISSION. Cancel, dismissal or any other button drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse(
                                        "package:com.brirenex.lagutherain"));
                                startActivityForResult(settingsIntent,
                                        REQUEST_WRITE_PERMISSION);
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
        );
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" plus the "_event" suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for messages. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameResId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(typeNameResId);
    }

    /**
     * Treated as true when no TelephonyManager is available. It is false only when the manager
     * reports PHONE_TYPE_NONE, as on Wi-Fi-only tablets.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            hasTelephony =
                    telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and, for TYPE_RINGTONE only, that the device has telephony.
     * Each failed check shows a long toast naming the problem. On success, the item, the
     * playlist's folder and the type go to SetRingtoneService, whose set and error broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((hasTelephony() == false) &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a playlist with the same id, source, modes and owner as onCreate, but without adding
     * tracks, and places it in the manager's static current-playlist slot. It then asks the
     * manager service to expand from the four track resource arrays and save the result to the
     * JSON file. The refresh spinner is shown until PlaylistManagerReceiver sees EXPANDED or an
     * expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.brirenex.lagutherain.Audio553039.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio553039_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio553039/playlist_39";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio553039_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553039_track_files);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553039_track_titles);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553039_track_descriptions);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553039_track_types);
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME", "Audio553039_playlist.json");
        intent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Places the current playlist in the manager's static slot and asks the service to write it to
     * the JSON file. It is called from onStop and after each LOADED broadcast.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.brirenex.lagutherain.Audio553039.PlaylistManager.action.SAVE",
                null, this, Audio553039_PlaylistManager.class);
        saveIntent.putExtra("com.brirenex.lagutherain.PlaylistManager.extra.FILENAME",
                "Audio553039_playlist.json");
        Audio553039_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The last text given to setTrackTitle, kept even when the view is missing. Several checks
     * compare it with the no-track text, and it is saved across recreation.
     */
    private String statusText;

    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Copies the service position into the bar and the time label, then reposts itself on the seek
     * bar one second later, but only while playing, so it stops by itself on pause or stop. A
     * position of -1 is passed to the bar as is and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Static, so it is shared by all instances. isParentReachable uses it.
     */
    static private AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from the
     * getPreferences store that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brirenex.lagutherain.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the first row saved by saveListState, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public final void onItemClick(int itemId) {
        // A negative id means no valid row, so it is ignored.
        if (itemId < 0) {
            return;
        }

        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and a MENU_GROUP constant as its group,
     * which onContextItemSelected switches on. An invalid position or a missing playlist leaves
     * the menu empty. The ringtone entry also requires telephony, the same test setRingtone makes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if ((playlist == null) || (playlist.isValidIndex(itemId) == false)) {
            return;
        }

        AudioItem item = playlist.getItem(itemId);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if ((showRingtoneOption) && (hasTelephony()))
            menu.add(MENU_GROUP_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
        if (showNotificationOption)
            menu.add(MENU_GROUP_NOTIFICATION, itemId, 0, R.string.audio_context_menu_notification_sound);
        if (showAlarmOption)
            menu.add(MENU_GROUP_ALARM, itemId, 0, R.string.audio_context_menu_alarm_sound);
        if (showShareOption)
            menu.add(MENU_GROUP_SHARE, itemId, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553039_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control-bar buttons. Pause and stop send intents only when a service is bound.
     * Shuffle toggles with a toast, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
     * OFF, also with toasts.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play always hands this playlist to the service and starts it at its current index, or 0
        // without a playlist, even if the service was playing another playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service does not hold this playlist, previous and next only move the local
            // cursor and redraw the rows, and nothing plays.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Inflates the control-bar stub, wires every button to onClick and sets up the list. It
     * restores dialog, title and refresh state from a saved bundle, or on a fresh launch reads the
     * autoplay track from the intent. It then asks the manager to load an expandable playlist, or
     * builds a fixed one from resource arrays. When the manager is already busy it only restores
     * the refresh flags and waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio553039_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own layout instead of
            // being renamed.
            musicControls.setInflatedId(-1);

            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without null checks here and in several later methods, so the
        // layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean getInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackItem =
                    savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            // A lookup that was running at save time counts as a request for fresh data when the
            // playlist load is chosen below.
            if (pendingTrackItem != null) {
                getInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.
                    getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            getInfo = false;
        }

        Intent intent = getIntent();

        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is sent from here.
        if (Audio553039_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio553039_track_types,
                            R.array.Audio553039_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A max age of 0 is passed while the info dialog is showing or a lookup was
                // pending, and 24 hours otherwise.
                loadPlaylistIfStale(showingTrackInfo || getInfo ? 0 : DEFAULT_STALE_MILLISECS);
            } else {
                // A fixed playlist: its tracks come straight from the four resource arrays, and it
                // is built and shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio553039/playlist_39";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio553039_track_files,
                        R.array.Audio553039_track_titles,
                        R.array.Audio553039_track_descriptions,
                        R.array.Audio553039_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The flags are computed only on a fresh launch. After recreation the saved bundle
            // already restored them.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio553039_track_types,
                                R.array.Audio553039_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is in progress, the spinner is requested now. Before the menu exists
            // this only sets startProgressWhenReady.
            if (Audio553039_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive the icon colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The return from the write-settings screen. The result code is not used, and canWriteSettings
     * is asked again. If writing is now allowed and a request is still pending, it moves on to the
     * storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * These are managed dialogs, created once per id and reused until removeDialog. The info
     * dialog keeps its inflated view in trackInfoView for later refills, and both OK and cancel
     * clear showingTrackInfo. Cancelling the progress dialog stops a running lookup and removes
     * the dialog, so the next showDialog builds it again and onPrepareDialog starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and forgets the pending item before the activity goes. The
     * services were already unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A swatch of -1 leaves the control-bar background as it is. windowColor then drives the icon
     * colours, and -1 there again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int windowColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(windowColor);
    }

    /**
     * defaultIconColor becomes the given colour, or for -1 the toolbar theme's primary text
     * colour; if no toolbar theme resolves, the previous value stays. iconColor is the theme's
     * inactive variant of it. Play, pause, previous, next and the texts use the full colour, while
     * shuffle and repeat start dimmed until updateShuffleIndicator and updateRepeatIndicator tint
     * them again.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                defaultIconColor = swatchColor;
            }
        } else {
            defaultIconColor = swatchColor;
        }

        iconColor = defaultIconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), defaultIconColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Runs before every display of a managed dialog. For DIALOG_PROGRESS it picks the lookup by
     * item kind. A live stream gets a stream query, unless its uri is not new by isNewHtml, in
     * which case empty metadata is shown at once. An asset is opened as a file descriptor under
     * the playlist folder. Any other item is read from its uri.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Fills the dialog from the trackInfo fields each time it is shown.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;
            case DIALOG_PROGRESS:
                final AudioItem item = pendingTrackItem;

                if (item == null) {
                    // Nothing to look up, so the dialog is removed on a later loop pass rather
                    // than from inside its own prepare call, and the failure is reported.
                    if (handler != null) {
                        handler.post(new Audio553039_TrackInfoErrorRunnable(this));
                    }
                } else {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri) == false) {
                            showTrackInfo(item, StreamMetadata.empty());
                        } else {
                            pendingTrackItem = item;

                            StreamInfoTask streamTask = new StreamInfoTask(new Audio553039_StreamInfoListener(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    } else {
                        pendingTrackItem = item;

                        Audio553039_TrackInfoListener listener = new Audio553039_TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String path = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;

                                // A non-empty folder is put in front of the asset path. For
                                // example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                if ((folder != null) && (!"".equals(folder))) {
                                    path = folder + "/" + path;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the request is cleared and
                                // Audio553039_ShowTrackInfoRunnable is posted for the item instead
                                // of running the task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio553039_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The share item is either pinned to the action bar with its icon or removed. The refresh item
     * is kept only when expansion is possible, and a spinner requested before the menu existed,
     * recorded as startProgressWhenReady, is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Dispatches on the group set when the menu was built, with the row position as the item id.
     * An id of -1, or a group not listed here, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int itemId = item.getItemId();
        AudioItem menuItem = null;

        if (itemId != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_PLAY:
                case MENU_GROUP_STREAM:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Download then play: builds a PLAY intent for AudioService carrying the track
                // index, playlist id, manager action prefix, optional title and a PendingIntent
                // that reloads the saved playlist. It wraps that intent in a PendingIntent with a
                // fresh request code, so it is not merged with an earlier one. It then gives it to
                // the bound cache service, or starts the cache service with it when none is bound.
                // Live streams and non-downloadable items are skipped.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        menuItem = playlist.getItem(itemId);
                        if ((menuItem != null) && menuItem.isDownloadable() && (menuItem.type.isLiveStream() == false)) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = menuItem.title;

                            Intent playIntent = new Intent("com.brirenex.lagutherain.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio553039_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.brirenex.lagutherain.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio553039_PlaylistManager.createLoadIntent(this,
                                    "Audio553039_playlist.json");
                            playIntent.putExtra("com.brirenex.lagutherain.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(menuItem.uri,
                                            false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent =
                                            new Intent(ACTION_DOWNLOAD, null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(EXTRA_FROM_URI, menuItem.uri);
                                    cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio553039.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // The lookup begins by showing the progress dialog. onPrepareDialog then reads
                // pendingTrackItem and starts the task.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        menuItem = playlist.getItem(itemId);
                        if (menuItem != null) {
                            pendingTrackItem = menuItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service holds. For any other row they do nothing.
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId)))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Audio553039.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId)))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio553039.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_STOP_IMMEDIATELY:
                    // The current track playing from this playlist is seeked to 0, and the cache
                    // entry for its uri is given 0 through setItemInt when the cache service is
                    // bound. Any other row only has its cache entry set to 0, and only with a
                    // bound cache service. The list is redrawn only if something changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;

                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId)))) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            changed = true;

                            if (audioCacheService != null) {
                                audioCacheService.setItemInt(playlist.getUri(itemId), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemInt(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        menuItem = playlist.getItem(itemId);
                        if (menuItem != null) {
                            // Without a bound cache service, the deletion is sent as an intent
                            // that starts the service.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent(ACTION_DELETE, null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, menuItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteItem(menuItem.uri);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL:
                    // Cancelling needs the bound cache service. There is no intent fallback.
                    if ((playlist != null) && (audioCacheService != null)) {
                        menuItem = playlist.getItem(itemId);
                        if (menuItem != null) {
                            audioCacheService.cancelDownload(menuItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        menuItem = playlist.getItem(itemId);
                        if (menuItem != null) {
                            // Live streams and non-downloadable items are ignored. The download
                            // goes to the bound service, or to a started one without autoplay.
                            if (menuItem.isDownloadable() && (menuItem.type.isLiveStream() == false)) {
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent(ACTION_DOWNLOAD, null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(EXTRA_FROM_URI, menuItem.uri);
                                    cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.downloadItem(menuItem.uri);
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE:
                    // Setting a sound is a chain: the write-settings permission first through the
                    // system screen, then the storage permission, then setRingtone. Each show flag
                    // gates its own option.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_SET_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemId);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_SET_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, itemId);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (showShareOption) {
                        Intent intent = null;

                        if (playlist != null) {
                            menuItem = playlist.getItem(itemId);

                            if (menuItem != null) {
                                // With no usable text from describeItem, the share falls back to
                                // the listening-to message with the app name.
                                String infoText = describeItem(menuItem);

                                if (infoText.length() == 0) {
                                    infoText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, accentColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, infoText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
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

    /**
     * The shuffle items leave handled false, so those ids are also passed to the superclass. The
     * repeat items count as handled only when a playlist exists. It returns true unless neither
     * this method nor the superclass handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Prefers the service's now-playing text, ignoring the no-track placeholder, and adds
            // the uri for a remote current item. Without a prepared service it describes the
            // playlist's current item, and if both give nothing it falls back to the app name.
            case R.id.share:
                String infoText = "";
                AudioItem selectedItem = null;

                if ((audioService != null) && (audioService.isPrepared())) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            (nowPlayingText.equals(getString(R.string.no_track)) == false)) {
                        infoText = getString(R.string.listening_to, nowPlayingText);
                    }

                    selectedItem = audioService.getCurrentItem();

                    if ((selectedItem != null) && (selectedItem.isRemote())) {
                        if (infoText.length() > 0) {
                            infoText += " ";
                        }

                        infoText += selectedItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        selectedItem = playlist.getCurrentItem();
                        infoText = describeItem(selectedItem);
                    }
                } else {
                    infoText = "";
                }

                if (infoText.length() == 0) {
                    infoText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, infoText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(),
                            null, Audio553039.this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
        }

        if ((handled == false) && (super.onOptionsItemSelected(item) == false)) {
            return false;
        }

        return true;
    }

    /**
     * The list row is saved on every pause, so a later restoreScrollPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Each time the menu opens, it checks the submenu entries that match the current shuffle and
     * repeat modes. Any other repeat value shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                MenuItem activeItem = null;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    activeItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    activeItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem activeItem = null;
                switch (repeatMode) {
                    case OFF:
                        activeItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        activeItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        activeItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        activeItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Sets the sound for the stored position only when the first result is a grant. An empty
     * grantResults, as from an interrupted request, counts as refused. The pending pair is cleared
     * for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Runs when returning from a stop with an expandable playlist. An EXPANDED status runs the
     * expansion again, a SAVED status reloads if the file is older than 24 hours, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio553039_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DEFAULT_STALE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll offset is written only while the info dialog is showing. Otherwise the key is
     * absent, and onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_INFO, showingTrackInfo);

        if ((showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service once, guarded by serviceBound and serviceBindRequested, and binds
     * the cache service on every start. It then registers the three local receivers, each only if
     * not already held. refreshPlayerUi runs right away, usually before the service connects, so
     * the bar first shows the stopped state until onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if ((serviceBound == false) && (serviceBindRequested == false)) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.brirenex.lagutherain.audio.action.START", null,
                    Audio553039.this, AudioService.class);
            intent.putExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cache syncing, unbinds both services and unregisters the receivers. It
     * nulls the cached title and seek-bar views, which later code finds again. The cache service
     * is unbound without a check because onStart always binds it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ((playlistExpandable) && (Audio553039_PlaylistManager.isSavingOrExpanding(this) == false)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        stopTitleBlink();
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Null before the menu is built or when refresh is not offered. showRefreshAction then only
     * records startProgressWhenReady so that onCreateOptionsMenu can act on it later.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it remembers the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Ignores every broadcast while the service holds another playlist. On Stopped it zeroes the
     * bar and blanks a real title, on Preparing it shows the upcoming title with Pause and zero
     * time, on Playing it refreshes fully, and on Paused it starts the time label blinking.
     * Position and now-playing broadcasts update the bar, and error broadcasts replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isCurrentPlaylistPlaying() == false) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateStr = intent.getStringExtra("com.brirenex.lagutherain.extra.STATE");
                intent.getIntExtra("com.brirenex.lagutherain.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    case Stopped:
                        resetSeekAndTime();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brirenex.lagutherain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.brirenex.lagutherain.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the placeholder. Non-empty text that arrives after a stop,
                // while a real title is shown, blanks the title instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra("com.brirenex.lagutherain.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED take the manager's current playlist, reapply the stored modes, sync it
     * into the service and rebind the adapter. LOADED also saves it back, refreshes the bar and
     * restarts the blink when paused. NOT_LOADED falls back to expanding from resources, and ERROR
     * with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the local playlist is replaced. It is true when the service has
                // no playlist or one matching the old local playlist, and in that case the new
                // playlist is also given to the service below.
                boolean samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio553039_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean samePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio553039_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra("com.brirenex.lagutherain.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws for a status text that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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

    // Hands the loaded playlist to the service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // When the service's playlist is the one this activity holds, the index search is
                // skipped and only the player state is copied.
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index if it still points at the item being played.
                    // Otherwise it searches the new playlist for that item, first by item, then by
                    // uri. For example, if the service is at index 3 but playing X, and X is at 5
                    // in the new list, the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // -1 or any other invalid index leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False without a bound cache service or for an empty path. Otherwise it checks whether a file
     * exists at the path the cache service gives for it.
     */
    private boolean isCacheFilePresent(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
                new File(audioCacheService.getItemPath(path)).exists();
    }

    private boolean titleVisible = false;

    /**
     * Each run flips the visibility of the current-time label. It is started while paused, and
     * stopTitleBlink stops it and forces the label visible.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Does nothing until the time view has been looked up, so the blinker keeps running if it
     * started before then.
     */
    private void stopTitleBlink() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A background pass over the playlist that brings cache records in line with the files on disk
     * and with the player. It reads owner's fields from a worker thread, so owner must be set
     * before execute. It returns a Boolean change flag, which onPostExecute uses on the UI thread
     * to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio553039 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // A record counts as present only when caching is enabled and its file exists. A
                // cached record that fails this loses its flag, and a DOWNLOADED record gets the
                // flag when present or falls back to NONE otherwise.
                boolean deleteWhenOlder = CacheSettings.isCacheEnabled();
                boolean startDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean ourPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playingItem;

                    if (ourPlaylistPlaying) {
                        playingItem = owner.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, each row is compared with
                        // AudioItem.empty() instead of a real playing item.
                        playingItem = AudioItem.empty();
                    }

                    int count = owner.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);

                        if (owner.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem =
                                    owner.audioCacheService.getCacheItem(fromUri);

                            if (cacheItem.cached) {
                                // Make sure the file still exists
                                if (!(deleteWhenOlder && owner.isCacheFilePresent(cacheItem.fileName))) {
                                    owner.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (deleteWhenOlder && owner.isCacheFilePresent(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // The status comes from the record fetched above, before this pass's
                            // updates. QUEUED items start downloading when auto-download is on.
                            // PLAYING or STREAMING on any row other than the one this playlist is
                            // playing becomes STOPPED.
                            CacheItem.CacheState status = cacheItem.state;

                            if ((startDownload) && (status == CacheItem.CacheState.QUEUED)) {
                                if ((item.isDownloadable()) && (item.type.isLiveStream() == false)) {
                                    owner.audioCacheService.downloadItem(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING) ||
                                    (status == CacheItem.CacheState.STREAMING)) {
                                if (((ourPlaylistPlaying == false) || (isPlayingItem == false))) {
                                    owner.audioCacheService.
                                            setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The row the service is playing is marked PLAYING, STREAMING or PAUSED. A
                        // stopped player leaves its record as it is.
                        if ((ourPlaylistPlaying) && (isPlayingItem)) {
                            CacheItem.CacheState playerState = CacheItem.CacheState.NONE;
                            boolean playerActive = false;

                            if (owner.audioService.isPlaying()) {
                                playerActive = true;

                                if (owner.audioService.isStreaming()) {
                                    playerState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playerState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (owner.audioService.isPaused()) {
                                playerActive = true;
                                playerState = CacheItem.CacheState.PAUSED;
                            }

                            if (playerActive) {
                                owner.audioCacheService.setItemStatus(fromUri, playerState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only file presence is brought in line, and no
                    // player or download states change.
                    int count = owner.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        if (owner.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem =
                                    owner.audioCacheService.getCacheItem(fromUri);

                            if (cacheItem.cached) {
                                // Make sure the file still exists
                                if (!(deleteWhenOlder && owner.isCacheFilePresent(cacheItem.fileName))) {
                                    owner.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (deleteWhenOlder && owner.isCacheFilePresent(cacheItem.fileName)) {
                                    owner.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // Casts back the Boolean returned by doInBackground. The list is redrawn only when the
            // task was not cancelled, something changed, and the list exists.
            Boolean changed = (Boolean) resultObj;

            if ((isCancelled() == false) && (changed) && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    private void resetSeekAndTime() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ids passed to showDialog and removeDialog, and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_PROGRESS = 3;

    private final static long DEFAULT_STALE_MILLISECS = 86400000;  // 24 hours

    /**
     * Request codes for the runtime storage permission, each mapped back to a RingtoneManager type
     * in onRequestPermissionsResult. REQUEST_WRITE_PERMISSION is the startActivityForResult code
     * for the write-settings screen.
     */
    private final static int REQUEST_SET_RINGTONE = 1;
    private final static int REQUEST_SET_NOTIFICATION = 2;
    private final static int REQUEST_SET_ALARM = 3;
    private final static int REQUEST_WRITE_PERMISSION = 50;

    /**
     * Context menu group ids that onContextItemSelected switches on. In each entry the item id is
     * the row position.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_GROUP_DOWNLOAD = 12;
    private final static int MENU_GROUP_CANCEL = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_STREAM = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_STOP_IMMEDIATELY = 18;
    private final static int MENU_GROUP_DELETE = 19;

    /**
     * Keys in the getPrefs file. The stored values are enum constant names read back with valueOf.
     */
    private final static String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    private final static String REPEAT_MODE_PREF = "REPEAT_MODE";

    private final static String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private final static String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private final static String ACTION_DOWNLOAD = "com.brirenex.lagutherain.AudioCache.action.DOWNLOAD";
    private final static String ACTION_DELETE = "com.brirenex.lagutherain.AudioCache.action.DELETE";
    private final static String EXTRA_FROM_URI = "com.brirenex.lagutherain.extra.FROM_URI";
    private final static String EXTRA_AUTOPLAY = "com.brirenex.lagutherain.extra.AUTOPLAY";
    private final static String EXTRA_AUTOPLAY_INTENT = "com.brirenex.lagutherain.extra.AUTOPLAY_INTENT";

    private final static String BROADCAST_STATE_CHANGED = "com.brirenex.lagutherain.broadcast.STATE_CHANGED";
    private final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.brirenex.lagutherain.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String BROADCAST_POSITION_CHANGED = "com.brirenex.lagutherain.broadcast.POSITION_CHANGED";
    private final static String BROADCAST_TRACK_CHANGED = "com.brirenex.lagutherain.broadcast.TRACK_CHANGED";
    private final static String BROADCAST_ERROR = "com.brirenex.lagutherain.broadcast.ERROR";

    private final static String BROADCAST_RINGTONE_SET = "com.brirenex.lagutherain.SetRingtoneService.RINGTONE_SET";
    private final static String BROADCAST_RINGTONE_ERROR = "com.brirenex.lagutherain.SetRingtoneService.ERROR";

    private final static String BROADCAST_PLAYLIST_LOADED =
            "com.brirenex.lagutherain.Audio553039.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.brirenex.lagutherain.Audio553039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED =
            "com.brirenex.lagutherain.Audio553039.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED =
            "com.brirenex.lagutherain.Audio553039.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_ERROR =
            "com.brirenex.lagutherain.Audio553039.PlaylistManager.broadcast.ERROR";

    private final static String STATE_SHOWING_INFO = "ShowingTrackInfo";
    private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String STATE_LAST_BAD_HTML = "LastBad7Html";
    private final static String STATE_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_STATUS_TEXT = "StatusText";

    /**
     * On connect it takes the service from the binder's serviceRef, refreshes the bar, and starts
     * the blink when paused on this playlist. A missing or empty service playlist receives the
     * local one, while a matching one replaces the local copy so both refer to the same object.
     * Any pending autoplay then runs without the stopped or paused check that
     * refreshPlaylistAdapter makes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder playerServiceBinder = (ServiceBinder) binder;
            audioService = (AudioService) playerServiceBinder.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if ((audioService != null) && (isCurrentPlaylistPlaying()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist newerPlaylist = audioService.getPlaylist();

                if ((newerPlaylist == null) || (newerPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(newerPlaylist)) {
                        playlist = newerPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(newerPlaylist);
                        }
                    }
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects "audio_cache.dat" and then passes this screen's own cache file to
     * mergeAndDelete, in that order. Disconnecting clears the bound flag and the cache observer.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio553039_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Moves the playlist cursor, then fetches the row from the adapter. With no adapter row or no
     * service, nothing is sent. Otherwise the service gets this playlist and a PLAY intent for the
     * index, and trackTitleView is nulled so it is found again. If the service is not bound yet,
     * it is bound with the same intent, and the bar refresh waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, Audio553039.this, audioService.getClass());
            intent.putExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;

            if (serviceBound == false) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * -1 means no track requested. It is set from the launch intent and used up by
     * refreshPlaylistAdapter or onServiceConnected, whichever runs first with both a playlist and
     * a service.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    private boolean retainingConfig;
    private int toolbarColor;
    private int rotation = -1;

    /**
     * Bind bookkeeping: serviceBindRequested is set when bindService is called, and serviceBound
     * when the connection arrives. onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These flags gate both adding the context menu entries and acting on them, and all start
     * true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    /**
     * onStart replaces this with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
}
