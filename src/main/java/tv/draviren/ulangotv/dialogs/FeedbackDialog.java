/*
 * Collects user feedback on the stream that is playing. Button clicks and rating icons turn into
 * feedback codes such as "User:PLUS1", and the dialog sends them to every registered Callback
 * through small private fan-out helpers. Create it through newInstance, because onCreate reads the
 * title from the arguments bundle, and register callbacks with addCallback before the user acts.
 * The plus and minus icons are wired in onResume, where Android TV shows a highlighted image on
 * focus. Autoscan controls appear only when the application context reports a scout or admin, and
 * they change the channel list adapter that the application's channel list activity holds.
 */
package tv.draviren.ulangotv.dialogs;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.videolan.vlc.util.AndroidDevices;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.channel.Channel;
import tv.draviren.ulangotv.channellist.ChannelAdapter;
import tv.draviren.ulangotv.util.Boast;
import tv.draviren.ulangotv.video.vlc.VLCVideoPlayerActivity;

public class FeedbackDialog extends DialogFragment
        implements View.OnClickListener,View.OnFocusChangeListener,DialogInterface.OnKeyListener {
    /**
     * The two text fields supply the corrected region code and channel name for the channel-fix
     * report.
     */
    private EditText mRegionCode;
    private EditText mChannelName;
    /**
     * The rating icons are held in fields, unlike the other buttons, because onResume wires their
     * click and focus listeners after the view exists.
     */
    private ImageView mPlus1Button;
    private ImageView mPlus2Button;
    private ImageView mPlus3Button;
    private ImageView mMinus1Button;
    private ImageView mMinus2Button;
    private ImageView mMinus3Button;

    String mTitle;
    /**
     * The registered listeners; each report, advance, dismiss or switch is delivered to all of
     * them in insertion order.
     */
    private final ArrayList<Callback> mCallbacks = new ArrayList<>();


    /**
     * One fan-out helper per Callback method. Each passes its arguments unchanged to every
     * listener.
     */
    private void reportOnCurrentStream(String feedbackType) {
        for (Callback callback : mCallbacks) {
            callback.reportOnCurrentStream(feedbackType);
        }
    }

    private void reportOnCurrentStream(String feedbackType,String newChannelName,String newRegionCode) {
        for (Callback callback : mCallbacks) {
            callback.reportOnCurrentStream(feedbackType,newChannelName,newRegionCode);
        }
    }

    private void nextIfAutoscan() {
        for (Callback callback : mCallbacks) {
            callback.nextIfAutoscan();
        }
    }

    private void dismissFeedback() {
        // A copy, since a callback removes itself from mCallbacks while it dismisses.
        for (Callback callback : new ArrayList<>(mCallbacks)) {
            callback.dismissFeedback();
        }
    }

    /**
     * The action code is passed unchanged to each callback. onClick uses SWITCH_PLAYER and
     * SWITCH_STREAM.
     */
    public void terminateOrSwitch(Integer action) {
        // This version check has an empty body, so every API level takes the same path.
        if( Build.VERSION.SDK_INT >= 19)  {
        }

        for (Callback callback : mCallbacks) {
            callback.onTerminateOrSwitch(action);
        }
    }

    /**
     * The only place the "title" argument is set, so a dialog that does not come from here has no
     * arguments for onCreate to read.
     */
    public static FeedbackDialog newInstance(String title) {
        FeedbackDialog f = new FeedbackDialog();

        Bundle args = new Bundle();
        args.putString("title", title);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitle = getArguments().getString("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each feedback button shares this dialog as its click listener, and onClick tells them
        // apart by view id.
        View view = inflater.inflate(R.layout.feedback, container);

        TextView vTitle = (TextView) view.findViewById(R.id.title);
        vTitle.setText(mTitle);

        // DravirenTv feedback view
        Button mWrongChannelButton = (Button) view.findViewById(R.id.wrong_channel);
        mWrongChannelButton.setOnClickListener(this);

        Button mAdultContentButton = (Button) view.findViewById(R.id.adult_content);
        mAdultContentButton.setOnClickListener(this);

        Button mIrrelevantContentButton = (Button) view.findViewById(R.id.irrelevant_for_us);
        mIrrelevantContentButton.setOnClickListener(this);

        Button mNoAudioContentButton = (Button) view.findViewById(R.id.no_audio);
        mNoAudioContentButton.setOnClickListener(this);

        Button mNoVideoContentButton = (Button) view.findViewById(R.id.no_video);
        mNoVideoContentButton.setOnClickListener(this);

        Button mBadQualityButton = (Button) view.findViewById(R.id.bad_quality);
        mBadQualityButton.setOnClickListener(this);

        mPlus1Button = (ImageView) view.findViewById(R.id.plus1);
        mPlus2Button = (ImageView) view.findViewById(R.id.plus2);
        mPlus3Button = (ImageView) view.findViewById(R.id.plus3);
        mMinus1Button = (ImageView) view.findViewById(R.id.minus1);
        mMinus2Button = (ImageView) view.findViewById(R.id.minus2);
        mMinus3Button = (ImageView) view.findViewById(R.id.minus3);

        Button mReportChannelFixButton = (Button) view.findViewById(R.id.report_channel_fix);
        mReportChannelFixButton.setOnClickListener(this);

        Button mSwitchPlayerButton = (Button) view.findViewById(R.id.switch_player);
        mSwitchPlayerButton.setOnClickListener(this);

        Button mSwitchStreamButton = (Button) view.findViewById(R.id.switch_stream);
        mSwitchStreamButton.setOnClickListener(this);

        mRegionCode = (EditText) view.findViewById(R.id.region_code);
        mChannelName = (EditText) view.findViewById(R.id.channel_name);

        TextView tv = (TextView) view.findViewById(R.id.title_autoscan);
        Button button_autoscan_on = (Button) view.findViewById(R.id.autoscan_on);
        Button button_autoscan_off = (Button) view.findViewById(R.id.autoscan_off);
        // Only scouts and admins see the autoscan title and buttons and get click listeners on
        // them; for others the views are GONE and stay unwired.
        if (DravirenTVApplication.getAppContext().isScoutOrAdmin()) {
            tv.setVisibility(View.VISIBLE);

            button_autoscan_on.setVisibility(View.VISIBLE);
            button_autoscan_on.setOnClickListener(this);

            button_autoscan_off.setVisibility(View.VISIBLE);
            button_autoscan_off.setOnClickListener(this);
        } else {
            tv.setVisibility(View.GONE);

            button_autoscan_on.setVisibility(View.GONE);

            button_autoscan_off.setVisibility(View.GONE);
        }

        // onKey returns false, so key events still get the dialog's default handling.
        getDialog().setOnKeyListener(this);
        return view;
    }

    @MainThread
    public synchronized void addCallback(Callback cb) {
        if (!mCallbacks.contains(cb)) {
            mCallbacks.add(cb);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are installed on every resume. The icon image follows focus: for plus1, focus
        // on an Android TV device shows plus1_selected, and losing focus, or any focus on a non-TV
        // device, shows plus1. The same holds for the other five icons.
        mPlus1Button.setOnClickListener(this);
        mPlus1Button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                mPlus1Button.setImageResource((hasFocus && AndroidDevices.isAndroidTv()) ? R.drawable.plus1_selected : R.drawable.plus1);
            }});

        mPlus2Button.setOnClickListener(this);
        mPlus2Button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                mPlus2Button.setImageResource((hasFocus && AndroidDevices.isAndroidTv()) ? R.drawable.plus2_selected : R.drawable.plus2);
            }});

        mPlus3Button.setOnClickListener(this);
        mPlus3Button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                mPlus3Button.setImageResource((hasFocus && AndroidDevices.isAndroidTv())? R.drawable.plus3_selected : R.drawable.plus3);
            }});

        mMinus1Button.setOnClickListener(this);
        mMinus1Button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                mMinus1Button.setImageResource((hasFocus && AndroidDevices.isAndroidTv()) ? R.drawable.minus1_selected : R.drawable.minus1);
            }});

        mMinus2Button.setOnClickListener(this);
        mMinus2Button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                mMinus2Button.setImageResource((hasFocus && AndroidDevices.isAndroidTv()) ? R.drawable.minus2_selected : R.drawable.minus2);
            }});

        mMinus3Button.setOnClickListener(this);
        mMinus3Button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                mMinus3Button.setImageResource((hasFocus && AndroidDevices.isAndroidTv()) ? R.drawable.minus3_selected : R.drawable.minus3);
            }});

        // On Android TV the first rating icon takes focus so D-pad navigation has a starting
        // point; onViewCreated makes the same request earlier.
        if( AndroidDevices.isAndroidTv())
            mPlus1Button.requestFocus();
    }


    @MainThread
    public synchronized void removeCallback(Callback cb) {
        mCallbacks.remove(cb);
    }

    @Override
    public void onClick(View view) {
        // The adapter is read from the static activity field on every click, even though only the
        // autoscan cases use it.
        ChannelAdapter adapter = DravirenTVApplication.mChannelListActivity.mAdapter;
        switch (view.getId()) {
            case R.id.plus1: //add channel
                // Each rating sends its own code, then shows a toast, then asks the callbacks to
                // advance if autoscan is running. The three plus codes share the added message,
                // and the three minus codes share the removed message.
                reportOnCurrentStream("User:PLUS1");
                thankYou(R.string.added_to_playlist);
                nextIfAutoscan();
                break;
            case R.id.plus2: //add channel
                reportOnCurrentStream("User:PLUS2");
                thankYou(R.string.added_to_playlist);
                nextIfAutoscan();
                break;
            case R.id.plus3: //add channel
                reportOnCurrentStream("User:PLUS3");
                thankYou(R.string.added_to_playlist);
                nextIfAutoscan();
                break;
            case R.id.minus1: // remove channel
                reportOnCurrentStream("User:MINUS1");
                thankYou(R.string.removed_from_playlist);
                nextIfAutoscan();
                break;
            case R.id.minus2: // remove channel
                reportOnCurrentStream("User:MINUS2");
                thankYou(R.string.removed_from_playlist);
                nextIfAutoscan();
                break;
            case R.id.minus3: // remove channel
                reportOnCurrentStream("User:MINUS3");
                thankYou(R.string.removed_from_playlist);
                nextIfAutoscan();
                break;
            case R.id.switch_stream: //switch stream
                // Switching sends the action code first, then thanks the user, then closes the
                // dialog through the callbacks.
                terminateOrSwitch(VLCVideoPlayerActivity.SWITCH_STREAM);
                thankYou(R.string.switching_stream);
                dismissFeedback();
                break;
            case R.id.switch_player: // switch player
                terminateOrSwitch(VLCVideoPlayerActivity.SWITCH_PLAYER);
                thankYou(R.string.switching_player);
                dismissFeedback();
                break;
            case R.id.autoscan_on:
                // The current channel position is saved when autoscan is switched on, and the
                // selection at that position is clicked so playback starts from there. The player
                // of the channel at the channel node's position is then reset before the dialog
                // closes.
                adapter.autoScanMode = true;
                // remember position only now
                adapter.savePositionOnAutoscan = adapter.getChannelPosition();

                adapter.tryClickSelection(adapter.getChannelPosition()); // play starting from actual position
                Channel channel = DravirenTVApplication.mChannelListActivity.getChannelNode().getDataset().get(DravirenTVApplication.mChannelListActivity.getChannelNode().getChannelPosition());
                channel.getCurrent().resetPlayer();
                dismissFeedback();
                break;
            case R.id.autoscan_off:
                // The flag is cleared before nextIfAutoscan, so the callbacks run with autoscan
                // already off.
                adapter.autoScanMode = false;
                nextIfAutoscan();
                dismissFeedback();
                break;
            case R.id.wrong_channel:
                // Unlike the other report buttons, a wrong-channel report does not call
                // nextIfAutoscan.
                reportOnCurrentStream("User:WRONG_CHANNEL");
                thankYou(R.string.thanks_for_feedback);
                break;
            case R.id.adult_content:
                reportOnCurrentStream("User:ADULT_CONTENT");
                thankYou(R.string.thanks_for_feedback);
                nextIfAutoscan();
                break;
            case R.id.irrelevant_for_us:
                reportOnCurrentStream("User:IRRELEVANT_FOR_US");
                thankYou(R.string.thanks_for_feedback);
                nextIfAutoscan();
                break;
            case R.id.no_audio:
                reportOnCurrentStream("User:NO_AUDIO");
                thankYou(R.string.thanks_for_feedback);
                nextIfAutoscan();
                break;
            case R.id.no_video:
                reportOnCurrentStream("User:NO_VIDEO");
                thankYou(R.string.thanks_for_feedback);
                nextIfAutoscan();
                break;
            case R.id.bad_quality:
                reportOnCurrentStream("User:BAD_QUALITY");
                thankYou(R.string.thanks_for_feedback);
                nextIfAutoscan();
                break;
            case R.id.report_channel_fix:
                String mNewChannelName = mChannelName.getText().toString();
                String mNewRegionCode = mRegionCode.getText().toString();
                // A report is sent only if at least one field has text. For example, empty name
                // and empty region send nothing and show no toast. Name "X" with an empty region
                // sends "X" and an empty string.
                if(mNewChannelName.length() >0 || mNewRegionCode.length() >0) {
                    reportOnCurrentStream("User:REPORT_CHANNEL_FIX",mNewChannelName,mNewRegionCode);
                    thankYou(R.string.thanks_for_feedback);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if( AndroidDevices.isAndroidTv())
            mPlus1Button.requestFocus();

    }

    /**
     * Each confirmation is a short toast shown through Boast in the host activity.
     */
    private void thankYou(int messageId) {
        Boast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Implemented by whatever hosts playback. onClick calls these methods in a fixed order: report
     * first, then advance or switch, then dismiss.
     */
    public interface Callback {
        void reportOnCurrentStream(String feedbackType);
        void reportOnCurrentStream(String feedbackType,String newChannelName,String newRegionCode);
        void nextIfAutoscan();
        void dismissFeedback();
        void onTerminateOrSwitch(Integer action);
    }

    @Override
    public void onFocusChange(View view, boolean b) {

    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return false;
    }
}
