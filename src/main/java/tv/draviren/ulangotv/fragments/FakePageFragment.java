package tv.draviren.ulangotv.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.draviren.ulangotv.R;
import tv.draviren.ulangotv.dialogs.DravirenPagerDialog;

/**
 * Page id 14: the blank end page; paging onto it closes its dialog.
 */
public class FakePageFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Re-registers under id 14 after recreation.
        if (savedInstanceState != null) {
            ((DravirenPagerDialog) getParentFragment()).reRegister(this, DravirenPagerDialog.PAGE_FAKE);
        }
        // Only a restored page registers itself; a first creation registers nothing here.
        return inflater.inflate(R.layout.fake_page, container, false);
    }
}
