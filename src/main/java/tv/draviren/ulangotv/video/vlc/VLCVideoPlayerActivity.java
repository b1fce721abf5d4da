package tv.draviren.ulangotv.video.vlc;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaList;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.media.MediaWrapperList;
import org.videolan.vlc.util.AndroidDevices;
import org.videolan.vlc.util.Strings;
import org.videolan.vlc.util.VLCInstance;
import org.videolan.vlc.util.VLCOptions;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.channel.Channel;
import tv.draviren.ulangotv.dialogs.FeedbackDialog;
import tv.draviren.ulangotv.util.Boast;

/**
 * Implements the FeedbackDialog callbacks (report, switch request, dismiss), the libVLC
 * video-output callbacks (layout, surfaces, hardware errors) and the key, click and long-click
 * listeners of the surface and overlay. Most state lives in fields that several of these entry
 * points read and write.
 */
public class VLCVideoPlayerActivity extends AppCompatActivity implements FeedbackDialog.Callback, IVLCVout.Callback, View.OnKeyListener, View.OnClickListener, View.OnLongClickListener {

    private final static String TAG = "VLCVideoPlayerActivity";

  public String resolution = "unknown";
  public WifiInfo info;
  /**
   * Seconds after which playback is stopped and the activity exits with TERMINATE. A value of 0 or
   * less, which is also what getInt returns when the extra is absent, disables the limit.
   */
  private int timeLimit;
  public static final int RESULT_VIDEO_TRACK_LOST = 5;
  private ActionBar mActionBar;
  private MediaPlayer mMediaPlayer;
  private MediaSessionCompat mMediaSession;
  private SurfaceView mSurfaceView;
  private FrameLayout mSurfaceFrame;
  private View mRootView;
  private ProgressBar progressBar;
  private TextView mTitle;
  private TextView mInfo;

    /**
     * Pending request from the feedback dialog. 0 means none; otherwise it holds SWITCH_PLAYER,
     * SWITCH_STREAM or TERMINATE. onTerminateOrSwitch sets it only while it is still 0, so the
     * first request wins.
     */
    private Integer mSwitchPlayer = 0;
    private boolean mFinishing = false;

    /**
     * Result-intent extra that carries the retry code, one of the constants below, so the caller
     * knows whether to stop, switch player, switch stream or auto-switch.
     */
    public static final String SWITCH_PLAYER_OR_STREAM = "use_alternate";

  /**
   * Retry codes returned under SWITCH_PLAYER_OR_STREAM. AUTO_SWITCH_PLAYER is sent when the
   * loading watchdog expires before a video-track check cancels it.
   */
  public static final int AUTO_SWITCH_PLAYER = 4;
    public static final int SWITCH_PLAYER = 1;
    public static final int SWITCH_STREAM = 2;
  public static final int TERMINATE = 3;
  public static final int AUTOSCAN_NEXT = 5;
    /**
     * Message ids for mHandler. They share one int space with the overlay ids below, so a new id
     * must not clash with one already handled in handleMessage.
     */
    private static final int AUDIO_SERVICE_CONNECTION_FAILED = 5;
    private static final int RESET_BACK_LOCK = 6;

    /**
     * Result code used when the audio-service-failure message exits. RESULT_FIRST_USER + 1 keeps
     * it clear of the platform's RESULT_OK and RESULT_CANCELED.
     */
    private static final int RESULT_CONNECTION_FAILED = RESULT_FIRST_USER + 1;
    /**
     * Action and result strings built by Strings.buildPkgString from the given suffix.
     */
    public static final String PLAY_FROM_SERVICE = Strings.buildPkgString("gui.video.PLAY_FROM_SERVICE");
    public static final String EXIT_PLAYER = Strings.buildPkgString("gui.video.EXIT_PLAYER");
    public static final String ACTION_RESULT = Strings.buildPkgString("player.result");
    /**
     * Only an intent with this action and non-null extras loads the playlist arrays and autoscan
     * settings in onCreate. Other actions rely on a saved instance state.
     */
    private static final String PLAY_FROM_DRAVIREN_PLAYLIST = Strings.buildPkgString("gui.video.PLAY_FROM_DRAVIREN_PLAYLIST");
    private static final String PLAY_LIST_FROM_DRAVIREN_PLAYLIST = Strings.buildPkgString("gui.video.PLAY_LIST_FROM_DRAVIREN_PLAYLIST");
    /**
     * Keys used by onSaveInstanceState. CURRENT_POSITION is used in the saved state, while
     * CURRENT_POS is the key in the result intent.
     */
    public static final String SAVE_URL_LIST = "save_url_list";
    public static final String SAVE_TITLE_LIST = "save_title_list";
    public static final String SAVE_PA_LIST = "save_pa_list";
    public static final String PLAY_EXTRA_ITEM_LOCATION = "item_location";
    private static final String PLAY_EXTRA_ITEM_TITLE = "title";
    public static final String CURRENT_POS = "current_pos";
    public static final String CURRENT_POSITION = "current_position";

    public static final String PLAY_EXTRA_ITEM_PA_LIST = "item_pa_list";
    public static final String PLAY_EXTRA_ITEM_LOCATION_LIST = "item_location_list";
    public static final String PLAY_EXTRA_ITEM_TITLE_LIST = "item_title_list";
    public static final String PLAY_EXTRA_SELECTED_POS = "selected_pos";
    public static final String PLAY_EXTRA_AUTOSCAN_MODE = "autoscan_mode";
    public static final String PLAY_EXTRA_AUTOSCAN_INTERVAL = "autoscan_interval";
    public static final String EXTRA_TIMEOUT = "time_limit";
    private static final String PLAY_DISABLE_HARDWARE = "disable_hardware";
    /**
     * Message id that mHandler handles by retrying the current list without hardware decoding.
     */
    private static final int HW_ERROR = 1000;
    private Bundle mSavedInstanceState;

    private static final int REPEAT_NONE = 0;
    private static final int REPEAT_ONE = 1;

    /**
     * Playlist data passed in by the caller
     */
    private String[] urlList;
    /**
     * Parallel arrays indexed by currentPosition: urlList[i], titleList[i] and paList[i] describe
     * one entry, so loadMedia needs all three to have at least urlList.length elements. paList
     * holds provider account ids, where 0 or less means the entry has no account.
     */
    private String[] titleList;
    private int[] paList;
    /**
     * Runs the autoscan step runnable. clearHandlers sets it to null, and preemptOnAutoscan treats
     * null as autoscan already stopped.
     */
    private Handler autoscanHandler;
    private ArrayList<MediaWrapper> autoscanPlaylist;
    private Runnable autoscanRunnable;
    /**
     * Seconds each entry plays in autoscan mode before the next one starts. playList multiplies it
     * by 1000 for postDelayed.
     */
    private int autoscanInterval;

    /**
     * Overlay
     */

    private ViewGroup mActionBarView;
    /**
     * Milliseconds before the overlay fades out while playing. OVERLAY_INFINITE keeps the overlay
     * shown and is chosen when the player is not playing.
     */
    private static final int OVERLAY_TIMEOUT = 4000;
    private static final int OVERLAY_INFINITE = -1;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int FADE_OUT_INFO = 3;
    private static final int START_PLAYBACK = 4;
    /**
     * CHECK_VIDEO_TRACKS is sent after video elementary streams change. LOADING_TIMEOUT is not a
     * message id: it is a factor in seconds for the START_PLAYBACK loading watchdog.
     */
    private static final int CHECK_VIDEO_TRACKS = 7;
    private static final int LOADING_TIMEOUT = 8;
    /**
     * Sample aspect ratio of the decoded video, as reported by onNewLayout. An equal numerator and
     * denominator mean square pixels.
     */
    private int mSarNum;
    private int mSarDen;
    private ImageView mSize;

    private boolean mIsLoadingExtended;

    /**
     * Playlist
     */

    ArrayList<MediaWrapper> mw_list;
    /**
     * The list the player actually takes entries from. load rebuilds it, and expand can replace
     * one entry with several sub-items, so its indices can differ from those of urlList.
     */
    private final MediaWrapperList mMediaList = new MediaWrapperList();

    public String reasonForTermination = "";
    private int lastExtra = 0;
    private boolean mParsed = false;
    private boolean mSeekable = false;
    private boolean mPausable = false;

    /**
     * Count of started minus stopped playbacks
     */
    private int mPlaybackCount = 0;
    /**
     * True from the attachViews call in startPlayback until onSurfacesDestroyed. doStopPlayback
     * detaches views only while it is set.
     */
    private boolean mSurfacesAttached = false;

    /**
     * Video routines
     */
    private int mVideoHeight;
    private int mVideoWidth;
    /**
     * Visible (cropped) video size. mVideoWidth and mVideoHeight hold the full buffer size, which
     * can be larger because of padding.
     */
    private int mVideoVisibleHeight;
    private int mVideoVisibleWidth;

    /**
     * various
     */
    private int mScreenOrientation;

    private boolean mHardwareAccelerationError;

    private boolean mIsNavMenu = false;
    private boolean mIsLocked = false;

    /**
     * Size selection
     */
    private static final int SURFACE_BEST_FIT = 0;
    private static final int SURFACE_FIT_HORIZONTAL = 1;
    private static final int SURFACE_FIT_VERTICAL = 2;
    private static final int SURFACE_FILL = 3;
    private static final int SURFACE_16_9 = 4;
    private static final int SURFACE_4_3 = 5;
    private static final int SURFACE_ORIGINAL = 6;
    /**
     * Index into the SURFACE_* modes. resizeVideo cycles it from 0 to 6 and back to 0.
     */
    private int mCurrentSize = 0;

    /**
     * Overlay
     */
    private boolean mShowing;
    private int mUiVisibility = -1;
    /**
     * 0 means showOverlayTimeout should recompute the delay from the player state; otherwise it is
     * a delay in ms or OVERLAY_INFINITE.
     */
    private int mOverlayTimeout = 0;
    private View.OnLayoutChangeListener mOnLayoutChangeListener;

    /**
     * Misc
     */
    private String mDoStopPlayback;
    private int mFlags = 0;
    private boolean mHasSubItems = false;
    private int mPlaying = 0;
    private Handler timeoutHandler;
    private Handler extendedTimeoutHandler;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Loading stage of the current start. It becomes 1 once START_PLAYBACK or doPlayList runs, 2
     * after the first Playing event and 3 once a Vout event reports at least one video output. The
     * value is only logged and compared; it blocks no call.
     */
    private int playerState = 0;
    /**
     * Position in ms to resume at. playIndex applies it after play() when it is non-zero, then
     * clears it.
     */
    private long mSavedTime = 0;

    /**
     * Overlay View
     */
    private View mObjectFocused;

    private int mMenuIdx = -1;
    private long mStartTime = -1;
    private long mVisibleStartTime;
    /**
     * Restarts of the current entry since it was selected. reportLastAndSetStartParameters resets
     * it; EncounteredError uses it to cap autoscan retries, and reportLastStream reports it.
     */
    private int restartCount = 0;
    private long totalRestartTime = 0;
    private boolean mIsLoading;
    /**
     * Wall-clock ms when the last restart began. stopLoading adds the time since then to
     * totalRestartTime and clears it.
     */
    private long restartBegin;
    /**
     * Accumulated ms during which video was shown for the current entry. mVisibleStartTime opens
     * an interval; EndReached, CHECK_VIDEO_TRACKS and reportLastStream close it.
     */
    private long mStreamVisibleTime = 0;

    private boolean mHasAudioFocus = false;
    /**
     * Set only while expand runs from determinePrevAndNextIndices(true). While it is set, the list
     * listener does not shift currentPosition for the removals and insertions that expand makes.
     */
    private final AtomicBoolean mExpanding = new AtomicBoolean(false);

    /**
     * Tracks & Subtitles
     */
    private boolean autoscanMode = false;
    /**
     * Track to apply on the next Playing event. -2 means nothing is pending; -1 is a valid value
     * that is passed to the player.
     */
    private int mLastAudioTrack = -2;
    private int mLastSpuTrack = -2;
    private long lastVisibleTime;

    /**
     * Built only on Froyo or later. On older releases it stays null, and changeAudioFocus returns
     * before using it.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = AndroidUtil.isFroyoOrLater() ? createOnAudioFocusChangeListener() : null;

    private int currentPosition;

    private int mloadMedia = 0;

    /**
     * Highest currentPAErrorCount at which an autoscan entry of the same provider account is still
     * played. Above it, playIndex skips such entries and reportLastStream sends nothing.
     */
    private int PA_ERROR_LIMIT = 50;

    /**
     * Reports for the URL at currentPosition in urlList. That is the caller's index, which need
     * not match the index in mMediaList after an expand.
     */
    @Override
    public void reportOnCurrentStream(String eventSpecificDetails) {
        DravirenTVApplication.getAppContext().report(
                urlList[currentPosition],
                eventSpecificDetails);
    }

    @Override
    public void reportOnCurrentStream(String eventSpecificDetails, String newChannelName, String newRegionCode) {
        DravirenTVApplication.getAppContext().report(
                urlList[currentPosition],
                eventSpecificDetails, newChannelName, newRegionCode);
    }

    /**
     * Records the first switch or terminate request and ignores later calls. dismissFeedback acts
     * on the stored value.
     */
    @Override
    public void onTerminateOrSwitch(Integer requestType) {
        if (mSwitchPlayer == 0) {
            mSwitchPlayer = requestType;
        }
    }

    /**
     * Empty, so the dialog's autoscan-next request has no effect here.
     */
    @Override
    public void nextIfAutoscan() {
    }

    private static LibVLC LibVLC() {
        return VLCInstance.get();
    }

    /**
     * Registers this activity for video-output callbacks on each new player, so onNewLayout and
     * onSurfacesDestroyed are received.
     */
    private MediaPlayer newMediaPlayer() {
        final MediaPlayer mp = new MediaPlayer(LibVLC());
        mp.getVLCVout().addCallback(this);
        return mp;
    }

    /**
     * Sets up views, handlers and the wake lock, queues START_PLAYBACK, then reads the playlist
     * and arms the optional time limit.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSavedInstanceState = savedInstanceState;

        // Initialize UI variable
        setContentView(R.layout.vlc_player);
        mMediaPlayer = newMediaPlayer();

        mRootView = findViewById(R.id.player_root);

        mActionBar = getSupportActionBar();

        if (mActionBar != null) {
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setBackgroundDrawable(null);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setCustomView(R.layout.player_action_bar);
        }

        if (mActionBar != null)
            mActionBarView = (ViewGroup) mActionBar.getCustomView();

        // If no support action bar exists, mActionBarView stays null, so these lookups need a
        // theme that provides an action bar.
        mTitle = (TextView) mActionBarView.findViewById(R.id.player_overlay_title);

        mSurfaceView = (SurfaceView) findViewById(R.id.player_surface);


        mSurfaceView.setOnLongClickListener(this);
        mSurfaceView.setOnClickListener(this);

        mSurfaceFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        mInfo = (TextView) findViewById(R.id.player_overlay_textinfo);

        mSize = (ImageView) mActionBarView.findViewById(R.id.player_overlay_size);
        RelativeLayout mOverlayView = (RelativeLayout) findViewById(R.id.overlay);
        mOverlayView.setOnKeyListener(this);
        mOverlayView.setOnLongClickListener(this);
        mOverlayView.setOnClickListener(this);
        mSurfaceView.setOnKeyListener(this);

        // These handlers are created on the main thread, so their runnables run there too.
        // clearHandlers sets them to null, and playList and START_PLAYBACK recreate the ones they
        // need.
        if (timeoutHandler== null) {
            timeoutHandler= new Handler();
        }
        if (extendedTimeoutHandler== null) {
            extendedTimeoutHandler= new Handler();
        }
        if (autoscanHandler== null) {
            autoscanHandler= new Handler();
        }

        // Resets the shared provider-account tracking that playIndex and the event listener use
        // during autoscan. -1 means no account is selected.
        DravirenTVApplication.mChannelListActivity.currentProviderAccountId = -1;
        DravirenTVApplication.mChannelListActivity.currentPAErrorCount = 0;
        DravirenTVApplication.mChannelListActivity.currentBlocked = false;

        PowerManager pm = (PowerManager) DravirenTVApplication.getAppContext()
                .getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running during playback. It is acquired on Playing and
        // released on Paused, Stopped and errors, and in doStopPlayback.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VLCVideoPlayerActivity");
        dimStatusBar(false);
        // This message is handled on the main looper after onCreate returns, so the arrays read
        // below are in place when startPlayback calls loadMedia.
        mHandler.sendEmptyMessage(START_PLAYBACK);

        Intent intent = getIntent();
        String action = intent.getAction();

        Bundle extras = getIntent().getExtras();

        // Restores the playlist after recreation. A PLAY_LIST intent read next overwrites these
        // values, because getIntent still returns the original intent.
        if (mSavedInstanceState != null) {
            urlList = mSavedInstanceState.getStringArray(SAVE_URL_LIST);
            titleList = mSavedInstanceState.getStringArray(SAVE_TITLE_LIST);
            paList = mSavedInstanceState.getIntArray(SAVE_PA_LIST);
            currentPosition = mSavedInstanceState.getInt(CURRENT_POSITION);

        }

        if (TextUtils.equals(action, PLAY_LIST_FROM_DRAVIREN_PLAYLIST) && extras != null) {
            autoscanMode = extras.getBoolean(PLAY_EXTRA_AUTOSCAN_MODE);
            autoscanInterval = extras.getInt(PLAY_EXTRA_AUTOSCAN_INTERVAL);
            timeLimit= extras.getInt(EXTRA_TIMEOUT);
            urlList = extras.getStringArray(PLAY_EXTRA_ITEM_LOCATION_LIST);
            titleList = extras.getStringArray(PLAY_EXTRA_ITEM_TITLE_LIST);
            paList = extras.getIntArray(PLAY_EXTRA_ITEM_PA_LIST);

            currentPosition = extras.getInt(PLAY_EXTRA_SELECTED_POS);
        }
        // timeLimit is in seconds; for example, 3600 gives a delay of 3,600,000 ms. On expiry the
        // stop is recorded and exitOK finishes the activity, whose onPause then runs the recorded
        // stop.
        if (timeLimit > 0) {
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopPlayback("A");
                    exitOK(TERMINATE);
                }
            }, timeLimit*1000);
        }

    }

    /**
     * Builds one MediaWrapper per URL, forced to video mode and given its title and provider
     * account id, then starts the list at currentPosition. mloadMedia counts the calls. playIndex
     * also calls back here when a video entry is set while no views are attached.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private void loadMedia() {
        mloadMedia++;
        Log.i(TAG, "+-+-+- loadMedia");
        if (urlList.length > 0) {
            Log.i(TAG, "+-+-+- loadMedia 2");
            MediaWrapper mediaWrapper;
            hasMedia();
            mw_list = new ArrayList<MediaWrapper>();
            for (int i= 0; i < urlList.length; i++) {
                mediaWrapper= new MediaWrapper(Uri.parse(urlList[i]));
                mediaWrapper.removeFlags(MediaWrapper.MEDIA_FORCE_AUDIO);
                mediaWrapper.addFlags(MediaWrapper.MEDIA_VIDEO);
                mediaWrapper.setDisplayTitle(titleList[i]);
                mediaWrapper.setProviderAccountId(paList[i]);
                mw_list.add(mediaWrapper);
            }
            playList(mw_list, false);
            // Arms a second time limit on mHandler, besides the one posted on timeoutHandler in
            // onCreate, and whichever fires first exits. clearHandlers cancels the onCreate one
            // but not this one.
            if (timeLimit > 0) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopPlayback("B");
                        exit(TERMINATE);
                    }
                }, timeLimit*1000);
            }
        }
    }

    /**
     * Starts the entry at currentPosition, or the next one when playNext is true. In autoscan mode
     * it also schedules a runnable that advances every autoscanInterval seconds. Example: with 3
     * entries, position 0 and an interval of 10, entries start at 0 s, 10 s and 20 s, and at 30 s
     * the runnable ends autoscan and exits with TERMINATE.
     */
    private void playList(final ArrayList<MediaWrapper> mw_list, boolean playNext) {
        Log.i(TAG, "+-+-+- playList");
        // Must run before the increment below, because reportLastStream reads the entry still at
        // currentPosition, which is the one being left.
        reportLastAndSetStartParameters(mw_list, playNext);
        if (playNext) {
            currentPosition++;
            // Advancing cancels the loading watchdog, the time limit on timeoutHandler and the
            // pending autoscan step. The autoscan handler is recreated just below.
            clearHandlers();
        }
        final int delay = autoscanInterval * 1000;
        // Passes autoscanPlaylist, which the call above has just set to mw_list.
        doPlayList(autoscanPlaylist);
        if (autoscanMode) {
            Log.i(TAG, "+-+-+- playList set delay " + delay);
            if (autoscanHandler == null) {
                autoscanHandler = new Handler();
            }

            autoscanHandler.postDelayed(autoscanRunnable =
                    new Runnable() {
                        @Override
                        public void run() {
                            // The runnable stops one short of the end. With 5 entries it advances
                            // from 3 to 4, and the next run at 4 ends autoscan and exits.
                            if (currentPosition < autoscanPlaylist.size() -1) {
                                Log.i(TAG, "+-+-+- playList continue set delay " + delay);
                                reportLastAndSetStartParameters(mw_list, true);
                                currentPosition++;
                                doPlayList(autoscanPlaylist);
                                autoscanHandler.postDelayed(this, delay);
                            } else {
                                autoscanMode = false;
                                stopPlayback("C");
                                exit(TERMINATE);
                            }
                        }
                    }, delay);
        }
    }

    /**
     * Stores the list for later autoscan steps and reports the stream being left when advancing.
     * The per-stream counters restart when advancing or when currentPosition differs from the
     * index seen last time, and oldIndex then records the current position.
     */
    private void reportLastAndSetStartParameters(ArrayList<MediaWrapper> mw_list, boolean playNext) {
        autoscanPlaylist = mw_list;
        if (playNext) {
            reportLastStream();
        }
        if (playNext || currentPosition != oldIndex) {
            restartCount = 0;
            mStartTime = System.currentTimeMillis();
            mStreamVisibleTime = 0;
            mVisibleStartTime = 0;
            Log.i(TAG, "+-+-+- >> mVisibleStartTime = " + mVisibleStartTime);
            totalRestartTime = 0;
        }
        oldIndex = currentPosition;
    }

    @MainThread
    public boolean hasMedia() {
        return hasCurrentMedia();
    }

    /**
     * In autoscan mode it first shows a toast with the 1-based position and the title, then loads
     * the list. An IllegalStateException from either step is swallowed, and playerState then keeps
     * its old value.
     */
    private void doPlayList(final ArrayList<MediaWrapper> mw_list) {
        try {
            if (autoscanMode) {
                Boast.makeText(DravirenTVApplication.mChannelListActivity, "AutoScan - " + (currentPosition + 1) + " - " + titleList[currentPosition], Toast.LENGTH_SHORT).show();
            }

            load(mw_list);

          playerState = 1;
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Load a list of media
     *
     * @param mediaPathList A list of media to play
     */
    @MainThread
    private void load(final List<MediaWrapper> mediaPathList) {
        // Replaces the contents of mMediaList with the given entries and plays currentPosition.
        // The list listener is removed first so clear() and the adds do not move currentPosition,
        // and it is added back only once the list is complete.
        Log.v(TAG, "+-+-+- Loading currentPosition " + (Integer.valueOf(currentPosition).toString() + " in " + mediaPathList.toString()));
        mPlaying = 0;
        mMediaList.removeEventListener(mListEventListener);
        mMediaList.clear();

        final MediaWrapperList currentMediaList = mMediaList;

        for (int i = 0; i < mediaPathList.size(); ++i)
            currentMediaList.add(mediaPathList.get(i));

        if (mMediaList.size() == 0) {
            Log.w(TAG, "Warning: empty media list, nothing to play !");
        } else {
            // An out-of-range position, such as 7 in a 5-entry list or -1, falls back to the first
            // entry.
            if (mMediaList.size() <= currentPosition || currentPosition < 0) {
                Log.w(TAG, "Warning: positon " + currentPosition + " out of bounds");
                currentPosition = 0;
            }
            /* Add handler after loading the list */
            mMediaList.addEventListener(mListEventListener);
            // 0 means no extra flags beyond each entry's own.
            playIndex(0, "A");
            onMediaChanged();
        }
    }

    /**
     * Media list events listener
     */
    private final MediaWrapperList.EventListener mListEventListener = new MediaWrapperList.EventListener() {
        // An insertion at or before the current entry pushes it down one place; for example,
        // current 2 with an insert at 1 becomes 3. Insertions made by expand are ignored.
        @Override
        public void onItemAdded(int index, String mrl) {
            Log.i(TAG, "CustomMediaListItemAdded");
            if (currentPosition >= index && !mExpanding.get())
                ++currentPosition;
            determinePrevAndNextIndices();
        }

        @Override
        public void onItemRemoved(int index, String mrl) {
            Log.i(TAG, "CustomMediaListItemDeleted");
            /* Check if the current playing item is deleted */
            if (currentPosition == index && !mExpanding.get()) {
                // The current entry was removed, so the position steps back one and the entry that
                // followed becomes mNextIndex, which is then played. Without a next index, the
                // entry now at currentPosition is played, or a stop is recorded when
                // currentPosition is -1. exitOK is called afterwards in each case.
                --currentPosition;
                determinePrevAndNextIndices();
                if (mNextIndex != -1)
                    next();
                else {
                    if (currentPosition != -1)
                        playIndex(0, "B");
                    else
                        stopPlayback("E");
                }

                exitOK();
            }
            // A removal before the current entry shifts it up by one.
            if (currentPosition > index && !mExpanding.get())
                --currentPosition;
            determinePrevAndNextIndices();
        }

        // Moves to mNextIndex and plays it. When that index is -1 or past the end of the list, it
        // records a stop instead.
        @MainThread
        private void next() {
            final int size = mMediaList.size();
            currentPosition = mNextIndex;
            Log.d(TAG, "setting current to " + currentPosition);
            if ((size == 0) || (currentPosition < 0) || (currentPosition >= size)) {
                Log.w(TAG, "Warning: invalid next index, aborted !");
                stopPlayback("F");
            } else
                playIndex(0, "C");
        }

        // Keeps currentPosition on the same entry after a move. Example: with current 2, moving
        // entry 5 to 1 makes it 3; moving entry 2 itself to 4 also gives 3, because indexAfter
        // counts the slot before removal.
        @Override
        public void onItemMoved(int indexBefore, int indexAfter, String mrl) {
            Log.i(TAG, "CustomMediaListItemMoved");
            if (currentPosition == indexBefore) {
                currentPosition = indexAfter;
                if (indexAfter > indexBefore)
                    --currentPosition;
            } else if (indexBefore > currentPosition && indexAfter <= currentPosition) {
                ++currentPosition;
            } else if (indexBefore < currentPosition && indexAfter > currentPosition) {
                --currentPosition;
            }
            determinePrevAndNextIndices();
        }

    };

    /**
     * Media player events listener
     */
    private final MediaPlayer.EventListener mMediaPlayerListener = new MediaPlayer.EventListener() {
        // Handles restarts, the wake lock, audio focus and autoscan, then forwards every event to
        // onMediaPlayerEvent for UI updates. Once the activity is finishing, events are ignored.
        @Override
        public void onEvent(MediaPlayer.Event event) {
            if (isFinishing()) {
                return;
            }
            long currentTime = System.currentTimeMillis();
            switch (event.type) {
                case MediaPlayer.Event.Playing:
                    Log.i(TAG, "MediaPlayer.Event.Playing");
                    if (playerState == 1) {
                        Log.d(TAG, "handleMessage() playerState 1 => 2");
                        playerState = 2;
                    }
                    mPlaying++;
                    // A successful start clears the provider account's error count, so errors are
                    // counted only since the last start that worked.
                    DravirenTVApplication.mChannelListActivity.currentPAErrorCount = 0;
                    changeAudioFocus(true);
                    if (!mWakeLock.isHeld())
                        mWakeLock.acquire();
                    // switchToVideo returns false when there is no current entry or no video
                    // track. Both notification methods only log.
                    if (switchToVideo())
                        hideNotification();
                    else
                        showNotification();
                    break;
                case MediaPlayer.Event.Paused:
                    Log.i(TAG, "MediaPlayer.Event.Paused");
                    if (mWakeLock.isHeld())
                        mWakeLock.release();
                    break;
                case MediaPlayer.Event.Stopped:
                    Log.i(TAG, "MediaPlayer.Event.Stopped");
                    if (mWakeLock.isHeld())
                        mWakeLock.release();
                    changeAudioFocus(false);
                    break;
                case MediaPlayer.Event.EndReached:
                    Log.i(TAG, "MediaPlayer.Event.EndReached");
                    // The open visible interval is closed before the restart, so the time shown so
                    // far is kept. Example: visible since 100000 ms and ending at 160000 ms adds
                    // 60000 to mStreamVisibleTime.
                    determinePrevAndNextIndices(false);
                    if (mVisibleStartTime > 0) {
                        mStreamVisibleTime += currentTime - mVisibleStartTime;
                        mVisibleStartTime = 0;
                        Log.i(TAG, "+-+-+- BB mVisibleStartTime = " + mVisibleStartTime);
                    }
                    restartCount++;
                    restartBegin = currentTime;
                    // Outside autoscan, an entry that has played at least once is reopened. In
                    // autoscan, the end counts as an error for the provider account and moves on.
                    // An entry that never played ends with a terminate request and gives up the
                    // wake lock and audio focus.
                    if (mPlaying > 0 && !autoscanMode) {
                        playIndex(0, "D");
                    } else if (autoscanMode) {
                        if (DravirenTVApplication.mChannelListActivity.currentProviderAccountId > 0) {
                            DravirenTVApplication.mChannelListActivity.currentPAErrorCount++;
                            Log.i(TAG, "+-+-+- A currentPAErrorCount = " + DravirenTVApplication.mChannelListActivity.currentPAErrorCount);
                        }
                        preemptOnAutoscan();
                    } else {
                        terminateOrSwitch();
                        if (mWakeLock.isHeld())
                            mWakeLock.release();
                        changeAudioFocus(false);
                    }
                    break;
                case MediaPlayer.Event.EncounteredError:
                    Log.i(TAG, "MediaPlayer.Event.EncounteredError");
                    restartCount++;
                    restartBegin = System.currentTimeMillis();
                    // Outside autoscan, an entry that has played is retried on every error. In
                    // autoscan, the first three errors retry (restartCount 1 to 3) and the fourth
                    // moves on. An entry that never reached Playing is not retried.
                    if (mPlaying > 0 && (restartCount < 4 || !autoscanMode)) {
                        playIndex(0, "E");
                    } else if (autoscanMode) {
                        if (DravirenTVApplication.mChannelListActivity.currentProviderAccountId > 0) {
                            DravirenTVApplication.mChannelListActivity.currentPAErrorCount++;
                            Log.i(TAG, "+-+-+- B currentPAErrorCount = " + DravirenTVApplication.mChannelListActivity.currentPAErrorCount);
                        }
                        preemptOnAutoscan();
                    } else {
                        terminateOrSwitch();
                    }
                    // The wake lock is released after every error; the next Playing event acquires
                    // it again.
                    if (mWakeLock.isHeld())
                        mWakeLock.release();
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    mSeekable = event.getSeekable();
                    break;
                case MediaPlayer.Event.PausableChanged:
                    mPausable = event.getPausable();
                    break;
                default:
                    break;
            }
            onMediaPlayerEvent(event);
        }
    };

    /**
     * Media events listener
     */
    private final Media.EventListener mMediaListener = new Media.EventListener() {
        // ParsedChanged refreshes the current wrapper's metadata from the player before
        // onMediaEvent updates the navigation state.
        @Override
        public void onEvent(Media.Event event) {
            switch (event.type) {
                case Media.Event.MetaChanged:
                    Log.i(TAG, "Media.Event.MetaChanged: " + event.getMetaId());
                    break;
                case Media.Event.ParsedChanged:
                    Log.i(TAG, "Media.Event.ParsedChanged");
                    updateCurrentMeta(-1);
                    mParsed = true;
                    break;
                default:
                    break;
            }
            onMediaEvent(event);
        }
    };

    /**
     * Position seen by the previous reportLastAndSetStartParameters call. It starts at -1, so the
     * first call resets the counters unless currentPosition is also -1.
     */
    private int oldIndex = -1;

    /**
     * Builds the focus listener used by changeAudioFocusFroyoOrLater. Two flags record whether a
     * transient loss ducked or paused playback, so a later GAIN undoes only what that loss did.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private AudioManager.OnAudioFocusChangeListener createOnAudioFocusChangeListener() {
        return new AudioManager.OnAudioFocusChangeListener() {
            private boolean mLossTransient = false;
            private boolean mLossTransientCanDuck = false;
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    // Ducks to volume 36 out of 100, and only while playing, so a later GAIN never
                    // raises a volume that was not lowered.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.setVolume(36);
                            mLossTransientCanDuck = true;
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                        /* Pause playback */
                        if (mMediaPlayer.isPlaying()) {
                            mLossTransient = true;
                            mMediaPlayer.pause();
                        }
                        break;
                    // A permanent loss abandons focus, which also raises a terminate request or an
                    // autoscan advance, and records a stop for onPause.
                    case AudioManager.AUDIOFOCUS_LOSS:
                        Log.i(TAG, "AUDIOFOCUS_LOSS");
                        /* Stop playback */
                        changeAudioFocus(false);
                        stopPlayback("D");
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Log.i(TAG, "AUDIOFOCUS_GAIN: " + mLossTransientCanDuck + ", " + mLossTransient);
                        /* Resume playback */
                        if (mLossTransientCanDuck){
                            mMediaPlayer.setVolume(100);
                            mLossTransientCanDuck = false;
                        }
                        if (mLossTransient){
                            mMediaPlayer.play();
                            mLossTransient = false;
                        }
                        break;
                }
            }
        };
    }

    /**
     * Only records the caller; the actual stop happens in onPause().
     */
    @MainThread
    public void stopPlayback(String from) {
        // Only the last tag recorded before onPause is passed on. For example, "I" followed by "K"
        // from dismissFeedback reaches doStopPlayback as "K". startPlayback resets it to null.
        mDoStopPlayback= from;
    }

    /**
     * Tears down one started playback: it cancels the handlers, reports the stream, detaches the
     * video output and frees the current Media. It runs only when mPlaybackCount is exactly 1, so
     * a later onPause after the count has dropped to 0 does nothing.
     */
    @MainThread
    public void doStopPlayback(String from) {
        Log.i(TAG, "+-+-+- stopPlayback from " + from);

        // Cancels the loading watchdog, the time limit and the autoscan steps first, so none of
        // them fires during teardown.
        clearHandlers();

        if (mPlaybackCount!= 1) {
            if (mPlaybackCount> 1) {
                Log.i(TAG, "+-+-+- stopPlayback - ILLEGAL STATE mPlaybackCount = " + mPlaybackCount + ", more starts than stops - return");
                return;
            } else if (mPlaybackCount< 1) {
                Log.i(TAG, "+-+-+- stopPlayback ILLEGAL STATE mPlaybackCount = " + mPlaybackCount + ", more stops than starts - return");
                return;
            }
        }
        mPlaybackCount--;

        Log.i(TAG, "+-+-+- stopPlayback and reportLastStream");
        // Reports while the player still holds the entry and the visible interval is still open.
        reportLastStream();

        IVLCVout vlcVout = getVLCVout();
        vlcVout.removeCallback(this);
        if (mSurfacesAttached) {
            vlcVout.detachViews();
        }
        DravirenTVApplication.getAppContext().reportVisibleTime(lastVisibleTime);

        // Listeners are detached before stop() and the Media is released after setMedia(null).
        // Without a current Media these steps are skipped, but the list listener, progress
        // messages, wake lock and audio focus are still cleaned up.
        if (mMediaPlayer != null) {
            final Media media = mMediaPlayer.getMedia();
            if (media != null) {
                media.setEventListener(null);
                mMediaPlayer.setEventListener(null);
                mMediaPlayer.stop();
                mMediaPlayer.setMedia(null);
                media.release();
            }
            mMediaList.removeEventListener(mListEventListener);
            mHandler.removeMessages(SHOW_PROGRESS);
            hideNotification();
            // The player's own Stopped event is not heard, as its listener is gone.
            if (mWakeLock.isHeld())
                mWakeLock.release();
            // Releasing focus that was held also calls terminateOrSwitch or preemptOnAutoscan.
            // clearHandlers has already set the autoscan handler to null, so preemptOnAutoscan
            // does nothing here.
            changeAudioFocus(false);
        }
    }

    /**
     * Cancels every pending runnable on the three auxiliary handlers and drops them. Later users
     * check for null and create new handlers where needed, and mHandler's messages are not
     * touched.
     */
    private void clearHandlers() {
        if (autoscanHandler != null) {
            autoscanHandler.removeCallbacksAndMessages(null);
            autoscanHandler = null;
        }
        if (extendedTimeoutHandler != null) {
            extendedTimeoutHandler.removeCallbacksAndMessages(null);
            extendedTimeoutHandler = null;
        }
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    /**
     * Schedules a progress update and recomputes mNextIndex for the newly loaded list.
     */
    private void onMediaChanged() {
        notifyTrackChanged();
        determinePrevAndNextIndices();
    }

    /**
     * Builds the system UI visibility flags. dim=true adds low profile and, unless the device has
     * a combined bar, hides the navigation and status bars, in immersive mode on KitKat and later.
     * dim=false clears fullscreen and shows the bars again.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void dimStatusBar(boolean dim) {
        if (!AndroidUtil.isHoneycombOrLater())
            return;
        int visibility = 0;
        int navbar = 0;
        final boolean io3 = AndroidDevices.hasCombBar();
        // The stable and hide-navigation layout flags are used only on Jelly Bean and later and
        // only without a combined system bar, so the layout does not move when the bars appear.
        if (!io3 && AndroidUtil.isJellyBeanOrLater()) {
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            navbar = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        if (dim) {
            navbar |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            if (!io3) {
                navbar |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                if (AndroidUtil.isKitKatOrLater())
                    visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
        }
        if (!dim) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            visibility |= View.SYSTEM_UI_FLAG_VISIBLE;
        }
        // Dim navbar only if it exist
        if (AndroidDevices.hasNavBar())
            visibility |= navbar;
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    /**
     * With mIsLoading set, onKeyDown handles only stop keys during teardown; the player is freed last.
     */
    @Override
    protected void onDestroy() {
        mIsLoading = true;
        super.onDestroy();
        mMediaPlayer.release();
    }

    /**
     * Handles overlay, playback start and track check messages.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        // Once exit has started, every message is ignored, so no overlay change or restart follows
        // a finish.
        @Override
        public boolean handleMessage(Message msg) {
            if (mFinishing) {
                return true;
            }

            switch (msg.what) {
                case FADE_OUT:
                    Log.d(TAG, "handleMessage() FADE_OUT");
                    hideOverlay(false);
                    break;
                case SHOW_PROGRESS:
                    int pos = setOverlayProgress();
                    if (canShowProgress()) {
                        msg = mHandler.obtainMessage(SHOW_PROGRESS);
                        // Re-posts to land on the next whole second of play time; for example, at
                        // 12345 ms the next update comes after 655 ms. Updates stop while the
                        // overlay is hidden or the player is not playing.
                        mHandler.sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                case FADE_OUT_INFO:
                    Log.d(TAG, "handleMessage() FADE_OUT_INFO");
                    break;
                case START_PLAYBACK:
                    Log.d(TAG, "X0");
                    // Arms a loading watchdog of LOADING_TIMEOUT × 4 × 1000 = 32,000 ms. Unless a
                    // video-track check cancels it first, it records a stop and exits with
                    // AUTO_SWITCH_PLAYER.
                    mIsLoadingExtended= true;
                    int timeoutMulti= 4;
                    if (extendedTimeoutHandler == null) {
                        extendedTimeoutHandler = new Handler();
                    }
                    extendedTimeoutHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (!mFinishing) {
                                    stopPlayback("X");
                                    exitOK(AUTO_SWITCH_PLAYER);
                                }
                            }
                        }, LOADING_TIMEOUT*timeoutMulti*1000);
                    Log.d(TAG, "X1");
                    if (!mFinishing) {
                        Log.d(TAG, "handleMessage() START_PLAYBACK");
                        Log.d(TAG, "handleMessage() playerState => 1");
                      playerState = 1;
                    Log.d(TAG, "X2");
                        startPlayback();
                    }
                    break;

                case CHECK_VIDEO_TRACKS:
                    long currentTime = System.currentTimeMillis();

                    // The first check opens the visible interval; each later one adds the time
                    // since the previous check and restarts it. For example, checks at 5000 ms and
                    // 8000 ms add 3000 ms.
                    if (mVisibleStartTime > 0) {
                        mStreamVisibleTime += currentTime - mVisibleStartTime;
                        Log.i(TAG, "+-+-+- XX mStreamVisibleTime =" + mStreamVisibleTime + ", mVisibleStartTime = " + mVisibleStartTime);
                    }
                    mVisibleStartTime = currentTime;
                    Log.i(TAG, "+-+-+- AA mVisibleStartTime = " + mVisibleStartTime);

                    // A video-track change means the stream has started, so the loading watchdog
                    // is cancelled.
                    if (extendedTimeoutHandler != null) {
                        extendedTimeoutHandler.removeCallbacksAndMessages(null);
                        extendedTimeoutHandler = null;
                    }

                    Log.d(TAG, "+-+-+- handleMessage() CHECK_VIDEO_TRACKS " + getVideoTracksCount());
                    Log.d(TAG, "+-+-+- handleMessage() playerState " + playerState);
                    if (playerState == 2) {
                        Log.d(TAG, "+-+-+- handleMessage() CHECK_VIDEO_TRACKS on playerState 2: ?? should exit(RESULT_VIDEO_TRACK_LOST) ");
                    }
                    // With no video track left, a stop is recorded; it takes effect in onPause.
                    if (getVideoTracksCount() < 1) {
                        Log.i(TAG, "+-+-+- No video track, open in audio mode");
                        stopPlayback("R");
                    }
                    break;

                case HW_ERROR:
                    Log.d(TAG, "handleMessage() HW_ERROR");
                    handleHardwareAccelerationError();
                    break;
                case RESET_BACK_LOCK:
                    Log.d(TAG, "handleMessage() RESET_BACK_LOCK");
                    break;
                case AUDIO_SERVICE_CONNECTION_FAILED:
                    Log.d(TAG, "handleMessage() AUDIO_SERVICE_CONNECTION_FAILED");
                    stopPlayback("N");
                    exit(RESULT_CONNECTION_FAILED);
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Back keys always go to the framework. While mIsLoading is set (during loading and from
     * onDestroy on), only the stop keys are consumed, and other keys return false so they
     * propagate. Otherwise the menu-like keys open the feedback dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ||
                keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            return super.onKeyDown(keyCode, event);
        }

        boolean result = true;

        if (mIsLoading) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_S:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    stopPlayback("G");
                    break;
                default:
                    result = false;
            }
        } else {
            switch (keyCode) {

                case KeyEvent.KEYCODE_MENU:
                // These remote keys open the feedback dialog just like MENU.
                case KeyEvent.KEYCODE_PROG_BLUE:
                case KeyEvent.KEYCODE_TV_TELETEXT:
                case KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU:
                    showFeedbackDialog();
                    break;
                default:
                    result = super.onKeyDown(keyCode, event);
            }
        }
        return result;
    }

    private FeedbackDialog feedbackDialog;

    /**
     * Creates a new dialog on each call and registers this activity for its callbacks. The field
     * keeps it so dismissFeedback can close it.
     */
    private void showFeedbackDialog() {
        final FragmentManager fm = getSupportFragmentManager();
        feedbackDialog = FeedbackDialog.newInstance("");
        feedbackDialog.show(fm, "fragment_fbk_options");
        feedbackDialog.addCallback(this);
    }

    /**
     * Leaving always ends autoscan, both here and in the channel list adapter. On a TV UI, back
     * first hides a visible, unlocked overlay; otherwise the stop is recorded and the activity
     * exits with TERMINATE.
     */
    @Override
    public void onBackPressed() {
        autoscanMode = false;
        DravirenTVApplication.mChannelListActivity.mAdapter.autoScanMode = false;
        if (DravirenTVApplication.getAppContext().showTvUi() && mShowing && !mIsLocked) {
            hideOverlay(true);
        } else {
            stopPlayback("H");
            exitOK();
        }
    }

    /**
     * Closes the dialog only while it is still attached. A stored SWITCH_PLAYER, SWITCH_STREAM or
     * TERMINATE request then records a stop and, after 1 s, exits with that request as the retry
     * code; any other value, including 0, leaves playback running.
     */
    @Override
    public void dismissFeedback() {
        if (feedbackDialog!= null && feedbackDialog.isAdded()) {
            feedbackDialog.removeCallback(this);
            feedbackDialog.dismiss();
            feedbackDialog = null;
            if (mSwitchPlayer == SWITCH_PLAYER || mSwitchPlayer == SWITCH_STREAM || mSwitchPlayer == TERMINATE) {
                stopPlayback("I");
                // A local Handler that clearHandlers does not know about, so this delayed exit
                // still fires after the handlers are cleared.
                Handler mHandler = new Handler();
                mHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                stopPlayback("K");
                                exitOK(mSwitchPlayer);
                            }
                        }, 1000);
            }
        }
    }

    /**
     * Exits with RESULT_CANCELED. The retry code, TERMINATE here, tells the caller what to do
     * next.
     */
    private void exitOK() {
        exitOK_with_retry(TERMINATE);
    }

    private void exitOK(Integer retry_code) {
        exitOK_with_retry(retry_code);
    }

    private void exitOK_with_retry(Integer retry_code) {
        exit_with_retry(RESULT_CANCELED, retry_code);
    }

    /**
     * Runs once: mFinishing blocks repeats and also makes mHandler drop further messages. The
     * result carries the position and retry code only when a playlist was loaded. finish() leads
     * to onPause, which performs the recorded stop.
     */
    private void exit_with_retry(int resultCode, Integer retry_code) {
        if (!mFinishing) {
          mFinishing = true;
          clearHandlers();
        Log.d(TAG, "+-+-+- finishing");
            Intent resultIntent = new Intent(ACTION_RESULT);
            if (urlList != null && urlList.length > 0) {
                resultIntent.putExtra(CURRENT_POS, currentPosition);
                resultIntent.putExtra(SWITCH_PLAYER_OR_STREAM, retry_code);
            }
            setResult(resultCode, resultIntent);
            finish();
        }
    }

    /**
     * Only logs the orientation. The surface is resized by the layout-change listener when the
     * window bounds change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "config changed");
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "Portrait");
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "Landscape");
        } else {
            Log.w(TAG, "other: " + orientation);
        }
    }

    /**
     * Fits the video into the window according to mCurrentSize. The surface gets the full buffer
     * size scaled by the same factor, and the frame gets the visible size, so padding is cropped.
     * Example: a 640x480 visible video on 1920x1080 in best fit gives 1440x1080; with a
     * 656-pixel-wide buffer the surface becomes ceil(1440*656/640) = 1476 wide inside a 1440-wide
     * frame.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void changeSurfaceLayout() {
        int sw;
        int sh;

        // get screen size
        sw = getWindow().getDecorView().getWidth();
        sh = getWindow().getDecorView().getHeight();

        IVLCVout vlcVout = getVLCVout();
        // libVLC receives the raw window size, before any orientation swap.
        vlcVout.setWindowSize(sw, sh);

        double dw = sw, dh = sh;
        final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // When the window sizes disagree with the configured orientation, width and height are
        // swapped, so dw is the long side in landscape and the short side in portrait.
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            dw = sh;
            dh = sw;
        }

        // sanity check
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
            // Zero sizes would make the ratios below divide by zero. The current layout is kept
            // until onNewLayout reports a real video size.
            Log.e(TAG, "Invalid surface size");
            return;
        }
        double ar, vw;
        // A non-square sample ratio stretches the width. For example, 720x576 with SAR 16:15 gives
        // vw = 768 and ar = 768/576 ≈ 1.33.
        if (mSarDen == mSarNum) {
            /* No indication about the density, assuming 1:1 */
            vw = mVideoVisibleWidth;
            ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
        } else {
            /* Use the specified aspect ratio */
            vw = mVideoVisibleWidth * (double) mSarNum / mSarDen;
            ar = vw / mVideoVisibleHeight;
        }
        // compute the aspect ratio
        double dar = dw / dh;

        // Best fit letterboxes or pillarboxes. Horizontal and vertical fit match one side and may
        // overflow the other, and fill keeps the screen size. 16:9 and 4:3 force that ratio within
        // the screen, and original uses the video's own pixel size.
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = dw / ar;
                break;
            case SURFACE_FIT_VERTICAL:
                dw = dh * ar;
                break;
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_ORIGINAL:
                dh = mVideoVisibleHeight;
                dw = vw;
                break;
        }

        // force surface buffer size
        // set display size
        SurfaceView surface = mSurfaceView;
        FrameLayout surfaceFrame = mSurfaceFrame;

        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        lp.width = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
        lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
        surface.setLayoutParams(lp);

        // set frame size (crop if necessary)
        lp = surfaceFrame.getLayoutParams();
        lp.width = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        surfaceFrame.setLayoutParams(lp);

        surface.invalidate();
    }

    /**
     * Audio focus management
     */
    private void changeAudioFocus(boolean acquire) {
        // The audio focus API needs Froyo, so on older releases focus handling is skipped.
        if (!AndroidUtil.isFroyoOrLater()) // NOP if not supported
            return;

        changeAudioFocusFroyoOrLater(acquire);
    }

    /**
     * Requests termination through the same path as the dialog, so an earlier dialog request is
     * kept.
     */
    private void terminateOrSwitch() {
        onTerminateOrSwitch(TERMINATE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showNotification() {
    Log.w(TAG, "Warning: +++++++++++ showNotification");
}

    private void hideNotification() {
    Log.w(TAG, "Warning: +++++++++++ hideNotification");
    }

    /**
     * Returns false when there is no current entry or the player reports no video track. With
     * views attached nothing changes; otherwise the current entry is restarted.
     */
    @MainThread
    private boolean switchToVideo() {
        if (cannotSwitchToVideo()) {
            return false;
        }
        if (isVideoPlaying()) {
            /* Video is playing, already set to video mode */
            Log.w(TAG, "Warning: +++++++++++ TODO mMediaPlayer.setVideoTrackEnabled");
    } else {
            /* Restart the playback */
            playIndex(0, "F");
        }
        return true;
    }

    /**
     * Picks the entry to play from currentPosition onward and hands it to the player. Outside
     * autoscan, the entry at currentPosition is used. In autoscan, entries whose provider account
     * has more than PA_ERROR_LIMIT errors are skipped, while a change of account resets the count
     * and plays at once.
     */
    private void playIndex(int flags, String from) {
        MediaWrapper mediaWrapper = null;
        Log.i(TAG, "+-+-+- playIndex index = " + currentPosition + " from " + from);
        if (mMediaList.size() == 0) {
            Log.w(TAG, "Warning: empty media list, nothing to play !");
        } else {
            if (currentPosition < 0 || currentPosition >= mMediaList.size()) {
                Log.w(TAG, "Warning: index " + currentPosition + " out of bounds");
                currentPosition = 0;
            }

            // Returns without playing if the list yields no MRL or no wrapper for an index.
            for (int ix = currentPosition; ix < mMediaList.size(); ix++) {
                String mrl = (mMediaList.getMRL(ix));
                if (mrl == null)
                    return;

                mediaWrapper = mMediaList.getMedia(ix);
                if (mediaWrapper == null)
                    return;
                if (mediaWrapper.getType() == MediaWrapper.TYPE_VIDEO && isVideoPlaying()) {
                    mediaWrapper.addFlags(MediaWrapper.MEDIA_VIDEO);
                }
                if (!autoscanMode) {
                    currentPosition = ix;
                    break;
                } else if (mediaWrapper.getProviderAccountId() > 0 &&
                        DravirenTVApplication.mChannelListActivity.currentProviderAccountId != mediaWrapper.getProviderAccountId()) {
                    DravirenTVApplication.mChannelListActivity.currentProviderAccountId =
                            mediaWrapper.getProviderAccountId();
                    DravirenTVApplication.mChannelListActivity.currentPAErrorCount =
                            0;
                    DravirenTVApplication.mChannelListActivity.currentBlocked =
                            false;
                    currentPosition = ix;
                    break;
                } else {
                    // An entry without an account clears the current account, so such entries are
                    // never blocked.
                    if (mediaWrapper.getProviderAccountId() <= 0) {
                        DravirenTVApplication.mChannelListActivity.currentProviderAccountId= -1;
                    }
                    // Example: with currentPAErrorCount at 51 for account 7, the next account-7
                    // entry is skipped and account 7 is reported as blocked once. An entry of
                    // account 9 resets the count to 0 and plays.
                    if (DravirenTVApplication.mChannelListActivity.currentProviderAccountId <= 0 ||
                            DravirenTVApplication.mChannelListActivity.currentPAErrorCount <= PA_ERROR_LIMIT) {
                        currentPosition = ix;
                        break;
                    } else {
                        // Too many errors on this provider account: report it once and skip ahead
                        if (!DravirenTVApplication.mChannelListActivity.currentBlocked) {
                            DravirenTVApplication.mChannelListActivity.currentBlocked = true;
                            DravirenTVApplication.getAppContext().report(
                                    null,
                                    "{\"block_provider_account\": " + DravirenTVApplication.mChannelListActivity.currentProviderAccountId + "}");
                        }
                        currentPosition = ix;
                        continue;
                    }
                }
            }
            // Parse and capability flags are reset before the new Media starts. The player's
            // SeekableChanged and PausableChanged events correct them later.
            if (mediaWrapper != null) {
                mParsed = false;
                mSeekable = true;
                mPausable = true;
          try {
            // The media options combine the caller's flags with the entry's own, such as
            // MEDIA_NO_HWACCEL added by handleHardwareAccelerationError.
            Media m = new Media(VLCInstance.get(), mediaWrapper.getUri());
            VLCOptions.setMediaOptions(m, this, flags | mediaWrapper.getFlags());
                  m.setEventListener(mMediaListener);
            mMediaPlayer.setMedia(m);
                  // The local reference is released right after setMedia; doStopPlayback later
                  // gets the media back from the player.
                  m.release();

                  // A video entry set while no views are attached goes back through loadMedia
                  // instead of playing.
                  if (mediaWrapper.getType() == MediaWrapper.TYPE_VIDEO && !mediaWrapper.hasFlag(MediaWrapper.MEDIA_FORCE_AUDIO) && !isVideoPlaying()) {
                      loadMedia();
                      return;
                  }

                  mMediaPlayer.setEqualizer(VLCOptions.getEqualizer(this));
                  mMediaPlayer.setVideoTitleDisplay(MediaPlayer.Position.Disable, 0);
            changeAudioFocus(true);
                  mMediaPlayer.setEventListener(mMediaPlayerListener);
            mMediaPlayer.play();

            // Applied after play() so the seek targets the newly opened media.
            if (mSavedTime != 0)
                mMediaPlayer.setTime(mSavedTime);

            mSavedTime = 0;

            notifyTrackChanged();
            determinePrevAndNextIndices();
            } catch (RuntimeException ex) {
                // Runtime errors from libVLC are logged, and playback of this entry is abandoned.
                LogStackTrace(ex);
                return;
            }
            }
        }
    }

    /**
     * Seeks only when the last SeekableChanged event allowed it.
     */
    @MainThread
    private void setTime(long time) {
        if (mSeekable) {
            mMediaPlayer.setTime(time);
        }
    }

    private void determinePrevAndNextIndices() {
        determinePrevAndNextIndices(false);
    }

    private int mNextIndex;

    /**
     * mNextIndex comes from expand, which gives 0 when the current entry was expanded. Otherwise
     * it is currentPosition + 1 when currentPosition is above 0 and not the last index, and -1 in
     * all other cases. Example: with 4 entries, current 1 gives 2 and current 3 gives -1.
     */
    private void determinePrevAndNextIndices(boolean expand) {
        if (expand) {
            mExpanding.set(true);
            mNextIndex = expand();
            mExpanding.set(false);
        } else
            mNextIndex = -1;

        if (mNextIndex == -1) {
            final int size = mMediaList.size();
            if (currentPosition > 0)
                if (currentPosition + 1 < size)
                    mNextIndex = currentPosition + 1;
                else
                    mNextIndex = -1;
        }
    }

    /**
     * If the current Media has sub-items, it replaces the current entry with them in their
     * original order and returns 0; otherwise it returns -1. Inserting from the last child to the
     * first at the same index keeps the order: [A,B,C] with B expanding to x,y becomes [A,x,y,C].
     */
    @MainThread
    private int expand() {
        final Media media = mMediaPlayer.getMedia();
        if (media == null)
            return -1;

        // Each child is parsed before it is wrapped, so its metadata is available to the wrapper.
        final MediaList ml = media.subItems();
        media.release();
        if (ml.getCount() > 0) {
            mMediaList.remove(currentPosition);
            for (int i = ml.getCount() - 1; i >= 0; --i) {
                Media child = ml.getMediaAt(i);
                child.parse();
                mMediaList.insert(currentPosition, new MediaWrapper(child));
                child.release();
            }
            ml.release();
            return 0;
        }
        ml.release();
        return -1;
    }

    @MainThread
    private MediaWrapper getCurrentMediaWrapper() {
        return getCurrentMedia();
    }

    private void notifyTrackChanged() {
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    /**
     * The only place the real stop runs. It passes the tag last given to stopPlayback, which may
     * be null, and the count check in doStopPlayback decides whether anything happens.
     */
    @Override
    protected void onPause() {
        super.onPause();
        doStopPlayback(mDoStopPlayback);
    }

    /**
     * Attached vout views count as video mode, whether or not the player is currently playing.
     */
    @MainThread
    private boolean isVideoPlaying() {
        return mMediaPlayer.getVLCVout().areViewsAttached();
    }

    private boolean cannotSwitchToVideo() {
        return !hasCurrentMedia() || mMediaPlayer.getVideoTracksCount() <= 0;
    }

    /**
     * Focus is requested only while not held. Releasing held focus also triggers an autoscan
     * advance or a terminate request, so a Stopped event or a focus loss ends the entry as well.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private void changeAudioFocusFroyoOrLater(boolean acquire) {
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null)
            return;

        if (acquire) {
            if (!mHasAudioFocus) {
                final int result = am.requestAudioFocus(mAudioFocusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                // Focus and the platform audio parameter are set together, and only when the
                // request is granted.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    am.setParameters("bgm_state=true");
                    mHasAudioFocus = true;
                }
            }
        } else if (mHasAudioFocus) {
            am.abandonAudioFocus(mAudioFocusListener);
            am.setParameters("bgm_state=false");
            mHasAudioFocus = false;
            if (autoscanMode) {
                preemptOnAutoscan();
            } else {
                terminateOrSwitch();
            }
        }
    }

    private IVLCVout getVLCVout() {
        return mMediaPlayer.getVLCVout();
    }

    /**
     * Start and initialize the media player activity.
     */
    private void startPlayback() {
        // Runs only when no playback is active and counts it in mPlaybackCount, so doStopPlayback
        // can pair with it. The surface is attached before loadMedia, so playIndex sees views
        // attached and plays video entries directly.
        if (mPlaybackCount == 0) {
            mDoStopPlayback= null;

            mPlaybackCount++;

            Log.i(TAG, "+-+-+- startPlayback and startLoading");
            startLoading();

        mSurfaceView = (SurfaceView) findViewById(R.id.player_surface);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        IVLCVout vlcVout = getVLCVout();
        vlcVout.setVideoView(mSurfaceView);
        mSurfacesAttached = true;
        vlcVout.addCallback(this);
        vlcVout.attachViews();

        initUI();
            // On the main thread, runOnUiThread runs loadMedia immediately. A RuntimeException
            // from it is logged instead of ending the activity.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadMedia();
                    } catch (RuntimeException ex) {
                        LogStackTrace(ex);
                    }
                }
            });
        } else if (mPlaybackCount> 0) {
            Log.i(TAG, "+-+-+- startPlayback - ILLEGAL STATE mPlaybackCount = " + mPlaybackCount + ", more starts than stops - return");
            return;
        } else if (mPlaybackCount< 1) {
            Log.i(TAG, "+-+-+- startPlayback - ILLEGAL STATE mPlaybackCount = " + mPlaybackCount + ", more stops than starts - return");
            return;
        }
    }

    /**
     * Writes the full stack trace of the exception to the error log.
     */
    private void LogStackTrace(RuntimeException ex) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        Log.e(TAG, stacktrace);
    }

    /**
     * With id -1 from ParsedChanged, the current wrapper's metadata is refreshed. Publisher
     * changes are ignored, and the result is false only for a NowPlaying change with no
     * now-playing text.
     */
    private boolean updateCurrentMeta(int id) {
        boolean updateTitle = false;
        if (id != Media.Meta.Publisher) {
            final MediaWrapper currentMedia = getCurrentMedia();
            if (currentMedia != null) {
                currentMedia.updateMeta(mMediaPlayer);
            }
            updateTitle = id != Media.Meta.NowPlaying || getCurrentMedia().getNowPlaying() != null;
        }
        return updateTitle;
    }

    /**
     * UI side of media events: a title is shown from the now-playing text or the title.
     * SubItemTreeAdded sets mHasSubItems, which keeps onMediaPlayerEvent from calling endReached
     * until Opening clears it.
     */
    private void onMediaEvent(Media.Event event) {
        switch (event.type) {
            case Media.Event.MetaChanged:
                mTitle.setText(getMediaTitle());
                break;
            case Media.Event.ParsedChanged:
                updateNavStatus();
                break;
            case Media.Event.SubItemTreeAdded:
                mHasSubItems = true;
                break;
        }
    }

    @Nullable
    private MediaWrapper getCurrentMedia() {
        return mMediaList.getMedia(currentPosition);
    }

    /**
     * True when currentPosition lies within mMediaList. getCurrentMedia may return null otherwise.
     */
    private boolean hasCurrentMedia() {
        return currentPosition >= 0 && currentPosition < mMediaList.size();
    }

    private String getMediaTitle() {
        if (!hasCurrentMedia())
            return null;
        return getCurrentMedia().getNowPlaying() != null ? getCurrentMedia().getNowPlaying() : getCurrentMedia().getTitle();
    }

    private int getMediaProviderAccountId() {
        return hasCurrentMedia() ? getCurrentMedia().getProviderAccountId() : 0;
    }

    /**
     * UI side of player events, called after mMediaPlayerListener has done its own handling of
     * every event.
     */
    private void onMediaPlayerEvent(MediaPlayer.Event event) {
        if (event.type != MediaPlayer.Event.PositionChanged && event.type != MediaPlayer.Event.TimeChanged) {
            Log.d(TAG, "onMediaPlayerEvent() " + event.type);
        }
        switch (event.type) {
            case MediaPlayer.Event.Opening:
                Log.d(TAG, "onMediaPlayerEvent() Opening");
                mHasSubItems= false;
                break;
            case MediaPlayer.Event.Playing:
            Log.d(TAG, "onMediaPlayerEvent() Playing");
                onPlaying();
                break;
            case MediaPlayer.Event.Paused:
            Log.d(TAG, "onMediaPlayerEvent() Paused");
                break;
            case MediaPlayer.Event.Stopped:
                Log.d(TAG, "onMediaPlayerEvent() Stopped");
                // Any Stopped event that reaches here records a stop and exits with TERMINATE.
                stopPlayback("L");
                exitOK(TERMINATE);
                break;
            case MediaPlayer.Event.EndReached:
                Log.d(TAG, "onMediaPlayerEvent() EndReached");
                if (!mHasSubItems) {
                    endReached();
                }
                break;
            case MediaPlayer.Event.EncounteredError:
                Log.d(TAG, "onMediaPlayerEvent() EncounteredError");
                break;
            case MediaPlayer.Event.Vout:
                int voutCount = event.getVoutCount();
                Log.d(TAG, "onMediaPlayerEvent() Vout count=" + event.getVoutCount());
                // playerState moves to 3 only from 2, that is, after Playing has been seen.
                if (playerState == 2 && event.getVoutCount() > 0) {
                    Log.d(TAG, "handleMessage() playerState 2 => 3");
                  playerState = 3;
                }
                updateNavStatus();
                if (mMenuIdx == -1) {
                    handleVout(voutCount);
                }
                break;
            // ESAdded falls through, so both additions and removals of a video track reschedule
            // CHECK_VIDEO_TRACKS. mMenuIdx is -1 here because updateNavStatus always resets it.
            case MediaPlayer.Event.ESAdded:
                Log.d(TAG, "onMediaPlayerEvent() ESAdded");
            case MediaPlayer.Event.ESDeleted:
                if (mMenuIdx == -1 && event.getEsChangedType() == Media.Track.Type.Video) {
                    mHandler.removeMessages(CHECK_VIDEO_TRACKS);
                    // Debounced: repeated video track additions and removals within a second lead
                    // to a single check.
                    mHandler.sendEmptyMessageDelayed(CHECK_VIDEO_TRACKS, 1000);
                }
                Log.d(TAG, "onMediaPlayerEvent() ESDeleted");
                break;
            case MediaPlayer.Event.PausableChanged:
                Log.d(TAG, "onMediaPlayerEvent() PausableChanged");
                break;
            case MediaPlayer.Event.SeekableChanged:
                Log.d(TAG, "onMediaPlayerEvent() SeekableChanged");
                break;
        }

    }

    /**
     * Only fetches the video output; the vout count is not used.
     */
    private void handleVout(int voutCount) {
        getVLCVout();
    }

    private void encounteredError() {
        Log.d(TAG, "encounteredError");
    }

    /**
     * If the ended media has sub-items, expand replaces it in mMediaList, the spinner is shown and
     * loadMedia is posted, which starts the list again from urlList at currentPosition.
     */
    private void endReached() {
        if (expand() == 0) {
            startLoading();
            Log.d(TAG, "Found a video playlist, expanding it");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadMedia();
                }
            });
        }
    }

    private void seek(long position) {
        seek(position, getLength());
    }

    /**
     * A length of 0, as with a live stream, seeks by absolute time; otherwise the seek goes by
     * fraction. For example, 30000 ms of 120000 ms sets position 0.25.
     */
    private void seek(long position, float length) {
        // unseekable stream
        if(length == 0)
            setTime(position);
        else
            setPosition(position / length);
    }

    @MainThread
    private long getTime() {
        return mMediaPlayer.getTime();
    }

    /**
     * Shows the spinner and sets mIsLoading, which limits onKeyDown to the stop keys until
     * stopLoading.
     */
    private void startLoading() {
        mIsLoading= true;
        progressBar.setVisibility(View.VISIBLE);
    }


    @MainThread
    private long getLength() {
        return mMediaPlayer.getLength();
    }

    /**
     * On the first frames, hides the spinner, refreshes the navigation state, schedules the
     * overlay fade after OVERLAY_TIMEOUT and applies pending tracks.
     */
    private void onPlaying() {
        stopLoading();
        updateNavStatus();
        mHandler.sendEmptyMessageDelayed(FADE_OUT, OVERLAY_TIMEOUT);
        setESTracks();
    }

    /**
     * mMenuIdx is reset to -1 first, so mIsNavMenu is true only when the player's title index is
     * -1.
     */
    private void updateNavStatus() {
        mIsNavMenu= false;
        mMenuIdx = -1;
        MediaPlayer.Title[] titles = getTitles();
        if (titles != null) {
            int currentIdx = getTitleIdx();
            mIsNavMenu = mMenuIdx == currentIdx;
        }

        if (mIsNavMenu)
            hideOverlay(false);
        else if (mMenuIdx != -1)
            setESTracks();
        supportInvalidateOptionsMenu();
    }

    @MainThread
    public int getTitleIdx() {
        return mMediaPlayer.getTitle();
    }

    @MainThread
    public MediaPlayer.Title[] getTitles() {
        return mMediaPlayer.getTitles();
    }

    /**
     * Applies and clears pending tracks. -1 is passed through to the player, and -2 means nothing
     * is pending.
     */
    private void setESTracks() {
        if (mLastAudioTrack >= -1) {
            setAudioTrack(mLastAudioTrack);
            mLastAudioTrack = -2;
        }
        if (mLastSpuTrack >= -1) {
            setSpuTrack(mLastSpuTrack);
            mLastSpuTrack = -2;
        }
    }

    @MainThread
    private void setSpuTrack(int index) {
        mMediaPlayer.setSpuTrack(index);
    }

    @MainThread
    private void setPosition(float pos) {
        if (mSeekable) {
            mMediaPlayer.setPosition(pos);
        }
    }

    @MainThread
    private void setAudioTrack(int index) {
        mMediaPlayer.setAudioTrack(index);
    }

    /**
     * Adds the time since restartBegin to totalRestartTime; for example, a restart at 10000 ms and
     * Playing at 12500 ms add 2500. With no restart pending, the total is reset to 0.
     */
    private void stopLoading() {
        totalRestartTime = restartBegin > 0 ? totalRestartTime + System.currentTimeMillis() - restartBegin : 0;
        restartBegin = 0;
        mIsLoading= false;

        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Exits with the given result code and TERMINATE as the retry code.
     */
    private void exit(int resultCode) {
        exit_with_retry(resultCode, TERMINATE);
    }

    /**
     * Saves the caller's playlist and position so onCreate can restore them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(SAVE_URL_LIST, urlList);
        outState.putStringArray(SAVE_TITLE_LIST, titleList);
        outState.putIntArray(SAVE_PA_LIST, paList);
        outState.putInt(CURRENT_POSITION, currentPosition);
    }

    /**
     * Sends one pipe-separated key=value line for the entry at currentPosition. Nothing is sent
     * when there is no entry or the current provider account is past PA_ERROR_LIMIT. It first
     * closes any open visible interval, and stores the visible total in lastVisibleTime for
     * doStopPlayback.
     */
    private void reportLastStream() {
        if (DravirenTVApplication.mChannelListActivity.currentPAErrorCount > PA_ERROR_LIMIT) {
            return;
        }
        MediaWrapper mw = getCurrentMediaWrapper();
        if (mw == null) {
            return;
        }
        long streamStoppedTimeStamp = System.currentTimeMillis();
        long streamWatchTime = 0;
        if (mStartTime > 0) {
            streamWatchTime = streamStoppedTimeStamp - mStartTime;
        }
        if (mVisibleStartTime > 0) {
            mStreamVisibleTime += streamStoppedTimeStamp - mVisibleStartTime;
            mVisibleStartTime = 0;
            Log.i(TAG, "+-+-+- XX mStreamVisibleTime =" + mStreamVisibleTime + ", mVisibleStartTime = " + mVisibleStartTime);
        }
        // Each restart adds a fixed 500 ms on top of the measured time; for example, 3 restarts
        // add 1500 ms.
        totalRestartTime += restartCount * 500;
        int totalBufferingTime = 0;
        int bufferingCount = 0;
        String playerError = "";
        if (mStreamVisibleTime < 0) {
            mStreamVisibleTime = 0;
        }
        lastVisibleTime= mStreamVisibleTime;
        // An entry visible for under 500 ms is labelled a failure. The buffering fields and the
        // player error are always sent as 0 or empty here.
        String extra = "log_stream_started_at=" + mStartTime +
                "|log_version=" + "1.9.34" +
                "|log_autoscan=" + (autoscanMode ? "true" : "") +
                "|log_stream_watch_time=" + streamWatchTime +
                "|log_stream_visible_time=" + mStreamVisibleTime +
                "|log_stream_stopped_at=" + streamStoppedTimeStamp +
                "|log_total_buffering_time=" + totalBufferingTime +
                "|log_buffering_count=" + bufferingCount +
                "|log_restart_count=" + restartCount +
                "|log_total_restart_time=" + totalRestartTime +
                "|log_resolution=" + String.format("%dx%d", mw.getWidth(), mw.getHeight()) +
                "|log_player_error=" + playerError +
                "|log_player=" + Channel.USE_VLC_PLAYER +
                "|log_reason_for_termination=" + (mStreamVisibleTime < 500 ? "auto:fail" : "") +
                "|log_buffer=" + "" +
                "|log_ibuffer=" + "" +
                "|log_hardware=" + Build.MODEL +
                "|log_hardware_type=" + Build.BRAND +
                "|log_firmware=" + Build.VERSION.RELEASE;
        // Uses the wrapper's URI, which for an expanded entry is the sub-item's URI rather than
        // urlList's.
        String lastUrl= getCurrentMediaWrapper().getUri().toString();
        Log.i(TAG, "+-+-+- " + lastUrl + "|" + extra);
        DravirenTVApplication.getAppContext().report(lastUrl, extra);
    }

    /**
     * A long press on the surface or the overlay opens the feedback dialog and consumes the event.
     */
    @Override
    public boolean onLongClick(View v) {
        showFeedbackDialog();
        return true;
    }

    /**
     * Returning false leaves key handling to onKeyDown.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Zero sizes are ignored, so changeSurfaceLayout only sees real video sizes. Each valid layout
     * resizes the surface at once.
     */
    @Override
    public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        if (width * height != 0) {
            mVideoWidth = width;
            mVideoHeight = height;
            mVideoVisibleWidth = visibleWidth;
            mVideoVisibleHeight = visibleHeight;
            mSarNum = sarNum;
            mSarDen = sarDen;
            changeSurfaceLayout();
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
    }

    /**
     * doStopPlayback reads this flag to skip detaching views that are already gone.
     */
    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
        mSurfacesAttached=false;
    }

    @Override
    public void onHardwareAccelerationError(IVLCVout vlcVout) {
        Log.i(TAG, "+-+-+- onHardwareAccelerationError detected");
    }

    /**
     * cleanUI first removes the listeners of any earlier call, so repeated calls do not stack
     * them. Touches on the action bar are passed to the activity, and layout changes of the
     * surface frame resize the video.
     */
    private void initUI() {
        cleanUI();
        mActionBarView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                VLCVideoPlayerActivity.this.onTouchEvent(event);
                return true;
            }
        });

        if (AndroidUtil.isHoneycombOrLater()) {
            if (mOnLayoutChangeListener == null) {
                mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
                    private final Runnable mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            changeSurfaceLayout();
                        }
                    };

                    @Override
                    public void onLayoutChange(View v, int left, int top, int right,
                                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Only real changes of the bounds count. The runnable is removed before it
                        // is posted, so a burst of layout passes leads to one resize.
                        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                            mHandler.removeCallbacks(mRunnable);
                            mHandler.post(mRunnable);
                        }
                    }
                };
            }
            mSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);
        }

        changeSurfaceLayout();

        if (mRootView != null)
            mRootView.setKeepScreenOn(true);
    }

    /**
     * show overlay
     */
    private void showOverlay() {
        showOverlay(false);
    }

    /**
     * @param forceCheck: recompute the timeout according to the state of player
     */
    private void showOverlay(boolean forceCheck) {
        if (forceCheck) {
            mOverlayTimeout = 0;
        }
        showOverlayTimeout();
    }

    /**
     * Shows the action bar unless the screen is locked and schedules FADE_OUT; with
     * OVERLAY_INFINITE no fade is scheduled. In a navigation menu the overlay is only marked as
     * shown.
     */
    private void showOverlayTimeout() {
        if (mOverlayTimeout == 0) {
            mOverlayTimeout = isPlaying() ? OVERLAY_TIMEOUT : OVERLAY_INFINITE;
        }

        if (mIsNavMenu)
            mShowing = true;
        else {
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
            if (!mShowing) {
                mShowing = true;
                if (!mIsLocked) {
                    setActionBarVisibility(true);
                }
                dimStatusBar(false);
            }

            mHandler.removeMessages(FADE_OUT);
            if (mOverlayTimeout != OVERLAY_INFINITE)
                mHandler.sendMessageDelayed(mHandler.obtainMessage(FADE_OUT), mOverlayTimeout);

            // Gives focus back to the view that had it when the overlay was last hidden.
            if (mObjectFocused != null) {
                if (mObjectFocused.isFocusable())
                    mObjectFocused.requestFocus();
                mObjectFocused = null;
            }
        }
    }

    public boolean isPausable() {
        return mPausable;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setActionBarVisibility(boolean show) {
        if (show) {
            mActionBar.show();
        } else {
            mActionBar.hide();
        }
    }

    private void toggleActionBarVisibility() {
        if (mActionBar.isShowing()) {
            mActionBar.hide();
        } else {
            mActionBar.show();
        }
    }

    /**
     * Misc Flags
     */
    public void addFlags(int flags) {
        // Bit flags for the activity, combined with | and cleared with & ~.
        mFlags |= flags;
    }

    public int getFlags() {
        return mFlags;
    }


    public boolean hasFlag(int flag) {
        return (mFlags & flag) != 0;
    }

    public void removeFlags(int flags) {
        mFlags &= ~flags;
    }


    /**
     * Reloads the list without hardware decoding and seeks back to the same time. stopPlayback
     * only records "O", so load runs on the same player; the entry is marked paused if it was not
     * playing.
     */
    private void handleHardwareAccelerationError() {
        mHardwareAccelerationError = true;
        if (DravirenTVApplication.getAppContext().isScoutOrAdmin()) {
            Boast.makeText(this, R.string.hardware_acceleration_error, Toast.LENGTH_SHORT).show();
        }
        // The time is read before the reload, since load restarts the entry from the start. A time
        // of 0 skips the seek.
        boolean wasPaused = isPlaying() ? false : true;
        long oldTime = getTime();
        List<MediaWrapper> list = new ArrayList<>(getMedias());
        MediaWrapper mw = list.get(currentPosition);
        stopPlayback("O");
        if (!isFinishing()) {
            if (wasPaused)
                mw.addFlags(MediaWrapper.MEDIA_PAUSED);
            mw.addFlags(MediaWrapper.MEDIA_NO_HWACCEL | MediaWrapper.MEDIA_VIDEO);
            load(list);
            if (oldTime > 0) {
                seek(oldTime);
            }
        }
    }

    /**
     * Copies the wrappers into a new list; the wrapper objects themselves are shared with
     * mMediaList.
     */
    @MainThread
    private List<MediaWrapper> getMedias() {
        ArrayList<MediaWrapper> ml = new ArrayList<>();
        for (int i = 0; i < mMediaList.size(); ++i)
            ml.add(mMediaList.getMedia(i));
        return ml;
    }

    @MainThread
    private int getVideoTracksCount() {
        return mMediaPlayer.getVideoTracksCount();
    }

    /**
     * Progress updates run only while the overlay is showing and the player is playing.
     */
    private boolean canShowProgress() {
        return mShowing && isPlaying();
    }

    private int setOverlayProgress() {
        return (int) getTime();
    }

    @MainThread
    private int getCurrentMediaPosition() {
        return currentPosition;
    }

    /**
     * Remembers the focused view for showOverlayTimeout. When the overlay is already hidden, a
     * hide from the user leaves the status bar alone, while an automatic fade dims it anyway.
     */
    private void hideOverlay(boolean fromUser) {
        if (mShowing) {
            mHandler.removeMessages(FADE_OUT);
            mHandler.removeMessages(SHOW_PROGRESS);
            Log.i(TAG, "remove View!");
            mObjectFocused = getCurrentFocus();
            setActionBarVisibility(false);
            mShowing = false;
            dimStatusBar(true);
        } else if (!fromUser) {
            dimStatusBar(true);
        }
    }

    /**
     * Cycles to the next size mode, wrapping from SURFACE_ORIGINAL back to best fit, then lays the
     * surface out again and shows the overlay. Both showInfo methods do nothing.
     */
    private void resizeVideo() {
        if (mCurrentSize < SURFACE_ORIGINAL) {
            mCurrentSize++;
        } else {
            mCurrentSize = 0;
        }
        changeSurfaceLayout();
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                showInfo(R.string.surface_best_fit, 1000);
                break;
            case SURFACE_FIT_HORIZONTAL:
                showInfo(R.string.surface_fit_horizontal, 1000);
                break;
            case SURFACE_FIT_VERTICAL:
                showInfo(R.string.surface_fit_vertical, 1000);
                break;
            case SURFACE_FILL:
                showInfo(R.string.surface_fill, 1000);
                break;
            case SURFACE_16_9:
                showInfo("16:9", 1000);
                break;
            case SURFACE_4_3:
                showInfo("4:3", 1000);
                break;
            case SURFACE_ORIGINAL:
                showInfo(R.string.surface_original, 1000);
                break;
        }
        showOverlay();
    }

    private void showInfo(String text, int duration) {
    }

    private void showInfo(int textid, int duration) {
    }

    /**
     * mHandler only logs FADE_OUT_INFO.
     */
    private void hideInfo(int delay) {
        mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, delay);
    }

    private void hideInfo() {
        hideInfo(0);
    }

    /**
     * Fades the info text out only when it is visible.
     */
    private void fadeOutInfo() {
        if (mInfo.getVisibility() == View.VISIBLE) {
            mInfo.startAnimation(AnimationUtils.loadAnimation(
                    this, android.R.anim.fade_out));
            mInfo.setVisibility(View.INVISIBLE);
        }
    }

    @MainThread
    private boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    /**
     * Undoes initUI: lets the screen turn off and removes the layout, system UI and touch
     * listeners.
     */
    private void cleanUI() {
        if (mRootView != null)
            mRootView.setKeepScreenOn(false);

        if (mSurfaceFrame != null) {
            if (AndroidUtil.isHoneycombOrLater() && mOnLayoutChangeListener != null) {
                mSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
            }
        }

        if(AndroidUtil.isICSOrLater())
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);

        mActionBarView.setOnTouchListener(null);
    }

    /**
     * Acts only while the autoscan handler exists. It cancels the pending timed step, then plays
     * the next entry at once, or on the last entry ends autoscan and exits with TERMINATE.
     */
    private void preemptOnAutoscan() {
        if (autoscanHandler != null) {
            autoscanHandler.removeCallbacks(autoscanRunnable);
            if (currentPosition < mw_list.size() - 1) {
                playList(mw_list, true);
            } else {
                autoscanMode= false;
                stopPlayback("P");
                exit(TERMINATE);
            }
        }

    }

    /**
     * A tap on the surface toggles the action bar, and the size button steps to the next resize
     * mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_surface:
                toggleActionBarVisibility();
                break;
            case R.id.player_overlay_size:
                resizeVideo();
                break;
            default:
                break;
        }
    }

    /**
     * The size button listener is set here, so it is active only from the first resume on.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mSize.setOnClickListener(this);
    }

}
