/*
 * Shows the support page by inflating its layout; unlike the other pager pages, its onCreateView
 * does not re-register with a parent dialog after a restore.
 */
package tv.draviren.ulangotv.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.util.WebViewFragment;

public class SupportPageFragment extends WebViewFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.support, container, false);
        return root;
    }
}
