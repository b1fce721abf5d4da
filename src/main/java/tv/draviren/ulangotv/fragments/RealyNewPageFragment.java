/*
 * Builds the PAGE_REALY_NEW page, which initiate places for users who are not returning. Its four
 * buttons are add TV, more info, next/later and the second sign-in button. They send clicks and
 * focus to the parent, whose onClick routes them to the add-TV page, the more-info page, the next
 * page and the sign-in page. Its scroll view becomes the parent's mScrollView.
 */
package tv.draviren.ulangotv.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.dialogs.DravirenPagerDialog;

public class RealyNewPageFragment extends Fragment {
    ScrollView scrollView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.realy_new, container, false);
        DravirenPagerDialog parent = (DravirenPagerDialog) getParentFragment();
        scrollView = parent.mScrollView = (ScrollView) root.findViewById(R.id.scrollView10);

        // Registration happens here only on restore; on a fresh start the adapter's getItem
        // creates the page and stores it in the fragment stack.
        if (savedInstanceState != null) {
            parent.reRegister(this, DravirenPagerDialog.PAGE_REALY_NEW);
        }

        Button addNewTV = (Button) root.findViewById(R.id.add_new_tv);
        addNewTV.setOnClickListener(parent);
        addNewTV.setOnFocusChangeListener(parent);

        Button more_info = (Button) root.findViewById(R.id.button_more_info);
        more_info.setOnClickListener(parent);
        more_info.setOnFocusChangeListener(parent);

        Button next_later = (Button) root.findViewById(R.id.button_next_later);
        next_later.setOnClickListener(parent);
        next_later.setOnFocusChangeListener(parent);

        Button go_to_sign_in = (Button) root.findViewById(R.id.button2_go_to_sign_in);
        go_to_sign_in.setOnClickListener(parent);
        go_to_sign_in.setOnFocusChangeListener(parent);

        parent.leaveLeftFocusPoints.add(R.id.button_more_info);
        // The right exit focus id is accepted_continue, which the welcome dialog's onClick maps to
        // finalCheckForAgb; button_more_info is the left one.
        parent.leaveRightFocusPoints.add(R.id.accepted_continue);

        return root;
    }

}
