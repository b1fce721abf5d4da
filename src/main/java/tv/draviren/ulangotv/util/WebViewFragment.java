package tv.draviren.ulangotv.util;

import android.support.v4.app.Fragment;
import android.webkit.WebView;

import tv.draviren.ulangotv.R;

/**
 * A page that may hold a WebView (id webView): the WebView pauses, resumes and is destroyed with
 * the page.
 */
public class WebViewFragment extends Fragment {

    private WebView webView() {
        // With no view yet, or no webView in it, each step below does nothing.
        return getView() == null ? null : (WebView) getView().findViewById(R.id.webView);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView() != null)
            webView().onResume();
    }

    @Override
    public void onPause() {
        if (webView() != null)
            webView().onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Destroyed before super, while getView still returns the view.
        if (webView() != null)
            webView().destroy();
        super.onDestroyView();
    }
}
