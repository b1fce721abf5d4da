/*
 * Shows the terms dialog as a swipeable pager. The page content comes from a base pager dialog
 * through two parallel lists: pageStack holds page ids and fragmentStack holds the fragment for
 * each id. On first creation the dialog seeds the terms page and a trailing placeholder page, each
 * with an empty fragment slot. The adapter then builds each fragment on first request and caches
 * it in its slot. Any scroll callback that finds isLastPage() true closes the dialog.
 */
package tv.draviren.ulangotv.dialogs;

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
import tv.draviren.ulangotv.fragments.AgbPageFragment;
import tv.draviren.ulangotv.fragments.FakePageFragment;
import tv.draviren.ulangotv.fragments.FullAgbPageFragment;

public class AgbDialog extends DravirenPagerDialog implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        TAG = "AgbDialog";
        allowBackFromFirst = true;

        // Pages are seeded only on first creation, and the terms page becomes the current item.
        if (savedInstanceState == null) {
            initiate();
            mCurrentItemId = PAGE_AGB;
        }
        // The child fragment manager makes the page fragments belong to this dialog rather than to
        // the hosting activity.
        mPagerAdapter = new AgbPagerAdapter(getChildFragmentManager());
        mPager = (ViewPager) mView.findViewById(R.id.welcome_pager);
        mPager.setAdapter(mPagerAdapter);


        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            boolean lastPageChange = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                int lastIdx = mPagerAdapter.getCount() -1;

                // This runs on every scroll callback, so the dialog closes as soon as the pager
                // reports the last page.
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
                // Each newly selected position is passed on so the base dialog can update its
                // navigation buttons.
                adjustButtons(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return mView;
    }

    /**
     * Every pageStack.add is paired with a null fragmentStack.add, so index i means the same page
     * in both lists and getItem can fill slot i later. The order seeded here is terms page at 0
     * and placeholder at 1.
     */
    private void initiate()  {
        pageStack.add(PAGE_AGB);
        fragmentStack.add(null);

        pageStack.add(PAGE_FAKE);
        fragmentStack.add(null);

        adjustButtons(0);
    }

    @Override
    public void onClick(View view) {
        // The full-text link pushes the full terms page through the base dialog, and the return
        // link closes the dialog.
        if (view.getId() == R.id.full_text_agb) {
            gotoPage(PAGE_FULL_AGB);
        }

        if (view.getId() == R.id.return_tnc) {
            dismiss();
        }
    }


    public class AgbPagerAdapter extends FragmentPagerAdapter {

        public AgbPagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public int getItemPosition(Object object) {
            return getIndexFrom(object);
        }

        @Override
        public long getItemId(int position) {
            // The page id, not the position, serves as the item id, so FragmentPagerAdapter finds
            // an existing fragment by page id even if positions shift.
            return pageStack.get(position);
        }

        @Override
        public int getCount() {
            return pageStack.size();
        }

        @Override
        public Fragment getItem(final int position) {
            Fragment fragment = fragmentStack.get(position);
            // Fragments are built lazily from the page id at the same index and stored back, so
            // later calls for that position reuse the cached instance.
            if (fragment == null) {
                switch (pageStack.get(position)) {
                    case PAGE_AGB:
                        fragment = new AgbPageFragment();
                        break;

                    case PAGE_FULL_AGB:
                        FullAgbPageFragment f = new FullAgbPageFragment();
                        fragment = f;
                        // The full terms page is recorded in allowLeaveLeftRight each time its
                        // fragment is built.
                        allowLeaveLeftRight.add(PAGE_FULL_AGB);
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
