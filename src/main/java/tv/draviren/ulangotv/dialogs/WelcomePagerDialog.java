/*
 * Runs the onboarding and sign-in flow as a paged dialog over the channel list activity. Two
 * parallel inherited lists drive it: pageStack holds page ids and fragmentStack holds the matching
 * fragments. The inner adapter reads both to report the page count, and it builds each page's
 * fragment the first time that page is asked for. Page fragments route their buttons back to this
 * dialog, so onClick is the one dispatcher. It switches pages through gotoPage, calls into the
 * application object, or restarts the activity. A page-change listener re-runs finalCheckForAgb
 * around the last page and calls adjustButtons on each selection.
 */
package tv.draviren.ulangotv.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.channellist.ChannelListActivity;
import tv.draviren.ulangotv.fragments.AccountConflictPageFragment;
import tv.draviren.ulangotv.fragments.AddTVPageFragment;
import tv.draviren.ulangotv.fragments.AgbPageFragment;
import tv.draviren.ulangotv.fragments.FakePageFragment;
import tv.draviren.ulangotv.fragments.ForgotPasswordPageFragment;
import tv.draviren.ulangotv.fragments.MoreInfoPageFragment;
import tv.draviren.ulangotv.fragments.RealyNewPageFragment;
import tv.draviren.ulangotv.fragments.SignInPageFragment;
import tv.draviren.ulangotv.fragments.SignUpPageFragment;
import tv.draviren.ulangotv.fragments.VersionChangesPageFragment;
import tv.draviren.ulangotv.fragments.WelcomePageFragment;
import tv.draviren.ulangotv.fragments.WelcomeSummaryPageFragment;

public class WelcomePagerDialog extends DravirenPagerDialog {
    private static final boolean DEBUG = true;
    /**
     * Bundle key under which onClick passes PAGE_AGB to the AgbDialog it opens.
     */
    public static final String PAGE_KEY = "wd.page_key";

    /**
     * Set by page fragments as they inflate their layouts; the forgot-password page fills
     * mViewEmail, mErrorMsg and mSuccessMsg. Each field stays null until a page sets it, and a
     * newer page replaces it.
     */
    public TextView mViewEmail;
    public TextView mViewPassword;
    public TextView mErrorMsg;
    public TextView mSuccessMsg;
    /**
     * Holds the dialog opened by the review button; each press creates a new instance and
     * overwrites this field.
     */
    public AgbDialog mAgbPageDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The lookup of the pager below goes through mView, which the base onCreateView must set;
        // the base call's return value is not used.
        super.onCreateView(inflater, container, savedInstanceState);
        // TAG is an inherited field assigned after the base call, so anything the base
        // onCreateView does with TAG happens before it holds this name.
        TAG = "WelcomePagerDialog";

        // Registers this dialog on the channel list activity and clears that activity's reference
        // again on dismiss, so it never holds a dismissed welcome dialog; after a restart the
        // static already names the new activity, whose welcome dialog stays.
        final ChannelListActivity activity = DravirenTVApplication.mChannelListActivity;
        DravirenTVApplication.mChannelListActivity.mWelcomeDialog = WelcomePagerDialog.this;
        DravirenTVApplication.mChannelListActivity.mWelcomeDialogOnDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.mWelcomeDialog = null;
            }
        };
        DravirenTVApplication.mChannelListActivity.mWelcomeDialog.setOnDismissListener(DravirenTVApplication.mChannelListActivity.mWelcomeDialogOnDismissListener);

        allowBackFromFirst = false;
        // Only a fresh start builds the page list. On a restore the inherited stacks are kept, and
        // each page fragment calls reRegister from its own onCreateView.
        if (savedInstanceState == null) {
            initiate();
            mCurrentItemId = PAGE_WELCOME;  // for the welcome dialog this is a page id, not the position
        }
        // A new adapter is made on every view creation but reads the same stacks, so its count
        // follows pageStack as pages are appended.
        mPagerAdapter = new WelcomePagerAdapter(getChildFragmentManager());
        (mPager = (ViewPager) mView.findViewById(R.id.welcome_pager)).setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // True from the moment a drag begins on the last page; any other scroll-state change
            // clears it.
            boolean lastPageChange = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                int lastIdx = mPagerAdapter.getCount() - 1;
                // onPageScrolled fires on every scroll frame, so finalCheckForAgb may run many
                // times while the last page is on screen and has to tolerate repeated calls.
                if (isLastPage()) {
                    finalCheckForAgb();
                }
                if (lastPageChange && position == lastIdx) {
                }
            }

            @Override
            public void onPageSelected(int position) {
                // adjustButtons receives a pager position, not a page id; initiate calls it with
                // position 0.
                adjustButtons(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The user starts a drag while on the last page.
                if (isLastPage() && state == ViewPager.SCROLL_STATE_DRAGGING) {
                    lastPageChange = true;
                    finalCheckForAgb();
                } else {
                    // Settling, idle, or a drag on any other page resets the flag.
                    lastPageChange = false;
                }
            }
        });
        return mView;
    }

    private void updateViews(boolean success, String msg) {
    }

    @Override
    public void setStyle(int style, @StyleRes int theme) {
        super.setStyle(style, theme);
    }

    /**
     * Builds the default page sequence when the application's initState() returns 0. The sequence
     * is welcome, then version-changes for a returning user or the new-user page otherwise, then
     * summary and the trailing fake page. For a returning user that gives [WELCOME,
     * VERSION_CHANGES, SUMMARY, FAKE], positions 0 to 3. Each id is paired with a null fragment
     * slot that getItem fills later, so both lists must keep the same length and order. Any other
     * initState leaves both lists unchanged.
     */
    private void initiate() {
        if (DravirenTVApplication.getAppContext().initState() == 0) {
            pageStack.add(PAGE_WELCOME);
            fragmentStack.add(null);
            if (DravirenTVApplication.getAppContext().isReturningUser()) {
                pageStack.add(PAGE_VERSION_CHANGES);
                fragmentStack.add(null);
            } else {
                pageStack.add(PAGE_REALY_NEW);
                fragmentStack.add(null);
            }
            pageStack.add(PAGE_SUMMARY);
            fragmentStack.add(null);
            pageStack.add(PAGE_FAKE);
            fragmentStack.add(null);
        }
        // Runs on every fresh start, even when initState was not 0 and no page was added.
        adjustButtons(0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_new_tv) {
            gotoPage(PAGE_ADD_TV);
        } else if (v.getId() == R.id.button_more_info) {
            gotoPage(PAGE_MORE_INFO);
        } else if (v.getId() == R.id.button_restart) {
            DravirenTVApplication.mChannelListActivity.restartApp(true);
        } else if (v.getId() == R.id.button_go_to_sign_in || v.getId() == R.id.button2_go_to_sign_in) {
            gotoPage(PAGE_SIGN_IN);
        } else if (v.getId() == R.id.button_go_to_sign_up) {
            gotoPage(PAGE_SIGN_UP);
        } else if (v.getId() == R.id.forgot_password) {
            gotoPage(PAGE_FORGOT_PASSWORD);
        } else if (v.getId() == R.id.button_disconnect_device) {
            //Disconnect Device
            DravirenTVApplication.getAppContext().unregisterDevice();
            // The restart runs 2000 ms later on a Handler bound to the current thread's looper.
            // Nothing waits for unregisterDevice to finish; only the fixed delay separates the two
            // calls.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //restart app
                    DravirenTVApplication.mChannelListActivity.restartApp(true);
                }
            }, 2000);
        } else if (v.getId() == R.id.button_handle_conflict) {
            gotoPage(PAGE_ACCOUNT_CONFLICT);
        } else if (v.getId() == R.id.button_reset_password) {
            // The returned value is a message key that is empty when there is nothing to show;
            // displayError turns it into text.
            String displayMessage = DravirenTVApplication.getAppContext().newPasswordFromEmail();
            displayError(displayMessage);
        } else if (v.getId() == R.id.button_review_agb) {
            // Shown on the child fragment manager under the tag agb_dialog, with PAGE_AGB passed
            // in its arguments.
            FragmentManager fm = getChildFragmentManager();
            mAgbPageDialog = new AgbDialog();
            Bundle args = new Bundle();
            args.putInt(PAGE_KEY, PAGE_AGB);
            mAgbPageDialog.setArguments(args);
            mAgbPageDialog.show(fm, "agb_dialog");
        } else if (v.getId() == R.id.checkBox_agb_accepted) {
            // The checkbox state is pushed to the application on every click, so unchecking
            // withdraws the earlier acceptance.
            DravirenTVApplication.getAppContext().setAgbAccepted(((CheckBox) v).isChecked());
        } else if (v.getId() == R.id.accepted_continue) {
            finalCheckForAgb();
        } else if (v.getId() == R.id.button_sign_up_email) {
            String displayMessage = DravirenTVApplication.getAppContext().signUpPerEmail();
            displayError(displayMessage);
        } else if (v.getId() == R.id.button_sign_in_per_email) {
            DravirenTVApplication.getAppContext().signInPerEmail();
        } else if (v.getId() == R.id.button_next_later) {
            gotoNextPage();
        }
    }

    /**
     * Maps a message key from the application to a localised string and shows it in mErrorMsg. An
     * empty key returns early and leaves the error view as it was. Any unrecognised key, e.g.
     * "timeout", falls to the default branch and shows the internal_error text. A null key would
     * throw at equals, and mErrorMsg must already have been set by the page that holds the clicked
     * button.
     */
    private void displayError(String displayMessage) {
        if (displayMessage.equals("")) {      //No messages
            return;
        }
        String rMsg;
        switch (displayMessage) {
            case "email_regex_error":
                rMsg = getString(R.string.email_regex_error);
                break;
            case "password_to_short":
                rMsg = getString(R.string.password_to_short);
                break;
            case "internal_error":
                rMsg = getString(R.string.internal_error);
                break;
            default:
                rMsg = getString(R.string.internal_error);
                break;
        }
        mErrorMsg.setText(rMsg);
        mErrorMsg.setVisibility(View.VISIBLE);
    }

    /********* FRAGMENT_ADAPTER *************************************************/

    public class WelcomePagerAdapter extends FragmentPagerAdapter {

        public WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The count is the live size of pageStack, so pages appended to it appear once the
            // adapter is notified of the change.
            return pageStack.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the cached fragment for the position, or creates one from the page id and
            // stores it back in fragmentStack, so each position builds its fragment at most once.
            // Welcome, version-changes and more-info also add their id to allowLeaveLeftRight when
            // they are created. An unknown id leaves the fragment null, and that null is stored
            // and returned.
            Fragment fragment = fragmentStack.get(position);
            if (fragment == null) {
                switch (pageStack.get(position)) {
                    case PAGE_WELCOME:
                        allowLeaveLeftRight.add(PAGE_WELCOME);
                        fragment = new WelcomePageFragment();
                        break;
                    case PAGE_VERSION_CHANGES:
                        fragment = new VersionChangesPageFragment();
                        allowLeaveLeftRight.add(PAGE_VERSION_CHANGES);
                        break;
                    case PAGE_REALY_NEW:
                        fragment = new RealyNewPageFragment();
                        break;
                    case PAGE_SUMMARY:
                        fragment = new WelcomeSummaryPageFragment();
                        break;
                    case PAGE_ADD_TV:
                        fragment = new AddTVPageFragment();
                        break;
                    case PAGE_MORE_INFO:
                        fragment = new MoreInfoPageFragment();
                        allowLeaveLeftRight.add(PAGE_MORE_INFO);
                        break;
                    case PAGE_SIGN_IN:
                        fragment = new SignInPageFragment();
                        break;
                    case PAGE_FORGOT_PASSWORD:
                        fragment = new ForgotPasswordPageFragment();
                        break;
                    case PAGE_SIGN_UP:
                        fragment = new SignUpPageFragment();
                        break;
                    case PAGE_ACCOUNT_CONFLICT:
                        fragment = new AccountConflictPageFragment();
                        break;
                    case PAGE_AGB:
                        fragment = new AgbPageFragment();
                        break;
                    case PAGE_FAKE:
                        fragment = new FakePageFragment();
                        break;
                    default:
                        break;
                }
                fragmentStack.set(position, fragment);
            }
            return fragment;
        }

        @Override
        public long getItemId(int position) {
            // Item ids are page ids, not positions, so FragmentPagerAdapter tags each fragment by
            // its page id. A page that moves to a new position therefore keeps its fragment.
            return pageStack.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // The position is looked up through the base dialog's getIndexFrom.
            // FragmentPagerAdapter treats POSITION_NONE as removal and POSITION_UNCHANGED as kept.
            return getIndexFrom(object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }
    }
// WelcomePagerAdapter ---------------------------------------------

}
