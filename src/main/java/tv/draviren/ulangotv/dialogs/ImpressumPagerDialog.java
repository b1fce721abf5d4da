/*
 * Shows the legal notice and a short terms page in a swipeable dialog, followed by an empty filler
 * page whose arrival closes the dialog. On view creation the dialog registers itself with the
 * channel list activity, builds the page list only when there is no saved state, and attaches an
 * adapter that creates fragments lazily from the parallel page id and fragment lists inherited
 * from DravirenPagerDialog. The pager listener refreshes the buttons on each selection and
 * dismisses once the last page is reached. A click on the full terms control moves to the full
 * terms page, which the adapter can build even though it is not in the starting list.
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
import tv.draviren.ulangotv.fragments.AgbPageFragment;
import tv.draviren.ulangotv.fragments.FakePageFragment;
import tv.draviren.ulangotv.fragments.FullAgbPageFragment;
import tv.draviren.ulangotv.fragments.ImpressumPageFragment;
import tv.draviren.ulangotv.fragments.MoreInfoPageFragment;

public class ImpressumPagerDialog extends DravirenPagerDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base call comes before any use of mView, pageStack or the pager, none of which are
        // assigned in this class.
        super.onCreateView(inflater, container, savedInstanceState);

        TAG= "ImpressumPagerDialog";

        // The activity holds this dialog only while it is shown: the dismiss listener set below
        // clears the same field again.
        DravirenTVApplication.mChannelListActivity.mImpressumDialog = this;
        DravirenTVApplication.mChannelListActivity.mImpressumDialogOnDismissListener = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                DravirenTVApplication.mChannelListActivity.mImpressumDialog = null;
            }
        };
        DravirenTVApplication.mChannelListActivity.mImpressumDialog.setOnDismissListener(DravirenTVApplication.mChannelListActivity.mImpressumDialogOnDismissListener);


        // Unlike the settings dialog, going back from the first page is not allowed here.
        allowBackFromFirst = false;



        // Pages are appended only on a fresh creation, so a recreated view does not add a second
        // set of entries.
        if(savedInstanceState==null) {
            initiate();
            // impressum page
            mCurrentItemId = PAGE_IMPRESSUM;
        }

        //init our pageview
        mPagerAdapter = new ImpressumPagerAdapter(getChildFragmentManager());
        mPager = (ViewPager) mView.findViewById(R.id.welcome_pager);
        // The adapter is attached after initiate has filled pageStack, so getCount already reports
        // the three starting pages.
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
                // A drag that starts while the last page is showing sets the flag and runs the
                // terms check; any other state change clears the flag.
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

    private void updateViews(boolean hasEmail, String message ) {
    }

    private void initiate() {

        // pages: impressum, short terms, empty end page
        pageStack.add(PAGE_IMPRESSUM);
        // pageStack and fragmentStack grow in step, one page id and one null slot per page, so one
        // index addresses both. With this order, positions 0, 1 and 2 are impressum, short terms
        // and filler, and the last index is 2.
        fragmentStack.add(null);
        pageStack.add(PAGE_AGB);
        fragmentStack.add(null);
        pageStack.add(PAGE_FAKE);
        fragmentStack.add(null);

        // Sets the buttons for position 0, the page the dialog opens on.
        adjustButtons(0);

    }

    public class ImpressumPagerAdapter extends FragmentPagerAdapter {

        public ImpressumPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageStack.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A null slot means the fragment for that position has not been built yet; once built
            // it is cached, so later calls return the same instance.
            Fragment fragment = fragmentStack.get(position);
            if(fragment==null) {
                switch (pageStack.get(position)) {
                    case PAGE_IMPRESSUM:
                        fragment = new ImpressumPageFragment();
                        break;
                    case PAGE_AGB:
                        fragment = new AgbPageFragment();
                        break;
                    case PAGE_FULL_AGB:
                        fragment = new FullAgbPageFragment();
                        // Full terms and more info pages are recorded in allowLeaveLeftRight when
                        // their fragment is first built.
                        allowLeaveLeftRight.add(PAGE_FULL_AGB);
                        break;
                    case PAGE_FAKE:
                        fragment = new FakePageFragment();
                        break;
                    case PAGE_MORE_INFO:
                        fragment = new MoreInfoPageFragment();
                        allowLeaveLeftRight.add(PAGE_MORE_INFO);
                        break;

                }

                // A page id with no case here leaves the slot null, so the next call for that
                // position tries again.
                fragmentStack.set(position, fragment);
            }

            return fragment;
        }

        @Override
        public long getItemId(int position) {
            // Returning the page id rather than the position makes FragmentPagerAdapter name each
            // fragment after its page kind, so the same kind of page at a new position maps to the
            // same stored fragment.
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


    @Override
    public void onClick(View v) {
        // The full terms control goes to the full terms page; the return control closes the
        // dialog.
        if(v.getId()==R.id.full_text_agb) {
            // full terms page
            gotoPage(PAGE_FULL_AGB);
        } else if(v.getId()==R.id.return_tnc) {
            dismiss();
        }
    }
}
