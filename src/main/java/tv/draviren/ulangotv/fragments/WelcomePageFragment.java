/*
 * Builds the first page of the pager, and its content depends on whether the application reports a
 * returning user. Returning users see a welcome-back message, their stored email and a conflict
 * button whose clicks go to the parent. New users get the plain welcome plus a second text, with
 * the email and conflict controls hidden. The scroll view is shared with the parent dialog and is
 * scrolled to the top once the view exists.
 */
package tv.draviren.ulangotv.fragments;

import android.content.res.Configuration;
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
import tv.draviren.ulangotv.dialogs.DravirenPagerDialog;

public class WelcomePageFragment extends Fragment {

    ScrollView scrollView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Boolean returning = DravirenTVApplication.getAppContext().isReturningUser();
        View root = inflater.inflate(R.layout.welcome, container, false);
        final DravirenPagerDialog parent = (DravirenPagerDialog) getParentFragment();
        // The same ScrollView is handed to the parent and kept here so onViewCreated can reset it.
        scrollView = parent.mScrollView = (ScrollView) root.findViewById(R.id.scrollView12);
        if(savedInstanceState != null) {
            parent.reRegister(this, DravirenPagerDialog.PAGE_WELCOME);
        }

        TextView welcome_text = (TextView) root.findViewById(R.id.welcome_text);
        String str = getResources().getString(returning ? R.string.welcome_back : R.string.welcome);
        // Example: "Hi<br/>there" becomes "Hi there" in landscape; the pattern matches "<br>",
        // "<br/>" and "<br />" alike.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            str = str.replaceAll("<br *\\/?>", " ");
        }
        welcome_text.setText(Html.fromHtml(str));

        TextView email = (TextView) root.findViewById(R.id.email);

        Button handle_conf = (Button) root.findViewById(R.id.button_handle_conflict);
        // The focus listener is set for every user, but the click listener only for returning
        // users, below.
        handle_conf.setOnFocusChangeListener(parent);

        TextView text_handle_conflict = (TextView) root.findViewById(R.id.text_handle_conflict);

        if (returning) {
            email.setText(DravirenTVApplication.getAppContext().getEmail());
            handle_conf.setOnClickListener(parent);
        } else {
            email.setVisibility(View.GONE);
            handle_conf.setVisibility(View.GONE);
            text_handle_conflict.setVisibility(View.GONE);
        }


        TextView welcome2 = (TextView) root.findViewById(R.id.welcome2);
        if (!returning) {
            welcome2.setText(Html.fromHtml(getResources().getString(R.string.welcome2)));
        } else {
            welcome2.setVisibility(View.GONE);
        }


        // Added on every view creation, even for new users whose button is hidden, so the parent's
        // leave-focus lists always include this id.
        parent.leaveLeftFocusPoints.add(R.id.button_handle_conflict);
        parent.leaveRightFocusPoints.add(R.id.button_handle_conflict);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has set the field, so the page always opens scrolled to the top.
        scrollView.scrollTo(0, 0);
    }
}
