/*
 * Shows release notes for the running app version in a WebView, loading a page whose query string
 * carries the version reported by DravirenTVApplication. Like the other pager pages, it
 * re-registers with its parent dialog after a state restore.
 */
package tv.draviren.ulangotv.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.DravirenTVApplication;
import tv.draviren.ulangotv.dialogs.DravirenPagerDialog;

public class VersionChangesPageFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.version_changes, container, false);
        DravirenPagerDialog dravirenPagerDialog = ((DravirenPagerDialog)getParentFragment());
        if(savedInstanceState != null) {
            dravirenPagerDialog.reRegister(this, DravirenPagerDialog.PAGE_VERSION_CHANGES);
        }

        WebView wv = (WebView) root.findViewById(R.id.webView);
        // JavaScript is enabled because the notes page is shown as a full web page, not plain
        // text.
        wv.getSettings().setJavaScriptEnabled(true);
        // A client whose shouldOverrideUrlLoading returns false keeps link navigation inside this
        // WebView instead of handing links to another app.
        wv.setWebViewClient(new SwAWebClient());
        wv.loadUrl("https://tvapp.example/android/1/release_notes?version=" + DravirenTVApplication.getAppContext().getVersion());
        return root;
    }

    private class SwAWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }
}
