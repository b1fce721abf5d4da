/*
 * Builds the account summary page of a pager dialog: it inflates the summary layout, fills each
 * field from the application context, and sends the focus and click events of its buttons and
 * checkbox to the parent DravirenPagerDialog. The parent also receives the page's scroll view and
 * its focus exit points. What the fields show depends on the user state and role: states 0 and -1
 * show a register prompt, and state 2 or an admin role shows unlimited TV time. The
 * terms-acceptance controls appear only while no acceptance value is stored, and the page scrolls
 * back to the top whenever it is shown again.
 */
package tv.draviren.ulangotv.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.dialogs.DravirenPagerDialog;
import tv.draviren.ulangotv.util.SecondsChangerClass;

/**
 * Shows priviledges + agb summary.
 */
public class WelcomeSummaryPageFragment extends Fragment {

    /**
     * Kept so onHiddenChanged can reset the scroll position; it stays null until onCreateView has
     * run.
     */
    ScrollView scrollView;

    @SuppressLint("SetTextI18n")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.welcome_summary, container, false);




        // Assumes this fragment is always hosted inside a DravirenPagerDialog; any other parent
        // throws ClassCastException here.
        DravirenPagerDialog parent = (DravirenPagerDialog) getParentFragment();
        // After a restore the parent does not know this recreated instance, so it is registered
        // again under the summary page key; on a first creation nothing is registered here.
        if (savedInstanceState != null) parent.reRegister(this, DravirenPagerDialog.PAGE_SUMMARY);

        ScrollView mScrollView = (ScrollView) v.findViewById(R.id.scrollView10);
        // The same scroll view is handed to the parent dialog through its public field as well as
        // kept locally.
        parent.mScrollView = mScrollView;
        scrollView = mScrollView;

        TextView email = (TextView) v.findViewById(R.id.email);
        TableRow register_row = (TableRow) v.findViewById(R.id.register_row);


        // States 0 and -1 both count as unregistered: the email field shows a placeholder, and the
        // sign-up row is made visible with its button reporting focus and clicks to the parent.
        if (DravirenTVApplication.getAppContext().getUserState().equals(0) || DravirenTVApplication.getAppContext().getUserState().equals(-1)) {
            email.setText(R.string.not_yet_registered);


            register_row.setVisibility(View.VISIBLE);
            Button register_now = (Button) v.findViewById(R.id.button_go_to_sign_up);
            register_now.setOnFocusChangeListener(parent);
            register_now.setOnClickListener(parent);


        } else {
            email.setText(DravirenTVApplication.getAppContext().getEmail());
            register_row.setVisibility(View.GONE);
        }

        TextView mac_address = (TextView) v.findViewById(R.id.mac_address);
        mac_address.setText(DravirenTVApplication.getAppContext().getMacAddress());


        TextView partner_subdomain = (TextView) v.findViewById(R.id.partner_subdomain);
        partner_subdomain.setText(DravirenTVApplication.getAppContext().getPartnerSubdomain());

        TextView premium_bis = (TextView) v.findViewById(R.id.premium_bis);

        // Any role string containing "admin" replaces the premium end value with a fixed admin and
        // unlimited label.
        if (DravirenTVApplication.getAppContext().getRole().contains("admin"))
            premium_bis.setText("admin" + " - " + getString(R.string.unlimited));
        else
            premium_bis.setText(DravirenTVApplication.getAppContext().getPremiumBis());

        TextView created_at = (TextView) v.findViewById(R.id.created_at);
        created_at.setText(DravirenTVApplication.getAppContext().getPartnerCreatedAt());

        TextView agb_accepted = (TextView) v.findViewById(R.id.agb_accepted);
        // An empty acceptance value means the terms were not accepted yet; any other value is
        // shown as it is.
        if (DravirenTVApplication.getAppContext().getAgbAccepted().equals(""))
            agb_accepted.setText(getString(R.string.not_yet));
        else
            agb_accepted.setText(DravirenTVApplication.getAppContext().getAgbAccepted());

        TextView tv_time = (TextView) v.findViewById(R.id.tv_time);
        // State 2 or an admin role shows "*" rather than a converted duration; otherwise the
        // stored seconds are formatted, e.g. 7200 becomes "2 hrs".
        if (DravirenTVApplication.getAppContext().getUserState().equals(2) || DravirenTVApplication.getAppContext().getRole().contains("admin"))
            tv_time.setText("*");
        else
            tv_time.setText(SecondsChangerClass.secondsToHumanReadable(DravirenTVApplication.getAppContext().getTVTime()));


        TextView tv_time_remaining = (TextView) v.findViewById(R.id.tv_time_remaining);
        // Uses the same condition as the total time, so both fields switch to the unlimited form
        // together.
        if (DravirenTVApplication.getAppContext().getUserState().equals(2) || DravirenTVApplication.getAppContext().getRole().contains("admin"))
            tv_time_remaining.setText(R.string.unlimited);
        else
            tv_time_remaining.setText(SecondsChangerClass.secondsToHumanReadable(DravirenTVApplication.getAppContext().getTVTimeRemaining()));


        TextView language = (TextView) v.findViewById(R.id.language);
        String s_language = DravirenTVApplication.getAppContext().getLanguage();
        // An empty stored language falls back to the system language; the country code below
        // follows the same rule.
        if (s_language.equals(""))
            s_language = DravirenTVApplication.getAppContext().getSystemLanguage();
        language.setText(s_language);

        TextView country_code = (TextView) v.findViewById(R.id.country_code);
        String s_country_code = DravirenTVApplication.getAppContext().getCountryCode();
        if (s_country_code.equals(""))
            s_country_code = DravirenTVApplication.getAppContext().getSystemCountryCode();
        country_code.setText(s_country_code);


        Button review_agb = (Button) v.findViewById(R.id.button_review_agb);
        CheckBox checkBox_agb_accepted = (CheckBox) v.findViewById(R.id.checkBox_agb_accepted);
        TextView explain_agb = (TextView) v.findViewById(R.id.explain_agb);

        // The review button, checkbox and explanation are shown or hidden together, and only while
        // they are shown do the button and checkbox get the parent as listener.
        if (DravirenTVApplication.getAppContext().getAgbAccepted().equals("")) {
            review_agb.setVisibility(View.VISIBLE);
            checkBox_agb_accepted.setVisibility(View.VISIBLE);
            explain_agb.setVisibility(View.VISIBLE);
            review_agb.setOnFocusChangeListener(parent);
            review_agb.setOnClickListener(parent);
            checkBox_agb_accepted.setOnFocusChangeListener(parent);
            checkBox_agb_accepted.setOnClickListener(parent);

        } else {
            review_agb.setVisibility(View.GONE);
            checkBox_agb_accepted.setVisibility(View.GONE);
            explain_agb.setVisibility(View.GONE);
        }

        Button next_page = (Button) v.findViewById(R.id.accepted_continue);
        next_page.setOnFocusChangeListener(parent);
        next_page.setOnClickListener(parent);

        // Registers the checkbox and continue button as focus exit points on the parent; every
        // call of onCreateView adds them again.
        parent.leaveLeftFocusPoints.add(R.id.checkBox_agb_accepted);
        parent.leaveRightFocusPoints.add(R.id.accepted_continue);




        return v;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The page is scrolled to the top only when it becomes visible; the null check covers
        // calls made before the view exists.
        if (!hidden) {
            if (scrollView != null)
                scrollView.scrollTo(0,0);
        }
    }

}
