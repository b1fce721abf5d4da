/*
 * Plays one entry of a playlist of stream URLs in a VideoView taken from the host activity's
 * layout, retries the stream after player errors, and reports watch statistics for each stream.
 * onCreate reads the lists, position and autoscan and time-limit settings; onCreateView calls
 * playlist, which arms the timers and calls updateVideoView to wire the listeners and start the
 * current URL. The error listener, the stall monitor, the time limit and the autoscan timers share
 * the handlers and counters, and stopPlayback cancels all of them. Moving to another channel is
 * left to the host activity through terminateOrSwitch.
 */
package tv.draviren.ulangotv.video.android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.Locale;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.channel.Channel;
import tv.draviren.ulangotv.util.Boast;
import tv.draviren.ulangotv.video.vlc.VLCVideoPlayerActivity;

/**
 * This fragment is instantiated by the video player and shows the video.
 */
public class AndroidVideoFragment extends Fragment implements View.OnKeyListener, MediaPlayer.OnPreparedListener,  MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, View.OnLongClickListener {
    /**
     * In seconds, so the loading timer in playlist fires after 4000 ms unless onInfo has seen
     * MEDIA_INFO_VIDEO_RENDERING_START by then.
     */
    private static final int LOADING_TIMEOUT = 4;
    private static final String TAG = "AndroidVideoFragment";
    // StreamUrl
    private String mStreamUrl;
    /**
     * Looked up from the activity layout in updateVideoView and null until then; stopPlayback and
     * the error listener both dereference it, so they need updateVideoView to have run first.
     */
    private VideoView myVideoView;
    private RelativeLayout mOverlayView;

    //
    // params
    //
    public Handler timeoutHandler;
    /**
     * Created anew on each playlist call; extendedTimeoutHandler is set to null once rendering
     * starts, which is why every use checks it for null.
     */
    private Handler autoscanHandler, extendedTimeoutHandler;
    public boolean autoscanMode;
    /**
     * In seconds; playlist multiplies it by 1000, and a missing argument reads as 0.
     */
    public int autoscanInterval;
    /**
     * In seconds; a value of 0 or less arms no time limit.
     */
    private int timeLimit;

    public WifiInfo info;

    //
    // Channel(s) to play in order
    //
    /** Url list */
    public String[] urlList;
    /** Title list */
    public String[] titleList;
    /** PA list */
    public int[] paList;

    /**
     * Index into urlList, titleList and paList; updateVideoView reads urlList at this index, so it
     * must be in range.
     */
    public int currentPosition;

    /**
     * Set by the first onInfo of a stream and reset when the position changes; while false,
     * reportLastStream reports a visible time of 0.
     */
    private Boolean startedBuffering = false;
    public long restartBegin;
    /**
     * Stays -1 until updateVideoView starts a position; the error listener retries only when it is
     * above 0.
     */
    public long startTime = -1;
    public int restartCount = 0;
    public int totalRestartTime = 0;
    public String resolution = "unknown";
    public String reasonForTermination = "";
    /**
     * -1 means no stream has been started yet, so updateVideoView has nothing to report when it
     * leaves it.
     */
    public int oldPosition = -1;
    /**
     * The extra code of the last handled error, compared with the next one to drop repeated
     * callbacks during a termination.
     */
    private int lastExtra = 0;

    ProgressBar progressBar = null;
    Handler myHandler = new Handler();
    /**
     * Counts the checks that found the view not playing; at 4 the monitor stops rescheduling
     * itself.
     */
    int mcount = 0;
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            if (!myVideoView.isPlaying())   {
                Log.i(TAG, "############## should halt or restart ###########");
                mcount++;
                if (mcount>=4) {
                    // stop monitoring after four stalled checks
                    return;
                }
            }
            // Runs again every 1000 ms on myHandler until stopped: for example the fourth stalled
            // check returns before this line, so no fifth check is posted.
            myHandler.postDelayed(mHandlerTask, 1000);
        }
    };

    /**
     * Set by the first handled error and cleared by updateVideoView when a stream is started.
     */
    private boolean terminating = false;

    private MediaPlayer mMediaPlayer;

    /**
     * Attached to the VideoView in updateVideoView. Returning true marks each error as handled, so
     * VideoView shows no error dialog of its own.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.i(TAG, "+-+-+- onError " + currentPosition + " what=" + what + " extra=" + extra);
            // Only a repeat of the same extra code is dropped while terminating; an error with a
            // different extra goes through and restarts the stream again.
            if (lastExtra==extra && terminating) {
                return true;
            }

            // Nothing is retried while the activity is finishing.
            if (getActivity().isFinishing()) {
                return true;
            }

            // The message is stored in reasonForTermination even when it is silent, e.g. "auto:
            // //MEDIA_INFO_UNKNOWN".
            String msg = getMediaMessage(what, extra);
            lastExtra = extra;
            reasonForTermination = "auto: " + msg;
            if (!msg.startsWith("//")) {
                // For what=100 getMediaMessage gives "unknown reason", so the text becomes
                // "[Error] unknown reason (100)".
                msg = String.format(Locale.US, "[Error] %s (%d)", msg.replace("MEDIA_INFO_", "").toLowerCase(Locale.US), what);
                if (DravirenTVApplication.getAppContext().isScoutOrAdmin())
                    Log.d(TAG, "+-+-+- " + msg);
                // Basic users see the toast on the channel list activity rather than on this
                // fragment's activity.
                if (DravirenTVApplication.getAppContext().isBasicUser())
                    Boast.makeText(DravirenTVApplication.mChannelListActivity, msg, Toast.LENGTH_SHORT).show();
            }
            // allow only one termination
            terminating = true;
            // player changes state to END; only the stall monitor stops with it, so the time limit
            // and the autoscan timers go on through a retry, and stopPlayback below cancels them
            // when the stream is given up.
            myHandler.removeCallbacks(mHandlerTask);
            // The view is stopped before the retry below sets the URI again, so the retry opens a
            // new player.
            myVideoView.stopPlayback();
            // Runs on the main thread of the channel list activity; on that thread already, the
            // runnable runs at once.
            DravirenTVApplication.mChannelListActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The same mStreamUrl is reopened, and restartCount grows with each retry,
                        // which reportLastStream later turns into lost time.
                        myVideoView.setVideoURI(Uri.parse(mStreamUrl));
                        restartCount++;
                        restartBegin = System.currentTimeMillis();

                        // Retry only if the error was not MEDIA_ERROR_IO, the stream has a start
                        // time, and fewer than four restarts have happened in autoscan mode;
                        // outside autoscan, restarts are unlimited unless MEDIA_ERROR_IO or no
                        // start time. With restartCount already incremented, autoscan allows
                        // restarts 1 to 3 and gives up on the 4th.
                        if (lastExtra != MediaPlayer.MEDIA_ERROR_IO && startTime > 0 && (restartCount < 4 || !autoscanMode)) {
                            // go on, try again ...
                            myVideoView.start();
                        }
                        else {
                            // The fragment's stopPlayback, unlike the view's, also cancels the
                            // time limit, loading and autoscan timers.
                            stopPlayback();
                            // In autoscan a dead channel moves on to the next entry; otherwise the
                            // player exits with AUTO_SWITCH_PLAYER.
                            if (autoscanMode)
                                preemptOnAutoscan();
                            else
                                terminateOrSwitch(VLCVideoPlayerActivity.AUTO_SWITCH_PLAYER);
                        }
                    }
                    catch (Exception e) {
                        // A failure during the retry is only printed; no further retry is
                        // scheduled from here.
                        e.printStackTrace();
                    }
                }
            });

            return true;
        }
    };

    ////////////////
    // LIFECYCLE //
    ////////////////

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored lists are read first; when arguments exist they are read after and take
        // precedence, the position included.
        if (savedInstanceState != null) {
            // Restore last state
            urlList = savedInstanceState.getStringArray("save_url_list");
            titleList = savedInstanceState.getStringArray("save_title_list");
            paList = savedInstanceState.getIntArray("save_pa_list");
            currentPosition = savedInstanceState.getInt("current_position");
        }

        Bundle b = getArguments();
        if (b != null) {

            // Only arguments supply these settings and they are not saved in onSaveInstanceState;
            // a missing key reads as false or 0.
            autoscanMode = b.getBoolean("autoscan_mode");
            autoscanInterval = b.getInt("autoscan_interval");
            timeLimit = b.getInt("time_limit");

            urlList = b.getStringArray("item_location_list");
            titleList = b.getStringArray("item_title_list");
            paList = b.getIntArray("item_pa_list");
            currentPosition = b.getInt("selected_pos");
        }
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Playback starts before any view is returned; the base Fragment returns no view of its
        // own, so this fragment drives views of the activity layout, which must already hold them.
        playlist("createView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The handlers are created before updateVideoView runs, so an early error that calls
     * stopPlayback can already reach them.
     */
    private void playlist(String from) {
        Log.i(TAG, "+-+-+- playlist from " + from);

        // allow autoscan
        int delay = autoscanInterval * 1000;
        timeoutHandler = new Handler();
        extendedTimeoutHandler = new Handler();
        autoscanHandler = new Handler();

        // start playlist
        updateVideoView("playlist");

        // optional time limit
        if (timeLimit > 0) {
            // For example timeLimit 60 stops playback after 60000 ms; stopPlayback does not switch
            // channel or finish the activity.
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopPlayback();
                }
            }, timeLimit * 1000);
        }

        if (autoscanMode) {
            // If the stream has not started rendering within the loading timeout, autoscan moves
            // on early, except on the last entry, where autoscan ends instead.
            extendedTimeoutHandler.postDelayed(loadingRunnable = new Runnable() {
                @Override
                public void run() {
                    // shall go on after video view is loaded
                    if (currentPosition < (urlList.length - 1))
                        preemptOnAutoscan();
                    else {
                        // end
                        autoscanMode = false;
                    }
                }
            }, LOADING_TIMEOUT * 1000);
            Log.i(TAG, "+-+-+- next autoscan switch in delay " + delay);
            // For example autoscanInterval 10 posts this after 10000 ms; with a list of 3 at
            // position 2, 2 < 2 fails, so autoscan ends and the last channel keeps playing.
            autoscanHandler.postDelayed(autoscanRunnable = new Runnable() {
                @Override
                public void run() {
                    // shall go on after video view is loaded
                    if (currentPosition < (urlList.length - 1))
                        preemptOnAutoscan();
                    else {
                        // end
                        autoscanMode = false;
                    }
                }
            }, delay);
        }

    }




    /**
     * Safe to call before playlist only because of the null checks on the handlers; myVideoView
     * must already be set.
     */
    public void stopPlayback() {
        myHandler.removeCallbacks(mHandlerTask);
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        if (extendedTimeoutHandler != null) {
            extendedTimeoutHandler.removeCallbacksAndMessages(null);
        }
        if (autoscanHandler != null) {
            autoscanHandler.removeCallbacksAndMessages(null);
        }

        // play ends, close video player
        myVideoView.stopPlayback();
    }

    /**
     * Only the lists and position are saved; autoscan mode, interval and time limit come back from
     * the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("save_url_list", urlList);
        outState.putStringArray("save_title_list", titleList);
        outState.putIntArray("save_pa_list", paList);

        // Save last state
        outState.putInt("current_position", currentPosition);
    }




    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // Statistics are reported on every pause, in addition to the report made when
        // updateVideoView changes position.
        reportLastStream();
        super.onPause();
    }


    private long lastVisibleTime;
    /**
     * Returns at once when no list was ever received.
     */
    private void reportLastStream() {
        if (urlList == null)
            return;
        long endTime = System.currentTimeMillis();
        long streamWatchTime = 0;
        if (startTime > 0) {
            // For example startTime 10000 and endTime 70000 give a watch time of 60000 ms; with
            // startTime still -1 it stays 0.
            streamWatchTime = endTime - startTime;
        }
        // Each restart of this stream is counted as 500 ms of lost time; e.g. 3 restarts give
        // 1500 ms, however often the stream is reported.
        totalRestartTime = restartCount * 500;
        // Continuing the example, 60000 - 1500 for three restarts leaves 58500 ms; a negative
        // result is clamped to 0 below.
        long streamVisibleTime = streamWatchTime - totalRestartTime;

        if (streamVisibleTime<0)
            streamVisibleTime = 0;

        if (!startedBuffering)
            streamVisibleTime = 0;

        String playerError = "";
        int bufferingCount = 0;
        int totalBufferingTime = 0;
        // log app version too
        lastVisibleTime = streamVisibleTime;
        String version = "1.9.34";
        // Builds one line of key=value pairs joined by "|"; log_autoscan is "true" or empty.
        String log = "log_stream_started_at=" + startTime +
                "|log_version=" + version +
                "|log_autoscan=" + (autoscanMode?"true":"") +
                "|log_stream_watch_time=" + streamWatchTime +
                "|log_stream_visible_time=" + streamVisibleTime +
                "|log_stream_stopped_at=" + endTime +
                "|log_total_buffering_time=" + totalBufferingTime +
                "|log_buffering_count=" + bufferingCount +
                "|log_restart_count=" + restartCount +
                "|log_total_restart_time=" + totalRestartTime +
                "|log_resolution=" + resolution +
                "|log_player_error=" + playerError +
                "|log_player=" + Channel.USE_ANDROID_PLAYER +
                "|log_reason_for_termination=" + reasonForTermination + // <detail>
                "|log_buffer=" + // <average_buffer_size>
                "|log_ibuffer=" + // <max_buffer_size>
                "|log_hardware=" + Build.MODEL + // hardware
                "|log_hardware_type=" + Build.BRAND + // hardware_type
                "|log_firmware=" + Build.VERSION.RELEASE; // firmware

        // The report is keyed by the current mStreamUrl.
        DravirenTVApplication.getAppContext().report(mStreamUrl, log);
        // The visible time goes with the statistics it was computed for.
        DravirenTVApplication.getAppContext().reportVisibleTime(lastVisibleTime);
        Log.d(TAG, "+-+-+- " + mStreamUrl + "|" + log);
    }

    //
    // LONG PRESS opens feedback Dialog
    @Override
    public boolean onLongClick(View v) {
        ((AndroidVideoPlayerActivity)getActivity()).showFeedbackDialog();
        // The cast requires the host activity to be an AndroidVideoPlayerActivity.
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false leaves every key to the default handling.
        return false;
    }

//=======================================================================





    //
    // update video view
    //
    public void updateVideoView(final String from) {
        // Each call looks up the views again, replaces the MediaController and listeners, sets
        // mStreamUrl and clears terminating before starting the stream. getResources throws
        // IllegalStateException when the fragment is not attached, and that exception ends the
        // call silently.
        try {
            Log.i(TAG, "+-+-+- updateVideoView on currentPosition " + currentPosition + " from " + from);
            final Activity context = getActivity();
            currentLocale = getResources().getConfiguration().locale;

            myVideoView = (VideoView) context.findViewById(R.id.myVideoView);
            progressBar = (ProgressBar) context.findViewById(R.id.progressbar);

            MediaController mc = new MediaController(context);
            myVideoView.setMediaController(mc);

            // wiring the handlers
            mOverlayView = (RelativeLayout) context.findViewById(R.id.overlay);
            mOverlayView.setOnKeyListener(this);
            mOverlayView.setOnLongClickListener(this);


            myVideoView.setOnInfoListener(this);
            myVideoView.setOnCompletionListener(this);

            // Precondition: urlList is not null and currentPosition is within it.
            mStreamUrl = urlList[currentPosition];
            terminating = false;

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // disable to avoid flickering
                        if (myVideoView.isPlaying())
                        {
                        }

                        Uri videoUri = Uri.parse(mStreamUrl);

                        // VideoView prepares asynchronously; start only records the request, and
                        // playback begins once the player is prepared.
                        myVideoView.setVideoURI(videoUri);
                        myVideoView.setOnErrorListener(mOnErrorListener);
                        myVideoView.start();
                        progressBar.setVisibility(View.VISIBLE);

                        // Only a change of position counts as a new stream: the old one is
                        // reported if one had started, and the counters and start time are reset.
                        // Restarting the same position keeps them.
                        if (currentPosition != oldPosition) {
                            if (oldPosition>=0)
                                reportLastStream();
                            restartCount = 0;
                            startTime = System.currentTimeMillis();
                            totalRestartTime = 0;
                            startedBuffering = false;
                        }
                        oldPosition = currentPosition;

                        myVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // Keeps the prepared player, then checks once for a stall; that
                                // first check posts the next one a second later.
                                mMediaPlayer = mp;
                                mp.start();

                                // Start monitoring freezing of video playback.
                                mHandlerTask.run();

                                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                                    @Override
                                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                                        // For example 1280 and 720 give "1280x720", which
                                        // reportLastStream sends as log_resolution; the first size
                                        // report also hides the progress bar.
                                        resolution = "" + width + "x" + height;
                                        // hide buffering indicator
                                        progressBar.setVisibility(View.GONE);
                                        // now restart the player anyway, allowed
                                        mp.start();
                                    }
                                });
                            }
                        });
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (java.lang.IllegalStateException e) {
        }
    }

    //
    // preemptOnAutoscan triggered by autoscan timer only
    //
    private void preemptOnAutoscan() {
        // Called by both autoscan timers and by the error listener when it gives up in autoscan.
        // Removing the pending autoscan runnable keeps it from switching a second time; the
        // loading runnable is not removed here.
        autoscanHandler.removeCallbacks(autoscanRunnable);
        if (currentPosition < (urlList.length - 1)) {
            // next channel
            if (autoscanMode)
                reasonForTermination = "auto: timeout";
            // AUTOSCAN_NEXT asks the activity to move to the next channel; the activity's handlers
            // decide what that means.
            terminateOrSwitch(VLCVideoPlayerActivity.AUTOSCAN_NEXT);
        } else {
            // end
            autoscanMode = false;
        }
    }

    /**
     * Kept in fields so that preemptOnAutoscan can remove the pending runnable from
     * autoscanHandler.
     */
    private Runnable autoscanRunnable;
    private Runnable loadingRunnable;

    public Locale currentLocale;

    /**
     * The same code goes first to onTerminateOrSwitch and then to exitOK on the host activity,
     * which must be an AndroidVideoPlayerActivity.
     */
    public void terminateOrSwitch(Integer code) {
        ((AndroidVideoPlayerActivity)getActivity()).onTerminateOrSwitch(code);
        ((AndroidVideoPlayerActivity)getActivity()).exitOK(code);
    }


    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // The buffering listener is attached to each player, a retry's new one too; the first
        // info event of a stream also marks that playback produced output.
        mp.setOnBufferingUpdateListener(this);
        startedBuffering = true;

        String msg = getMediaMessage(what, extra);

        // Once video is visible the loading timeout must not skip the channel.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            // loading finished, cancel the loading timeout
            if (extendedTimeoutHandler != null)
                extendedTimeoutHandler.removeCallbacksAndMessages(null);
            // Set to null so that stopPlayback and later info events skip the handler; playlist
            // creates a new one for the next run.
            extendedTimeoutHandler = null;
        }

        // Silent messages (prefixed "//") are never logged or shown, and the others only for
        // scouts and admins.
        if (!msg.startsWith("//") && DravirenTVApplication.getAppContext().isScoutOrAdmin()) {
            msg = String.format(Locale.US, "[Info] %s (%d)", msg.replace("MEDIA_INFO_", "").toLowerCase(Locale.US), what);
            Log.d(TAG, msg);
            if (DravirenTVApplication.getAppContext().isScoutOrAdmin()) {
                Boast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        }

        // Returning false reports the info event as not handled.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        String msg = "[Prepared] MediaPlayer prepared";
        Boast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        // Shows a toast and starts the player once it is prepared.
        mp.start();
    }

    /**
     * Returns the constant's name for known codes; names prefixed with "//" are treated as silent
     * by both callers. For what=UNKNOWN, extra codes MEDIA_ERROR_SYSTEM, -1008 and MEDIA_ERROR_IO
     * get their own names. Unknown codes give "unknown reason", which is shown.
     */
    public String getMediaMessage(int what, int extra) {
        String msg = "";
        switch (what) {
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                Log.d(TAG, "MEDIA_INFO_UNKNOWN");
                msg = "//" + "MEDIA_INFO_UNKNOWN";
                // For example what=1 with extra MEDIA_ERROR_IO gives
                // "//MEDIA_INFO_CONNECTION_ERROR"; any other extra keeps "//MEDIA_INFO_UNKNOWN",
                // and all of these stay silent.
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_SYSTEM:
                        Log.d(TAG, "MEDIA_INFO_CANNOT_RENDER_STREAM");
                        msg = "//" + "MEDIA_INFO_CANNOT_RENDER_STREAM";
                        break;
                    case -1008:
                        Log.d(TAG, "MEDIA_INFO_CONNECTION_ERROR");
                        msg = "//" + "MEDIA_INFO_CONNECTION_ERROR";
                        break;
                    case MediaPlayer.MEDIA_ERROR_IO:
                        Log.d(TAG, "MEDIA_INFO_CONNECTION_ERROR");
                        msg = "//" + "MEDIA_INFO_CONNECTION_ERROR";
                        break;
                }
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                Log.d(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                msg = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.d(TAG, "MEDIA_INFO_BUFFERING_START");
                msg = "MEDIA_INFO_BUFFERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                // Done buffering
                Log.d(TAG, "MEDIA_INFO_BUFFERING_END");
                msg = "MEDIA_INFO_BUFFERING_END";
                break;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                Log.d(TAG, "MEDIA_INFO_BAD_INTERLEAVING");
                msg = "MEDIA_INFO_BAD_INTERLEAVING";
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                Log.d(TAG, "MEDIA_INFO_NOT_SEEKABLE");
                msg = "//" + "MEDIA_INFO_NOT_SEEKABLE";
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                Log.d(TAG, "MEDIA_INFO_METADATA_UPDATE");
                msg = "//" + "MEDIA_INFO_METADATA_UPDATE";
                break;
            case 803:    // MEDIA_INFO_EXTERNAL_METADATA_UPDATE
                Log.d(TAG, "MEDIA_INFO_EXTERNAL_METADATA_UPDATE");
                msg = "MEDIA_INFO_EXTERNAL_METADATA_UPDATE";
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                Log.d(TAG, "MEDIA_INFO_VIDEO_RENDERING_START");
                msg = "//" + "MEDIA_INFO_VIDEO_RENDERING_START";
                break;
            case MediaPlayer.MEDIA_INFO_STARTED_AS_NEXT:
                Log.d(TAG, "MEDIA_INFO_STARTED_AS_NEXT");
                msg = "MEDIA_INFO_STARTED_AS_NEXT";
                break;
            case MediaPlayer.MEDIA_INFO_TIMED_TEXT_ERROR:
                Log.d(TAG, "MEDIA_INFO_TIMED_TEXT_ERROR");
                msg = "MEDIA_INFO_TIMED_TEXT_ERROR";
                break;
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                Log.d(TAG, "MEDIA_INFO_UNSUPPORTED_SUBTITLE");
                msg = "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
                break;
            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                Log.d(TAG, "MEDIA_INFO_SUBTITLE_TIMED_OUT");
                msg = "MEDIA_INFO_SUBTITLE_TIMED_OUT";
                break;

            // For example what=100 matches no case and gives "unknown reason", which has no "//"
            // prefix and is shown.
            default:
                Log.d(TAG, "MEDIA_INFO_UNKNOWN_REASON");
                msg = "unknown reason";
                break;
        }

        return msg;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Toast and/or log
        String msg = String.format(Locale.US, "[BufferingUpdate] MediaPlayer Buffered %d percent;", percent);
        Log.d(TAG, msg);
        Boast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
}
