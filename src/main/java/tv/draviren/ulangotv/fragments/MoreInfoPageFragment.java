/*
 * Shows the more-info page as a WebView with a transparent background and JavaScript enabled. It
 * loads a remote HTML fragment whose query carries the language code of the current configuration.
 * Links stay inside the WebView through its client. After a restore the page re-registers with the
 * parent under PAGE_MORE_INFO.
 */
package tv.draviren.ulangotv.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.dialogs.DravirenPagerDialog;
import tv.draviren.ulangotv.util.WebViewFragment;

public class MoreInfoPageFragment extends WebViewFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.more_info, container, false);
        if (savedInstanceState != null) {
            ((DravirenPagerDialog) getParentFragment()).reRegister(this, DravirenPagerDialog.PAGE_MORE_INFO);
        }
        WebView wv = (WebView) root.findViewById(R.id.webView);
        wv.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        wv.setWebViewClient(new SwAWebClient());
        // The locale parameter is the bare language code, e.g. "de" for a German configuration,
        // with no country part.
        wv.loadUrl("https://media-portal.example/android/1/html_fragments/more_info/html?version=bav.1.7.5&locale=" + getResources().getConfiguration().locale.getLanguage());
        return root;
    }

    private class SwAWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //Don't want any other links to open in browser
            return (false);
        }
    }

}
