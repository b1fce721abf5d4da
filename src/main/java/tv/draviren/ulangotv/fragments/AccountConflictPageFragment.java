/*
 * Builds the account-conflict page inside the parent pager dialog. It shows the stored email, a
 * complaint text formatted with the device MAC address, and help text parsed through
 * CustomTagHandler. Its disconnect button sends clicks and focus changes to the parent; in the
 * welcome dialog that click unregisters the device and restarts. The button is also both the left
 * and the right exit focus point. After a restore the page re-registers with the parent under
 * PAGE_ACCOUNT_CONFLICT.
 */
package tv.draviren.ulangotv.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.dialogs.DravirenPagerDialog;
import tv.draviren.ulangotv.util.CustomTagHandler;

public class AccountConflictPageFragment extends Fragment {
    ScrollView scrollView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.account_conflict, container, false);
        DravirenPagerDialog parent = (DravirenPagerDialog) getParentFragment();
        // The parent's mScrollView is overwritten by whichever page inflated most recently, so it
        // points here only until another page is created.
        scrollView = parent.mScrollView = (ScrollView) root.findViewById(R.id.scrollViewAccountConflict);


        if (savedInstanceState != null) {
            parent.reRegister(this, DravirenPagerDialog.PAGE_ACCOUNT_CONFLICT);
        }

        TextView email = (TextView) root.findViewById(R.id.email_if_returning);
        email.setText(DravirenTVApplication.getAppContext().getEmail());
        TextView conflict_send_complain = (TextView) root.findViewById(R.id.conflict_send_complain);
        conflict_send_complain.setText(Html.fromHtml(getString(R.string.send_complain,DravirenTVApplication.getAppContext().getMacAddress())));
        TextView conflict_help_yourself = (TextView) root.findViewById(R.id.conflict_help_yourself);
        Spanned text = Html.fromHtml(getString(R.string.conflict_help_yourself), null, new CustomTagHandler());
        conflict_help_yourself.setText(text);
        Button disconnect_device = (Button) root.findViewById(R.id.button_disconnect_device);
        disconnect_device.setOnClickListener(parent);
        disconnect_device.setOnFocusChangeListener(parent);
        parent.leaveLeftFocusPoints.add(R.id.button_disconnect_device);
        parent.leaveRightFocusPoints.add(R.id.button_disconnect_device);
        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the page again scrolls it back to the top; scrollView is null only before
        // onCreateView has run.
        if (!hidden && scrollView != null) { scrollView.scrollTo(0, 0); }
    }
}
