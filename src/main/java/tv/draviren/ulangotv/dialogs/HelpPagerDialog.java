/*
 * Shows a help pager with a more-info page followed by a placeholder page, using the same parallel
 * pageStack and fragmentStack scheme from the base pager dialog. While the dialog is open it
 * registers itself on the application's channel list activity as mHelpDialog, and a dismiss
 * listener clears that reference. Starting a drag while on the last page flags the change and
 * calls finalCheckForAgb. Any scroll callback that finds isLastPage() true dismisses the dialog.
 */
package tv.draviren.ulangotv.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.fragments.FakePageFragment;
import tv.draviren.ulangotv.fragments.MoreInfoPageFragment;

public class HelpPagerDialog extends DravirenPagerDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        TAG = "HelpPagerDialog";
        // The dialog publishes itself on the channel list activity. The listener stored there sets
        // the field back to null on dismissal, so the activity does not keep a closed dialog.
        DravirenTVApplication.mChannelListActivity.mHelpDialog = this;
        DravirenTVApplication.mChannelListActivity.mHelpDialogOnDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DravirenTVApplication.mChannelListActivity.mHelpDialog = null;
            }
        };
        DravirenTVApplication.mChannelListActivity.mHelpDialog.setOnDismissListener(DravirenTVApplication.mChannelListActivity.mHelpDialogOnDismissListener);

        // Unlike the terms dialog, this one sets allowBackFromFirst to false.
        allowBackFromFirst = false;

        // Pages are seeded only on first creation, with the more-info page as the current item.
        if (savedInstanceState == null) {
            initiate();
            mCurrentItemId = PAGE_MORE_INFO;
        }
        mPagerAdapter = new HelpPagerAdapter(getChildFragmentManager());
        mPager = (ViewPager) mView.findViewById(R.id.welcome_pager);
        mPager.setAdapter(mPagerAdapter);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            boolean lastPageChange = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                int lastIdx = mPagerAdapter.getCount() -1;

                // This is checked on every scroll callback, so reaching the last page closes the
                // dialog at once.
                if (isLastPage())
                    dismiss();

                Log.d(TAG,"pos:" + position);
                if (lastPageChange) {
                    if( position == lastIdx) {
                        // no action
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                adjustButtons(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The check runs only when a drag begins on the last page. Any other state,
                // including settling or idle, resets the flag.
                if( isLastPage() && state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // change will occur
                    lastPageChange = true;
                    finalCheckForAgb();
                }
                else
                    lastPageChange = false;
            }
        });

        return mView;
    }

    /**
     * Each page id is paired with a null fragment slot at the same index: more-info at 0 and
     * placeholder at 1. Position 0 then sets the initial buttons.
     */
    private void initiate()  {
        pageStack.add(PAGE_MORE_INFO);
        fragmentStack.add(null);

        pageStack.add(PAGE_FAKE);
        fragmentStack.add(null);

        adjustButtons(0);
    }

    @Override
    public void onClick(View view) {
        // The same two view ids as in the terms dialog: one pushes the full terms page through
        // gotoPage, and the other closes the dialog.
        if (view.getId() == R.id.full_text_agb) {
            gotoPage(PAGE_FULL_AGB);
        }

        if (view.getId() == R.id.return_tnc) {
            dismiss();
        }
    }


    public class HelpPagerAdapter extends FragmentPagerAdapter {

        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public int getItemPosition(Object object) {
            return getIndexFrom(object);
        }

        @Override
        public long getItemId(int position) {
            // The page id is the item id, so FragmentPagerAdapter can reattach a cached fragment
            // by page identity.
            return pageStack.get(position);
        }

        @Override
        public int getCount() {
            return pageStack.size();
        }

        @Override
        public Fragment getItem(final int position) {
            Fragment fragment = fragmentStack.get(position);
            // Only the two seeded page ids have cases here. Each fragment is created once and
            // stored back into its slot.
            if (fragment == null) {
                switch (pageStack.get(position)) {
                    case PAGE_MORE_INFO:
                        fragment = new MoreInfoPageFragment();
                        // The more-info page is recorded in allowLeaveLeftRight whenever its
                        // fragment is built.
                        allowLeaveLeftRight.add(PAGE_MORE_INFO);
                        break;
                    case PAGE_FAKE:
                        fragment = new FakePageFragment();
                        break;
                } // switch
                fragmentStack.set(position,fragment);
            }
            return fragment;
        }


        @Override
        public void finishUpdate(ViewGroup pager) {
            super.finishUpdate(pager);
        }

    }
}
