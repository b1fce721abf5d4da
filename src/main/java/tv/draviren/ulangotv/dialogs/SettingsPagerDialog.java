/*
 * Shows a single settings page in a swipeable dialog, with an empty filler page after it that
 * closes the dialog when reached. Creation registers the dialog with the channel list activity,
 * fills the page lists only when there is no saved state, and attaches an adapter that builds each
 * fragment on first request and caches it at the same index. Clicking the alternate player
 * checkbox flips a stored user setting.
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
import tv.draviren.ulangotv.fragments.SettingsPageFragment;

public class SettingsPagerDialog extends DravirenPagerDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        TAG= "SettingsPagerDialog";

        inflater.inflate(R.layout.settings, container, false);

        // The activity keeps a reference to this dialog until it is dismissed, when the listener
        // below sets it back to null.
        DravirenTVApplication.mChannelListActivity.mSettingsDialog = this;
        DravirenTVApplication.mChannelListActivity.mSettingsDialogOnDismissListener = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                DravirenTVApplication.mChannelListActivity.mSettingsDialog = null;
            }
        };
        DravirenTVApplication.mChannelListActivity.mSettingsDialog.setOnDismissListener(DravirenTVApplication.mChannelListActivity.mSettingsDialogOnDismissListener);


        // Here going back from the first page is allowed, unlike the notice and support dialogs.
        allowBackFromFirst = true;



        // Skipping initiate when state is being restored keeps the page lists from being appended
        // twice.
        if(savedInstanceState==null) {
            initiate();
            // settings page
            mCurrentItemId = PAGE_SETTINGS;
        }

        //init our pageview
        mPagerAdapter = new SettingsPagerAdapter(getChildFragmentManager());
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
                // Starting a drag while on the last page raises the flag and runs the terms check;
                // every other state clears the flag.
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

        // pages: settings, empty end page
        pageStack.add(PAGE_SETTINGS);
        // Page ids and fragment slots are added in pairs, so position 0 is settings, position 1 is
        // the filler page and getCount returns 2.
        fragmentStack.add(null);
        pageStack.add(PAGE_FAKE);
        fragmentStack.add(null);

        adjustButtons(0);

    }

    @Override
    public void onClick(View v) {
        // The stored value for key 16 is read as a boolean, negated and written back as text: a
        // stored true becomes "false" and the reverse.
        if(v.getId()==R.id.checkBox_use_alternate_player) {
            // toggle the alternate player setting
            DravirenTVApplication.getAppContext().setUserData(16,
                    Boolean.toString(!DravirenTVApplication.getAppContext().getUserDataBoolean(16)));
        }
    }

    public class SettingsPagerAdapter extends FragmentPagerAdapter {

        public SettingsPagerAdapter(FragmentManager fm) {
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
                    case PAGE_SETTINGS:
                        fragment = new SettingsPageFragment();
                        // The settings page is added to allowLeaveLeftRight when its fragment is
                        // first built.
                        allowLeaveLeftRight.add(PAGE_SETTINGS);
                        break;
                    case PAGE_FAKE:
                        fragment = new FakePageFragment();
                        break;

                }

                // An unmatched page id stores null, so the fragment is requested again next time.
                fragmentStack.set(position, fragment);
            }

            return fragment;
        }

        @Override
        public long getItemId(int position) {
            // The page id, not the position, serves as the item id, so FragmentPagerAdapter names
            // the fragment after its page kind.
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
