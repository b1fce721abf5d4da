/*
 * Inflates the full AGB layout inside a DravirenPagerDialog, which must be the parent fragment for
 * the cast to hold, and gives that dialog the page's ScrollView. The saved-state check tells a
 * recreated page from a first one.
 */
package tv.draviren.ulangotv.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.dialogs.DravirenPagerDialog;

/**
 * Page id 13: the full AGB text.
 */
public class FullAgbPageFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.full_agb, container, false);
        DravirenPagerDialog parent = (DravirenPagerDialog) getParentFragment();
        // Re-registers under id 13 after recreation.
        if (savedInstanceState != null) {
            parent.reRegister(this, DravirenPagerDialog.PAGE_FULL_AGB);
        }
        // ImpressumPageFragment writes the same field, so it holds the ScrollView of whichever
        // page was created last.
        parent.mScrollView = (ScrollView) root.findViewById(R.id.scrollViewFullAgb);
        return root;
    }
}
