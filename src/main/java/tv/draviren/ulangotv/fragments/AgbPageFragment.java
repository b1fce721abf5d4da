/*
 * Shows the PAGE_AGB page inside the parent pager dialog. Its scroll view becomes the parent's
 * mScrollView. Its full-text and return buttons report clicks and focus changes to the parent and
 * act as the left and right exit focus points. The page scrolls back to the top whenever it is
 * shown again, and after a restore it re-registers with the parent.
 */
package tv.draviren.ulangotv.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.dialogs.DravirenPagerDialog;
import tv.draviren.ulangotv.util.WebViewFragment;

public class AgbPageFragment extends WebViewFragment {

    ScrollView scrollView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.agb, container, false);
        DravirenPagerDialog parent = (DravirenPagerDialog) getParentFragment();

        if (savedInstanceState != null) {
            parent.reRegister(this, DravirenPagerDialog.PAGE_AGB);
        }

        // This replaces whatever scroll view an earlier page left in the parent.
        scrollView = parent.mScrollView = (ScrollView) root.findViewById(R.id.scrollViewAgb);

        Button fullTextAgb = (Button) root.findViewById(R.id.full_text_agb);
        fullTextAgb.setOnClickListener(parent);
        fullTextAgb.setOnFocusChangeListener(parent);

        Button fullReturnTnc = (Button) root.findViewById(R.id.return_tnc);
        fullReturnTnc.setOnClickListener(parent);
        fullReturnTnc.setOnFocusChangeListener(parent);

        parent.leaveLeftFocusPoints.add(R.id.full_text_agb);
        parent.leaveRightFocusPoints.add(R.id.return_tnc);

        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && scrollView != null) { scrollView.scrollTo(0, 0); }
    }

    private class SwAWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //Don't want any other links to open in browser
            return (false);
        }
    }

}
