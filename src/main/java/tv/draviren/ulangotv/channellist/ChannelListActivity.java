/*
 * Runs the main channel browser: after a CPU compatibility check it sets up Facebook and, where
 * Play Services exist, Google sign-in, then builds a toolbar, navigation drawer and a
 * ChannelListFragment in the content area. Navigation depth is held in two parallel stacks:
 * mChannelNodeStack records which list and position, and mFragmentStack records the fragment
 * shown. createFragment pushes onto both, onBackPressed pops both, and only the node stack goes
 * into the instance bundle. Each resume fetches release data through JSONParser, and its callback
 * stores the data, may switch the locale and may offer a rating prompt. Results from the video
 * player drive retries, stream switching and auto-scan through mAdapter.
 */
package tv.draviren.ulangotv.channellist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.vlc.util.AndroidDevices;
import org.videolan.vlc.util.VLCInstance;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.channel.Channel;
import tv.draviren.ulangotv.channel.ChannelNode;
import tv.draviren.ulangotv.dialogs.HelpPagerDialog;
import tv.draviren.ulangotv.dialogs.ImpressumPagerDialog;
import tv.draviren.ulangotv.dialogs.SettingsPagerDialog;
import tv.draviren.ulangotv.dialogs.SupportPagerDialog;
import tv.draviren.ulangotv.dialogs.WelcomePagerDialog;
import tv.draviren.ulangotv.util.Boast;
import tv.draviren.ulangotv.util.JSONParser;
import tv.draviren.ulangotv.video.vlc.VLCVideoPlayerActivity;

/**
 * Acts as the failure listener for the auto-managed Google client, the JSONParser callback for the
 * release request started in onResume, and the item listener for the drawer's NavigationView.
 */
public class ChannelListActivity extends AppCompatActivity
                   implements GoogleApiClient.OnConnectionFailedListener, JSONParser.Callback, NavigationView.OnNavigationItemSelectedListener {

    private static final String CHANNELS = "channel_list_acticity_channels";
    /**
     * Bundle key under which onSaveInstanceState stores mChannelNodeStack; onCreate and
     * onRestoreInstanceState read it back.
     */
    private static final String CHANNEL_NODE_STACK = "channel_node_stack";
    public static final String TAG = "ChannelListActivity";

private LibVLC mLibVLC = null;
    public int requestCODE;
    /**
     * The top fragment is the last element; getFragment returns null when the list is empty, and
     * onBackPressed leaves the activity once it is empty.
     */
    private final ArrayList<ChannelListFragment> mFragmentStack = new ArrayList<ChannelListFragment>();
    /**
     * Parallel to mFragmentStack: the last node describes the list currently shown and its
     * selected position; getChannelNode returns null when empty.
     */
    public ArrayList<ChannelNode> mChannelNodeStack = new ArrayList<ChannelNode>();
    private SharedPreferences mSettings;
    /**
     * Each dialog field holds the instance most recently created by its show method; a non-null
     * mWelcomeDialog also makes onBackPressed hand back presses to that dialog.
     */
    public WelcomePagerDialog mWelcomeDialog;
    public DialogInterface.OnDismissListener mWelcomeDialogOnDismissListener;
    public HelpPagerDialog mHelpDialog;
    public DialogInterface.OnDismissListener mHelpDialogOnDismissListener;
    public ImpressumPagerDialog mImpressumDialog;
    public DialogInterface.OnDismissListener mImpressumDialogOnDismissListener;
    public SupportPagerDialog mSupportDialog;
    public DialogInterface.OnDismissListener mSupportDialogOnDismissListener;
    public SettingsPagerDialog mSettingsDialog;
    public DialogInterface.OnDismissListener mSettingsDialogOnDismissListener;
    public TextView mDescriptionTextView;
    /**
     * Compared with requestCode in onActivityResult to recognise results returned by the video
     * player.
     */
    public static final int VIDEO_PLAYER_REQUEST_CODE = 1;

    /**
     * Request code that marks Google sign-in results in onActivityResult.
     */
    public static final int RC_SIGN_IN = 9001;
    public GoogleApiClient mGoogleApiClient;
    /**
     * Created in onCreate and given every activity result at the end of onActivityResult.
     */
    public CallbackManager callbackManager;
    public ChannelAdapter mAdapter;
    /**
     * Set by createFragment and consumed once in onPostExecuteFromJSONParser, which clears it
     * before showing the welcome pager.
     */
    public boolean mShowWelcome = false;
    public int currentPAErrorCount;
    public int currentProviderAccountId;
    public boolean currentBlocked;
    private Locale myLocale;
    private NavigationView navigationView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On an incompatible CPU the activity finishes and returns before any other setup, so none
        // of the fields below are initialised.
        if (!VLCInstance.testCompatibleCPU(this)) {
            finish();
            return;
        } else {
            DravirenTVApplication.getAppContext().registerRootActitity(this);
        }

        mLibVLC = VLCInstance. get();

        // The node stack is restored here, before doRealChannelView, so that createFragment's
        // restore path rebuilds fragments from the saved nodes.
        mSavedInstanceState = savedInstanceState;
        if (savedInstanceState != null) {
            mChannelNodeStack = savedInstanceState.getParcelableArrayList(CHANNEL_NODE_STACK);
        }

        // Logs the Base64 form of a SHA digest of each signing certificate under the "KeyHash:"
        // tag; lookup or digest failures are ignored so startup carries on.
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(
                    "tv.draviren.ulangotv",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) { /* do nothing */}

        // The SDK is initialised before its CallbackManager is created.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        // Without Play Services mGoogleApiClient stays null. With enableAutoManage the client
        // follows the given activity's lifecycle and reports connection failures to
        // onConnectionFailed here.
        if (AndroidDevices.hasPlayServices()) {
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            // Build a GoogleApiClient with access to the Google Sign-In API and the
            // options specified by gso.
            mGoogleApiClient = new GoogleApiClient.Builder(DravirenTVApplication.mChannelListActivity)
                    .enableAutoManage(DravirenTVApplication.mChannelListActivity, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        // The layout must be set before doRealChannelView, which looks up the toolbar, drawer and
        // text view by id.
        setContentView(R.layout.activity_main);
        doRealChannelView(savedInstanceState);
    }

    /**
     * Assigned in doRealChannelView during onCreate; onTouchEvent and the description view's touch
     * listener both rely on it being set.
     */
    GestureDetectorCompat gestureScanner;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Let the gesture detector inspect all touch events.
        this.gestureScanner.onTouchEvent(event);
        // The detector's own result is ignored; the superclass result decides whether the touch
        // counts as consumed.
        return super.onTouchEvent(event);
    }

    /**
     * Maps gestures on the description area to list actions: a long press opens the feedback
     * dialog of the top fragment, and a fling moves the adapter's selection by one.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final String DEBUG_TAG = "Gestures";

        MyGestureListener() {
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            // getFragment returns the top of mFragmentStack, so the dialog belongs to the list
            // currently visible.
            getFragment().showFeedbackDialog();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any positive horizontal velocity moves forward one item; zero or negative moves back
            // one, so a purely vertical fling with velocityX 0.0 counts as backward.
            if (velocityX>0.0) {
                mAdapter.tryMoveSelectionRelative(mAdapter.mRecyclerView.getLayoutManager(), 1);
            } else {
                mAdapter.tryMoveSelectionRelative(mAdapter.mRecyclerView.getLayoutManager(), -1);
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    private GestureDetectorCompat mDetector;
    private Bundle mSavedInstanceState;
    private boolean mHasSavedInstancState = false;
    /**
     * Wires the description view, toolbar and drawer, reads the welcome flag and creates the root
     * list fragment; called once from onCreate after setContentView.
     */
    private void doRealChannelView(Bundle savedInstanceState) {

        this.mDescriptionTextView = (TextView)findViewById(R.id.detail_container);
        // Touches on the description view go straight to the gesture detector, and the detector's
        // return value decides whether the view consumes them.
        this.mDescriptionTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestureScanner.onTouchEvent(event);
            }
        });
        // The touch listener reads gestureScanner only when a touch arrives, so creating the
        // detector after registering the listener still works.
        this.gestureScanner = new GestureDetectorCompat(this, new MyGestureListener());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.mipmap.ic_draviren_simple);
        setSupportActionBar(toolbar);

        // The drawer toggle is only wired on Lollipop and later; on older versions
        // onCreateOptionsMenu inflates the same drawer menu into the action bar instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

            navigationView = (NavigationView)drawer.findViewById(R.id.nav_view);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                     // Request focus on onDrawerOpen
                    if (navigationView.requestFocus()) {
                        ((NavigationMenuView) navigationView.getFocusedChild())
                                .setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                     }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }
            };

            drawer.addDrawerListener(toggle);
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            toggle.syncState();
        }

        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference defaults to false, so on a first run the welcome page counts as not seen.
        DravirenTVApplication.getAppContext().haveWelcomePageSeen(mSettings.getBoolean("welcome_page_seen", false));

        // The root list has a null URL and position 0, and the welcome pager is requested whenever
        // the welcome page has not been seen.
        Bundle b = new Bundle();
        b.putString("list_url", null);
        b.putInt("list_position", 0);
        createFragment(savedInstanceState, b, !DravirenTVApplication.getAppContext().welcomePageSeen());
    }

    /**
     * Applies a language only when it differs from the system language: it stores lang in user
     * data slot 6, changes the resource configuration's locale, then starts a fresh instance of
     * this activity and finishes this one. When lang equals the system language nothing changes,
     * not even the stored value. lang must not be null.
     */
    public void setLocale(String lang) {
        if (!lang.equals(DravirenTVApplication.getAppContext().getSystemLanguage())) {
            DravirenTVApplication.getAppContext().setUserData(6, lang);

            myLocale = new Locale(lang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            res.updateConfiguration(conf, dm);
            Intent refresh = new Intent(this, ChannelListActivity.class);
            startActivity(refresh);
            finish();
        }
    }

    /**
     * Handles the action bar menu used below Lollipop with the same item-to-dialog mapping as
     * onNavigationItemSelected, and returns true for every item, including unknown ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.nav_welcome) {
            showWelcomePagerDialog();
        } else if (id == R.id.nav_help) {
            showHelpPagerDialog();
        } else if (id == R.id.other_settings) {
            showSettingsPagerDialog();
        } else if (id == R.id.about_us) {
            showSupportPagerDialog();
        } else if (id == R.id.impressum_agb) {
            showImpressumPagerDialog();
        }

        return true;
    }

    /**
     * Returns the title of the current channel in the node three levels from the top of the stack.
     * Example: with four nodes it reads index 1 and uses that node's selected dataset entry; with
     * two or fewer nodes it returns null.
     */
    public String parentParentTitle() {
        ChannelNode node = null;
        String ret = null;
        if (mChannelNodeStack.size() > 2) {
            node = mChannelNodeStack.size() > 2? mChannelNodeStack.get(mChannelNodeStack.size()-3): null;
            ret = node==null? null: node.getDataset().get(node.getChannelPosition()).getCurrent().title;
        }

        return ret;
    }
    /**
     * Below Lollipop there is no drawer toggle, so the drawer menu is shown as an options menu; on
     * newer versions nothing is inflated here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getMenuInflater().inflate(R.menu.activity_main_drawer, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Each resume, including a return from the video player, starts a new release-data
        // request; the progress bar shown here is hidden in onPostExecuteFromJSONParser.
        super.onResume();

        // Show loading image - reset when new data are loaded.
        findViewById(R.id.xml_progressbar).setVisibility(View.VISIBLE);

        try {
            // The device MAC address is URL-encoded as UTF-8 and the current resource locale's
            // language code is appended as a query parameter.
            String url = "http://mediaportal.example/android/1/releases.json?box_mac="
                    + URLEncoder.encode(DravirenTVApplication.getAppContext().getMacAddress(), "UTF-8")
                    + "&locale=" + getResources().getConfiguration().locale.getLanguage();

            // The second argument is the tag that the callback checks as map.get("what") to
            // recognise release data.
            JSONParser em = new JSONParser( url, "release_data");
            em.addCallback(this);
            em.execute();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //  Callback for onPostExecute of async call JSONParser
    @Override
    public void onPostExecuteFromJSONParser(HashMap<String, Object> map) {
        View progressBar = findViewById(R.id.xml_progressbar);
        // The progress bar is looked up again and null-checked because the view may not be present
        // when the callback fires.
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (map.get("what") == "release_data") {
            // set it in the app context.
            DravirenTVApplication.getAppContext().setMap(map);
            // For anyone not recognised as a returning user the welcome page is marked unseen
            // again.
            if (!DravirenTVApplication.getAppContext().isReturningUser()) {
                DravirenTVApplication.getAppContext().setWelcomeSeen(false);
            }
            // setLocale may finish this activity and start a new one when the stored language
            // differs from the system language.
            DravirenTVApplication.mChannelListActivity.setLocale(DravirenTVApplication.getAppContext().getLanguage());
        }

        // The rating prompt appears only when user data slot 15 holds the string "true".
        if (DravirenTVApplication.getUserDataString(15).equals("true")) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        // Both store buttons open the store page through goToMyApp and store a
                        // null Date in slot 14.
                        case DialogInterface.BUTTON_POSITIVE:
                            goToMyApp(true);
                            DravirenTVApplication.getAppContext().setUserData(14, (Date)null);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            goToMyApp(false);
                            DravirenTVApplication.getAppContext().setUserData(14, (Date)null);
                            break;

                        // "Later" stores a Date one year ahead in slot 14; choosing it on any day
                        // stores the same calendar day of the following year.
                        case DialogInterface.BUTTON_NEUTRAL:
                            Calendar c = Calendar.getInstance();
                            c.setTime(new Date());
                            c.add(Calendar.YEAR, 1);
                            DravirenTVApplication.getAppContext().setUserData(14, c.getTime());
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(DravirenTVApplication.mChannelListActivity);
            builder.setMessage(DravirenTVApplication.mChannelListActivity.getString(R.string.please_rate))
                    .setPositiveButton(DravirenTVApplication.mChannelListActivity.getString(R.string.google_play), dialogClickListener)
                    .setNegativeButton(DravirenTVApplication.mChannelListActivity.getString(R.string.amazon), dialogClickListener)
                    .setNeutralButton(DravirenTVApplication.mChannelListActivity.getString(R.string.later), dialogClickListener).show();
        }

        // The flag is cleared before showing the dialog, so one request produces only one welcome
        // pager.
        if (DravirenTVApplication.mChannelListActivity.mShowWelcome) {
            DravirenTVApplication.mChannelListActivity.mShowWelcome = false;
            DravirenTVApplication.mChannelListActivity.showWelcomePagerDialog();
        }
    }

    /**
     * Builds the fragment stack at startup. On a fresh start it pushes one root node and one
     * matching fragment; after a restore it pushes no new node and rebuilds fragments from the
     * restored node stack instead.
     */
    public void createFragment(Bundle savedInstanceState, Bundle args, boolean showWelcome) {
        mShowWelcome = showWelcome;
        if (savedInstanceState == null) {
            pushChannelNode(new ChannelNode(args.getString("list_url"), args.getInt("list_position")));
            createFragment(args);
        } else {
            recreateFragments();
                if (mChannelNodeStack.get(mChannelNodeStack.size()-1).getDataset().size() == 0) {
                }
        }
    }

    /**
     * Pushes a new fragment, hands it the args and the shared description view, then replaces the
     * container content with it. Only the top fragment sits in the container; lower ones stay on
     * mFragmentStack to be shown again by onBackPressed.
     */
    private void createFragment(Bundle args) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft=fragmentManager.beginTransaction();

        // The push must happen first so that getFragment in the next lines returns this new
        // fragment.
        pushFragment(new ChannelListFragment());
        getFragment().setArguments(args);
        getFragment().mDescriptionTextView = mDescriptionTextView;
        ft.replace(R.id.sample_content_fragment, getFragment());
        ft.commit();
    }

    /**
     * Creates one fragment per saved node, bottom to top, using the URL and position of the node's
     * selected channel. Nodes with an empty dataset get no fragment, so three nodes with an empty
     * middle one yield two fragments.
     */
    private void recreateFragments() {
        for (int i = 0; i < mChannelNodeStack.size(); i++) {
            ChannelNode node = mChannelNodeStack.get(i);
            Bundle args = new Bundle();

            if (node.getDataset().size() > 0) {
                args.putString("list_url", node.getDataset().get(node.getChannelPosition()).getUrl());
                args.putInt("list_position", node.getChannelPosition());
                createFragment(args);
            }
        }
    }

    /**
     * Handles Google sign-in results and results from the video player; every result is also
     * passed on to the Facebook CallbackManager at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, ">->-> onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // node is null when the node stack is empty, and then player results are skipped entirely.
        ChannelNode node = getChannelNode();

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        } else if (requestCode == VIDEO_PLAYER_REQUEST_CODE && node != null) {
            // A cancelled result that carries data is the player's normal return with its current
            // position and a retry code.
            if (resultCode == Activity.RESULT_CANCELED && data != null) {
                Bundle extras = data.getExtras();
                // The player's "current_pos" extra becomes the node's selected position, so the
                // list follows channels changed inside the player.
                node.setChannelPosition(extras.getInt("current_pos"));

                RecyclerView.LayoutManager lm = getFragment().mRecyclerView.getLayoutManager();

                // The selection moves from the last auto-scan position to the new one, and that
                // position is then recorded for the next move.
                if (mAdapter != null) {
                    mAdapter.tryMoveSelectionAbsolute(lm, mAdapter.savePositionOnAutoscan, node.getChannelPosition());
                    mAdapter.savePositionOnAutoscan = node.getChannelPosition();
                }

                // Bundle.getInt yields 0 when the extra is absent, so a result without a retry
                // code takes the final branches below.
                Integer retry_code = extras.getInt(VLCVideoPlayerActivity.SWITCH_PLAYER_OR_STREAM);
                Channel finalChannel1 = getChannelNode().getDataset().get(getChannelNode().getChannelPosition()); // get the current channel
                finalChannel1 = finalChannel1.getCurrent();
                int delay = finalChannel1.preferredPlayer() == Channel.USE_VLC_PLAYER? 2000: 2000;
                // A player switch asks the channel for another player; a positive return means one
                // was chosen and the channel is replayed after the delay. In auto-scan mode, when
                // no other player is left, the selection moves on to the next channel instead.
                if (retry_code == VLCVideoPlayerActivity.SWITCH_PLAYER || retry_code == VLCVideoPlayerActivity.AUTO_SWITCH_PLAYER) {
                    // retry with the other player
                    int newPlayer = finalChannel1.switchPlayer(retry_code == VLCVideoPlayerActivity.AUTO_SWITCH_PLAYER);
                    if (mAdapter.autoScanMode) {
                        if (newPlayer > 0) {   // new player switched - try again.
                            playDelayed(finalChannel1, delay);
                        } else {
                                       autoscanNextChannel(node, lm);
                        }
                    } else {
                        if (newPlayer > 0) {   // new player switched - try again.
                            playDelayed(finalChannel1, delay);
                        }
                    }
                } else if (retry_code == VLCVideoPlayerActivity.SWITCH_STREAM) {
                    finalChannel1 = getChannelNode().getDataset().get(getChannelNode().getChannelPosition()).getCircular();
                   mAdapter.doPlay(finalChannel1);
                } else if (mAdapter.autoScanMode){
                    autoscanNextChannel(node, lm);
                } else if (retry_code != VLCVideoPlayerActivity.TERMINATE && finalChannel1.wasPlaying == 1) {
                    playDelayed(finalChannel1, delay);
                }
            } else {
                // When the video track was lost, the position is resynced from the extras;
                // auto-scan advances the selection by one and replays after the delay, otherwise
                // the channel is replayed at once.
                if (resultCode == VLCVideoPlayerActivity.RESULT_VIDEO_TRACK_LOST) {
                    Bundle extras = data.getExtras();
                    node.setChannelPosition(extras.getInt("current_pos"));
                    RecyclerView.LayoutManager lm = getFragment().mRecyclerView.getLayoutManager();
                    int retry_code = extras.getInt(VLCVideoPlayerActivity.SWITCH_PLAYER_OR_STREAM);
                    if (mAdapter != null) {
                        Channel finalChannel;
                        finalChannel = getChannelNode().getDataset().get(getChannelNode().getChannelPosition());
                        int delay = finalChannel.preferredPlayer() == Channel.USE_VLC_PLAYER? 2000: 2000;

                        if (mAdapter.autoScanMode) {
                            mAdapter.tryMoveSelectionAbsolute(lm, mAdapter.savePositionOnAutoscan, node.getChannelPosition() + 1);
                            mAdapter.savePositionOnAutoscan = node.getChannelPosition();
                            playDelayed(finalChannel, delay);
                        } else {
                            mAdapter.doPlay(finalChannel);
                        }
                    }
                } else {
                    // For any other result, the top fragment reloads its dataset while
                    // autofeed_state is "active" and autofeed_halt is not "HALT_END".
                    if (mAdapter.autofeed_state != null && mAdapter.autofeed_state.equals("active") && !mAdapter.autofeed_halt.equals("HALT_END"))
                        mFragmentStack.get(mFragmentStack.size() - 1).initDataset(true, false);
                }
            }
        }
        callbackManager.onActivityResult(requestCODE, resultCode, data);
    }

    /**
     * Posts the play to a Handler on the calling thread's looper; mAdapter is read when the
     * runnable runs, not when it is posted.
     */
    private void playDelayed(Channel finalChannel, int delay) {
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.doPlay(finalChannel);
            }
        }, delay);
    }

    // Call autoscanNextChannel if not more alternate players/parties can be tried
    private void autoscanNextChannel(ChannelNode node, RecyclerView.LayoutManager lm) {
        // Moves the selection one past the node's current position, records the node position for
        // the next move, then plays the entry selected after the move.
        mAdapter.tryMoveSelectionAbsolute(lm, mAdapter.savePositionOnAutoscan, node.getChannelPosition()+1);
        mAdapter.savePositionOnAutoscan = node.getChannelPosition();
        Channel finalChannel = getChannelNode().getDataset().get(getChannelNode().getChannelPosition());
        Handler mHandler = new Handler();
        // A delay of 0 still posts, so the play starts after the current result handling has
        // returned.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.doPlay(finalChannel);
            }
        }, 0);
    }

    /**
     * Forwards both outcomes to the application object, with the success flag telling them apart.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleGoogleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully.
            DravirenTVApplication.getAppContext().handleGoogleSignInResult(result, true);
        } else {
// It's an error.
            DravirenTVApplication.getAppContext().handleGoogleSignInResult(result, false);
        }
    }

    /**
     * Restarts the VLC instance and resets the application state to 0 before relaunching. The
     * launch intent uses CLEAR_TOP, and this activity finishes before the new one starts.
     */
    public void restartApp(boolean bShowWelcome) {
        VLCInstance.restart();
        DravirenTVApplication.getAppContext().setState(0);
        if (bShowWelcome) DravirenTVApplication.getAppContext().setWelcomeSeen(false);
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(i);
    }

    /**
     * Each show method creates a new dialog instance, keeps it in its field and shows it under a
     * fixed tag.
     */
    public void showWelcomePagerDialog() {
        FragmentManager fm = getSupportFragmentManager();
        mWelcomeDialog = new WelcomePagerDialog();
        mWelcomeDialog.show(fm, "welcome_dialog");
    }

    public void showHelpPagerDialog() {
        FragmentManager fm = getSupportFragmentManager();
        mHelpDialog = new HelpPagerDialog();
        mHelpDialog.show(fm, "help_dialog");
    }

    public void showImpressumPagerDialog() {
        FragmentManager fm = getSupportFragmentManager();
        mImpressumDialog = new ImpressumPagerDialog();
        mImpressumDialog.show(fm, "impressum_dialog");
    }

    public void showSupportPagerDialog() {
        FragmentManager fm = getSupportFragmentManager();
        mSupportDialog = new SupportPagerDialog();
        mSupportDialog.show(fm, "support_dialog");
    }

    public void showSettingsPagerDialog() {
        FragmentManager fm = getSupportFragmentManager();
        mSettingsDialog = new SettingsPagerDialog();
        mSettingsDialog.show(fm, "settings_dialog");
    }

    /**
     * Runs after onCreate has already restored the node stack and built fragments from it;
     * assigning the list again here does not rebuild any fragments.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mChannelNodeStack = savedInstanceState.getParcelableArrayList(CHANNEL_NODE_STACK);
    }

    /**
     * Only the node stack is saved; fragments are rebuilt from it by recreateFragments in the next
     * onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mHasSavedInstancState = true;
        outState.putParcelableArrayList(CHANNEL_NODE_STACK, mChannelNodeStack);
    }
    /**
     * Only logs the new orientation; nothing else reacts to configuration changes here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("tag", "config changed");
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            Log.d("tag", "Portrait");
        } else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            Log.d("tag", "Landscape");
        } else {
            Log.w("tag", "other: " + orientation);
        }
    }

    /**
     * Any back press stops auto-scan. An open drawer is closed and focus returns to the list.
     * Otherwise both stacks are popped together, and then, in this order: a non-null welcome
     * dialog receives the back press, an empty fragment stack finishes the activity, or the new
     * top fragment replaces the container. A RuntimeException anywhere in here is logged and
     * swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            // The list may not be loaded yet, and back still leaves it then.
            if (mAdapter != null) mAdapter.autoScanMode = false;
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
                mAdapter.mRecyclerView.requestFocus();
            } else {
                popFragment();
                popChannelNode();

                if (mWelcomeDialog != null) {
                    mWelcomeDialog.onBackPressed();
                } else if (mFragmentStack.size() == 0) {
                    // exit the application.
                    super.onBackPressed();
                } else {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.sample_content_fragment, getFragment());
                    ft.commit();
                }
            }
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
    }
    /**
     * Returns the top node, or null when the stack is empty.
     */
    public ChannelNode getChannelNode() {
        return mChannelNodeStack.size() > 0? mChannelNodeStack.get(mChannelNodeStack.size()-1): null;
    }

    /**
     * Replaces the top node; on an empty stack ArrayList.set throws IndexOutOfBoundsException.
     */
    public void setChannelNode(ChannelNode channel_node) {
        mChannelNodeStack.set(mChannelNodeStack.size()-1, channel_node);
    }

    public void pushChannelNode(ChannelNode channel_node) {
        mChannelNodeStack.add(channel_node);
    }

    /**
     * First tries the store app's own URI scheme for this package. If no activity handles it, it
     * falls back to a web page; if that also fails, it shows a short toast.
     */
    public void goToMyApp(boolean googlePlay) {
        try {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse((googlePlay? "market://details?id="  : "amzn://apps/android?p=") + getPackageName()));
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(googlePlay? "http://play.google.com/store/apps/details?id=tv.draviren.ulangotv":
                                "https://www.amazon.de/DravirenTV/dp/B0190NZ0HK/ref=sr_1_1?ie=UTF8&keywords=DravirenTV"));
                startActivity(intent);
            }
        } catch (ActivityNotFoundException anfe) {
            Boast.makeText(DravirenTVApplication.mChannelListActivity, "You don't have any app that can open this link",
                    Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns the removed top node; on an empty stack it returns null and changes nothing.
     */
    public ChannelNode popChannelNode() {
        ChannelNode ret = getChannelNode();
        if (mChannelNodeStack.size() > 0) mChannelNodeStack.remove(mChannelNodeStack.size()-1);

        return ret;
    }

    /**
     * Returns the top fragment, or null when mFragmentStack is empty.
     */
    public ChannelListFragment getFragment(){
        return mFragmentStack.size() > 0? mFragmentStack.get(mFragmentStack.size()-1): null;
    }

    /**
     * Replaces the top fragment without touching the container; throws on an empty stack.
     */
    public void setFragment(ChannelListFragment fragment) {
        mFragmentStack.set(mFragmentStack.size()-1, fragment);
    }

    public void pushFragment(ChannelListFragment fragment) {
        mFragmentStack.add(fragment);
    }

    /**
     * Removes and returns the top fragment, or returns null when empty; the caller must commit a
     * transaction to change what is displayed.
     */
    public ChannelListFragment popFragment() {
        ChannelListFragment ret = getFragment();
        if (mFragmentStack.size() > 0) mFragmentStack.remove(mFragmentStack.size()-1);
        return ret;
    }

    /**
     * Called by the auto-managed GoogleApiClient; the failure is only logged.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w(TAG, "called onConnectionFailed");
    }

    /**
     * Uses the same item-to-dialog mapping as onOptionsItemSelected, then always closes the drawer
     * and reports the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_welcome) {
            showWelcomePagerDialog();
        } else if (id == R.id.nav_help) {
            showHelpPagerDialog();
        } else if (id == R.id.other_settings) {
            showSettingsPagerDialog();
        } else if (id == R.id.about_us) {
            showSupportPagerDialog();
        } else if (id == R.id.impressum_agb) {
            showImpressumPagerDialog();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // MENU goes to the list and onKeyDown, not to the toolbar's (empty) options menu
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            // The window's view hierarchy gets MENU first; if no view consumes it,
            // KeyEvent.dispatch sends it to this activity's onKeyDown and onKeyUp.
            return getWindow().superDispatchKeyEvent(event)
                    || event.dispatch(this, getWindow().getDecorView().getKeyDispatcherState(), this);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * MENU, the blue key, the TV context menu key and teletext toggle the drawer, and closing it
     * refocuses the list. BACK runs onBackPressed, and other keys go to the superclass. rval stays
     * false on every path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rval = false;

        // the menu key and some remote control keys toggle the navigation drawer
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_PROG_BLUE ||
                keyCode == KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU || keyCode == KeyEvent.KEYCODE_TV_TELETEXT ) {
            DrawerLayout drawer = (DrawerLayout) DravirenTVApplication.mChannelListActivity.findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
                mAdapter.mRecyclerView.requestFocus();
            } else {
                drawer.openDrawer(GravityCompat.START);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // there might be a fragment on top?
            Log.d(TAG, "onKeyDown - KEYCODE_BACK");
            onBackPressed();
        } else {
            super.onKeyDown(keyCode, event);
            rval = false;
        }

        return rval;


    }

    /**
     * Attaches the application's Facebook CallbackManager to the given button; success, cancel and
     * error all call signInPerEmail.
     */
    public void registerFbButton(LoginButton fb_loginButton) {
        fb_loginButton.registerCallback(DravirenTVApplication.callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        DravirenTVApplication.getAppContext().signInPerEmail();
                    }

                    @Override
                    public void onCancel() {
                        DravirenTVApplication.getAppContext().signInPerEmail();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        DravirenTVApplication.getAppContext().signInPerEmail();
                    }
                });
    }
}
