/*
 * Builds the add-TV page of the parent pager dialog. It shows a four-digit code taken from the
 * channel list, or an error text when no such code exists. The restart and sign-in buttons report
 * clicks and focus to the parent and serve as the left and right exit focus points. After a
 * restore the page re-registers under PAGE_ADD_TV, and it scrolls back to the top whenever it is
 * shown again.
 */
package tv.draviren.ulangotv.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.channel.ChannelNode;
import tv.draviren.ulangotv.dialogs.DravirenPagerDialog;

public class AddTVPageFragment extends Fragment {
    ScrollView scrollView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.add_tv, container, false);
        DravirenPagerDialog parent = (DravirenPagerDialog) getParentFragment();

        if (savedInstanceState != null) {
            parent.reRegister(this, DravirenPagerDialog.PAGE_ADD_TV);
        }

        scrollView = parent.mScrollView = (ScrollView) root.findViewById(R.id.scrollView_add_tv);

        TextView code4 = (TextView) root.findViewById(R.id.code_4);
        ChannelNode node = DravirenTVApplication.mChannelListActivity.getChannelNode();
        // Reads the playlist name of the first dataset entry's current item, so the dataset must
        // hold at least one entry. A value of exactly four digits, e.g. "0421", is shown as the
        // code. Anything else, such as "042" or "04a1", turns the instruction text into the
        // error_9000 string in red.
        String code = node.getDataset().get(0).getCurrent().getPlaylistName();
        if (code.matches("\\A\\d{4}$")) {
            code4.setText(code);
        } else {
            TextView enter4digits = (TextView) root.findViewById(R.id.enter4digits);
            enter4digits.setText(Html.fromHtml(
                    getString(R.string.error_9000,9000)
            ));
            enter4digits.setTextColor(Color.RED);
        }

        Button restart = (Button) root.findViewById(R.id.button_restart);
        restart.setOnClickListener(parent);
        restart.setOnFocusChangeListener(parent);
        Button gotoSignIn = (Button) root.findViewById(R.id.button_go_to_sign_in);
        gotoSignIn.setOnClickListener(parent);
        gotoSignIn.setOnFocusChangeListener(parent);

        // Restart is the left exit focus point and sign-in the right one, matching their order on
        // the page.
        parent.leaveLeftFocusPoints.add(R.id.button_restart);
        parent.leaveRightFocusPoints.add(R.id.button_go_to_sign_in);

        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && scrollView != null) { scrollView.scrollTo(0, 0); }
    }

}
