/*
 * Hosts an AndroidVideoFragment in the video_fragment container, gives it the launching intent's
 * extras, and routes key presses and feedback-dialog callbacks to it. Stream reports go to the
 * application object, tagged with the fragment's current URL. A dialog callback stores a code in
 * mSwitchPlayer. When the dialog is dismissed with a switch or terminate code, playback stops, and
 * one second later the activity finishes with an ACTION_RESULT intent carrying the current
 * position and that code. A back press stops playback and exits the same way with TERMINATE.
 */
package tv.draviren.ulangotv.video.android;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.dialogs.FeedbackDialog;
import tv.draviren.ulangotv.video.vlc.VLCVideoPlayerActivity;

public class AndroidVideoPlayerActivity extends FragmentActivity implements FeedbackDialog.Callback {	
	/**
	 * When true, onKeyDown handles only the stop keys apart from back; within this class it is set
	 * only in onDestroy.
	 */
	public boolean mIsLoading;
	private AndroidVideoFragment firstFragment;
	/**
	 * Starts at 0, which is not checked for in dismissFeedback, so dismissing before any
	 * onTerminateOrSwitch call keeps playing.
	 */
	private Integer mSwitchPlayer = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);

	    // Inflate the layout for this activity
	    setContentView(R.layout.video_fragment);

	    // Create the video fragment with the intent extras
	    Bundle bundle =  getIntent().getExtras();
	    // The fragment is created and added on every onCreate, so a recreated activity adds a new
	    // fragment to the container.
	    firstFragment = new AndroidVideoFragment();
	    firstFragment.setArguments(bundle);

	    // Add the fragment to the 'video_fragment' container
	    getSupportFragmentManager().beginTransaction()
	            .add(R.id.video_fragment, firstFragment).commit();	    
	}
	protected void onPause()
    {
        super.onPause();          
    }
    protected void onStop()
    {
        super.onStop();
    }
	@Override
	public void reportOnCurrentStream(String msg) {			
		// Requires the fragment's urlList to be non-null and currentPosition to be a valid index
		// into it; otherwise the array access throws.
		DravirenTVApplication.getAppContext().report(firstFragment.urlList[firstFragment.currentPosition], msg);
	}

	@Override
	public void reportOnCurrentStream(String msg, String newChannelName,
			String newRegionCode) {		
		DravirenTVApplication.getAppContext().report(firstFragment.urlList[firstFragment.currentPosition], msg, newChannelName, newRegionCode);
	}

	@Override
	public void onTerminateOrSwitch(Integer code) {		
		mSwitchPlayer = code;
	}

	@Override
	public void nextIfAutoscan() {
		
	}
	@Override
	public void onBackPressed() {
		firstFragment.autoscanMode = false;	
		DravirenTVApplication.mChannelListActivity.mAdapter.autoScanMode = false;
		firstFragment.stopPlayback();
		// Back press leaves with TERMINATE after turning autoscan off in both the fragment and
		// the channel list adapter.
		exitOK(VLCVideoPlayerActivity.TERMINATE);	
	}
	@Override
	protected void onDestroy() {            
        mIsLoading = true;
        super.onDestroy();
    }	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back and the B gamepad button always get default handling, whatever the loading state.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
			ret = super.onKeyDown(keyCode, event);
		} else if (mIsLoading) {
			// While loading, only the stop keys are handled
			switch (keyCode) {
				case KeyEvent.KEYCODE_S:
				case KeyEvent.KEYCODE_MEDIA_STOP:
					firstFragment.stopPlayback();
					break;
				default:
					ret = false;
					break;
			}
		} else {
			switch (keyCode) {
				// Menu opens the feedback dialog and reports the key as handled; other keys get
				// default handling.
				case KeyEvent.KEYCODE_MENU:
					showFeedbackDialog();
					break;
				default:
					ret = super.onKeyDown(keyCode, event);
					break;
			}
		}
		return ret;
	}
	private FeedbackDialog feedbackDialog;
	public void showFeedbackDialog() {
    	FragmentManager fm = getSupportFragmentManager();    	
        // Each call builds a new dialog and overwrites the reference, so dismissFeedback only acts
        // on the most recent one.
        feedbackDialog = FeedbackDialog.newInstance(""); 
        feedbackDialog.show(fm, "fragment_fbk_options");        
        feedbackDialog.addCallback(this);        
    }
	@Override
    public void dismissFeedback() {
    	// The null and isAdded checks make a repeated or early dismissal a no-op.
    	if(feedbackDialog != null && feedbackDialog.isAdded()) {
    		feedbackDialog.removeCallback(this);
    		feedbackDialog.dismiss();
    		feedbackDialog = null;    		
    		// Only SWITCH_PLAYER, SWITCH_STREAM and TERMINATE set by onTerminateOrSwitch close the
    		// player; any other value leaves playback running after the dialog is dismissed.
    		if(mSwitchPlayer == VLCVideoPlayerActivity.SWITCH_PLAYER || mSwitchPlayer == VLCVideoPlayerActivity.SWITCH_STREAM || mSwitchPlayer == VLCVideoPlayerActivity.TERMINATE) {
    			firstFragment.stopPlayback();
	    		// mSwitchPlayer is read when the delayed task runs, not when it is posted, so a
	    		// code set within that second is the one returned.
	    		Handler mHandler = new Handler();    			 
	        	mHandler.postDelayed(new Runnable() {	 
	            @Override
	            public void run() {	                    
	            exitOK(mSwitchPlayer); 	            
	            }
	        	},1000);    		
    		}
    	}
    }
 	/**
 	 * Public entry point for leaving the player with a given code; all exits funnel into
 	 * exit_with_retry.
 	 */
 	public void exitOK(Integer retry_code) {
		exitOK_with_retry(retry_code);
	}	
	private void exitOK_with_retry(Integer retry_code) {
		// Every exit reports RESULT_CANCELED; the caller tells the outcome apart by the
		// SWITCH_PLAYER_OR_STREAM extra.
		exit_with_retry(RESULT_CANCELED, retry_code);
	}	
	private void exit_with_retry(int resultCode, Integer retry_code) {
		// Guards against setting the result and finishing twice, for example when a back press and
		// the delayed exit both run.
		if (isFinishing())
			return;
		Intent resultIntent = new Intent(VLCVideoPlayerActivity.ACTION_RESULT);				
		// With no fragment or an empty URL list, the result intent carries only its action and no
		// position or code extras.
		if(firstFragment != null && firstFragment.urlList != null && firstFragment.urlList.length > 0) {
			resultIntent.putExtra("current_pos",firstFragment.currentPosition);		
			resultIntent.putExtra(VLCVideoPlayerActivity.SWITCH_PLAYER_OR_STREAM, retry_code);			
		}
		setResult(resultCode, resultIntent);
		finish();
	}
	/**
	 * Only logs the new orientation; the layout and fragment are left untouched.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
	    Log.d("tag", "config changed");
	    super.onConfigurationChanged(newConfig);                  
	    int orientation = newConfig.orientation;
	    switch (orientation) {
	    case Configuration.ORIENTATION_PORTRAIT:
	        Log.d("tag", "Portrait");
	        break;
	 
	    case Configuration.ORIENTATION_LANDSCAPE:
	        Log.d("tag", "Landscape");
	        break;
	 
	    default:
	        Log.w("tag", "other: " + orientation);
	    }
	}

}
