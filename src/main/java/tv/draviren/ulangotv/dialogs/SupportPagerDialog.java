/*
 * Shows a single support page in a swipeable dialog, with an empty filler page after it whose
 * arrival closes the dialog. Creation registers the dialog with the channel list activity, builds
 * the two-entry page list only when there is no saved state, and attaches an adapter that creates
 * fragments lazily from the inherited page id and fragment lists. Page selection updates the
 * buttons through the base class; clicks need no handling here.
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
import tv.draviren.ulangotv.fragments.SupportPageFragment;

public class SupportPagerDialog extends DravirenPagerDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        TAG= "SupportPagerDialog";

        // The activity sees this dialog only until it is dismissed, when the listener clears the
        // field.
        DravirenTVApplication.mChannelListActivity.mSupportDialog = this;
        DravirenTVApplication.mChannelListActivity.mSupportDialogOnDismissListener = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                DravirenTVApplication.mChannelListActivity.mSupportDialog = null;
            }
        };
        DravirenTVApplication.mChannelListActivity.mSupportDialog.setOnDismissListener(DravirenTVApplication.mChannelListActivity.mSupportDialogOnDismissListener);


        // Going back from the first page is not allowed in this dialog.
        allowBackFromFirst = false;



        // Only a fresh creation fills the page lists, so restoring does not add duplicate pages.
        if(savedInstanceState==null) {
            initiate();
            // support page
            mCurrentItemId = PAGE_SUPPORT;
        }

        //init our pageview
        mPagerAdapter = new SupportPagerAdapter(getChildFragmentManager());
        mPager = (ViewPager) mView.findViewById(R.id.welcome_pager);
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            boolean lastPageChange = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                int lastIdx = mPagerAdapter.getCount()-1;

                // reaching the empty end page closes the dialog
                if(isLastPage())
                    dismiss();

                Log.d(TAG, "pos:"+position);

                if(!lastPageChange || position!=lastIdx)
                    return;

            }

            @Override
            public void onPageSelected(int position) {
                adjustButtons(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A drag that starts on the last page sets the flag and calls the terms check; any
                // other state resets it.
                if(isLastPage() && state==ViewPager.SCROLL_STATE_DRAGGING) {
                    lastPageChange = true;
                    finalCheckForAgb();
                } else {
                    lastPageChange = false;
                }
            }
        });


        return mView;
    }

    private void initiate() {

        // pages: support, empty end page
        pageStack.add(PAGE_SUPPORT);
        // Each page id is paired with a null fragment slot, giving support at position 0 and the
        // filler page at position 1.
        fragmentStack.add(null);
        pageStack.add(PAGE_FAKE);
        fragmentStack.add(null);

        adjustButtons(0);


    }

    @Override
    public void onClick(View v) {
    }

    public class SupportPagerAdapter extends FragmentPagerAdapter {

        public SupportPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageStack.size();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = fragmentStack.get(position);
            if(fragment==null) {
                switch (pageStack.get(position)) {
                    case PAGE_SUPPORT:
                        fragment = new SupportPageFragment();
                        // The support page is added to allowLeaveLeftRight the first time its
                        // fragment is built; the cached fragment is returned after that.
                        allowLeaveLeftRight.add(PAGE_SUPPORT);
                        break;
                    case PAGE_FAKE:
                        fragment = new FakePageFragment();
                        break;

                }

                fragmentStack.set(position, fragment);
            }

            return fragment;
        }

        @Override
        public long getItemId(int position) {
            // Using the page id as the item id ties the fragment's name in the FragmentManager to
            // the page kind rather than to its position.
            return pageStack.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return getIndexFrom(object);
        }
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }
    }

}
